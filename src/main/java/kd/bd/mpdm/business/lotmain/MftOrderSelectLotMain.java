/*
 * Opens the lot master selection form modally for the current entry row of an order or component
 * list, passing material, organization and lot number as custom parameters. Both overloads use
 * SELECT_LOT as the form id and as the close-callback action id. The receiving plugin tells this
 * popup's return apart by that id.
 */
package kd.bd.mpdm.business.lotmain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 工单、组件清单选择批号
 */
public class MftOrderSelectLotMain {

    /** 批号主档选择页面，同时是回调标识 */
    public static final String SELECT_LOT = "mpdm_selectlot";

    /**
     * 打开当前分录物料的批号主档选择页面，关闭后以 mpdm_selectlot 回调插件，
     * 返回 {lotnumber 批号, lotid 批号主档, lotidfield 分录上的批号主档字段}
     * @param plugin 接收回调的插件
     * @param view 视图
     * @param model 模型
     * @param entryKey 分录标识
     */
    public static void showPageLotMainfileList(AbstractFormPlugin plugin, IFormView view, IDataModel model,
            String entryKey) {
        // With no current row the lookup yields null and nothing is opened.
        DynamicObject entry = model.getEntryRowEntity(entryKey, model.getEntryCurrentRowIndex(entryKey));
        if (entry == null) {
            return;
        }
        // Entries name the material field either materialid or material, and the first one present
        // is used. A material that carries a masterid is replaced by that master, so the popup
        // receives the master's key.
        DynamicObject material = entry.getDynamicObject(entry.containsProperty("materialid") ? "materialid" : "material");
        if (material != null && material.containsProperty("masterid") && material.getDynamicObject("masterid") != null) {
            material = material.getDynamicObject("masterid");
        }
        // A supplyorgid on the entry takes precedence; otherwise the header org is used.
        String orgKey = entry.containsProperty("supplyorgid") ? "supplyorgid" : null;
        DynamicObject org = orgKey == null ? (DynamicObject) model.getValue("org") : entry.getDynamicObject(orgKey);
        FormShowParameter param = new FormShowParameter();
        param.setFormId(SELECT_LOT);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("materialId", material == null ? null : material.getPkValue());
        param.setCustomParam("orgId", org == null ? null : org.getPkValue());
        param.setCustomParam("batchno", entry.containsProperty("batchno") ? entry.getString("batchno") : null);
        // lotidfield is always set to "lot", whatever fields the entry holds.
        param.setCustomParam("lotidfield", "lot");
        param.setCloseCallBack(new CloseCallBack(plugin, SELECT_LOT));
        view.showForm(param);
    }

    /**
     * 打开批号主档选择
     * @param plugin 接收关闭回调的插件
     * @param view 单据页面
     * @param model 单据模型
     * @param entryKey 分录标识
     */
    public static void showPageLotMainfileList(IFormPlugin plugin, IFormView view, IDataModel model, String entryKey) {
        // A negative index means no row is current, and the popup is not opened.
        int row = model.getEntryCurrentRowIndex(entryKey);
        if (row < 0) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId(SELECT_LOT);
        param.getOpenStyle().setShowType(ShowType.Modal);
        // Unlike the other overload, this one reads material and lot number by row from the model.
        // It has no materialid or masterid handling and no field checks.
        DynamicObject material = (DynamicObject) model.getValue("material", row);
        DynamicObject org = (DynamicObject) model.getValue("org");
        param.setCustomParam("materialId", material == null ? null : material.getPkValue());
        param.setCustomParam("orgId", org == null ? null : org.getPkValue());
        param.setCustomParam("batchno", model.getValue("batchno", row));
        param.setCustomParam("lotidfield", "lot");
        param.setCloseCallBack(new CloseCallBack(plugin, SELECT_LOT));
        view.showForm(param);
    }
}

package kd.bd.mpdm.business.lotmain;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * 生产单据选批号
 * @description 为分录当前行打开批号主档选择（mpdm_selectlot），关闭回调 mpdm_selectlot 返回 lotnumber、lotid 和 lotidfield。
 */
public class MftOrderSelectLotMain {

    /**
     * 打开批号主档选择
     * @param plugin 接收关闭回调的插件
     * @param view 单据页面
     * @param model 单据模型
     * @param entryKey 分录标识
     */
    public static void showPageLotMainfileList(IFormPlugin plugin, IFormView view, IDataModel model, String entryKey) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        if (row < 0) {
            return;
        }
        FormShowParameter param = new FormShowParameter();
        param.setFormId("mpdm_selectlot");
        param.getOpenStyle().setShowType(ShowType.Modal);
        DynamicObject material = (DynamicObject) model.getValue("material", row);
        DynamicObject org = (DynamicObject) model.getValue("org");
        param.setCustomParam("material", material == null ? null : material.getPkValue());
        param.setCustomParam("org", org == null ? null : org.getPkValue());
        param.setCustomParam("lotnumber", model.getValue("batchno", row));
        param.setCustomParam("lotidfield", "lot");
        param.setCloseCallBack(new CloseCallBack(plugin, "mpdm_selectlot"));
        view.showForm(param);
    }
}

/*
 * Rebuilds the preset field rows of a change-configuration record when the "resetconfig" operation
 * finishes. The form number in the "number" field is used to read that form's runtime metadata,
 * which gives a map from control key to localized name. A field-key list from ChangeConfigUtils is
 * then chosen by that number. The target mpdm_changeconfig record is loaded, its rows flagged
 * isprein are dropped, one new preset row is added per field key, and the record is saved before
 * the view refreshes.
 */
package kd.bd.mpdm.formplugin.stockchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.stockchange.utils.ChangeConfigUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据变更配置
 * @description 重置单据变更配置中的预置字段
 *
 */
public class ChangeConfigEdit extends AbstractBillPlugIn  {
	
	/**
	 * afterDoOperation
	 * @param args 事件参数
	 */
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("resetconfig".equals(operateKey)) {
            String entityname = (String) this.getModel().getValue("number");
            String id = MetadataDao.getIdByNumber(entityname, MetaCategory.Form);
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
            List<ControlAp<?>> items = formMeta.getItems();
            // Maps each control key of the target form to its localized display name. If two
            // controls share a key, the later one wins, and a field key with no matching control
            // later gets a null field name.
            Map<String, String> nameMap = new HashMap<String, String>(16);
            for (ControlAp<?> item : items) {
                String name = item.getName().getLocaleValue();
                String key = item.getKey();
                nameMap.put(key, name);
            }
            // An entity number not listed below keeps the current record's id and the default
            // ENTRYFIELDS list.
            Long idLong = (Long) this.getModel().getDataEntity().getPkValue();
            String[] entryfields = ChangeConfigUtils.ENTRYFIELDS;
            if ("pom_xmftorder".equals(entityname)) {
                idLong = 1597891449775488000L;
                entryfields = ChangeConfigUtils.ENTRYFIELDS;
            } else if ("pom_xmftstock".equals(entityname)) {
                idLong = 1599429157245179904L;
                entryfields = ChangeConfigUtils.stockentryModifyfields;
            }  else if ("om_xmftstock".equals(entityname)) {
                idLong = 1599444276024995840L;
                entryfields = ChangeConfigUtils.stockentryModifyfields;
            } else if ("om_xmftorder".equals(entityname)) {
                idLong = 1599869543889518592L;
                entryfields = ChangeConfigUtils.OMENTRYFIELDS;
            } else if ("om_xxcomponentlist".equals(entityname)) {
                idLong = 1599891914478355456L;
                entryfields = ChangeConfigUtils.omListfields;
            }
            // The record is loaded fresh from storage rather than taken from the form model, so
            // the edits go to that loaded copy and only reach the screen through the refresh at
            // the end.
            DynamicObject entitynameDym = BusinessDataServiceHelper.loadSingle(idLong, "mpdm_changeconfig");
            DynamicObjectCollection billentry = entitynameDym.getDynamicObjectCollection("billentry");
            List<DynamicObject> preDymList = new ArrayList<>(16);
            for (DynamicObject entry : billentry) {
                if (entry.getBoolean("isprein")) {
                    preDymList.add(entry);
                }
            }
            // Only preset rows are removed, so rows added by hand survive, and removing them
            // before adding keeps repeated resets from piling up duplicate preset rows.
            billentry.removeAll(preDymList);

            for (String fieldkey : entryfields) {
				DynamicObject addNew = billentry.addNew();
                // 填充字段名称
                addNew.set("fieldname", nameMap.get(fieldkey));
                // 填充字段标识
                addNew.set("fieldsign", fieldkey);
                // 标记预置字段
                addNew.set("isprein", true);
                addNew.set("ischange", true);

            }
			SaveServiceHelper.save(new DynamicObject[] { entitynameDym });
            // The refresh runs after the save so the form reloads the persisted rows instead of
            // showing the old in-memory ones.
            this.getView().invokeOperation("refresh");
        }
    }
}

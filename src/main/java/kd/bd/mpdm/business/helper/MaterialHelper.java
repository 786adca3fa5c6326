/*
 * Reads the enable-BOM-version flag of a material. A production-info record is first resolved to
 * its master, and the flag is loaded from the bd_material cache only when the object in hand lacks
 * that field.
 */
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料帮助类
 * @description 物料（物料主档bd_material，或带masterid的物料生产信息）相关的判断
 */
public class MaterialHelper {

    /**
     * 物料是否启用BOM版本：取物料主档的“启用BOM版本”(isenablematerialversion)
     * @param material 物料主档，或带masterid的物料生产信息；为空时返回false
     * @return 是否启用BOM版本，不返回null
     */
    public static Boolean isEnableMaterialVersion(DynamicObject material) {
        if (material == null) {
            return Boolean.FALSE;
        }
        DynamicObject master = material;
        // A record that has a masterid field counts as production info; an empty masterid gives
        // false rather than checking the record itself.
        if (material.getDataEntityType().getProperties().containsKey("masterid")) {
            Object masterObj = material.get("masterid");
            if (!(masterObj instanceof DynamicObject)) {
                return Boolean.FALSE;
            }
            master = (DynamicObject) masterObj;
        }
        if (!master.getDataEntityType().getProperties().containsKey("isenablematerialversion")) {
            // The reload fetches only this one field, and if nothing is found the null check below
            // returns false.
            master = BusinessDataServiceHelper.loadSingleFromCache(master.getPkValue(), "bd_material",
                "isenablematerialversion");
        }
        return master != null && master.getBoolean("isenablematerialversion");
    }
}

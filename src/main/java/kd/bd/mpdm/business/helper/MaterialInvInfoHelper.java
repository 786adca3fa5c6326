/*
 * Looks up a material's inventory info record for one inventory organization, reading it from the
 * cache.
 */
package kd.bd.mpdm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料库存信息
 */
public class MaterialInvInfoHelper {

    /**
     * 物料在库存组织下的库存信息（bd_materialinvinfo，组织可用、已审核、可用）
     * @param invOrg 库存组织
     * @param material 物料（bd_material）
     * @return 库存信息，组织或物料为空、或没有时返回空
     */
    public static DynamicObject getMaterialInvInfo(DynamicObject invOrg, DynamicObject material) {
        if (invOrg == null || material == null) {
            return null;
        }
        // The record must belong to the material, be audited (C), be enabled (1), and be visible
        // to the organization through the base-data filter. Only id and masterid are loaded, so
        // callers get no other fields.
        QFilter filter = new QFilter("masterid", "=", material.getPkValue());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialinvinfo", invOrg.getLong("id")));
        return BusinessDataServiceHelper.loadSingleFromCache("bd_materialinvinfo", "id,masterid",
                new QFilter[] {filter});
    }
}

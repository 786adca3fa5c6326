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
     * 取物料在库存组织下可用的库存信息（已审核、可用）；未给组织或组织下没有时取该物料的任一库存信息
     * @param org 库存组织，可为空
     * @param material 物料（主档）
     * @return 物料库存信息，没有时返回 null
     */
    public static DynamicObject getMaterialInvInfo(DynamicObject org, DynamicObject material) {
        if (material == null) {
            return null;
        }
        QFilter filter = new QFilter("masterid", "=", material.getPkValue());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        if (org != null) {
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinvinfo", (Long) org.getPkValue());
            DynamicObject inv = BusinessDataServiceHelper.loadSingleFromCache("bd_materialinvinfo", "id",
                    new QFilter[] {filter, orgFilter});
            if (inv != null) {
                return inv;
            }
        }
        return BusinessDataServiceHelper.loadSingleFromCache("bd_materialinvinfo", "id", new QFilter[] {filter});
    }
}

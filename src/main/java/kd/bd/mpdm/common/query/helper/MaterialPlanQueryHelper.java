package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 物料计划信息查询（缓存）
 */
public class MaterialPlanQueryHelper {

    /**
     * 取组织可用的、已审核且可用的物料计划信息
     * @param materialId 物料主键（主档）
     * @param orgId 组织
     * @param selectFields 查询字段，为空时取全部
     * @return 物料计划信息，没有时返回 null
     */
    public static DynamicObject getDataCacheByMaterialID(long materialId, long orgId, String selectFields) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", orgId);
        filter.and(new QFilter("masterid", "=", materialId));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan", selectFields, new QFilter[] {filter});
    }
}

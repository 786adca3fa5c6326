/*
 * Finds material plan records for a material in an organisation through the cached business data
 * service. All three lookups combine the same conditions: the organisation's base-data filter, the
 * material master id, status C and enable 1. They differ in what they return: one record with the
 * caller's fields, the first record with a fixed field list, or one record per material in a map.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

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
        // The organisation filter heads the chain, and each later condition is ANDed onto it in
        // place.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", orgId);
        filter.and(new QFilter("masterid", "=", materialId));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan", selectFields, new QFilter[] {filter});
    }

    /**
     * 取物料在组织下的计划信息
     * @param material 物料（bd_material）
     * @param org 组织
     * @return 计划信息，物料或组织为空、或没有时返回空
     */
    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        if (material == null || org == null) {
            return null;
        }
        QFilter filter = new QFilter("masterid", "=", material.getPkValue());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", org.getLong("id")));
        Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache("mpdm_materialplan",
                "id,masterid,leadtimetype,fixedleadtime,changeleadtime,changebatch,yield", new QFilter[] {filter});
        // When several records match, the first value the map iterates is returned, so which one
        // wins depends on the map's order.
        return plans.isEmpty() ? null : plans.values().iterator().next();
    }

    /**
     * 批量取物料在组织下的计划信息
     * @param masterIds 物料主键集合
     * @param orgId 组织
     * @return 物料主键到计划信息的映射，一个物料取一条
     */
    public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> masterIds, long orgId) {
        QFilter filter = new QFilter("masterid", "in", masterIds);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", orgId));
        Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache("mpdm_materialplan",
                "id,masterid,supplynetwork", new QFilter[] {filter});
        Map<Object, DynamicObject> byMaterial = new HashMap<>(plans.size());
        for (DynamicObject plan : plans.values()) {
            // masterid is read as a referenced object, so its primary key becomes the map key.
            // putIfAbsent keeps the first plan seen for each material, and materials with no plan
            // are absent from the map.
            byMaterial.putIfAbsent(plan.getDynamicObject("masterid").getPkValue(), plan);
        }
        return byMaterial;
    }
}

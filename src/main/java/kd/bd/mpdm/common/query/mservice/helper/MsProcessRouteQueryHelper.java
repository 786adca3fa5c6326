/*
 * Looks up process routes in the cache. It finds one route by key, or the set of audited, enabled,
 * material-specific routes that an organisation may use for the material behind a manufacturing
 * record.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 工艺路线查询（pdm_route，走缓存）
 */
public class MsProcessRouteQueryHelper {

    /**
     * 按主键取工艺路线
     * @param pk 主键
     * @return 工艺路线，主键为空或不存在时返回空
     */
    public static DynamicObject getDataCacheByID(Object pk) {
        if (pk == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "pdm_route");
    }

    /**
     * 物料在组织下可用的专用工艺路线：组织可用、已审核、可用，且工艺类型为物料专用（A）的该物料的路线
     * @param mftMaterial 物料生产信息
     * @param org 组织
     * @param selectFields 查询字段
     * @return 主键到工艺路线的映射，没有时返回空
     */
    public static Object queryRouteMapFromCache(DynamicObject mftMaterial, DynamicObject org, String selectFields) {
        if (mftMaterial == null || org == null) {
            return null;
        }
        DynamicObject material = mftMaterial.getDynamicObject("masterid");
        // When the passed record has no loaded masterid, it is reloaded from the cache by its own
        // key to reach the material, so that record must exist in the cache.
        if (material == null) {
            material = BusinessDataServiceHelper.loadSingleFromCache(mftMaterial.getPkValue(), "bd_materialmftinfo")
                    .getDynamicObject("masterid");
        }
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", org.getLong("id"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("processtype", "=", "A"));
        filter.and(new QFilter("material", "=", material.getPkValue()));
        Map<Object, DynamicObject> routes = BusinessDataServiceHelper.loadFromCache("pdm_route", selectFields,
                new QFilter[] {filter});
        // An empty result comes back as null, so callers test for null rather than for emptiness.
        // Because the declared return type is Object, callers must cast it to the map.
        return routes.isEmpty() ? null : routes;
    }
}

/*
 * Reads material manufacturing records from the business data cache, either singly by key or in
 * bulk by a set of keys.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 物料生产信息查询（缓存）
 */
public class MaterialMftQueryHelper {

    /**
     * 按主键取物料生产信息
     * @param pk 物料生产信息主键
     * @return 物料生产信息，不存在时返回 null
     */
    public static DynamicObject getDataCacheByID(Object pk) {
        return pk == null ? null : BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_materialmftinfo");
    }

    /**
     * 按主键集合批量取物料生产信息
     * @param pks 主键集合
     * @return 主键到物料生产信息的映射
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> pks) {
        // pks must not be null, because toArray is called on it directly.
        return BusinessDataServiceHelper.loadFromCache(pks.toArray(), "bd_materialmftinfo");
    }
}

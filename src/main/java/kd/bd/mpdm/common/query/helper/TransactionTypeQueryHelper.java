/*
 * Answers questions about transaction types from the cache: whether one is marked as rework, and
 * which production transaction type has a given key.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 事务类型查询（缓存）
 */
public class TransactionTypeQueryHelper {

    /**
     * 事务类型是否属于返修业务：以缓存中的事务类型“返修”标记为准
     * @param transactionType 事务类型
     * @return 返修业务时为 true
     */
    public static boolean isReworkTransType(DynamicObject transactionType) {
        if (transactionType == null) {
            return false;
        }
        // The entity name comes from the passed object's own type, so the cache is read for that
        // same entity. If the cache has no record, the passed object is checked as it is.
        String entity = transactionType.getDataEntityType().getName();
        DynamicObject cached = BusinessDataServiceHelper.loadSingleFromCache(transactionType.getPkValue(), entity);
        DynamicObject type = cached == null ? transactionType : cached;
        return type.containsProperty("isrework") && type.getBoolean("isrework");
    }

    /**
     * 按主键取生产事务类型
     * @param pk 主键
     * @return 生产事务类型，主键为空或不存在时返回空
     */
    public static DynamicObject getDataCacheByID(Object pk) {
        if (pk == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "mpdm_transactproduct");
    }
}

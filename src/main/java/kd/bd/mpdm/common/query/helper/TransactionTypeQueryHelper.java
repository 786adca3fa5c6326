package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产事务类型查询（mpdm_transactproduct，走缓存）
 */
public class TransactionTypeQueryHelper {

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

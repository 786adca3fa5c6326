/*
 * Returns the warehouse with the given key from the business data cache, or null when the key is
 * null.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 仓库查询（缓存）
 */
public class WarehouseQueryHelper {

    /**
     * 按主键取仓库
     * @param pk 仓库主键
     * @return 仓库，不存在时返回 null
     */
    public static DynamicObject getDataCacheByID(Object pk) {
        return pk == null ? null : BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_warehouse");
    }
}

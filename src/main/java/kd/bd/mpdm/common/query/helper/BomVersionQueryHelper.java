/*
 * Cache lookup for one BOM version by primary key; a null key returns null without a lookup.
 */
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * BOM版本查询帮助类
 */
public class BomVersionQueryHelper {

    /**
     * 按主键从缓存取BOM版本（bd_bomversion，含所属物料material）
     * @param pk BOM版本主键
     * @return BOM版本，不存在时返回null
     */
    public static DynamicObject getDataCacheByID(Object pk) {
        if (pk == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_bomversion");
    }
}

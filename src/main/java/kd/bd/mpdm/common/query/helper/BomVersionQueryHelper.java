package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * BOM版本查询（bd_bomversion，走缓存）
 */
public class BomVersionQueryHelper {

    /**
     * 按主键取BOM版本
     * @param pk 主键
     * @return BOM版本，主键为空或不存在时返回空
     */
    public static DynamicObject getDataCacheByID(Object pk) {
        if (pk == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_bomversion");
    }
}

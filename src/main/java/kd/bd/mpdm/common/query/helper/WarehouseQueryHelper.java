package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 仓库查询（bd_warehouse，走缓存）
 */
public class WarehouseQueryHelper {

    /**
     * 按主键取仓库
     * @param pk 主键
     * @return 仓库，主键为空或不存在时返回空
     */
    public static DynamicObject getDataCacheByID(Object pk) {
        if (pk == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "bd_warehouse");
    }
}

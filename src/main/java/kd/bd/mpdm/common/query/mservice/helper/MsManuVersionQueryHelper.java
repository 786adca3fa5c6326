/*
 * Fetches a production version from the business data cache by primary key; a null key returns
 * null without a lookup.
 */
package kd.bd.mpdm.common.query.mservice.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生产版本查询（mpdm_manuversion，走缓存）
 */
public class MsManuVersionQueryHelper {

    /**
     * 按主键取生产版本
     * @param pk 主键
     * @return 生产版本（BOM、工艺路线、工作中心），主键为空或不存在时返回空
     */
    public static DynamicObject getDataCacheByID(Object pk) {
        if (pk == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "mpdm_manuversion");
    }
}

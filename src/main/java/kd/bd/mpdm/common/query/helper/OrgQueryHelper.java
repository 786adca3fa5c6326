package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织查询（缓存）
 */
public class OrgQueryHelper {

    /**
     * 按主键取组织
     * @param pk 组织主键
     * @return 组织，不存在时返回 null
     */
    public static DynamicObject getDataCacheByID(Object pk) {
        // A null key returns null without querying the bos_org cache.
        return pk == null ? null : BusinessDataServiceHelper.loadSingleFromCache(pk, "bos_org");
    }
}

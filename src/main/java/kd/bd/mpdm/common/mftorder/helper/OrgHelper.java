/*
 * Finds the purchase org that serves a production org, returning 0 when none exists.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织帮助类
 * @description 生产组织与其业务组织的对应关系
 */
public class OrgHelper {

    /**
     * 取为生产组织服务的采购组织：组织本身有采购职能（"02"）时取其自身，
     * 否则取它委托的第一个采购组织；都没有时返回0（即不带出采购组织）
     * @param orgId 生产组织id
     * @return 采购组织id
     */
    public static long getPurchaseOrg(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        // An org whose views string contains "02" purchases for itself.
        if (org != null && org.getString("views") != null && org.getString("views").contains("02")) {
            return orgId;
        }
        // Otherwise the first org returned by getAllToOrg for view "02" is used.
        List<Long> purchaseOrgs = OrgUnitServiceHelper.getAllToOrg("", "02", orgId);
        return purchaseOrgs.isEmpty() ? 0L : purchaseOrgs.get(0);
    }
}

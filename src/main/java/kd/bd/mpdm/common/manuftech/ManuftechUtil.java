/*
 * Resolves the accounting org for each production org. An org that is itself accounting maps to
 * itself. Otherwise the first accounting org entrusting it is used, and failing that, its company.
 * Each lookup runs per org against the cache and org services.
 */
package kd.bd.mpdm.common.manuftech;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 工序计划工具
 * @description 工序计划（sfc_manftech 及其变体）共用的组织取值
 */
public class ManuftechUtil {

    /**
     * 按生产组织（或工序的执行组织）取其核算组织
     * 组织本身是核算组织时取其自身；否则取委托它的上级核算组织（核算"10"→生产"04"）；
     * 没有上级核算组织时取其所属公司。找不到时该组织对应的值为null
     * @param mftOrgIds 生产组织id集合
     * @return 生产组织id → 核算组织id(Long)
     */
    public static Map<Long, Object> getAccountingOrgIdByMftOrgId(Set<Long> mftOrgIds) {
        // Every non-null input id gets a key, whose value may be null. Null ids are skipped
        // entirely.
        Map<Long, Object> accountingOrgIds = new HashMap<>(mftOrgIds.size());
        for (Long orgId : mftOrgIds) {
            if (orgId == null) {
                continue;
            }
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
            if (org == null) {
                accountingOrgIds.put(orgId, null);
                continue;
            }
            if (org.getBoolean("fisaccounting")) {
                accountingOrgIds.put(orgId, orgId);
                continue;
            }
            // Looks up accounting orgs ("10") that entrust this production org ("04"). When there
            // are several, the first one wins.
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", orgId, "10");
            if (!fromOrgs.isEmpty()) {
                accountingOrgIds.put(orgId, fromOrgs.get(0));
                continue;
            }
            Map<String, Object> company = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
            // The company id is read as text and parsed to Long. A missing company stores null.
            accountingOrgIds.put(orgId, company == null || company.get("id") == null ? null
                    : Long.valueOf(company.get("id").toString()));
        }
        return accountingOrgIds;
    }
}

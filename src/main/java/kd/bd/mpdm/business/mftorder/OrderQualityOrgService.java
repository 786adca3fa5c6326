/*
 * Determines the quality inspection organizations for a production organization, and whether a
 * material needs production inspection there. Organizations are read from the bos_org cache.
 * Delegated organizations come from OrgUnitServiceHelper.getAllToOrg with view "15" and the given
 * inspection view.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 生产工单质检组织
 * @description 质检组织：本身具有质检职能（组织的质检标识）的组织，或受生产组织（生产视图 15）按质检视图委托的组织。
 */
public class OrderQualityOrgService {

    /**
     * 物料在质检组织下是否需要生产检验：物料质检信息（bd_materialinspectinfo，组织可用、已审核、可用）的生产检验标识
     * @param mftMaterial 物料生产信息，可为空
     * @param qcOrgId 质检组织
     * @return 是否检验，物料为空、组织为 0 或没有质检信息时为否
     */
    public static boolean getMaterialQCInfo(DynamicObject mftMaterial, long qcOrgId) {
        if (mftMaterial == null || qcOrgId == 0L) {
            return false;
        }
        // The lookup uses the master material, so a production-info record without a masterid
        // gives false.
        DynamicObject material = mftMaterial.getDynamicObject("masterid");
        if (material == null) {
            return false;
        }
        QFilter filter = new QFilter("masterid", "=", material.getPkValue());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        // The record must be audited (C), enabled (1) and visible to the inspection organization,
        // and only mftinspect is loaded.
        filter.and(BaseDataServiceHelper.getBaseDataFilter("bd_materialinspectinfo", qcOrgId));
        DynamicObject info = BusinessDataServiceHelper.loadSingleFromCache("bd_materialinspectinfo", "mftinspect",
                new QFilter[] {filter});
        return info != null && info.getBoolean("mftinspect");
    }

    /**
     * 生产组织的默认质检组织：组织本身有质检职能时为其本身，否则取按质检视图委托的第一个组织
     * @param orgId 生产组织
     * @param qcProperty 组织的质检职能标识（fisqc）
     * @param qcViewType 质检视图（06）
     * @return 质检组织，没有时为 0
     */
    public static long queryFisqcInitOrgId(long orgId, String qcProperty, String qcViewType) {
        // An organization missing from the cache gives 0, the same result as having no inspection
        // organization.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (org == null) {
            return 0L;
        }
        if (org.getBoolean(qcProperty)) {
            return orgId;
        }
        List<Long> toOrgs = OrgUnitServiceHelper.getAllToOrg("15", qcViewType, orgId);
        // When the organization lacks the inspection flag, the first delegated organization in the
        // returned order is used.
        return toOrgs.isEmpty() ? 0L : toOrgs.get(0);
    }

    /**
     * 生产组织可选的质检组织：有质检职能时含其本身，另加按质检视图委托的组织
     * @param orgId 生产组织
     * @param qcProperty 组织的质检职能标识（fisqc）
     * @param qcViewType 质检视图（06）
     * @return 质检组织主键
     */
    public static List<Long> queryFisqcRangeList(Long orgId, String qcProperty, String qcViewType) {
        // An unknown organization gives an empty list, not null.
        List<Long> range = new ArrayList<>(16);
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (org == null) {
            return range;
        }
        if (org.getBoolean(qcProperty)) {
            // The organization itself comes first in the list when it has the inspection flag.
            range.add(orgId);
        }
        for (Long toOrg : OrgUnitServiceHelper.getAllToOrg("15", qcViewType, orgId)) {
            // Delegated organizations already in the list are skipped, so each key appears once.
            if (!range.contains(toOrg)) {
                range.add(toOrg);
            }
        }
        return range;
    }
}

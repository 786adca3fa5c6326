/*
 * Stand-in for the platform's org service. Delegation between org views ("04", "05", "10", ...) is
 * kept as bos_org_relation records (fromorg, fromview, toorg, toview) in the store; an org's
 * company and views are fields of bos_org.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Values;

public class OrgUnitServiceHelper {
    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId) {
        return getAllToOrg(fromView, toView, orgId, false);
    }

    public static List<Long> getAllToOrg(String fromView, String toView, Long orgId, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        if (includeSelf && orgId != null) {
            ids.add(orgId);
        }
        for (DynamicObject r : relations(fromView, toView)) {
            if (Values.same(r.getRefPk("fromorg"), orgId) && !ids.contains(Values.toLong(r.getRefPk("toorg")))) {
                ids.add(Values.toLong(r.getRefPk("toorg")));
            }
        }
        return ids;
    }

    public static List<Long> getFromOrgs(String toView, Long orgId, String fromView) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : relations(fromView, toView)) {
            if (Values.same(r.getRefPk("toorg"), orgId) && !ids.contains(Values.toLong(r.getRefPk("fromorg")))) {
                ids.add(Values.toLong(r.getRefPk("fromorg")));
            }
        }
        return ids;
    }

    private static List<DynamicObject> relations(String fromView, String toView) {
        List<QFilter> filters = new ArrayList<>();
        if (fromView != null && !fromView.isEmpty()) {
            filters.add(new QFilter("fromview", "=", fromView));
        }
        if (toView != null && !toView.isEmpty()) {
            filters.add(new QFilter("toview", "=", toView));
        }
        return Host.get().store().find("bos_org_relation", filters.toArray(new QFilter[0]));
    }

    /** Every org that has the view. */
    public static List<Long> getAllOrg(String view) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Host.get().store().find("bos_org", new QFilter("views", "like", "%" + view + "%"))) {
            ids.add(Values.toLong(org.getPkValue()));
        }
        return ids;
    }

    /** The org's company: {"id": pk, "number": ..., "name": ...}, empty when it has none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean onlyCompany) {
        // includeSelf and onlyCompany are ignored in this stub, while the platform's result
        // depends on them.
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = Host.get().store().load("bos_org", orgId);
        DynamicObject c = org == null ? null : org.getDynamicObject("company");
        if (c != null) {
            company.put("id", c.getPkValue());
            company.put("number", c.getString("number"));
            company.put("name", c.getString("name"));
        }
        return company;
    }
}

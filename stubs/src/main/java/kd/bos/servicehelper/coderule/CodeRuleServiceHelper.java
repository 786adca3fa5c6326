/*
 * Stand-in for the platform's coding-rule service: a rule is a bos_coderule record of the entity
 * (bizobject) and org (none for every org) with a prefix, a serial width and the last serial used;
 * each number takes the next serial and stores it.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Values;

public class CodeRuleServiceHelper {
    /** The next number of the entity's rule for the org, or null when it has no rule. */
    public static String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
        DynamicObject rule = null;
        for (DynamicObject r : Host.get().store().find("bos_coderule", new QFilter("bizobject", "=", entityNumber))) {
            if (r.getRefPk("org") == null || Values.same(r.getRefPk("org"), orgId)) {
                rule = rule == null || rule.getRefPk("org") == null ? r : rule;
            }
        }
        if (rule == null) {
            return null;
        }
        int serial = rule.getInt("serial") + 1;
        rule.set("serial", serial);
        Host.get().store().save(rule);
        return rule.getString("prefix") + String.format("%0" + Math.max(1, rule.getInt("length")) + "d", serial);
    }
}

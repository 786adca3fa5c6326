/*
 * Stand-in for the platform's system parameter service. App parameters are bos_sysparameter records
 * of the stand-in's store (appid, org, paramkey, paramvalue); a record without an org holds for
 * every org, one with the org wins over it.
 */
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Values;

public class SystemParamServiceHelper {
    /** The value of an app parameter for the org (null: any org), or null when it is not set. */
    public static Object getAppParameter(String appId, String viewType, Long orgId, String paramKey) {
        Object value = null;
        for (DynamicObject p : Host.get().store().find("bos_sysparameter", new QFilter("appid", "=", appId),
                new QFilter("paramkey", "=", paramKey))) {
            Object org = p.getRefPk("org");
            if (org == null) {
                value = value == null ? p.get("paramvalue") : value;
            } else if (orgId != null && Values.same(org, orgId)) {
                return p.get("paramvalue");
            }
        }
        return value;
    }
}

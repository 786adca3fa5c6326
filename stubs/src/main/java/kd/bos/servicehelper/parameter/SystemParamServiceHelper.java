/* Stand-in for the platform's system parameter service: a bill type's parameters are the store's record of the parameter entity for that bill type. */
package kd.bos.servicehelper.parameter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Values;

public class SystemParamServiceHelper {
    public static Object getBillTypeParameter(String formId, String paramEntity, long billTypeId) {
        List<DynamicObject> found = Host.get().store().find(paramEntity, new QFilter("billtype", "=", billTypeId));
        return found.isEmpty() ? null : found.get(0);
    }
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

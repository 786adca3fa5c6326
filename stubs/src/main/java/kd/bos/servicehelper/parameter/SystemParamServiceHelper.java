/* Stand-in for the platform's system parameter service: a bill type's parameters are the store's record of the parameter entity for that bill type. */
package kd.bos.servicehelper.parameter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;

public class SystemParamServiceHelper {
    public static Object getBillTypeParameter(String formId, String paramEntity, long billTypeId) {
        List<DynamicObject> found = Host.get().store().find(paramEntity, new QFilter("billtype", "=", billTypeId));
        return found.isEmpty() ? null : found.get(0);
    }
}

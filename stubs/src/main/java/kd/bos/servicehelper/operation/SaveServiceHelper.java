/* Stand-in for the platform's save service, on the stand-in's store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Host;
import kd.bos.standin.Operations;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Host.get().store().save(objs);
        return objs;
    }

    /**
     * The option is ignored here; the platform's save operation reads it.
     */
    public static OperationResult saveOperate(String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.apply("save", entity, objs);
    }
}

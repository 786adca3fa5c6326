/* Stand-in for the platform's operation service: the standard operations' store work, without forms. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objs,
            OperateOption option) {
        return Operations.apply(operateKey, entity, objs);
    }
}

/* Stand-in for the platform's operation service: the standard operations' store work, without forms. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;

public class OperationServiceHelper {
    /**
     * option is ignored here; the platform passes it on to the operation.
     */
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] objs,
            OperateOption option) {
        return Operations.apply(operateKey, entity, objs);
    }

    /** The operation on the stored records with these pks. */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        return executeOperate(operateKey, entity,
                kd.bos.servicehelper.BusinessDataServiceHelper.load(pks, kd.bos.standin.Meta.get(entity).entityType),
                option);
    }
}

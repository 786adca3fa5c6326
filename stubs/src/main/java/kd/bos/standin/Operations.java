/*
 * Part of the platform stand-in: the store work of the standard operations, shared by form
 * operations and OperationServiceHelper: save stores, submit and audit set billstatus B and C,
 * unaudit sets it back to A ("status" on base data that has no billstatus), delete removes; any
 * other key does no work. An operation the metadata gives as "service:<appId>.<Service>.<method>" is
 * the work of that app service on the form.
 */
package kd.bos.standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {
    private Operations() {
    }

    /** Whether the key names a store operation. */
    public static boolean isStoreWork(String operateKey) {
        switch (operateKey) {
            case "save":
            case "submit":
            case "audit":
            case "unaudit":
            case "delete":
                return true;
            default:
                return false;
        }
    }

    public static OperationResult apply(String operateKey, String entity, DynamicObject... objs) {
        OperationResult result = new OperationResult();
        Store store = Host.get().store();
        for (DynamicObject obj : objs) {
            // base data without a bill status keeps its state in "status"
            String status = obj.containsProperty("billstatus") || !obj.containsProperty("status") ? "billstatus" : "status";
            try {
                switch (operateKey) {
                    case "submit":
                        obj.set(status, "B");
                        store.save(obj);
                        break;
                    case "audit":
                        obj.set(status, "C");
                        store.save(obj);
                        break;
                    case "unaudit":
                        obj.set(status, "A");
                        store.save(obj);
                        break;
                    case "delete":
                        store.delete(entity, obj.getPkValue());
                        break;
                    case "save":
                        store.save(obj);
                        break;
                    default:
                        break;
                }
                result.getSuccessPkIds().add(obj.getPkValue());
            } catch (RuntimeException e) {
                result.addErrorInfo(new OperateInfo(e.getMessage(), obj.getPkValue()));
            }
        }
        return result;
    }

    /** The operation's work by an app service: "<appId>.<Service>.<method>", called with the form and the option. */
    public static OperationResult service(String spec, kd.bos.form.IFormView view, kd.bos.dataentity.OperateOption option) {
        String[] p = spec.split("\\.");
        Object result = kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("bd", p[0], p[1], p[2], view, option);
        return result instanceof OperationResult ? (OperationResult) result : new OperationResult();
    }
}

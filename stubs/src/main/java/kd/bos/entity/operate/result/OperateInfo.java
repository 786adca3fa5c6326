/* Stand-in for the platform's message of an operation result. */
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private final String message;
    private final Object pkValue;

    public OperateInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getTitle() {
        return message;
    }
}

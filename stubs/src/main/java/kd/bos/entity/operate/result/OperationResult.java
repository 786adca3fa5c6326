/* Stand-in for the platform's operation result: success, the pks done and the error messages. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
        success = false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(success ? "success" : "failed");
        if (message != null) {
            sb.append(": ").append(message);
        }
        for (IOperateInfo e : errors) {
            sb.append(": ").append(e.getMessage());
        }
        return sb.toString();
    }
}

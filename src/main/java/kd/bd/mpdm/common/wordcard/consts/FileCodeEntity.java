/*
 * Holds the result of checking a file code: whether it is allowed, an error message and a returned
 * code. The fields are set only by the constructor and have no setters.
 */
package kd.bd.mpdm.common.wordcard.consts;

import java.io.Serializable;

/**
 * 文件编码校验结果：是否符合编码规则、不符合时的原因、符合时按规则规范后的编码
 */
public class FileCodeEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean allowed;
    private String errMsg;
    private String returnMsg;

    public FileCodeEntity(boolean allowed, String errMsg, String returnMsg) {
        this.allowed = allowed;
        this.errMsg = errMsg;
        this.returnMsg = returnMsg;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getReturnMsg() {
        return returnMsg;
    }
}

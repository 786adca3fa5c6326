/*
 * Data status codes A, B and C exposed through a public field. "C" is the audited value that other
 * checks compare with.
 */
package kd.bd.mpdm.common.enums;

/**
 * 数据状态
 */
public enum StatusEnum {
    /** 暂存 */
    SAVED("A"),
    /** 已提交 */
    SUBMITED("B"),
    /** 已审核 */
    AUDITED("C");

    public final String value;

    StatusEnum(String value) {
        this.value = value;
    }
}

/*
 * Maps bill status codes A, B and C to display names. getName does the reverse lookup from a
 * stored code.
 */
package kd.bd.mpdm.common.enums;

/**
 * 订单单据状态
 */
public enum OrderStatusEnum {
    SAVE("A", "暂存"),
    SUBMIT("B", "已提交"),
    AUDIT("C", "已审核");

    private final String value;
    private final String name;

    OrderStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按单据状态值取显示名称
     * @param value 单据状态值，可为空
     * @return 名称，未知状态返回空串
     */
    public static String getName(String value) {
        for (OrderStatusEnum e : values()) {
            // The constant is compared against the argument, so a null argument matches nothing
            // and gives the empty string.
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return "";
    }
}

/*
 * Defines the product-type code for work order entries. Only main product "C" is present, read
 * through getValue.
 */
package kd.bd.mpdm.common.mftorder.enums;

/**
 * 生产工单产品类型
 * @description 工单分录的产品类型取值：主产品行为树的顶层行。
 */
public enum ManuBillProductTypeEnum {
    /** 主产品 */
    MAIN("C");

    private final String value;

    ManuBillProductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

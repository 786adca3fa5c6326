/*
 * Holds the usage-type code of BOM component rows. Only the step type "C" is defined, readable
 * through the public field or the getter.
 */
package kd.bd.mpdm.common.enums;

/**
 * BOM组件分录用量类型
 */
public enum BOMEntryQtyTypeEnum {
    /** 阶梯 */
    STEP("C");

    public final String value;

    BOMEntryQtyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

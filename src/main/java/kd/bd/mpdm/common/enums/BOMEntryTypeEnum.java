/*
 * Holds the component-type code of BOM component rows. Only the stock item "A" is defined.
 */
package kd.bd.mpdm.common.enums;

/**
 * BOM组件分录组件类型
 */
public enum BOMEntryTypeEnum {
    /** 库存件（标准件）：按物料库存管理，单位取物料基本单位 */
    STORAGE("A");

    public final String value;

    BOMEntryTypeEnum(String value) {
        this.value = value;
    }
}

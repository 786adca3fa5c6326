/*
 * Codes for a material's unit conversion direction. "B" is auxiliary unit to stock unit, and "C"
 * is both ways.
 */
package kd.bd.mpdm.common.enums;

/**
 * 物料的单位换算方向
 */
public enum UnitConvertDirEnum {
    /** 由辅助单位换算库存单位 */
    U2ND_UINV("B"),
    /** 库存单位与辅助单位双向换算 */
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

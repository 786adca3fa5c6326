/*
 * Maps a unit's precision-handling code (1, 2 or 3) to a RoundingMode. The lookup falls back to
 * half-up.
 */
package kd.bd.mpdm.common.mftorder.enums;

import java.math.RoundingMode;

/**
 * 计量单位舍入方式
 * @description 计量单位的精度处理方式（precisionaccount）与数值舍入模式的对照：1 四舍五入，2 舍位，3 进位。
 */
public enum PrecisionAccountEnum {
    /** 四舍五入 */
    ROUNDHALFUP(1, RoundingMode.HALF_UP),
    /** 舍位 */
    ROUNDDOWN(2, RoundingMode.DOWN),
    /** 进位 */
    ROUNDUP(3, RoundingMode.UP);

    private final int value;
    private final RoundingMode mode;

    PrecisionAccountEnum(int value, RoundingMode mode) {
        this.value = value;
        this.mode = mode;
    }

    /**
     * 按计量单位的舍入方式取舍入模式
     * @param val 舍入方式
     * @return 舍入模式，未知的舍入方式按四舍五入
     */
    public static RoundingMode getEnumByVal(int val) {
        for (PrecisionAccountEnum e : values()) {
            if (e.value == val) {
                return e.mode;
            }
        }
        // Unknown codes, such as 0 or 4, round half-up.
        return RoundingMode.HALF_UP;
    }
}

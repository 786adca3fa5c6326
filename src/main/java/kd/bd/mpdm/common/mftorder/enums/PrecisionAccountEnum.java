package kd.bd.mpdm.common.mftorder.enums;

import java.math.RoundingMode;

/**
 * 计量单位精度处理方式
 */
public enum PrecisionAccountEnum {
    HALF_UP(1, RoundingMode.HALF_UP),
    DOWN(2, RoundingMode.DOWN),
    UP(3, RoundingMode.UP);

    private final int value;
    private final RoundingMode mode;

    PrecisionAccountEnum(int value, RoundingMode mode) {
        this.value = value;
        this.mode = mode;
    }

    /**
     * 按精度处理方式取舍入方式：1 四舍五入，2 舍位，3 进位，其他按四舍五入
     */
    public static RoundingMode getEnumByVal(int value) {
        for (PrecisionAccountEnum e : values()) {
            if (e.value == value) {
                return e.mode;
            }
        }
        return RoundingMode.HALF_UP;
    }
}

package kd.bd.mpdm.common.utils;

/**
 * 能力项工具
 * @description 能力项序列与能力公式共用的判断
 */
public class CapacityUtils {

    /**
     * 是否为数值常量，如 "3"、"1.5"；空值、空串为 false。
     * 符号不在其内：公式中的负号先作为运算符拆出。
     * @param value 字符串
     * @return 是否纯数字
     */
    public static boolean isNumber(String value) {
        // The value is trimmed first, so " 2 " is true, while "-1", ".5" and "1." are false.
        return value != null && value.trim().matches("\\d+(\\.\\d+)?");
    }
}

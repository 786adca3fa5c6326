package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

/**
 * 计量单位精度工具
 * @description 单位档案的精度处理方式（precisionaccount）转换为BigDecimal的舍入方式
 */
public class UnitPrecisionUtils {

    /**
     * 精度处理方式："1"四舍五入，"2"舍位，"3"进位；其他值按四舍五入
     * @param precisionAccount 单位的精度处理方式
     * @return BigDecimal舍入方式（可直接用于 divide(x, scale, roundingMode) / setScale）
     */
    public static int getPrecisionDeal(String precisionAccount) {
        // At scale 2, 2.341 gives 2.34 for "1" and "2" and 2.35 for "3". A null value falls back
        // to half-up.
        if ("2".equals(precisionAccount)) {
            return BigDecimal.ROUND_DOWN;
        }
        if ("3".equals(precisionAccount)) {
            return BigDecimal.ROUND_UP;
        }
        return BigDecimal.ROUND_HALF_UP;
    }
}

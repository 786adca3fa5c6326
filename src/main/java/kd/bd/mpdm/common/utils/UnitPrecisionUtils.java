package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

/**
 * 计量单位精度
 */
public class UnitPrecisionUtils {

    /**
     * 计量单位的精度处理方式转为舍入方式：1 四舍五入，2 进位，3 舍位，其他按四舍五入
     * @param precisionaccount 精度处理方式
     * @return BigDecimal 的舍入方式
     */
    public static int getPrecisionDeal(String precisionaccount) {
        if ("2".equals(precisionaccount)) {
            return BigDecimal.ROUND_UP;
        }
        if ("3".equals(precisionaccount)) {
            return BigDecimal.ROUND_DOWN;
        }
        return BigDecimal.ROUND_HALF_UP;
    }
}

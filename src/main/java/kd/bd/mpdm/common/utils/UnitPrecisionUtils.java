package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

/**
 * 计量单位精度工具
 */
public class UnitPrecisionUtils {

    /**
     * 计量单位的舍入方式（precisionaccount：1 四舍五入，2 舍位，3 进位）对应的 BigDecimal 舍入常量
     * @param precisionaccount 舍入方式
     * @return BigDecimal.ROUND_*，空或未知按四舍五入
     */
    public static int getPrecisionDeal(String precisionaccount) {
        if ("2".equals(precisionaccount)) {
            return BigDecimal.ROUND_DOWN;
        }
        if ("3".equals(precisionaccount)) {
            return BigDecimal.ROUND_UP;
        }
        return BigDecimal.ROUND_HALF_UP;
    }
}

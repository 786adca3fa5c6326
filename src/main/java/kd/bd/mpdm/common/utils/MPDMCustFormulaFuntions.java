package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

/**
 * 制造数据自定义公式函数
 * @description 注册到公式引擎后，活动公式中可直接按函数名调用。参数取分录字段时得到各行的值，按合计计算
 */
public class MPDMCustFormulaFuntions {

    /**
     * 向上取整到指定小数位，如批次数 ROUNDUP(计划数量/批量, 0)
     * @param value 数值或分录各行的值
     * @param digits 小数位数
     * @return 结果
     */
    public BigDecimal ROUNDUP(Object value, int digits) {
        // ROUND_UP rounds away from zero. Rows of 3.2 and 1.5 sum to 4.7, which gives 5; -4.7
        // gives -5.
        return total(value).setScale(digits, BigDecimal.ROUND_UP);
    }

    /**
     * 向下取整到指定小数位
     * @param value 数值或分录各行的值
     * @param digits 小数位数
     * @return 结果
     */
    public BigDecimal ROUNDDOWN(Object value, int digits) {
        return total(value).setScale(digits, BigDecimal.ROUND_DOWN);
    }

    /**
     * 四舍五入到指定小数位
     * @param value 数值或分录各行的值
     * @param digits 小数位数
     * @return 结果
     */
    public BigDecimal ROUND(Object value, int digits) {
        return total(value).setScale(digits, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Iterables are summed recursively, so nested collections are flattened and null items count
     * as 0.
     */
    private static BigDecimal total(Object value) {
        if (value instanceof Iterable) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Object item : (Iterable<?>) value) {
                sum = sum.add(total(item));
            }
            return sum;
        }
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}

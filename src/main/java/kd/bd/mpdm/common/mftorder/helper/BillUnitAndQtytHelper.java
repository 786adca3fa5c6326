package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;

import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据计量单位与数量
 */
public class BillUnitAndQtytHelper {

    /**
     * 数量由源单位换算到目标单位，按目标单位的精度和精度处理方式取舍。
     * 换算率取计量单位换算（物料的优先，其次通用的；反向换算取倒数），没有换算率时按 1:1。
     * @param material 物料（主档），可为空
     * @param srcUnit 源单位
     * @param qty 数量
     * @param desUnit 目标单位
     * @return 目标单位数量
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty,
            DynamicObject desUnit) {
        if (qty == null || srcUnit == null || desUnit == null) {
            return qty;
        }
        BigDecimal result = qty;
        if (!srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            BigDecimal[] rate = rate(material, srcUnit, desUnit);
            if (rate == null) {
                BigDecimal[] back = rate(material, desUnit, srcUnit);
                rate = back == null ? null : new BigDecimal[] {back[1], back[0]};
            }
            if (rate != null && rate[1].compareTo(BigDecimal.ZERO) != 0) {
                result = qty.multiply(rate[0]).divide(rate[1], 10, BigDecimal.ROUND_HALF_UP);
            }
        }
        return result.setScale(desUnit.getInt("precision"),
                UnitPrecisionUtils.getPrecisionDeal(desUnit.getString("precisionaccount")));
    }

    /** 1 个源单位 = 分子/分母 个目标单位 */
    private static BigDecimal[] rate(DynamicObject material, DynamicObject srcUnit, DynamicObject desUnit) {
        QFilter filter = new QFilter("srcunit", "=", srcUnit.getPkValue());
        filter.and(new QFilter("desunit", "=", desUnit.getPkValue()));
        DynamicObject conv = null;
        if (material != null) {
            conv = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunitconv", "numerator,denominator",
                    new QFilter[] {filter, new QFilter("material", "=", material.getPkValue())});
        }
        if (conv == null) {
            conv = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunitconv", "numerator,denominator",
                    new QFilter[] {filter, new QFilter("material", "is null", null)});
        }
        return conv == null ? null : new BigDecimal[] {conv.getBigDecimal("numerator"), conv.getBigDecimal("denominator")};
    }
}

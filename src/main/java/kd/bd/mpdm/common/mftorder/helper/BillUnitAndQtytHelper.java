/*
 * Converts a quantity between units using conversion records. getDesQtyConv tries the material's
 * own conversion first, then the general one. For each, the forward source-to-target record comes
 * first, then a reversed target-to-source record with numerator and denominator swapped. The
 * result is rounded to the target unit's precision and rounding code. Equal units, null inputs or
 * no conversion found return the quantity unchanged.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据单位与数量换算
 * @description 按计量单位换算（bd_measureunitconv：1 源单位 = 换算分子/换算分母 目标单位）把数量换成另一单位，
 * 物料专用的换算优先于通用换算（不带物料），找不到正向换算时用反向换算。
 */
public class BillUnitAndQtytHelper {

    /**
     * 数量换算到目标单位，按目标单位的精度和舍入方式取整
     * @param material 物料（bd_material）
     * @param srcUnit 源单位
     * @param qty 数量
     * @param desUnit 目标单位
     * @return 目标单位的数量；单位相同或有空时原样返回，没有换算关系时返回原数量
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty,
            DynamicObject desUnit) {
        // Keys are compared as strings so ids of different numeric types still match.
        if (qty == null || srcUnit == null || desUnit == null
                || String.valueOf(srcUnit.getPkValue()).equals(String.valueOf(desUnit.getPkValue()))) {
            return qty;
        }
        // The material id, when present, comes before 0L, so a material-specific conversion wins
        // over the general one.
        List<Object> materials = new ArrayList<>(2);
        if (material != null) {
            materials.add(material.getPkValue());
        }
        materials.add(0L);
        BigDecimal[] rate = null;
        for (Object materialId : materials) {
            rate = findRate(materialId, srcUnit.getPkValue(), desUnit.getPkValue(), false);
            if (rate == null) {
                // Example: converting boxes to pieces with only a piece-to-box record of 1/12. The
                // reversed pair becomes 12/1, so 5 boxes gives 60 pieces.
                rate = findRate(materialId, desUnit.getPkValue(), srcUnit.getPkValue(), true);
            }
            if (rate != null) {
                break;
            }
        }
        if (rate == null) {
            return qty;
        }
        // Precision fields are read from the target unit if it already has them, otherwise from
        // the cached unit record.
        DynamicObject unit = desUnit.containsProperty("precision") ? desUnit
                : BusinessDataServiceHelper.loadSingleFromCache(desUnit.getPkValue(), "bd_measureunits");
        int scale = unit.getInt("precision");
        String account = unit.getString("precisionaccount");
        // "2" truncates and "3" rounds up, matching PrecisionAccountEnum. Any other value rounds
        // half-up.
        int mode = "2".equals(account) ? BigDecimal.ROUND_DOWN
                : "3".equals(account) ? BigDecimal.ROUND_UP : BigDecimal.ROUND_HALF_UP;
        // Multiplying before dividing avoids intermediate rounding. For example, 7 pieces at 1/12
        // with precision 2 half-up gives 0.58.
        return qty.multiply(rate[0]).divide(rate[1], scale, mode);
    }

    /** 换算的分子、分母，反向时对调；物料为 0 表示通用换算 */
    private static BigDecimal[] findRate(Object materialId, Object srcUnitId, Object desUnitId, boolean reverse) {
        QFilter filter = new QFilter("srcmuid", "=", srcUnitId);
        filter.and(new QFilter("desmuid", "=", desUnitId));
        // Material 0 stands for a general conversion and is matched by an empty material field.
        filter.and(Long.valueOf(0L).equals(materialId) ? new QFilter("material", "is null", null)
                : new QFilter("material", "=", materialId));
        DynamicObject conv = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunitconv",
                "numerator,denominator", new QFilter[] {filter});
        // A zero numerator or denominator is treated as no conversion, so the later divide never
        // divides by zero.
        if (conv == null || conv.getBigDecimal("numerator").signum() == 0
                || conv.getBigDecimal("denominator").signum() == 0) {
            return null;
        }
        BigDecimal numerator = conv.getBigDecimal("numerator");
        BigDecimal denominator = conv.getBigDecimal("denominator");
        // The returned pair always reads as source-to-target: multiply by the first and divide by
        // the second.
        return reverse ? new BigDecimal[] {denominator, numerator} : new BigDecimal[] {numerator, denominator};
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

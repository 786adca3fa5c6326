/*
 * Stand-in for the platform's unit conversion service, on the store's bd_multimeasureunit records
 * (materialid, measureunitid, numerator, denominator: one unit is numerator/denominator base units
 * of the material; the material's own baseunit converts 1:1).
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Values;

public class UnitConvertHelper {
    /**
     * The quantity given in srcUnitId, in desUnitId. Where a unit has no conversion for the
     * material, a message goes to errorMsg and the quantity comes back unconverted.
     */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long desUnitId, Long srcUnitId, Long materialId,
            StringBuilder errorMsg) {
        if (qty == null || desUnitId == null || srcUnitId == null || desUnitId.equals(srcUnitId)) {
            return qty;
        }
        BigDecimal srcRate = rate(srcUnitId, materialId);
        BigDecimal desRate = rate(desUnitId, materialId);
        if (srcRate == null || desRate == null || desRate.signum() == 0) {
            errorMsg.append("no unit conversion from ").append(srcUnitId).append(" to ").append(desUnitId)
                    .append(" for material ").append(materialId);
            return qty;
        }
        return qty.multiply(srcRate).divide(desRate, MathContext.DECIMAL128);
    }

    private static BigDecimal rate(Long unitId, Long materialId) {
        List<DynamicObject> found = Host.get().store().find("bd_multimeasureunit",
                new QFilter("materialid", "=", materialId), new QFilter("measureunitid", "=", unitId));
        if (!found.isEmpty() && found.get(0).getBigDecimal("denominator").signum() != 0) {
            return found.get(0).getBigDecimal("numerator").divide(found.get(0).getBigDecimal("denominator"),
                    MathContext.DECIMAL128);
        }
        DynamicObject material = materialId == null ? null : Host.get().store().load("bd_material", materialId);
        return material != null && material.containsProperty("baseunit")
                && Values.same(Values.pkOf(material.get("baseunit")), unitId) ? BigDecimal.ONE : null;
    }
}

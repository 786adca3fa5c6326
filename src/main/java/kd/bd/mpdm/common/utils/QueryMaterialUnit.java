/*
 * Looks up the measurement units set up for a material in its multi-unit records and returns their
 * ids, in query order and without repeats.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料计量单位查询
 * @description 按物料的多计量单位设置取可选的计量单位
 */
public class QueryMaterialUnit {

    /**
     * 查询物料的多计量单位id（bd_multimeasureunit 中该物料的 measureunitid）
     * @param materialPk 物料主键，可为空
     * @return 计量单位id列表；物料为空或没有多计量设置时返回空列表
     */
    public static List getMaterialMultiUnit(Object materialPk) {
        List<Long> unitIds = new ArrayList<>(16);
        // Without a material, no query is run.
        if (materialPk == null) {
            return unitIds;
        }
        QFilter filter = new QFilter("materialid", "=", materialPk);
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_multimeasureunit", "measureunitid",
                new QFilter[] {filter});
        for (DynamicObject row : rows) {
            Object unitId = row.get("measureunitid");
            // Ids that are not numeric or are 0 are skipped, and a unit listed twice is added
            // once. Its first position is kept, because contains scans the list.
            if (unitId instanceof Number && ((Number) unitId).longValue() != 0L
                    && !unitIds.contains(((Number) unitId).longValue())) {
                unitIds.add(((Number) unitId).longValue());
            }
        }
        return unitIds;
    }
}

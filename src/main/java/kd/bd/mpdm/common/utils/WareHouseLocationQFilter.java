/*
 * Finds the warehouses that a stock organization may use. It queries the warehouse setup records
 * of that organization that are enabled and whose init and start status are both "B", and collects
 * the warehouse ids.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库、仓位过滤
 * @description 按库存组织取可选的仓库
 */
public class WareHouseLocationQFilter {

    /**
     * 库存组织已启用的仓库：仓库启用（im_warehousesetup）中该组织的、可用且初始化状态与启用状态都为"B"的仓库
     * @param supplyOrg 供应（库存）组织，可为空
     * @return 仓库id集合；组织为空时返回空集合
     */
    public static Set<Long> getWareHouseFilter(DynamicObject supplyOrg) {
        Set<Long> wareHouseIds = new HashSet<>(16);
        if (supplyOrg == null) {
            return wareHouseIds;
        }
        // All four conditions are joined with and, so a record must meet every one of them.
        QFilter filter = new QFilter("org.id", "=", supplyOrg.getPkValue());
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("initstatus", "=", "B"));
        filter.and(new QFilter("startstatus", "=", "B"));
        DynamicObjectCollection rows = QueryServiceHelper.query("im_warehousesetup", "warehouse.id",
                new QFilter[] {filter});
        for (DynamicObject row : rows) {
            Object wareHouseId = row.get("warehouse.id");
            // Ids that are not numeric are skipped, and the Set removes duplicates across records.
            if (wareHouseId instanceof Number) {
                wareHouseIds.add(((Number) wareHouseId).longValue());
            }
        }
        return wareHouseIds;
    }
}

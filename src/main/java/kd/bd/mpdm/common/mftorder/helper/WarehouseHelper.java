/*
 * Queries warehouse ids for an inventory org. One method returns warehouses visible to the org
 * that are audited and enabled. The other returns warehouses created by the org with inventory
 * initialization finished.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 仓库工具
 */
public class WarehouseHelper {

    /**
     * 库存组织可用的仓库：组织可用、已审核且可用的仓库
     * @param orgId 库存组织
     * @return 仓库主键
     */
    public static Long[] getAllWarehouseIDs(long orgId) {
        // The base data filter limits the result to warehouses the org may use under base data
        // sharing.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", orgId);
        // "C" is the audited status, and "1" below means enabled.
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_warehouse", "id", new QFilter[] {filter});
        // The array is sized to the row count and filled in query order.
        Long[] ids = new Long[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            ids[i] = row.getLong("id");
        }
        return ids;
    }

    /**
     * 库存组织下已完成库存初始化（库存已启用）的仓库
     * @param orgId 库存组织
     * @return 仓库主键
     */
    public static Long[] getAllFinishInitWarehouseIDs(long orgId) {
        // Unlike the method above, only the creating org is matched here, not base data sharing.
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.and(new QFilter("isfinishinit", "=", Boolean.TRUE));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_warehouse", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids.toArray(new Long[0]);
    }
}

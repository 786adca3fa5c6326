package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 仓库辅助
 */
public class WarehouseHelper {

    /**
     * 库存组织下已完成库存初始化（库存已启用）的仓库
     * @param orgId 库存组织
     * @return 仓库主键
     */
    public static Long[] getAllFinishInitWarehouseIDs(long orgId) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        filter.and(new QFilter("isfinishinit", "=", Boolean.TRUE));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_warehouse", "id", filter.toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids.toArray(new Long[0]);
    }

    /**
     * 库存组织的全部仓库
     * @param orgId 库存组织
     * @return 仓库主键
     */
    public static Long[] getAllWarehouseIDs(long orgId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_warehouse", "id",
                new QFilter("createorg", "=", orgId).toArray())) {
            ids.add(row.getLong("id"));
        }
        return ids.toArray(new Long[0]);
    }
}

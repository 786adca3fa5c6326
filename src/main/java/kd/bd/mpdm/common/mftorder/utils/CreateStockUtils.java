/*
 * Fills a component list entry's supply and transfer-out stock fields from the component
 * material's production info, which is loaded from the cache. The values are written straight into
 * the entry object.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 生成组件清单
 */
public class CreateStockUtils {

    /**
     * 按组件的物料生产信息带出分录的供货库存组织、供货仓库、仓位，以及备料调拨的调出组织、调出仓库、调出仓位；
     * 物料未设供货组织时取工单分录的生产组织，再没有时取单据组织。直接写入分录。
     * @param stockEntry 组件清单分录
     * @param orderEntry 工单分录，可为空
     * @param org 单据组织
     * @param entityName 组件清单实体
     */
    public static void getStockWareHouse(DynamicObject stockEntry, DynamicObject orderEntry, DynamicObject org,
            String entityName) {
        DynamicObject material = stockEntry.getDynamicObject("materialid");
        DynamicObject info = material == null ? null
                : BusinessDataServiceHelper.loadSingleFromCache(material.getPkValue(), "bd_materialmftinfo");
        // Without a material or its production info, the entry is left untouched and keeps any
        // values it already had.
        if (info == null) {
            return;
        }
        DynamicObject supplyOrg = info.getDynamicObject("supplyorgunitid");
        // The order entry is consulted only if it has an org property; the bill organization is
        // the last fallback.
        if (supplyOrg == null && orderEntry != null && orderEntry.containsProperty("org")) {
            supplyOrg = orderEntry.getDynamicObject("org");
        }
        stockEntry.set("supplyorgid", supplyOrg == null ? org : supplyOrg);
        // The five warehouse and location values are copied as they are, null included, so an
        // unset field in the production info clears the entry field.
        stockEntry.set("warehouseid", info.get("warehouse"));
        stockEntry.set("location", info.get("location"));
        stockEntry.set("outorgunitid", info.get("outstorageunit"));
        stockEntry.set("outwarehouseid", info.get("outwarehouse"));
        stockEntry.set("outlocation", info.get("outwarelocation"));
    }
}

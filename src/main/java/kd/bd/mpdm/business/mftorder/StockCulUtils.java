/*
 * Loads the component lists of order rows and picks the one for a given row.
 */
package kd.bd.mpdm.business.mftorder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import java.util.Set;

/**
 * 工单的组件清单
 */
public class StockCulUtils {

    /**
     * 查询工单行的生产组件清单
     * @param orderEntryIds 工单行主键
     * @return 组件清单
     */
    public static DynamicObject[] queryStocks(Set<Long> orderEntryIds) {
        // Only orderentryid and stockentry are loaded.
        return BusinessDataServiceHelper.load("pom_mftstock", "orderentryid,stockentry",
                new QFilter[] {new QFilter("orderentryid", "in", orderEntryIds)});
    }

    /**
     * 取工单行的组件清单
     * @param stocks 组件清单
     * @param orderEntryId 工单行主键
     * @return 组件清单，没有时返回 null
     */
    public static DynamicObject matchStockBill(DynamicObject[] stocks, long orderEntryId) {
        for (DynamicObject stock : stocks) {
            DynamicObject orderEntry = stock.getDynamicObject("orderentryid");
            // orderentryid holds a reference object, so its id is compared. Lists without it are
            // skipped, and the first match wins.
            if (orderEntry != null && orderEntry.getLong("id") == orderEntryId) {
                return stock;
            }
        }
        return null;
    }
}

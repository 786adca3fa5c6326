/*
 * Helpers for a component-list change bill. One builds the filters that limit which component
 * lists can be chosen, using the bill's organisation and transaction type. Another copies a chosen
 * component list's key, number, order entry and product onto a change entry row and then refreshes
 * that row. Entity key lookups are passed through to EntityNameUtils.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 组件清单变更工具
 */
public class StockChangeUtils {

    /**
     * 按实体对照表取同组的另一种实体标识，列的含义见 EntityNameUtils
     * @param sourceIndex 已知实体标识所在列
     * @param targetIndex 目标实体标识所在列
     * @param entityName 已知实体标识
     * @return 目标实体标识
     */
    public static String getEntityName(int sourceIndex, int targetIndex, String entityName) {
        return EntityNameUtils.getEntityName(sourceIndex, targetIndex, entityName);
    }

    /**
     * 变更单可选的组件清单范围：已审核，且与变更单同一生产组织、同一事务类型
     * （变更单的事务类型只能选启用组件清单变更的类型）；变更单上未填的条件不参与过滤
     * @param model 变更单数据模型
     * @return 过滤条件，可继续添加
     */
    public static List<QFilter> getStockFilter(IDataModel model) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("billstatus", "=", "C"));
        // Each optional condition is read from the model's header values. A blank organisation or
        // transaction type adds no filter, so the billstatus condition is the only one always
        // present.
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            filters.add(new QFilter("org", "=", org.getPkValue()));
        }
        DynamicObject transactionType = (DynamicObject) model.getValue("transactiontypeid");
        if (transactionType != null) {
            filters.add(new QFilter("transactiontypeid", "=", transactionType.getPkValue()));
        }
        return filters;
    }

    /**
     * 把组件清单的信息带到变更单分录行：组件清单主键、编号，及其生产工单分录和产品；
     * 组件清单为空时清除这些信息
     * @param stock 组件清单，可为空
     * @param changeRow 修改的分录行
     * @param currentRow 界面当前选中的分录行（分录行的组件清单信息不在明细面板上显示，无需同步）
     * @param model 变更单数据模型
     * @param view 变更单界面
     */
    public static void setStockInfo(DynamicObject stock, int changeRow, int currentRow, IDataModel model,
            IFormView view) {
        // A negative row index returns at once without touching the model or the view.
        if (changeRow < 0) {
            return;
        }
        if (stock == null) {
            // Clearing writes 0 to the key field and an empty string to the number, while the two
            // reference fields are set to null.
            model.setValue("stockid", 0L, changeRow);
            model.setValue("stockno", "", changeRow);
            model.setValue("entryorderentryid", null, changeRow);
            model.setValue("productno", null, changeRow);
        } else {
            model.setValue("stockid", stock.getPkValue(), changeRow);
            model.setValue("stockno", stock.getString("billno"), changeRow);
            model.setValue("entryorderentryid", stock.getDynamicObject("orderentryid"), changeRow);
            model.setValue("productno", stock.getDynamicObject("productid"), changeRow);
        }
        // Only the changed row of the stockentry grid is redrawn, so the new values show on
        // screen.
        view.updateView("stockentry", changeRow);
    }
}

/*
 * Backs the order split workbench: it queries transferred quantities, process plans and similar
 * data for order rows, and turns each selected split detail row into a new order. For each split
 * row, the source order is loaded and copied field by field into a new bill of the production or
 * outsourcing entity. The new bill gets a derived bill number and is overwritten with the split
 * row's values. It is saved in one transaction together with the source order, reduced by the
 * split quantity. Per-row messages go to the page cache named by the opProgressCache option.
 */
package kd.bd.mpdm.business.mftorder;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.billIdentity.MftManftechIdentityEnum;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工单拆分
 * @description 拆分工作台的数据查询，以及“生成拆分工单”：按拆分明细行的数量由源工单行生成新工单
 */
public class OrderSpliteService {

    /**
     * Key of the split detail entry on the workbench, used both for the grid control and for the
     * model rows.
     */
    private static final String SPLIT_ENTRY = "spittreeentryentity";

    /**
     * 工单行的转换数量：已由工单行转换到下游单据的基本数量之和（单据关联记录的 baseqty）
     * @param orderEntryIds 工单行主键
     * @return 工单行主键 -> 转换数量，没有转换的行不在其中
     */
    public static Map<Long, BigDecimal> queryTransferQtyMap(Set<Long> orderEntryIds) {
        Map<Long, BigDecimal> map = new HashMap<>(16);
        // Only link records whose source is a production or outsourcing order row are counted.
        QFilter filter = new QFilter("sourceentryid", "in", orderEntryIds);
        filter.and(new QFilter("sourceentity", "in", new String[] {"pom_mftorder", "om_mftorder"}));
        for (DynamicObject link : QueryServiceHelper.query("botp_link", "sourceentryid,baseqty", filter.toArray())) {
            long id = link.getLong("sourceentryid");
            BigDecimal qty = link.getBigDecimal("baseqty");
            // Several links for one row are summed: links of 3 and 5 give 8 for that row.
            map.put(id, map.containsKey(id) ? map.get(id).add(qty) : qty);
        }
        return map;
    }

    /**
     * 工单行的（生产）工序计划
     * @param orderEntryIds 工单行主键
     * @return 工序计划
     */
    public static DynamicObject[] queryTechBillcol(Set<Long> orderEntryIds) {
        // The plan entity is resolved from the order entity key, and only id and mftentryid are
        // loaded.
        return BusinessDataServiceHelper.load(MftManftechIdentityEnum.getBillIdentityByEntityKey("pom_mftorder"),
                "id,mftentryid", new QFilter[] {new QFilter("mftentryid", "in", orderEntryIds)});
    }

    /**
     * 取工单行的工序计划
     * @param techBills 工序计划
     * @param orderEntryId 工单行主键
     * @return 工序计划，没有时返回 null
     */
    public static DynamicObject matchTechBill(DynamicObject[] techBills, long orderEntryId) {
        // A linear scan returns the first plan whose mftentryid matches.
        for (DynamicObject techBill : techBills) {
            if (techBill.getLong("mftentryid") == orderEntryId) {
                return techBill;
            }
        }
        return null;
    }

    /**
     * 生成拆分工单：拆分工作台选中的每一拆分明细行，由其源工单行生成一张新工单（拆分类型 O 为委外工单），
     * 数量取拆分数量，组织、类型、部门、日期、批号、仓库等取拆分行，源工单行减去拆分数量。
     * 每行结果按 “SOR:工单行@seq:行号” 写入 opProgressCache 指定页面的缓存，出错时写 opexception。
     * @param view 拆分工作台
     * @param option 操作参数
     * @return 操作结果
     */
    public static OperationResult createSplitOrders(IFormView view, OperateOption option) {
        OperationResult result = new OperationResult();
        // Without the opProgressCache option, or if that page is gone, orders are still created
        // but no messages are recorded.
        String pageId = option.getVariableValue("opProgressCache", null);
        IFormView resultView = pageId == null ? null : view.getView(pageId);
        IPageCache cache = resultView == null ? null : resultView.getPageCache();
        EntryGrid grid = view.getControl(SPLIT_ENTRY);
        try {
            // Rows are processed in selection order, and each commits on its own. A row that
            // throws stops the loop, so rows already saved remain and later rows are not
            // attempted.
            for (int row : grid.getSelectRows()) {
                DynamicObject split = view.getModel().getEntryRowEntity(SPLIT_ENTRY, row);
                String message = createSplitOrder(split);
                if (cache != null) {
                    // Key example: a split of entry 1001 at seq 2 gives "SOR:1001@seq:2". The
                    // value stored is the success or failure text.
                    cache.put("SOR:" + split.getLong("splitmftorderentryid") + "@seq:" + split.getInt("seq"), message);
                }
            }
        } catch (RuntimeException e) {
            if (cache != null) {
                cache.put("opexception", String.valueOf(e.getMessage()));
            }
            // Only a thrown exception marks the result as failed. A row rejected for its quantity
            // returns a message and does not mark it.
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Creates one order from one split row and returns its message, throwing if saving fails.
     */
    private static String createSplitOrder(DynamicObject split) {
        long srcEntryId = split.getLong("splitmftorderentryid");
        // The header is found through the entry id. The whole order is then loaded so its entries
        // and fields can be copied.
        DynamicObject head = QueryServiceHelper.queryOne("pom_mftorder", "id",
                new QFilter[] {new QFilter("treeentryentity.id", "=", srcEntryId)});
        DynamicObject src = head == null ? null : BusinessDataServiceHelper.loadSingle(head.getLong("id"), "pom_mftorder");
        DynamicObject srcEntry = null;
        for (DynamicObject entry : src == null ? new DynamicObjectCollection() : src.getDynamicObjectCollection("treeentryentity")) {
            if (entry.getLong("id") == srcEntryId) {
                srcEntry = entry;
            }
        }
        BigDecimal qty = split.getBigDecimal("splitqty");
        // A missing source row, or a split quantity above the row's quantity, is rejected without
        // saving. An equal quantity is allowed and leaves the source row at zero.
        if (srcEntry == null || qty.compareTo(srcEntry.getBigDecimal("qty")) > 0) {
            return split.getString("splitorderno") + ResManager.loadKDString("生成失败：拆分数量超过工单数量。",
                    "OrderSpliteService_1", "bd-mpdm-business");
        }
        // Split type O creates an outsourcing order (om_mftorder); any other type creates a
        // production order.
        String entity = "O".equals(split.getString("splittype")) ? "om_mftorder" : "pom_mftorder";
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        copy(src, bill);
        // The id is reset so the copy saves as a new bill instead of overwriting the source.
        bill.set("id", 0L);
        // The number is the source number plus a dash and a counter. With MO1-1 and MO1-2
        // existing, count starts at 2, MO1-3 is free, and the new order becomes MO1-3. The loop
        // steps past numbers that are already taken.
        int count = BusinessDataServiceHelper.load(entity, "id",
                new QFilter[] {new QFilter("billno", "like", src.getString("billno") + "-%")}).length;
        while (QueryServiceHelper.exists(entity,
                new QFilter[] {new QFilter("billno", "=", src.getString("billno") + "-" + (count + 1))})) {
            count++;
        }
        bill.set("billno", src.getString("billno") + "-" + (count + 1));
        // The new order starts in status A regardless of the source's status.
        bill.set("billstatus", "A");
        bill.set("org", split.get("splitorg"));
        bill.set("billtype", split.get("splitbilltype"));
        bill.set("transactiontype", split.get("splittransactiontype"));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("treeentryentity");
        // The new order gets a single entry, copied from the source row and then overwritten from
        // the split row.
        DynamicObject entry = entries.addNew();
        copy(srcEntry, entry);
        entry.set("id", 0L);
        // Each pair gives a target entry field and its split row field; the last three have the
        // same name on both sides.
        String[][] fields = {{"qty", "splitqty"}, {"baseqty", "splitbaseqty"}, {"unit", "splitunit"},
            {"baseunit", "splitbaseunit"}, {"auxptyunit", "splitauxptyunit"}, {"auxptyqty", "splitauxptyqty"},
            {"producedept", "splitproducedept"}, {"batchno", "splitbatchno"}, {"materielinv", "splitmaterielinv"},
            {"manuversion", "splitmanuversion"}, {"bomid", "splitbomid"}, {"processroute", "splitprocessroute"},
            {"routereplace", "splitroutereplace"}, {"workcenter", "splitworkcenter"},
            {"expendbomtime", "splitexpendbomtime"}, {"planpreparetime", "splitplanpreparetime"},
            {"planbegintime", "splitplanbegintime"}, {"planendtime", "splitplanendtime"},
            {"inwardept", "inwardept"}, {"warehouse", "warehouse"}, {"location", "location"}};
        for (String[] field : fields) {
            entry.set(field[0], split.get(field[1]));
        }
        // Stock-in and report quantities start at zero on the new row rather than copying the
        // source's progress.
        entry.set("stockqty", BigDecimal.ZERO);
        entry.set("rptqty", BigDecimal.ZERO);
        // The source row is reduced in memory before saving: a row of 100 split by 30 keeps 70.
        srcEntry.set("qty", srcEntry.getBigDecimal("qty").subtract(qty));
        srcEntry.set("baseqty", srcEntry.getBigDecimal("baseqty").subtract(split.getBigDecimal("splitbaseqty")));
        // Both saves share one transaction. On failure the transaction is marked for rollback and
        // the exception is rethrown, so neither the new order nor the reduced source is kept, and
        // the caller records the error.
        try (TXHandle tx = TX.required("kd.bd.mpdm.business.mftorder.OrderSpliteService.createSplitOrder")) {
            try {
                SaveServiceHelper.save(new DynamicObject[] {bill});
                SaveServiceHelper.save(new DynamicObject[] {src});
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        // The success message is the new bill number followed by the localized text.
        return bill.getString("billno") + ResManager.loadKDString("生成成功", "OrderSpliteService_0", "bd-mpdm-business");
    }

    /** 复制同名的非分录字段（基础资料按主键） */
    private static void copy(DynamicObject from, DynamicObject to) {
        // Properties come from the target's type, so source fields the target lacks are ignored.
        // Copying an order header brings no entry rows.
        for (IDataEntityProperty p : to.getDynamicObjectType().getProperties()) {
            if (!(p instanceof EntryProp) && from.containsProperty(p.getName())) {
                Object value = from.get(p.getName());
                to.set(p.getName(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
    }

    /**
     * 工单拆分页面（pom_ordersplit）的打开参数，在新页签中打开，关闭时回调插件
     * @param caption 标题
     * @param plugin 接收关闭回调的插件
     * @param actionId 回调标识
     * @return 打开参数
     */
    public static FormShowParameter splitOrderShowForm(String caption, IFormPlugin plugin, String actionId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("pom_ordersplit");
        param.setCaption(caption);
        // Opens in a new main tab rather than modally.
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCloseCallBack(new CloseCallBack(plugin, actionId));
        return param;
    }
}

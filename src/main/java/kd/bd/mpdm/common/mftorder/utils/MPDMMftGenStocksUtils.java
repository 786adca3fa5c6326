/*
 * Keeps the quantity fields of component list rows consistent and controls which row fields can be
 * edited. change4qtyRes is the main chain. It computes standard and demand quantity and writes
 * them to the row. It then calls calHighQty and calLowQty, which read back the demand just
 * written, and finally works out the unissued and issuable quantities. The calc methods write the
 * row field, and also the matching header field ending in field when the row is the one shown in
 * the detail panel. getPrecision and getRoundType supply unit rounding; the other methods look up
 * orders, owners, bill types and warehouse defaults.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bd.mpdm.common.enums.OrderStatusEnum;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组件清单计算与控制
 * @description 组件清单分录的用量、需求量、超领上下限、未领量、可领量、领用量、在制量的计算，
 * 倒冲、替代比例、组件编码的可编辑控制，及工单状态、货主、精度等取值。
 * 计算结果写入分录（selRow 等于 row 时同步到详情面板的 …field 字段）。
 */
public class MPDMMftGenStocksUtils {

    /**
     * Entry key of the component rows, used for the row lookups and row counts below.
     */
    private static final String STOCK = "stockentry";
    /**
     * Percent divisor for use ratio, scrap rate and over-issue limits, which are all stored as
     * percentages.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 用量相关字段变更后重算分录数量：
     * 标准用量 = 分子/分母 × 使用比例% ×（变动用量 A 再乘工单数量；固定用量 B 不乘）；
     * 需求量 = 损耗公式 A：标准用量 ×（1+损耗率%）+ 固定损耗；B：标准用量 ÷（1−损耗率%）+ 固定损耗；
     * 未设公式时不计损耗。随后重算超领上下限数量、未领量和可领量。
     * @param key 变更的字段（qtynumerator、qtydenominator、fixscrap、scraprate 时以 newValue 为准）
     * @param newValue 新值
     * @param model 模型
     * @param row 分录行
     * @param selRow 详情面板所显示的行
     * @param view 视图
     */
    public static void change4qtyRes(String key, BigDecimal newValue, IDataModel model, int row, int selRow,
            IFormView view) {
        DynamicObject entry = model.getEntryRowEntity(STOCK, row);
        if (entry == null) {
            return;
        }
        // Each of the four inputs takes newValue when it is the changed field, otherwise the row's
        // stored value.
        BigDecimal numerator = value(entry, "qtynumerator", key, newValue);
        BigDecimal denominator = value(entry, "qtydenominator", key, newValue);
        BigDecimal fixscrap = value(entry, "fixscrap", key, newValue);
        BigDecimal scraprate = value(entry, "scraprate", key, newValue);
        DynamicObject unit = entry.getDynamicObject("materialunitid");
        int precision = getPrecision(unit);
        int roundType = getRoundType(unit);
        BigDecimal stand = BigDecimal.ZERO;
        // A zero denominator leaves the standard quantity at zero instead of dividing. Example:
        // numerator 2, denominator 1, use ratio 100 gives 2×100÷(1×100) = 2.
        if (denominator.compareTo(BigDecimal.ZERO) != 0) {
            stand = numerator.multiply(entry.getBigDecimal("useratio"))
                    .divide(denominator.multiply(HUNDRED), 10, BigDecimal.ROUND_HALF_UP);
        }
        // Every type other than B, including an empty one, scales by the order quantity: 2 per
        // unit on an order of 50 gives 100.
        if (!"B".equals(entry.getString("qtytype"))) {
            stand = stand.multiply(getOrderQty(model, row));
        }
        BigDecimal demand = stand;
        String formula = entry.getString("wastagerateformula");
        // Formula A with scrap rate 5 and fixed scrap 3 gives 100 × 1.05 + 3 = 108.
        if ("A".equals(formula)) {
            demand = stand.multiply(BigDecimal.ONE.add(scraprate.divide(HUNDRED, 10, BigDecimal.ROUND_HALF_UP))).add(fixscrap);
        } else if ("B".equals(formula) && scraprate.compareTo(HUNDRED) < 0) {
            demand = stand.multiply(HUNDRED).divide(HUNDRED.subtract(scraprate), 10, BigDecimal.ROUND_HALF_UP).add(fixscrap);
        }
        // Intermediate results keep 10 decimals and are rounded to the unit's precision only here,
        // so 108.2631578947 becomes 108.26 at precision 2 with half-up rounding.
        stand = stand.setScale(precision, roundType);
        demand = demand.setScale(precision, roundType);
        model.setValue("standqty", stand, row);
        model.setValue("demandqty", demand, row);
        // Panel fields are single header values, so they are updated only when the changed row is
        // the one on display.
        boolean isShow = row == selRow;
        if (isShow) {
            model.setValue("standqtyfield_qty", stand);
            model.setValue("demandqtyfield", demand);
        }
        // These run after standqty and demandqty are set because they read demandqty back from the
        // model.
        calHighQty(row, model, view, isShow);
        calLowQty(row, model, view, isShow);
        // aculCanSendQty runs after this because it reads unissueqty from the row.
        model.setValue("unissueqty", aculUnSendQty(entry), row);
        aculCanSendQty(row, model, isShow);
    }

    /**
     * Returns the incoming value for the changed field, with null counted as zero, and the stored
     * value for any other field.
     */
    private static BigDecimal value(DynamicObject entry, String field, String key, BigDecimal newValue) {
        if (field.equals(key)) {
            return newValue == null ? BigDecimal.ZERO : newValue;
        }
        return entry.getBigDecimal(field);
    }

    /** 分录对应的工单分录数量：变更单取分录上的工单分录，组件清单取表头工单分录 */
    private static BigDecimal getOrderQty(IDataModel model, int row) {
        DynamicObject orderEntry = getOrderEntry(model, row);
        return orderEntry == null ? BigDecimal.ZERO : orderEntry.getBigDecimal("qty");
    }

    /**
     * A model with entryorderentryid holds an order entry per row; otherwise the header
     * orderentryid is used. With neither, the result is null and the order quantity becomes zero.
     */
    private static DynamicObject getOrderEntry(IDataModel model, int row) {
        if (model.getProperty("entryorderentryid") != null) {
            return (DynamicObject) model.getValue("entryorderentryid", row);
        }
        return model.getProperty("orderentryid") == null ? null : (DynamicObject) model.getValue("orderentryid");
    }

    /**
     * 超领上限数量 = 需求量 ×（1 + 超领上限%）
     */
    public static void calHighQty(int row, IDataModel model, IFormView view, boolean isShow) {
        BigDecimal demand = (BigDecimal) model.getValue("demandqty", row);
        BigDecimal limit = (BigDecimal) model.getValue("issinhighlimit", row);
        // The limit becomes a fraction with 4 decimals, and the product is not rounded to unit
        // precision: demand 108.26 with limit 10 gives 119.086.
        BigDecimal qty = demand.multiply(BigDecimal.ONE.add(limit.divide(HUNDRED, 4, BigDecimal.ROUND_HALF_UP)));
        model.setValue("extraratioqty", qty, row);
        if (isShow) {
            model.setValue("extraratioqtyfield", qty);
        }
    }

    /**
     * 超领下限数量 = 需求量 ×（1 − 超领下限%）
     */
    public static void calLowQty(int row, IDataModel model, IFormView view, boolean isShow) {
        BigDecimal demand = (BigDecimal) model.getValue("demandqty", row);
        BigDecimal limit = (BigDecimal) model.getValue("issinlowlimit", row);
        // Demand 108.26 with a lower limit of 5 gives 108.26 × 0.95 = 102.847.
        BigDecimal qty = demand.multiply(BigDecimal.ONE.subtract(limit.divide(HUNDRED, 4, BigDecimal.ROUND_HALF_UP)));
        model.setValue("lackraitioqty", qty, row);
        if (isShow) {
            model.setValue("lackraitioqtyfield", qty);
        }
    }

    /**
     * 由超领上限数量反算超领上限% =（上限数量 ÷ 需求量 − 1）× 100，需求量为 0 时为 0
     */
    public static void calHighLimit(int row, IDataModel model, IFormView view) {
        BigDecimal demand = (BigDecimal) model.getValue("demandqty", row);
        BigDecimal qty = (BigDecimal) model.getValue("extraratioqty", row);
        // Reverses calHighQty: 119.086 × 100 ÷ 108.26 = 110.0000, minus 100 gives 10. Unlike the
        // forward calculations, the panel field is written on every call.
        BigDecimal limit = demand.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                : qty.multiply(HUNDRED).divide(demand, 4, BigDecimal.ROUND_HALF_UP).subtract(HUNDRED);
        model.setValue("issinhighlimit", limit, row);
        model.setValue("issinhighlimitfield", limit);
    }

    /**
     * 由超领下限数量反算超领下限% =（1 − 下限数量 ÷ 需求量）× 100，需求量为 0 时为 0
     */
    public static void calLowLimit(int row, IDataModel model, IFormView view) {
        BigDecimal demand = (BigDecimal) model.getValue("demandqty", row);
        BigDecimal qty = (BigDecimal) model.getValue("lackraitioqty", row);
        // Quantity 102.847 on a demand of 108.26 gives 100 − 95.0000 = 5.
        BigDecimal limit = demand.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO
                : HUNDRED.subtract(qty.multiply(HUNDRED).divide(demand, 4, BigDecimal.ROUND_HALF_UP));
        model.setValue("issinlowlimit", limit, row);
        model.setValue("issinlowlimitfield", limit);
    }

    /**
     * 可领量 = 未领量；允许超发（B）时再加上超领部分（超领上限数量 − 需求量）
     */
    public static void aculCanSendQty(int row, IDataModel model, boolean isShow) {
        DynamicObject entry = model.getEntryRowEntity(STOCK, row);
        if (entry == null) {
            return;
        }
        BigDecimal qty = entry.getBigDecimal("unissueqty");
        // Only over-issue control B adds the allowance above demand: unissued 63.26 plus 119.086
        // minus 108.26 gives 74.086. Other modes stop at the unissued quantity.
        if ("B".equals(entry.getString("overissuecontrl"))) {
            qty = qty.add(entry.getBigDecimal("extraratioqty")).subtract(entry.getBigDecimal("demandqty"));
        }
        model.setValue("cansendqty", qty, row);
        if (isShow) {
            model.setValue("cansendqtyfield", qty);
        }
    }

    /**
     * 未领量 = 需求量 − 实发数量 + 退料数量
     */
    public static BigDecimal aculUnSendQty(DynamicObject entry) {
        // Example: demand 108.26, issued 50, returned 5 gives 63.26. The result can go negative
        // when more was issued than needed.
        return entry.getBigDecimal("demandqty").subtract(entry.getBigDecimal("actissueqty"))
                .add(entry.getBigDecimal("rejectedqty"));
    }

    /**
     * 领用量：按工单入库数量占工单数量的比例折算的耗用，事务类型考虑损耗时按需求量、否则按标准用量折算
     * @param entry 组件清单分录
     * @param orderEntryId 工单分录主键
     * @param transactionType 事务类型
     * @param orderEntity 工单实体
     * @return 领用量
     */
    public static BigDecimal aculUseQty(DynamicObject entry, Object orderEntryId, DynamicObject transactionType,
            String orderEntity) {
        // Only qty and stockqty of the order entries are loaded, with the order found through the
        // entry id. The matching entry is then picked out of the loaded order.
        DynamicObject order = BusinessDataServiceHelper.loadSingle(orderEntity, "treeentryentity.qty,treeentryentity.stockqty",
                new QFilter[] {new QFilter("treeentryentity.id", "=", orderEntryId)});
        DynamicObject orderEntry = order == null ? null : getManuEntryByEntryID(order, String.valueOf(orderEntryId));
        // A missing order entry, or an order quantity of zero, returns zero rather than dividing
        // by zero.
        if (orderEntry == null || orderEntry.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        boolean considerLoss = transactionType != null && transactionType.getBoolean("isconsiderloss");
        BigDecimal base = entry.getBigDecimal(considerLoss ? "demandqty" : "standqty");
        int precision = getPrecision(entry.getDynamicObject("materialunitid"));
        // Example: standard quantity 100, stock quantity 20, order quantity 50 gives 100 × 20 ÷ 50
        // = 40. The result is rounded with the unit's precision and mode.
        return base.multiply(orderEntry.getBigDecimal("stockqty")).divide(orderEntry.getBigDecimal("qty"), precision,
                getRoundType(entry.getDynamicObject("materialunitid")));
    }

    /**
     * 在制量 = 实发数量 − 退料数量 − 领用量，不小于 0
     */
    public static BigDecimal aculWIPQty(DynamicObject entry) {
        // Example: issued 50, returned 5, used 40 gives 5; a negative difference is clamped to 0.
        return entry.getBigDecimal("actissueqty").subtract(entry.getBigDecimal("rejectedqty"))
                .subtract(entry.getBigDecimal("useqty")).max(BigDecimal.ZERO);
    }

    /**
     * 倒冲变更：始终倒冲（B）时倒冲时机可编辑（为空时默认 A），否则锁定倒冲时机，clear 时清空；
     * 该行正显示在详情面板时同步面板字段
     */
    public static void setbackflush(Object isbackflush, int row, IDataModel model, IFormView view, boolean clear) {
        // Only value B counts as always backflush; any other value, null included, locks the
        // backflush time.
        boolean always = "B".equals(isbackflush);
        if (always) {
            if (StringUtils.isEmpty((String) model.getValue("backflushtime", row))) {
                model.setValue("backflushtime", "A", row);
            }
        } else if (clear) {
            // Clearing is up to the caller, so a locked row keeps its old time when clear is
            // false.
            model.setValue("backflushtime", null, row);
        }
        view.setEnable(always, row, "backflushtime");
        Object seq = model.getValue("seqfield");
        // seqfield is 1-based while row is 0-based, so row 2 is on display when seqfield is 3.
        if (seq != null && ((Number) seq).intValue() == row + 1) {
            model.setValue("backflushtimefield", model.getValue("backflushtime", row));
            view.setEnable(always, "backflushtimefield");
        }
    }

    /**
     * 工单状态：按组件清单的工单分录取工单，显示其单据状态
     */
    public static void setOrderStatus(IDataModel model, IFormView view) {
        DynamicObject orderEntry = (DynamicObject) model.getValue("orderentryid");
        // The order entity name is derived from this bill's entity name. With no order entry or no
        // name, nothing is shown.
        String orderEntity = EntityNameUtils.getEntityName(1, 0, model.getDataEntityType().getName());
        if (orderEntry == null || orderEntity == null) {
            return;
        }
        DynamicObject order = BusinessDataServiceHelper.loadSingle(orderEntity, "billstatus",
                new QFilter[] {new QFilter("treeentryentity.id", "=", orderEntry.getPkValue())});
        model.setValue("orderstatus", OrderStatusEnum.getName(order == null ? null : order.getString("billstatus")));
        // Resets the changed flag so that writing the display-only status does not leave the model
        // marked as changed.
        model.setDataChanged(false);
    }

    /**
     * 使用比例只在暂存单据的替代方案分录上可编辑
     */
    public static void setUseratioEnable(IDataModel model, IFormView view) {
        // Status A is the draft state; any other status locks the field on every row.
        boolean draft = "A".equals(model.getValue("billstatus"));
        for (int i = 0; i < model.getEntryRowCount(STOCK); i++) {
            boolean replace = model.getValue("replaceplan", i) != null;
            view.setEnable(draft && replace, i, "useratio");
        }
    }

    /**
     * 组件编码只在暂存单据上手工新增、且不属于替代方案的分录可编辑
     */
    public static void setMaterialEnable(IDataModel model, IFormView view) {
        boolean draft = "A".equals(model.getValue("billstatus"));
        for (int i = 0; i < model.getEntryRowCount(STOCK); i++) {
            DynamicObject entry = model.getEntryRowEntity(STOCK, i);
            // A row counts as manual when it was not expanded from the BOM and has no replacement
            // plan.
            boolean manual = !entry.getBoolean("isbomextend") && entry.getDynamicObject("replaceplan") == null;
            view.setEnable(draft && manual, i, "materialid");
        }
    }

    /**
     * 按分录主键取工单分录
     */
    public static DynamicObject getManuEntryByEntryID(DynamicObject order, String entryId) {
        for (DynamicObject entry : order.getDynamicObjectCollection("treeentryentity")) {
            // Keys are compared as text, so a Long key matches the string form of the same number.
            if (String.valueOf(entry.getPkValue()).equals(entryId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 物料的领送料方式转为组件清单的领送料方式 A/B/C（1/2/3 同 A/B/C），其他值为空
     */
    public static String getIssuemode(Object issuemode) {
        // A null mode is treated as empty and so maps to the empty string.
        String mode = issuemode == null ? "" : issuemode.toString();
        switch (mode) {
            case "A":
            case "1":
                return "A";
            case "B":
            case "2":
                return "B";
            case "C":
            case "3":
                return "C";
            default:
                return "";
        }
    }

    /**
     * 库存组织的可选货主：委托该库存组织的核算组织（核算 10 -> 库存 05）
     */
    public static List<Object> getOwners(Long orgId) {
        // The helper's result is copied into a new ArrayList, which the caller may modify.
        return new ArrayList<>(OrgUnitServiceHelper.getFromOrgs("05", orgId, "10"));
    }

    /**
     * 计量单位精度，无单位时取 10 位
     */
    public static int getPrecision(DynamicObject unit) {
        // Ten decimals matches the scale used for intermediate quantities in change4qtyRes.
        return unit == null ? 10 : unit.getInt("precision");
    }

    /**
     * 计量单位舍入方式：1 四舍五入，2 进位，3 舍位；无单位时四舍五入
     */
    public static int getRoundType(DynamicObject unit) {
        // Any code other than 2 or 3, including a missing unit, means half-up rounding.
        String account = unit == null ? "1" : unit.getString("precisionaccount");
        if ("2".equals(account)) {
            return BigDecimal.ROUND_UP;
        }
        if ("3".equals(account)) {
            return BigDecimal.ROUND_DOWN;
        }
        return BigDecimal.ROUND_HALF_UP;
    }

    /**
     * 组件清单分录按物料生产信息带出供货组织、仓库、仓位和调出组织、仓库、仓位
     */
    public static void setStockEntryWarehouse(DynamicObject org, String entityName, IDataModel model, int row) {
        DynamicObject entry = model.getEntryRowEntity(STOCK, row);
        // Writes the defaults straight into the row entity first.
        CreateStockUtils.getStockWareHouse(entry, getOrderEntry(model, row), org, entityName);
        // Each of the six fields is then set again through the model for this row. When no
        // production info exists, the row's current values are simply set again.
        for (String key : new String[] {"supplyorgid", "warehouseid", "location", "outorgunitid", "outwarehouseid",
            "outlocation"}) {
            model.setValue(key, entry.get(key), row);
        }
    }

    /**
     * 取单据的默认单据类型：单据类型中适用于该单据、标记为默认的一条
     * @param entityName 单据标识
     * @return 单据类型，没有默认单据类型时返回空
     */
    public static Object getDefalutBillType(String entityName) {
        // Returns the bill type object loaded with only its id, or null when no default type
        // matches the bill.
        QFilter filter = new QFilter("billformid", "=", entityName).and(new QFilter("isdefault", "=", Boolean.TRUE));
        return BusinessDataServiceHelper.loadSingle("bos_billtype", "id", new QFilter[] {filter});
    }
}

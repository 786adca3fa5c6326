/*
 * Supplies the checks run before a work order line is split. It finds lines whose pushed process
 * plans hold a non-voided operation outside the splittable statuses, and lines referenced by
 * change bills that are not yet audited. It also tests whether a line still has a positive
 * splittable base quantity, and finds lines that already have split log records. The process-plan
 * entity comes from the order entity through MftManftechIdentityEnum, and the change-bill entities
 * come from EntityNameUtils for both pom_mftorder and om_mftorder. The query methods return sets
 * of offending entry ids for the caller to report. checkOrderEntryQtyNew returns a message
 * fragment instead.
 */
package kd.bd.mpdm.business.mftorder.validate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.enums.billIdentity.MftManftechIdentityEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工单拆分校验
 */
public class OrderSplitValidateService {

    /** 允许拆分的工序状态：创建、计划、计划确认、下达、开工 */
    private static final List<String> SPLITABLE_OPR_STATUS = Arrays.asList("A", "B", "C", "D", "E");

    /**
     * 工单行已下推的工序计划
     * @param orderEntity 工单标识
     * @param orderEntryIds 工单行主键
     * @return 工序计划
     */
    public static List<DynamicObject> queryPushedManftechInfos(String orderEntity, Set<Long> orderEntryIds) {
        // The process-plan entity is resolved from the order entity: pom_mftorder gives
        // pom_mftmanftech and om_mftorder gives om_mftmanftech.
        String manftech = MftManftechIdentityEnum.getBillIdentityByEntityKey(orderEntity);
        // Only the operation rows' void flag and status are loaded, which is all the blocking
        // check reads. The returned array is wrapped in a modifiable ArrayList.
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(manftech,
                "id,mftentryid,oprentryentity,oprentryentity.oprinvalid,oprentryentity.oprstatus",
                new QFilter[] {new QFilter("mftentryid", "in", orderEntryIds)})));
    }

    /**
     * 工序计划不满足拆分条件的工单行：工序计划中有未作废的工序，其状态不是创建、计划、计划确认、下达或开工
     * @param orderEntity 工单标识
     * @param orderEntryIds 工单行主键
     * @return 不能拆分的工单行主键
     */
    public static Set<Long> queryPushedManftechMftentryPkvalus(String orderEntity, Set<Long> orderEntryIds) {
        // A set, so an entry with several blocking operations or several plans is reported only
        // once.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject manftech : queryPushedManftechInfos(orderEntity, orderEntryIds)) {
            for (DynamicObject opr : manftech.getDynamicObjectCollection("oprentryentity")) {
                // Voided operations never block. Any other operation whose status is outside A to
                // E, an empty status included, makes its plan's entry unsplittable.
                if (!opr.getBoolean("oprinvalid") && !SPLITABLE_OPR_STATUS.contains(opr.getString("oprstatus"))) {
                    ids.add(manftech.getLong("mftentryid"));
                }
            }
        }
        return ids;
    }

    /**
     * 存在未审核工单变更单的工单行
     * @param orderEntryIds 工单行主键
     * @return 工单行主键
     */
    public static Set<Long> queryUnAuditXmftorderBill(List<Long> orderEntryIds) {
        // Uses column 2 of the entity mapping for each order type, linked through the tree entry's
        // orderentryid.
        return queryUnAudit(2, "treeentryentity", "orderentryid", orderEntryIds);
    }

    /**
     * 存在未审核组件清单变更单的工单行
     * @param orderEntryIds 工单行主键
     * @return 工单行主键
     */
    public static Set<Long> queryUnAuditXmftstockBill(List<Long> orderEntryIds) {
        // Uses column 3 of the entity mapping, linked through the stock entry's entryorderentryid.
        return queryUnAudit(3, "stockentry", "entryorderentryid", orderEntryIds);
    }

    /** 生产、委外的变更单（实体对照表的列）中未审核且分录关联这些工单行的工单行 */
    private static Set<Long> queryUnAudit(int column, String entry, String field, List<Long> orderEntryIds) {
        Set<Long> ids = new HashSet<>();
        // Production and outsourced order types are both searched, and their hits are merged into
        // one set.
        for (String order : new String[] {"pom_mftorder", "om_mftorder"}) {
            String entity = EntityNameUtils.getEntityName(0, column, order);
            QFilter filter = new QFilter(entry + "." + field, "in", orderEntryIds);
            // "C" is the audited status, so saved and submitted change bills both count as
            // unaudited.
            filter.and(new QFilter("billstatus", "!=", "C"));
            // The filter selects whole bills, so a matched bill can carry rows that link other
            // entries. Each row is therefore checked against the requested ids below.
            for (DynamicObject bill : BusinessDataServiceHelper.load(entity, entry, new QFilter[] {filter})) {
                for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                    Object value = row.get(field);
                    // The link field may come back as a referenced object, whose id is taken, or
                    // as a plain id value.
                    long id = value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : row.getLong(field);
                    if (orderEntryIds.contains(id)) {
                        ids.add(id);
                    }
                }
            }
        }
        return ids;
    }

    /**
     * 工单行数量校验：没有可拆分数量的行不能拆分
     * @param entry 工单行
     * @param bill 工单
     * @param transferMap 工单行的转换数量
     * @param techBill 工序计划
     * @param opName 操作名称
     * @return 错误信息（由调用方加单据编号），通过时为空串
     */
    public static String checkOrderEntryQtyNew(DynamicObject entry, DynamicObject bill, Map<Long, BigDecimal> transferMap,
            DynamicObject techBill, String opName) {
        BigDecimal separable = calSeparableBaseQty(bill.getDynamicObject("transactiontype"), entry, transferMap, techBill);
        // Only a strictly positive quantity passes. For example, base 100, transfer 20 and a
        // larger of stocked and reported of 50 leaves 30 and passes; a larger value of 80 leaves 0
        // and fails.
        if (separable.compareTo(BigDecimal.ZERO) > 0) {
            return "";
        }
        // The message starts with a colon so the caller can put the bill number in front. The
        // entry seq fills %1 and the operation name fills %2.
        return String.format(ResManager.loadKDString("：第%1$s行分录%2$s失败，原因：没有可拆分数量。",
                "OrderSplitValidateService_0", "bd-mpdm-business"), entry.getString("seq"), opName);
    }

    /**
     * 可拆分基本数量 = 基本数量 − 转换数量 − max(入库基本数量, 汇报基本数量)，可能为负
     * @param transactionType 事务类型
     * @param entry 工单行
     * @param transferMap 工单行的转换数量
     * @param techBill 工序计划
     * @return 可拆分基本数量
     */
    public static BigDecimal calSeparableBaseQty(DynamicObject transactionType, DynamicObject entry,
            Map<Long, BigDecimal> transferMap, DynamicObject techBill) {
        DynamicObject material = entry.getDynamicObject("material");
        // With no material the master is null, so only a general unit conversion can apply.
        DynamicObject master = material == null ? null : material.getDynamicObject("masterid");
        // The reported quantity is in the line's unit and is converted to the base unit so it can
        // be compared with stockqty.
        BigDecimal rptBaseQty = BillUnitAndQtytHelper.getDesQtyConv(master, entry.getDynamicObject("unit"),
                entry.getBigDecimal("rptqty"), entry.getDynamicObject("baseunit"));
        // A missing map, or no value for this entry id, counts as zero transfer.
        BigDecimal transfer = transferMap == null ? null : transferMap.get(entry.getLong("id"));
        // Only the larger of stocked and reported is subtracted. Example: base 100, no transfer,
        // stocked 40 and reported 60 gives 100 − 60 = 40.
        return entry.getBigDecimal("baseqty").subtract(transfer == null ? BigDecimal.ZERO : transfer)
                .subtract(entry.getBigDecimal("stockqty").max(rptBaseQty));
    }

    /**
     * 有拆分日志（pom_mftorder_splitlog）的工单分录
     * @param orderEntryIds 工单分录主键
     * @param filter 另加的日志过滤条件，可为空
     * @return 有拆分日志的分录主键
     */
    public static Set<Long> querySplitBillInSplitLogs(List<Object> orderEntryIds, QFilter filter) {
        Set<Long> result = new HashSet<>(16);
        QFilter logFilter = new QFilter("orderentryid", "in", orderEntryIds);
        if (filter != null) {
            // The extra condition is ANDed onto the entry-id filter.
            logFilter.and(filter);
        }
        // Several logs for one entry collapse into one id in the result set.
        for (DynamicObject log : QueryServiceHelper.query("pom_mftorder_splitlog", "orderentryid",
                new QFilter[] {logFilter})) {
            result.add(log.getLong("orderentryid"));
        }
        return result;
    }
}

/*
 * Reverses one summary entry of a report bill. It validates the bill and the 1-based row number
 * and rejects rows already reversed or produced by a reversal. It then appends a copy of the row
 * with completqty and qtyfield negated, linked back through caentryid, and saves the whole bill.
 * copyNegative recurses into sub-entry collections, so child rows are copied and negated the same
 * way. The source row is flagged isca in the same save, so a later call on that row is rejected.
 */
package kd.bd.mpdm.common.manuftech;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 汇报单冲销
 * @description 对已保存汇报单的一条汇总分录做红字冲销：在同一单据上追加一条冲销分录（数量取负），
 * 记录冲销原因、冲销日期和记账日期，并把源分录标记为已冲销
 */
public class ChargeAgainstUtil {

    /**
     * 执行冲销，失败时抛出业务异常
     * @param srcBill 源汇报单（从数据库重新加载的单据）
     * @param entrySeq 冲销的汇总分录行号，从 1 开始
     * @param reason 冲销原因
     * @param caDate 冲销日期
     * @param caBookDate 冲销记账日期
     */
    public static void startCaService(DynamicObject srcBill, String entrySeq, String reason, Date caDate,
            Date caBookDate) {
        if (srcBill == null) {
            throw new KDBizException(ResManager.loadKDString("源单不存在，冲销失败。", "ChargeAgainstUtil_0",
                    "bd-mpdm-common"));
        }
        DynamicObjectCollection entries = srcBill.getDynamicObjectCollection("sumentry");
        // Null or non-digit text becomes 0 and fails the range check. For example, "3" selects
        // index 2, while "abc" raises the error.
        int seq = entrySeq == null || !entrySeq.matches("\\d+") ? 0 : Integer.parseInt(entrySeq);
        if (seq < 1 || seq > entries.size()) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行分录不存在，冲销失败。",
                    "ChargeAgainstUtil_1", "bd-mpdm-common"), entrySeq));
        }
        DynamicObject srcEntry = entries.get(seq - 1);
        // 已冲销的分录和冲销生成的分录都不能再冲销
        if (srcEntry.getBoolean("isca") || srcEntry.getLong("caentryid") != 0L) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行分录已冲销或为冲销分录，不能再次冲销。",
                    "ChargeAgainstUtil_2", "bd-mpdm-common"), entrySeq));
        }
        // addNew appends at the end, so after adding, the collection size is the new row's
        // sequence number.
        DynamicObject caEntry = entries.addNew();
        // Copying comes first so the sets below override any copied link, reason or date values.
        copyNegative(srcEntry, caEntry);
        caEntry.set("seq", entries.size());
        caEntry.set("caentryid", srcEntry.getPkValue());
        caEntry.set("careason", reason);
        caEntry.set("cadate", caDate);
        caEntry.set("cabookdate", caBookDate);
        // The source flag and the new row are saved together in one call.
        srcEntry.set("isca", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[] {srcBill});
    }

    /**
     * 复制分录（含子分录）的字段值，数量字段取负；主键不复制，保存时重新生成
     */
    private static void copyNegative(DynamicObject src, DynamicObject target) {
        // id and seq are skipped, so the new row gets its own key and sequence number.
        for (IDataEntityProperty p : src.getDynamicObjectType().getProperties()) {
            String name = p.getName();
            if ("id".equals(name) || "seq".equals(name)) {
                continue;
            }
            // Sub-entry rows are copied one by one through recursion, with their quantities
            // negated as well.
            if (p instanceof EntryProp) {
                DynamicObjectCollection targetRows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                    copyNegative(row, targetRows.addNew());
                }
                continue;
            }
            Object value = src.get(name);
            // Only these two decimal fields are negated. Every other value is copied unchanged.
            if (value instanceof BigDecimal && ("completqty".equals(name) || "qtyfield".equals(name))) {
                value = ((BigDecimal) value).negate();
            }
            target.set(name, value);
        }
    }
}

/*
 * Finds the component lists and operation plans linked to given order entries. It also converts
 * key lists to and from comma-separated text for caching. Each query method runs one "in" filter
 * and keeps distinct ids in query order.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产工单操作工具
 */
public class OrderOpUtils {

    /**
     * 工单分录下游的组件清单
     * @param orderEntryIds 工单分录主键
     * @param stockEntity 组件清单标识（pom_mftstock、om_mftstock）
     * @return 组件清单主键（去重，按查询顺序）
     */
    public static List<Long> queryStockIdByOrderEntrys(List<Object> orderEntryIds, String stockEntity) {
        // The LinkedHashSet drops ids repeated across joined entry rows while keeping their
        // first-seen order.
        Set<Long> ids = new LinkedHashSet<>(16);
        QFilter filter = new QFilter("orderentryid", "in", orderEntryIds);
        for (DynamicObject row : QueryServiceHelper.query(stockEntity, "id", new QFilter[] {filter})) {
            ids.add(row.getLong("id"));
        }
        return new ArrayList<>(ids);
    }

    /**
     * 工单分录下游的工序计划
     * @param orderEntryIds 工单分录主键
     * @param techEntity 工序计划标识（sfc_manftech）
     * @return 工序计划主键（去重，按查询顺序）
     */
    public static List<Long> queryManuTechIdByOrderEntrys(List<Object> orderEntryIds, String techEntity) {
        Set<Long> ids = new LinkedHashSet<>(16);
        // Operation plans are matched on mftentryseq against the order entry keys.
        QFilter filter = new QFilter("mftentryseq", "in", orderEntryIds);
        for (DynamicObject row : QueryServiceHelper.query(techEntity, "id", new QFilter[] {filter})) {
            ids.add(row.getLong("id"));
        }
        return new ArrayList<>(ids);
    }

    /**
     * 主键集合转为逗号分隔的文本，供页面缓存
     * @param ids 主键集合
     * @return 文本，集合为空时返回空串
     */
    public static String listToString(List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        if (ids != null) {
            for (Long id : ids) {
                // A comma goes only between ids, so [1, 2, 3] becomes 1,2,3, and a null or empty
                // list becomes the empty string.
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(id);
            }
        }
        return sb.toString();
    }

    /**
     * listToString 的逆转换
     * @param text 逗号分隔的主键
     * @return 主键集合
     */
    public static List<Long> stringToList(String text) {
        List<Long> ids = new ArrayList<>(16);
        if (text == null) {
            return ids;
        }
        // Blank parts are skipped, so "1,,2" gives [1, 2]; a part that is not a number throws
        // NumberFormatException.
        for (String part : text.split(",")) {
            if (!part.trim().isEmpty()) {
                ids.add(Long.valueOf(part.trim()));
            }
        }
        return ids;
    }
}

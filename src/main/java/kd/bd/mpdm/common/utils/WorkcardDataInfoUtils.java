/*
 * Helpers for work cards. One reads the field rules of work-type control schemes for a given form
 * into a nested map keyed by scheme and control type. One finds the process sequence of a page in
 * a sequence entry. One adds page hours into a caller-owned map.
 */
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工卡数据工具
 * @description 作业控制方案的字段规则、工卡页面与工序序列的取值
 */
public class WorkcardDataInfoUtils {

    /**
     * 获取作业控制方案中控制某表单字段的规则
     * @param worktypectrlIds 作业控制方案id集合
     * @param formEntityName 表单实体标识，只取控制该实体字段的规则行（字段规则分录 fieldentry.formentity）
     * @return 方案id（字符串） -> 控制类型（1必填、3隐藏、4显示...） -> 字段路径集合（可带分录前缀，如 processentry.workstation）
     */
    public static Map<String, Map<String, Set<String>>> getWorktypectrlField(Set<Long> worktypectrlIds, String formEntityName) {
        Map<String, Map<String, Set<String>>> fieldMap = new HashMap<>(16);
        if (worktypectrlIds == null || worktypectrlIds.isEmpty()) {
            return fieldMap;
        }
        // Both the scheme ids and the form entity are filtered in the query; the query returns one
        // row per matching rule row.
        QFilter filter = new QFilter("id", QCP.in, worktypectrlIds);
        filter.and(new QFilter("fieldentry.formentity", QCP.equals, formEntityName));
        DynamicObjectCollection rows = QueryServiceHelper.query("mpdm_worktypectrl",
                "id,fieldentry.ctrltype,fieldentry.fieldkey", new QFilter[] {filter});
        for (DynamicObject row : rows) {
            String ctrltype = row.getString("fieldentry.ctrltype");
            String fieldkey = row.getString("fieldentry.fieldkey");
            // 未设置控制类型或字段的规则行不生效
            if (StringUtils.isBlank(ctrltype) || StringUtils.isBlank(fieldkey)) {
                continue;
            }
            // The map is built in two levels on demand. Rows (id 10, ctrltype "1", "a") and (10,
            // "1", "b ") give {"10": {"1": {"a", "b"}}}, and a repeated key is stored once.
            fieldMap.computeIfAbsent(row.getString("id"), k -> new HashMap<>(4))
                    .computeIfAbsent(ctrltype, k -> new HashSet<>(16)).add(fieldkey.trim());
        }
        return fieldMap;
    }

    /**
     * 取页面对应的工序序列号
     * @param entryentity 工序序列分录
     * @param versionId 页面id（序列行的 pageversionid）
     * @return 该页面序列行的工序序列号，无对应序列时返回空串
     */
    public static String getEntryProcessseq(DynamicObjectCollection entryentity, Long versionId) {
        if (entryentity == null || versionId == null) {
            return "";
        }
        for (DynamicObject row : entryentity) {
            Object pageversionid = row.get("pageversionid");
            // Comparing as strings lets a Long id match a pageversionid stored as Integer, Long or
            // String. The first matching row wins.
            if (pageversionid != null && versionId.toString().equals(pageversionid.toString())) {
                String processseq = row.getString("processseq");
                return processseq == null ? "" : processseq;
            }
        }
        return "";
    }

    /**
     * 按页面累计工时
     * @param pageHourMap 页面id -> 工时合计
     * @param vid 页面id
     * @param hours 本行工时，空值按0计
     */
    public static void getPageHour(Map<Long, BigDecimal> pageHourMap, Long vid, BigDecimal hours) {
        // pageHourMap must not be null. merge stores the first value and adds later ones, so 1.5,
        // null and 2 for one page give 3.5.
        pageHourMap.merge(vid, hours == null ? BigDecimal.ZERO : hours, BigDecimal::add);
    }
}

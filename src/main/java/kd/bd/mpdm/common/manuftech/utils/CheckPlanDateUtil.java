/*
 * Checks each operation's planned start and finish against the working days of its scheduling
 * calendar. It returns a prompt listing the 1-based rows that fail and fills the caller's maps
 * with the suggested dates. getRecentWorkDate picks the nearest working day by calendar day in the
 * system zone and keeps the original time of day. Rows without a calendar or without a date are
 * not checked.
 */
package kd.bd.mpdm.common.manuftech.utils;

import java.util.ArrayList;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工序计划时间校验
 * @description 提交前校验工序的计划开工/完工时间是否在工序排产日历的工作日
 */
public class CheckPlanDateUtil {

    /**
     * 按工序的排产日历（schedulingcalendar，mpdm_calendar中datetype为"1"的日期为工作日）校验计划开工、完工时间；
     * 没有排产日历或计划时间为空的工序不校验。不在工作日的行记入mapStart/mapEnd（行号→最近的工作日，保留原时间）
     * @param oprentryentity 工序分录
     * @param mapStart 计划开工时间不在工作日的行
     * @param mapEnd 计划完工时间不在工作日的行
     * @return 提示信息（以"是否继续提交？"结尾），全部通过时为空
     */
    public static StringBuilder checkPlanDate(DynamicObjectCollection oprentryentity, Map<Integer, Date> mapStart,
            Map<Integer, Date> mapEnd) {
        List<Integer> startList = new ArrayList<>();
        List<Integer> endList = new ArrayList<>();
        // i is 0-based. The message uses i + 1, while the maps are keyed by i.
        for (int i = 0; i < oprentryentity.size(); i++) {
            DynamicObject oprEntry = oprentryentity.get(i);
            DynamicObject calendar = oprEntry.getDynamicObject("schedulingcalendar");
            if (calendar == null) {
                continue;
            }
            // The calendar is loaded by its key to read its date entries.
            calendar = BusinessDataServiceHelper.loadSingleFromCache(calendar.getPkValue(), "mpdm_calendar");
            List<Date> workDates = new ArrayList<>();
            for (DynamicObject dateEntry : calendar.getDynamicObjectCollection("dateentry")) {
                // Only dates of type "1" count as working days.
                if ("1".equals(dateEntry.getString("datetype")) && dateEntry.getDate("workdate") != null) {
                    workDates.add(dateEntry.getDate("workdate"));
                }
            }
            Date begin = oprEntry.getDate("oprplanbegintime");
            Date workDate = getRecentWorkDate(workDates, begin);
            // Because the suggested date keeps the time of day, a date already on a working day
            // comes back equal and is not flagged.
            if (begin != null && workDate != null && !begin.equals(workDate)) {
                startList.add(i + 1);
                mapStart.put(i, workDate);
            }
            Date finish = oprEntry.getDate("oprplanfinishtime");
            workDate = getRecentWorkDate(workDates, finish);
            if (finish != null && workDate != null && !finish.equals(workDate)) {
                endList.add(i + 1);
                mapEnd.put(i, workDate);
            }
        }
        StringBuilder errMsg = new StringBuilder();
        // When nothing is flagged, an empty builder is returned, with no prompt text.
        if (startList.isEmpty() && endList.isEmpty()) {
            return errMsg;
        }
        if (!startList.isEmpty()) {
            errMsg.append(String.format(ResManager.loadKDString("第%1$s行工序的计划开工时间不在工作日", "CheckPlanDateUtil_0",
                    "bd-mpdm-common", new Object[0]), startList.toString())).append("\n");
        }
        if (!endList.isEmpty()) {
            errMsg.append(String.format(ResManager.loadKDString("第%1$s行工序的计划完工时间不在工作日", "CheckPlanDateUtil_1",
                    "bd-mpdm-common", new Object[0]), endList.toString())).append("\n");
        }
        errMsg.append(ResManager.loadKDString("是否继续提交？", "CheckPlanDateUtil_2", "bd-mpdm-common", new Object[0]));
        return errMsg;
    }

    /**
     * 最近的工作日：日期当天是工作日时即为其本身，否则取相隔天数最少的工作日（相同时取后一天），时间部分不变
     */
    private static Date getRecentWorkDate(List<Date> workDates, Date date) {
        if (date == null || workDates.isEmpty()) {
            return null;
        }
        // Days are compared as epoch days in the system default zone, so the time of day is
        // ignored.
        long day = dayOf(date);
        long nearest = 0L;
        long best = Long.MAX_VALUE;
        for (Date workDate : workDates) {
            long diff = dayOf(workDate) - day;
            // Doubling the gap and subtracting one for future days makes a later day win ties. For
            // date day 10 with working days 9 and 11, the diffs are −1 and +1, the distances are 2
            // and 1, so day 11 is chosen.
            long distance = Math.abs(diff) * 2 - (diff > 0 ? 1 : 0);
            if (distance < best) {
                best = distance;
                nearest = diff;
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Adding whole days keeps the hour and minute of the original date.
        cal.add(Calendar.DATE, (int) nearest);
        return cal.getTime();
    }

    private static long dayOf(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toEpochDay();
    }
}

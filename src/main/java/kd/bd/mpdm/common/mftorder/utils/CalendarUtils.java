/*
 * Resolves an organization's working calendar and moves a date forward to the nearest working day.
 * Both getCalendarId overloads and getRecentleWorkDate build the same filter: base data visible to
 * the organization, with status C and enable 1. Each takes the first key of the cached result map.
 * getRecentleWorkDate then queries that calendar's date entries of type 1 starting from the
 * beginning of the given day. With no calendar it skips Saturdays and Sundays instead.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 工作日历工具
 * @description 组织的工作日历（mpdm_calendar：组织可用、已审核、可用），日历分录 dateentry 中日期类型为“1”的日期是工作日。
 */
public class CalendarUtils {

    /**
     * 组织的工作日历
     * @param orgId 组织
     * @return 日历主键，没有时返回空串
     */
    public static String getCalendarId(Long orgId) {
        // A null or zero id yields the empty string without any query, so callers test for ""
        // rather than null.
        if (orgId == null || orgId == 0L) {
            return "";
        }
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_calendar", orgId);
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> calendars = BusinessDataServiceHelper.loadFromCache("mpdm_calendar", "id",
                new QFilter[] {filter});
        // When several calendars match, the first key of the returned map is used, turned into
        // text with String.valueOf.
        return calendars.isEmpty() ? "" : String.valueOf(calendars.keySet().iterator().next());
    }

    /**
     * 组织的工作日历
     * @param org 组织
     * @return 日历主键，组织为空或没有日历时返回空串
     */
    public static String getCalendarId(DynamicObject org) {
        if (org == null) {
            return "";
        }
        // Unlike the Long overload, an organization whose id is 0 is not rejected before the
        // query.
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_calendar", org.getLong("id"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> calendars = BusinessDataServiceHelper.loadFromCache("mpdm_calendar", "id",
                new QFilter[] {filter});
        return calendars.isEmpty() ? "" : String.valueOf(calendars.keySet().iterator().next());
    }

    /**
     * 最近的工作日：日期当天是工作日时返回原值，否则顺延到其后第一个工作日，保留原时刻
     * @param org 组织
     * @param date 日期
     * @return 工作日；组织没有日历时按周一至周五顺延，日期为空或日历中其后再无工作日时返回原值
     */
    public static Date getRecentleWorkDate(DynamicObject org, Date date) {
        if (org == null || date == null) {
            return date;
        }
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("mpdm_calendar", org.getLong("id"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        Map<Object, DynamicObject> calendars = BusinessDataServiceHelper.loadFromCache("mpdm_calendar", "id",
                new QFilter[] {filter});
        if (calendars.isEmpty()) {
            // 组织未维护日历时按标准日历：周一至周五为工作日
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            // The time of day is kept: a Saturday 15:30 becomes Monday 15:30, while a weekday date
            // comes back unchanged.
            while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            return c.getTime();
        }
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        // Truncating to midnight lets a working day stored as that day's midnight match the >=
        // filter.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Date dayStart = day.getTime();
        QFilter[] filters = new QFilter[] {new QFilter("id", "=", calendars.keySet().iterator().next()),
            new QFilter("dateentry.datetype", "=", "1"), new QFilter("dateentry.workdate", ">=", dayStart)};
        // Only the earliest working day on or after midnight is fetched, through ascending order
        // and a limit of one row.
        DynamicObjectCollection workDays = QueryServiceHelper.query("mpdm_calendar",
                "id, dateentry.workdate workdate", filters, "workdate asc", 1);
        if (workDays.isEmpty()) {
            return date;
        }
        Date workDate = workDays.get(0).getDate("workdate");
        // A working day equal to dayStart means the given day is itself a working day, so the
        // original value is returned with its time.
        if (!workDate.after(dayStart)) {
            return date;
        }
        // The offset from midnight is added back. With date Saturday 15:30, dayStart Saturday
        // 00:00 and workDate Monday 00:00, the result is Monday 15:30.
        return new Date(workDate.getTime() + (date.getTime() - dayStart.getTime()));
    }
}

/*
 * Truncates a date to midnight of the same day, so that dates can be compared or stored without
 * their time of day.
 */
package kd.bd.mpdm.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 取短日期：同一天的零点（时、分、秒、毫秒清零）
     * @param date 日期
     * @return 短日期，日期为空时返回空
     */
    public static Date getShortDate(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the default time zone, so the result is local midnight:
        // 15:42:10.500 becomes 00:00:00.000 of that day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}

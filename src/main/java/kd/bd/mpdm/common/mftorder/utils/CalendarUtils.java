package kd.bd.mpdm.common.mftorder.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工作日历
 * @description 组织未维护日历时按标准日历：周一至周五为工作日
 */
public class CalendarUtils {

    /**
     * 取最近的工作日：当天是工作日时返回原日期，否则顺延到下一个工作日（时分秒不变）
     * @param org 组织
     * @param date 日期，为空时返回空
     * @return 工作日
     */
    public static Date getRecentleWorkDate(DynamicObject org, Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTime();
    }
}

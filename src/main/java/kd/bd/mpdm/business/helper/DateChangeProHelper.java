/*
 * Works out the posting date for a business date and organization. It loads the organization's
 * inventory close records and keeps the latest close date. Any business date on or before that
 * date moves to the following day.
 */
package kd.bd.mpdm.business.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 日期转换处理
 * @description 由业务日期和组织确定记账日期
 */
public class DateChangeProHelper {

    /**
     * 取记账日期：业务日期当天；业务日期落在组织已关账的期间内（不晚于最近的关账日期）时，
     * 记账日期顺延到关账日期的次日，即第一个未关账的日期
     * @param date 业务日期（汇报日期、调整日期）
     * @param orgId 组织
     * @return 记账日期，业务日期为空时返回空
     */
    public static Date getBookDate(Date date, long orgId) {
        if (date == null) {
            return null;
        }
        // Both sides go through getShortDate before they are compared, so the time of day does not
        // decide whether a date falls in the closed range.
        Date bookDate = DateUtils.getShortDate(date);
        // 库存关账日期：每个组织可有多次关账记录，取最晚的一次
        DynamicObject[] closes = BusinessDataServiceHelper.load("sbs_invclosedate", "closedate",
                new QFilter[] {new QFilter("org", "=", orgId)});
        Date closeDate = null;
        for (DynamicObject close : closes) {
            Date d = close.getDate("closedate");
            if (d != null && (closeDate == null || d.after(closeDate))) {
                closeDate = d;
            }
        }
        // Example: if the latest close date is day D, a business date of D or earlier yields D
        // plus one day, and a date after D stays as it is.
        if (closeDate != null && !bookDate.after(DateUtils.getShortDate(closeDate))) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(DateUtils.getShortDate(closeDate));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            bookDate = calendar.getTime();
        }
        return bookDate;
    }
}

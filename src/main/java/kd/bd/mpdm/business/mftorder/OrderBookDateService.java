/*
 * Reads whether the pom parameter bookdateequalbizdate is on.
 */
package kd.bd.mpdm.business.mftorder;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 生产工单记账日期
 */
public class OrderBookDateService {

    /**
     * 生产工单的应用参数“记账日期等于业务日期”（pom，bookdateequalbizdate）是否启用
     * @return 是否启用，未设置时为否
     */
    public static boolean bookDateEqualsBizDate() {
        Object value = SystemParamServiceHelper.getAppParameter("pom", null, null, "bookdateequalbizdate");
        // A missing value becomes the text "null", which parses as false.
        return Boolean.parseBoolean(String.valueOf(value));
    }
}

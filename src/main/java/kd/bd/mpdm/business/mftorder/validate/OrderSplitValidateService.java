package kd.bd.mpdm.business.mftorder.validate;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产工单拆分校验
 */
public class OrderSplitValidateService {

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
            logFilter.and(filter);
        }
        for (DynamicObject log : QueryServiceHelper.query("pom_mftorder_splitlog", "orderentryid",
                new QFilter[] {logFilter})) {
            result.add(log.getLong("orderentryid"));
        }
        return result;
    }
}

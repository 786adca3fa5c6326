package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 采购应用参数帮助类
 * @description 委外工序选择采购员（业务员）时的过滤条件
 */
public class AppParameterPurHelper {

    /**
     * 采购员按采购组织过滤：只列出服务于该采购组织的业务组下的业务员；
     * 未选采购组织（0）时不加组织条件
     * @param purchaseOrgId 采购组织id，0表示未选
     * @param currUserId 当前用户
     * @return 过滤条件
     */
    public static List<QFilter> getSupplierQFilter(Long purchaseOrgId, long currUserId) {
        List<QFilter> filters = new ArrayList<>();
        // Null and 0 both mean no purchasing org. The list then stays empty and puts no limit on
        // the choice.
        if (purchaseOrgId != null && purchaseOrgId.longValue() != 0L) {
            filters.add(new QFilter("operatorgrpid.org", "=", purchaseOrgId));
        }
        return filters;
    }
}

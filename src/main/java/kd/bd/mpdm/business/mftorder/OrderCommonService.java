/*
 * Picks one process route from the candidates by the latest effective date of its version.
 */
package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生产工单通用服务
 */
public class OrderCommonService {

    /**
     * 从候选工艺路线中取版本生效日期最晚的一条（同一日期取先出现的；无版本或无日期的排在最后）
     * @param routes 主键到工艺路线的映射
     * @return 工艺路线，没有候选时返回空
     */
    public DynamicObject filterByorderBy(Map<Object, DynamicObject> routes) {
        DynamicObject latest = null;
        Date latestDate = null;
        for (DynamicObject route : routes.values()) {
            DynamicObject version = route.getDynamicObject("version");
            Date effective = version == null ? null : version.getDate("effectivedate");
            // The first route is taken whatever its date. A later route replaces it only if its
            // date is strictly later, or if it has any date while the held route has none.
            if (latest == null || (effective != null && (latestDate == null || effective.after(latestDate)))) {
                latest = route;
                latestDate = effective;
            }
        }
        return latest;
    }
}

/*
 * Decides whether operations under a given process group of a maintenance process plan may be
 * deleted. It looks at the status of the matching group row and returns a message, or an empty
 * string when deletion is allowed.
 */
package kd.bd.mpdm.common.manuftech;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * 检修工序计划工具
 * @description 检修工序计划（sfc_mromanuftech）的工序组校验
 */
public class MROManuftechUtil {

    /**
     * 校验工序所属工序组的状态：工序组已开工（状态不是"A"未开工）时其下工序不允许删除
     * @param groentryentity 工序组分录
     * @param processGroupId 工序所属工序组id
     * @return 错误信息，可删除时为空串
     */
    public static String checkGroupStatus(DynamicObjectCollection groentryentity, String processGroupId) {
        for (DynamicObject groentry : groentryentity) {
            DynamicObject processGroup = groentry.getDynamicObject("groprocessgroup");
            // Keys are compared as strings because the caller passes the group id as text.
            if (processGroup == null || !String.valueOf(processGroup.getPkValue()).equals(processGroupId)) {
                continue;
            }
            String status = groentry.getString("grostatus");
            // A null or empty status counts as not started, the same as "A". The first started
            // matching row ends the search.
            if (status != null && !status.isEmpty() && !"A".equals(status)) {
                return String.format(ResManager.loadKDString("工序组[%s]已开工，不允许删除其下的工序。",
                        "MROManuftechUtil_0", "bd-mpdm-common", new Object[0]), processGroup.getString("name"));
            }
        }
        return "";
    }
}

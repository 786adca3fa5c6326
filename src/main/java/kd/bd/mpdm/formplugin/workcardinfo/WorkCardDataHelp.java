/*
 * Shared checks for the supplementary-information tabs of a work card. They map permission items
 * to operation names, test the current user's permission for an organization, and decide whether a
 * tab can be shown. Both permission methods read the current user from the request context.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 工卡补充信息页签的公用方法：权限判断、操作名称、页签可见性
 */
public class WorkCardDataHelp {

    /** 补充信息所属应用 */
    private static final String APP_ID = "mpdm";

    /** 新增权限项 */
    private static final String PERM_NEW = "47156aff000000ac";

    /**
     * Links each permission item id to the operation name used in messages; the new-item id is
     * shared with PERM_NEW.
     */
    private static final Map<String, String> OPERATE_NAMES = new HashMap<>(8);
    static {
        OPERATE_NAMES.put(PERM_NEW, "新增");
        OPERATE_NAMES.put("4715a0df000000ac", "修改");
        OPERATE_NAMES.put("804f6478000000ac", "提交");
        OPERATE_NAMES.put("80513207000000ac", "撤销提交");
        OPERATE_NAMES.put("47162f66000000ac", "审核");
        OPERATE_NAMES.put("47165e8e000000ac", "反审核");
    }

    /**
     * 权限项对应的操作名称，未知的权限项返回权限项本身
     * @param permItemId 权限项标识
     */
    public static String getOperteName(String permItemId) {
        String name = OPERATE_NAMES.get(permItemId);
        // An unknown id is returned as it is, so a message still names something.
        return name == null ? permItemId : name;
    }

    /**
     * 当前用户在该组织下是否有此实体的权限项
     * @param useOrgId 组织
     * @param appId 应用
     * @param entityNumber 实体标识
     * @param permItemId 权限项标识
     */
    public static Boolean hasOperPermission(Long useOrgId, String appId, String entityNumber, String permItemId) {
        // A null organization is checked as organization 0 instead of failing on unboxing.
        long orgId = useOrgId == null ? 0L : useOrgId;
        int result = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", orgId,
                appId, entityNumber, permItemId);
        // Only the result 1 counts as granted; any other code is treated as denied.
        return result == 1;
    }

    /**
     * 组织能否创建该基础资料：组织须在当前用户有新增权限的组织之中（无组织时不能创建）
     * @param useOrgId 组织
     * @param entityNumber 实体标识
     */
    public static boolean hasOrgPermission(Long useOrgId, String entityNumber) {
        // Both null and 0 mean no organization, so no further check is made.
        if (useOrgId == null || useOrgId == 0L) {
            return false;
        }
        // The organization must be among those where the current user holds the new-item
        // permission in this app for the entity.
        return PermissionServiceHelper.getAllPermissionOrgs(RequestContext.get().getCurrUserId(),
                APP_ID, entityNumber, PERM_NEW).contains(useOrgId);
    }

    /**
     * 补充信息页签是否可见：补充信息按工卡id关联，工卡（作业卡路线取其关联的工卡 cardid）已保存时才可见
     * @param card 工卡数据
     * @param entityNumber 补充信息实体标识
     */
    public static boolean isMaterialBizVisible(DynamicObject card, String entityNumber) {
        if (card == null || entityNumber == null) {
            return false;
        }
        // A work card route is not the card itself, so its cardid points to the card that the
        // information is linked to.
        boolean route = "mpdm_workcardroute".equals(card.getDynamicObjectType().getName());
        Object cardId = route ? card.get("cardid") : card.getPkValue();
        // An unsaved card has no key, a 0 key or a blank key, and all three hide the tab.
        return cardId != null && !"0".equals(cardId.toString()) && !cardId.toString().trim().isEmpty();
    }
}

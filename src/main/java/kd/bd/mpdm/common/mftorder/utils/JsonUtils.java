package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * 单据取值工具
 */
public class JsonUtils {

    /**
     * 按编码规则取单据编码
     * @param bill 单据数据
     * @param orgId 组织id
     * @param entityNumber 单据实体标识
     * @return 编码，该实体在该组织下无编码规则时返回空串
     */
    public static String getAutoNumber(DynamicObject bill, String orgId, String entityNumber) {
        // A null number becomes "" so that callers can test with isEmpty instead of checking for
        // null.
        String number = CodeRuleServiceHelper.getNumber(entityNumber, bill, orgId);
        return number == null ? "" : number;
    }
}

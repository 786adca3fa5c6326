/*
 * Reads the business types listed in a bill type's parameter entries and returns their ids.
 */
package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 业务类型
 */
public class BizTypeHelper {

    /**
     * 单据类型参数中设置的全部业务类型
     * @param formId 单据标识
     * @param billTypeId 单据类型
     * @param paramEntity 单据类型参数实体
     * @return 业务类型主键
     */
    public static List<Long> getAllBizTypes(String formId, long billTypeId, String paramEntity) {
        List<Long> ids = new ArrayList<>();
        DynamicObject param = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, paramEntity, billTypeId);
        // With no parameter set, an empty list is returned.
        if (param != null) {
            for (DynamicObject entry : param.getDynamicObjectCollection("entryentity")) {
                DynamicObject bizType = entry.getDynamicObject("biztypenumber");
                // Entry rows without a business type are skipped.
                if (bizType != null) {
                    ids.add(bizType.getLong("id"));
                }
            }
        }
        return ids;
    }
}

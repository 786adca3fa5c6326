/*
 * Decides whether a production BOM is a super BOM by reading the purpose of its type, where B
 * means super.
 */
package kd.bd.mpdm.common.mftorder.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 配置BOM工具
 */
public class ConfigBomToStockUtils {

    /**
     * BOM是否超级BOM：BOM类型的用途为“B”（超级BOM不带配置号，各配置号共用）
     * @param bom 生产BOM
     * @return 是否超级BOM，BOM或其类型为空时为否
     */
    public static boolean chkIsSuperBomType(DynamicObject bom) {
        if (bom == null) {
            return false;
        }
        DynamicObject type = bom.getDynamicObject("type");
        if (type == null) {
            return false;
        }
        // A type loaded without the purpose field is reloaded in full from the cache, by its key
        // and entity name, before the check.
        if (!type.containsProperty("purpose")) {
            type = BusinessDataServiceHelper.loadSingleFromCache(type.getPkValue(), type.getDataEntityType().getName());
        }
        return "B".equals(type.getString("purpose"));
    }
}

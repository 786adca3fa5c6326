/*
 * Turns a base-data reference into a Long primary key, whether the reference is a dynamic object,
 * a number or a digit string, and tests such keys for being null or zero.
 */
package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 动态对象工具
 */
public class DyObjUtils {

    /**
     * 取基础资料的主键：动态对象取其主键，数值或数字串直接转换
     * @param obj 动态对象或主键
     * @return 主键，无法取得时返回 null
     */
    public static Long getDyObjId(Object obj) {
        if (obj instanceof DynamicObject) {
            obj = ((DynamicObject) obj).getPkValue();
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        // Only an optional minus sign followed by digits passes. " 12 " gives 12, while "1.5" and
        // "abc" fall through to null.
        if (obj instanceof String && ((String) obj).trim().matches("-?\\d+")) {
            return Long.valueOf(((String) obj).trim());
        }
        return null;
    }

    /**
     * 主键为空或为 0
     */
    public static boolean isEmptyId(Long id) {
        return id == null || id == 0L;
    }
}

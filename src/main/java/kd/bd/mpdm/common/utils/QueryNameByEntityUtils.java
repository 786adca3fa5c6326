/*
 * Resolves field keys to their display names from cached entity metadata, for use in messages.
 * Entry fields can be shown with their entry's name as a prefix. Keys the entity does not define
 * fall back to the key itself.
 */
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * 按实体元数据查询字段名称，用于提示信息
 */
public class QueryNameByEntityUtils {

    /**
     * 查询字段的显示名称
     * @param fieldKeys 字段标识（表头或分录字段）
     * @param entityNumber 实体标识
     * @return 字段标识 -> 显示名称，实体中没有的字段取其标识
     */
    public static Map<String, String> queryNameMap(Set<String> fieldKeys, String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // fieldKeys must not be null, since its size is read before the loop.
        Map<String, String> names = new HashMap<>(fieldKeys.size());
        for (String key : fieldKeys) {
            IDataEntityProperty property = type.findProperty(key);
            // The display name is read in the current language through getLocaleValue.
            names.put(key, property == null ? key : property.getDisplayName().getLocaleValue());
        }
        return names;
    }

    /**
     * 查询字段的显示名称，分录字段带上分录名称，如“页面工时.页码”
     * @param fieldKey 字段标识
     * @param entityNumber 实体标识
     */
    public static String queryNameAndEntry(String fieldKey, String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = type.findProperty(fieldKey);
        if (property == null) {
            return fieldKey;
        }
        String name = property.getDisplayName().getLocaleValue();
        IDataEntityType parent = property.getParent();
        // A field whose parent is the main entity type is a header field and gets no prefix.
        if (parent == null || parent == type) {
            return name;
        }
        // The entry is found as a property of the main type by its type name. If that fails, the
        // raw entry name is used as the prefix, so the result looks like "entryentity.Page".
        IDataEntityProperty entry = type.findProperty(parent.getName());
        return (entry == null ? parent.getName() : entry.getDisplayName().getLocaleValue()) + "." + name;
    }
}

/*
 * Collects field keys of an entity type. getAllPropertyName4Entry searches entry properties
 * depth-first, at any nesting level, for the entry with the given key. It returns that entry's
 * non-entry field keys through getAllPropertyNameNoEntry.
 */
package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 元数据工具
 * @description 取实体的字段标识
 */
public class MetaDataHelper {

    /**
     * 取分录的全部字段标识（不含其下的子分录）
     * @param dt 单据实体类型
     * @param entryKey 分录标识，可以是任意层级的分录
     * @return 字段标识，分录不存在时为空数组
     */
    public static String[] getAllPropertyName4Entry(IDataEntityType dt, String entryKey) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : dt.getProperties()) {
            if (p instanceof EntryProp) {
                IDataEntityType entryType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                // A matching entry returns its own fields; any other entry is searched recursively
                // for a nested match.
                String[] found = entryKey.equals(p.getName()) ? getAllPropertyNameNoEntry(entryType)
                        : getAllPropertyName4Entry(entryType, entryKey);
                // An empty result is treated as no match, so an entry with only sub-entries and no
                // plain fields is passed over and the search goes on.
                if (found.length > 0) {
                    return found;
                }
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * 取单据头的全部字段标识（不含分录）
     * @param dt 实体类型
     * @return 字段标识
     */
    public static String[] getAllPropertyNameNoEntry(IDataEntityType dt) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : dt.getProperties()) {
            // Entry properties are left out, so sub-entries and their fields never appear in the
            // result.
            if (!(p instanceof EntryProp)) {
                names.add(p.getName());
            }
        }
        return names.toArray(new String[0]);
    }
}

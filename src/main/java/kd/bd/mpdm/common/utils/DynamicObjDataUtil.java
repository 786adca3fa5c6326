/*
 * Reads field values from a form data model or from a dynamic object and converts them to strings,
 * decimals, integers, booleans, dates, base data or multilingual text. Every method falls back to
 * a default value, an empty string, null, false or 0 instead of throwing when the source, the
 * property or the value is missing. Base-data values are reduced to their primary key wherever a
 * string is wanted. The dynamic-object readers first check the entity type's property map, so they
 * also accept keys that the object's type does not define.
 */
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 动态对象取值工具
 * @description 从数据模型中按字段取值并转换为需要的类型，空值安全
 */
public class DynamicObjDataUtil {

    /**
     * 取表头字段值的字符串形式：基础资料取其主键，空值返回空串
     * @param model 数据模型
     * @param key 字段标识
     * @return 字符串值
     */
    public static String getDataModelStringData(IDataModel model, String key) {
        // Unlike the other overloads, this one reads the model without a null check, so the caller
        // must pass a non-null model.
        Object value = model.getValue(key);
        if (value == null) {
            return "";
        }
        // Base data is shown by its primary key. A base-data value with no key yields the text
        // "null" through String.valueOf.
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    /**
     * 字符串为null或空白
     */
    public static boolean isEmptyString(String value) {
        // Because of the trim, a string holding only spaces also counts as empty.
        return value == null || value.trim().isEmpty();
    }

    /**
     * 数组为null或没有元素
     */
    public static boolean isEmptyArray(Object[] values) {
        return values == null || values.length == 0;
    }

    /**
     * 集合为null或没有元素
     */
    @SuppressWarnings("rawtypes")
    public static boolean isEmptyList(Collection values) {
        return values == null || values.isEmpty();
    }

    /**
     * 取字段值的字符串形式（基础资料取其主键），空值或空串返回默认值
     * @param model 数据模型
     * @param key 字段标识
     * @param defaultValue 默认值
     * @return 字符串值
     */
    public static String getDataModelStringData(IDataModel model, String key, String defaultValue) {
        // A null model gives the default value instead of failing.
        Object value = model == null ? null : model.getValue(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // The blank test trims, but the value is returned untrimmed. " A " comes back as " A ",
        // while "  " gives defaultValue.
        return value == null || value.toString().trim().isEmpty() ? defaultValue : value.toString();
    }

    /**
     * 取分录行字段值的字符串形式：基础资料取其主键，空值返回空串
     * @param model 数据模型
     * @param key 字段标识
     * @param row 行号
     * @return 字符串值
     */
    public static String getDataModelStringData(IDataModel model, String key, int row) {
        Object value = model == null ? null : model.getValue(key, row);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Unlike the overload that takes a default, a blank string is returned as it is; only null
        // becomes "".
        return value == null ? "" : value.toString();
    }

    /**
     * 取数值字段值（表头，或分录的当前行），空值或非数值返回默认值
     */
    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key, BigDecimal defaultValue) {
        Object value = model == null ? null : model.getValue(key);
        // A BigDecimal is returned as it is. Any other type goes through its text, so Integer 5
        // gives 5 and "1e3" gives 1E+3.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            // Text that is not a number, such as "abc", makes the constructor throw, and the catch
            // turns that into defaultValue.
            return value == null ? defaultValue : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 取分录行数值字段值，空值或非数值返回默认值
     */
    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key, int row,
        BigDecimal defaultValue) {
        Object value = model == null ? null : model.getValue(key, row);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            // The parsing rules match the header overload above; only the read is by row.
            return value == null ? defaultValue : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 取分录行日期字段值，空值返回null
     */
    public static Date getDataModelDateData(IDataModel model, String key, int row) {
        Object value = model == null ? null : model.getValue(key, row);
        // Values that are not a Date, such as date strings, give null rather than being parsed.
        return value instanceof Date ? (Date) value : null;
    }

    /**
     * 取基础资料字段值（表头，或分录的当前行），不是基础资料时返回null
     */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        Object value = model == null ? null : model.getValue(key);
        // Only a DynamicObject is returned; a primary key stored as a number gives null.
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * 取分录行基础资料字段值，不是基础资料时返回null
     */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key, int row) {
        Object value = model == null ? null : model.getValue(key, row);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * 取动态对象的属性值：对象为空或没有该属性时返回null
     */
    public static Object getDynamicObjectData(DynamicObject dataEntity, String key) {
        // Checking the property map first avoids calling get with a key the type does not define.
        // Null therefore means either that the property is missing or that its value is null;
        // callers cannot tell these apart.
        if (dataEntity == null || key == null
            || !dataEntity.getDataEntityType().getProperties().containsKey(key)) {
            return null;
        }
        return dataEntity.get(key);
    }

    /**
     * 取动态对象的基础资料属性值：对象为空、没有该属性或不是基础资料时返回null
     */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject dataEntity, String key) {
        if (dataEntity == null || key == null
            || !dataEntity.getDataEntityType().getProperties().containsKey(key)) {
            return null;
        }
        Object value = dataEntity.get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * 取动态对象属性值的字符串形式：基础资料取其主键，对象为空、没有该属性或空值返回空串
     */
    public static String getDynamicObjectStringData(DynamicObject dataEntity, String key) {
        if (dataEntity == null || key == null
            || !dataEntity.getDataEntityType().getProperties().containsKey(key)) {
            return "";
        }
        Object value = dataEntity.get(key);
        // A base-data reference becomes its primary key before it is turned into text.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? "" : value.toString();
    }

    /**
     * 取动态对象属性值的字符串形式（基础资料取其主键），取不到或空串返回默认值
     */
    public static String getDynamicObjectStringData(DynamicObject dataEntity, String key, String defaultValue) {
        if (dataEntity == null || key == null
            || !dataEntity.getDataEntityType().getProperties().containsKey(key)) {
            return defaultValue;
        }
        Object value = dataEntity.get(key);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // As with the model overload, the blank test trims but a non-blank value keeps its spaces.
        return value == null || value.toString().trim().isEmpty() ? defaultValue : value.toString();
    }

    /**
     * 取动态对象的数值属性值，取不到或非数值返回默认值
     */
    public static BigDecimal getDynamicObjectBigDecimalData(DynamicObject dataEntity, String key,
        BigDecimal defaultValue) {
        if (dataEntity == null || key == null
            || !dataEntity.getDataEntityType().getProperties().containsKey(key)) {
            return defaultValue;
        }
        Object value = dataEntity.get(key);
        // The same conversion as the model readers: a BigDecimal is passed through, anything else
        // is parsed from its text.
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return value == null ? defaultValue : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 取动态对象的整数属性值，取不到或非数值返回默认值
     */
    public static Integer getDynamicObjectIntegerData(DynamicObject dataEntity, String key, int defaultValue) {
        if (dataEntity == null || key == null
            || !dataEntity.getDataEntityType().getProperties().containsKey(key)) {
            return defaultValue;
        }
        Object value = dataEntity.get(key);
        // intValue truncates toward zero, so 2.9 gives 2, and a long outside int range wraps.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // Text is parsed as a BigDecimal first so that decimal strings are accepted: "7.8"
            // gives 7, while "x" gives defaultValue.
            return value == null ? defaultValue : new BigDecimal(value.toString().trim()).intValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * 取动态对象的布尔属性值，对象为空、没有该属性或空值时返回false
     */
    public static Boolean getDynamicObjectBooleanData(DynamicObject dataEntity, String key) {
        if (dataEntity == null || key == null
            || !dataEntity.getDataEntityType().getProperties().containsKey(key)) {
            return Boolean.FALSE;
        }
        Object value = dataEntity.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only a Boolean, "true" in any letter case, or "1" counts as true. "yes", "0" and the
        // number 2 all give false.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    /**
     * 取动态对象的主键，对象为空或主键不是数值时返回0
     */
    public static Long getDynamicObjectPK(DynamicObject dataEntity) {
        // A null entity and a missing key both lead to 0 below.
        Object pk = dataEntity == null ? null : dataEntity.getPkValue();
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        try {
            // A non-numeric key string such as "A01" also gives 0, so 0 stands for every key that
            // cannot be read.
            return pk == null ? 0L : Long.valueOf(pk.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 多语言值转为多语言文本
     * @param value 值
     * @return 多语言文本，不是多语言值时返回null
     */
    public static LocaleString OrmLocaleValueToLocaleString(Object value) {
        if (!(value instanceof OrmLocaleValue)) {
            return null;
        }
        // The entries are copied into a new LocaleString, so later changes to the result do not
        // reach the source value.
        LocaleString localeString = new LocaleString();
        localeString.putAll((OrmLocaleValue) value);
        return localeString;
    }

    /**
     * 多语言集合（每种语言一行，localeid为语言）转为多语言文本；本身是多语言文本时复制一份
     * @param value 值
     * @param key 多语言字段标识（集合行中保存文本的属性）
     * @return 多语言文本，值不是多语言集合或文本时返回null
     */
    public static LocaleString LocaleDynamicObjectCollectionToLocaleString(Object value, String key) {
        LocaleString localeString = new LocaleString();
        if (value instanceof LocaleDynamicObjectCollection) {
            // Each row holds one language, so the map is keyed by the row's localeid. An empty
            // collection gives an empty LocaleString, not null.
            for (DynamicObject row : (LocaleDynamicObjectCollection) value) {
                // A row whose type lacks the text property stores null for its language instead of
                // failing.
                Object text = row.getDataEntityType().getProperties().containsKey(key) ? row.get(key) : null;
                localeString.put(row.getString("localeid"), text == null ? null : text.toString());
            }
            return localeString;
        }
        if (value instanceof LocaleString) {
            // A LocaleString input is copied entry by entry rather than returned, so the caller
            // gets an instance of its own.
            localeString.putAll((LocaleString) value);
            return localeString;
        }
        return null;
    }
}

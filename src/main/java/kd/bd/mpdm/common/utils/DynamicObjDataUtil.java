package kd.bd.mpdm.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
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
        Object value = model.getValue(key);
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }
}

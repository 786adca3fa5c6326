/*
 * Converts between plain base-data objects and the row collection that a multi-select base-data
 * field holds. Building a collection reads the field's row type from the form entity's metadata,
 * reloads each base-data item by primary key and stores it in the fbasedataid and fbasedataid_id
 * properties of a new row. Reading goes the other way and collects fbasedataid_id from each row.
 */
package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 多选基础资料工具
 */
public class MulBaseDataUtils {

    /**
     * 由基础资料数据构造多选基础资料字段的值
     * @param formEntity 多选基础资料字段所在的实体标识
     * @param datas 基础资料数据（可只含部分字段，按主键重新加载完整数据）
     * @param mulFieldKey 多选基础资料字段标识
     * @param baseEntity 基础资料实体标识
     * @return 可直接赋给该字段的多选基础资料集合，每行 fbasedataid 为一条基础资料
     */
    public static DynamicObjectCollection getMulBaseDataDyColl(String formEntity, DynamicObject[] datas, String mulFieldKey,
            String baseEntity) {
        // The field must exist on the form entity; its row type defines the columns of each
        // selection row.
        DynamicProperty property = EntityMetadataCache.getDataEntityType(formEntity).getProperty(mulFieldKey);
        MulBasedataDynamicObjectCollection coll = new MulBasedataDynamicObjectCollection(property.getMulRowType(), null);
        if (datas == null) {
            return coll;
        }
        for (DynamicObject data : datas) {
            if (data == null) {
                continue;
            }
            // The full record is read from cache by primary key. If nothing is found, the partial
            // input object is stored instead, so the row is still kept.
            DynamicObject full = BusinessDataServiceHelper.loadSingleFromCache(data.getPkValue(), baseEntity);
            DynamicObject row = new DynamicObject(property.getMulRowType());
            row.set("fbasedataid", full == null ? data : full);
            // The id column is set from the input's key, so it stays filled even when the cached
            // record is missing.
            row.set("fbasedataid_id", data.getPkValue());
            coll.add(row);
        }
        return coll;
    }

    /**
     * 多选基础资料的主键集合
     * @param mulData 多选基础资料字段的值
     * @return 各行所选资料的主键，按行序
     */
    public static List<Long> getPkValuesByMulData(DynamicObjectCollection mulData) {
        // A null collection gives an empty, mutable list rather than null.
        List<Long> pks = new ArrayList<>(mulData == null ? 0 : mulData.size());
        if (mulData == null) {
            return pks;
        }
        for (DynamicObject row : mulData) {
            // getLong reads the id column, not the referenced object, so no base-data load is
            // needed.
            pks.add(row.getLong("fbasedataid_id"));
        }
        return pks;
    }
}

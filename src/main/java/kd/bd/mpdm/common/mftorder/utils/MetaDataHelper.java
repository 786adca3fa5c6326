package kd.bd.mpdm.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 元数据辅助
 */
public class MetaDataHelper {

    /**
     * 单据头的全部字段标识（不含分录）
     * @param dt 实体类型
     * @return 字段标识
     */
    public static String[] getAllPropertyNameNoEntry(IDataEntityType dt) {
        List<String> names = new ArrayList<>();
        for (IDataEntityProperty p : dt.getProperties()) {
            if (!(p instanceof EntryProp)) {
                names.add(p.getName());
            }
        }
        return names.toArray(new String[0]);
    }
}

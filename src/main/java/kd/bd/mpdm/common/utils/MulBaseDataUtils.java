package kd.bd.mpdm.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 多选基础资料工具
 */
public class MulBaseDataUtils {

    /**
     * 多选基础资料的主键集合
     * @param mulData 多选基础资料字段的值
     * @return 各行所选资料的主键，按行序
     */
    public static List<Long> getPkValuesByMulData(DynamicObjectCollection mulData) {
        List<Long> pks = new ArrayList<>(mulData == null ? 0 : mulData.size());
        if (mulData == null) {
            return pks;
        }
        for (DynamicObject row : mulData) {
            pks.add(row.getLong("fbasedataid_id"));
        }
        return pks;
    }
}

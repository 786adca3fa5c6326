/*
 * Maps between related entity keys through a fixed table that has one row per business line and
 * one column per role. A lookup scans the rows in order and returns the target column of the first
 * row whose source column matches.
 */
package kd.bd.mpdm.common.stockchange.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 单据变更实体名称工具
 * @description 生产与委外的订单、组件清单及其变更单、变更记录的实体标识对照。
 * 每行依次为：0 订单，1 组件清单，2 订单变更单，3 组件清单变更单，4 变更记录
 */
public class EntityNameUtils {

    private static final String[][] ENTITY_NAMES = {
        {"pom_mftorder", "pom_mftstock", "pom_xmftorder", "pom_xmftstock", "pom_stockchangelog"},
        {"om_mftorder", "om_mftstock", "om_xmftorder", "om_xmftstock", "om_stockchangelog"},
        {"om_mftorder", "om_componentlist", "om_xmftorder", "om_xxcomponentlist", "om_stockchangelog"}
    };

    /**
     * 所有组件清单变更单的实体标识
     * @return 实体标识集合
     */
    public static Collection<String> getAllStockChangeName() {
        List<String> names = new ArrayList<>(ENTITY_NAMES.length);
        for (String[] row : ENTITY_NAMES) {
            names.add(row[3]);
        }
        return names;
    }

    /**
     * 按对照表由一种实体标识取同组的另一种实体标识
     * @param sourceIndex 已知实体标识所在列
     * @param targetIndex 目标实体标识所在列
     * @param entityName 已知实体标识
     * @return 目标实体标识，对照表中没有时返回空
     */
    public static String getEntityName(int sourceIndex, int targetIndex, String entityName) {
        for (String[] row : ENTITY_NAMES) {
            // Columns 0, 2 and 4 are equal in the second and third rows, so lookups from those
            // columns always stop at the second row. For example, (0, 1, "om_mftorder") returns
            // "om_mftstock".
            if (row[sourceIndex].equals(entityName)) {
                return row[targetIndex];
            }
        }
        return null;
    }
}

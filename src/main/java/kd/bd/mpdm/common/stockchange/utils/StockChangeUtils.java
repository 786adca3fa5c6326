package kd.bd.mpdm.common.stockchange.utils;

/**
 * 组件清单变更工具
 */
public class StockChangeUtils {

    /**
     * 按实体对照表取同组的另一种实体标识，列的含义见 EntityNameUtils
     * @param sourceIndex 已知实体标识所在列
     * @param targetIndex 目标实体标识所在列
     * @param entityName 已知实体标识
     * @return 目标实体标识
     */
    public static String getEntityName(int sourceIndex, int targetIndex, String entityName) {
        return EntityNameUtils.getEntityName(sourceIndex, targetIndex, entityName);
    }
}

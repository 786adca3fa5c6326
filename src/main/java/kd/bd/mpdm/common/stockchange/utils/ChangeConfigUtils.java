package kd.bd.mpdm.common.stockchange.utils;

/**
 * 单据变更配置
 * @description 各变更单预置的可变更分录字段
 */
public class ChangeConfigUtils {

    /** 生产工单变更单的分录字段 */
    public static final String[] ENTRYFIELDS = {"qty", "planbegintime", "planendtime", "producedept", "warehouse",
        "bomid", "processroute"};

    /** 组件清单变更单的分录字段 */
    public static final String[] stockentryModifyfields = {"materialid", "qtynumerator", "qtydenominator", "useratio",
        "warehouseid", "location", "issuemode", "isbackflush", "demanddate"};

    /** 委外工单变更单的分录字段 */
    public static final String[] OMENTRYFIELDS = {"qty", "planbegintime", "planendtime", "supplier", "warehouse",
        "bomid"};

    /** 委外组件清单变更单的分录字段 */
    public static final String[] omListfields = {"materialid", "qtynumerator", "qtydenominator", "useratio",
        "warehouseid", "demanddate"};
}

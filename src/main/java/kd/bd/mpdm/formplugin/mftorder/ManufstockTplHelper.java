/*
 * Links the fields of the component list detail panel to the fields of the component entry, and
 * lists the entry fields that stay editable or are locked. xentryfields names the panel fields
 * that stay editable when the entry has downstream documents. entryLockfields is locked for
 * entries with downstream documents or level skips, and entryfields is locked in addition for
 * level skips. getEntryFieldName reads the panel-to-entry map that the static block fills from
 * pairs.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.HashMap;
import java.util.Map;

/**
 * 组件清单编辑辅助
 * @description 分录详情面板字段与组件清单分录字段的对照，及存在下游单据、跳层时锁定的字段
 */
public class ManufstockTplHelper {

    /** 分录存在下游单据时仍可编辑的表头（详情面板）字段 */
    public static final String[] xentryfields = {"seqfield", "demanddatefield", "leadtimefield", "setuplocationfield",
        "childremarksfield", "overissuecontrlfield", "issinhighlimitfield", "extraratioqtyfield", "issinlowlimitfield",
        "lackraitioqtyfield"};

    /** 存在下游单据或跳层的分录锁定的字段：组件、用量、供货与领料方式 */
    public static final String[] entryLockfields = {"materialid", "materialunitid", "childauxpropertyid", "bomreversion",
        "entryconfiguredcode", "qtytype", "qtynumerator", "qtydenominator", "useratio", "fixscrap", "scraprate",
        "wastagerateformula", "iscannegative", "supplymode", "supplierid", "supplyorgid", "warehouseid", "location",
        "isstockallot", "outorgunitid", "outwarehouseid", "outlocation", "issuemode", "isbackflush"};

    /** 跳层分录另外锁定的字段 */
    public static final String[] entryfields = {"backflushtime", "iskeypart", "isbulkmaterial", "overissuecontrl",
        "issinhighlimit", "extraratioqty", "issinlowlimit", "lackraitioqty", "leadtime", "demanddate", "setuplocation",
        "childremarks"};

    /** 详情面板字段 -> 分录字段，与 showEntryDetial 的取值一一对应 */
    private static final Map<String, String> ENTRY_FIELD_MAP = new HashMap<>();

    static {
        // Each pair is panel field first and entry field second. The panel keys mostly add "field"
        // to the entry name, but not always, such as bomversionfield to childbomversion and
        // backflushfield to isbackflush, so the table cannot be replaced by a naming rule.
        String[][] pairs = {{"bomversionfield", "childbomversion"}, {"auxpropertyfield", "childauxpropertyid"},
            {"isbulkmaterialfield", "isbulkmaterial"}, {"isstockallotfield", "isstockallot"},
            {"supplymodefield", "supplymode"}, {"supplierfield", "supplierid"}, {"supplyorgfield", "supplyorgid"},
            {"warehousefield", "warehouseid"}, {"locationfield", "location"}, {"outorgunitfield", "outorgunitid"},
            {"outwarehousefield", "outwarehouseid"}, {"outlocationfield", "outlocation"},
            {"issuemodefield", "issuemode"}, {"backflushfield", "isbackflush"}, {"backflushtimefield", "backflushtime"},
            {"iskeypartfield", "iskeypart"}, {"overissuecontrlfield", "overissuecontrl"},
            {"issinhighlimitfield", "issinhighlimit"}, {"extraratioqtyfield", "extraratioqty"},
            {"issinlowlimitfield", "issinlowlimit"}, {"lackraitioqtyfield", "lackraitioqty"},
            {"leadtimefield", "leadtime"}, {"demanddatefield", "demanddate"}, {"setuplocationfield", "setuplocation"},
            {"childremarksfield", "childremarks"}, {"rejectedqtyfield", "rejectedqty"},
            {"feedingqtyfield", "feedingqty"}, {"scrapqtyfield", "scrapqty"}, {"wipqtyfield", "wipqty"},
            {"useqtyfield", "useqty"}, {"cansendqtyfield", "cansendqty"}, {"beginworkbffield", "beginworkbf"},
            {"replaceplanfield", "replaceplan"}, {"priorityfield", "priority"},
            {"ismainreplacefield", "ismainreplace"}};
        // The pairs are loaded once when the class loads. A panel key listed twice would keep the
        // later entry field.
        for (String[] pair : pairs) {
            ENTRY_FIELD_MAP.put(pair[0], pair[1]);
        }
    }

    /**
     * 取详情面板字段对应的分录字段
     * @param key 表头字段标识
     * @return 分录字段标识，不是面板字段时返回空串
     */
    public static String getEntryFieldName(String key) {
        String name = ENTRY_FIELD_MAP.get(key);
        // Unknown keys give "" rather than null, so callers can compare or test emptiness without
        // a null check.
        return name == null ? "" : name;
    }
}

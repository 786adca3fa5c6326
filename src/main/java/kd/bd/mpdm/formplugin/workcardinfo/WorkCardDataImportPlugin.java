/*
 * Handles spreadsheet import of work-card bills by resolving reference cells to base data,
 * checking page and process rows, and then filling in the derived version, sequence and hour
 * values. initImportData runs once over all source rows before they are imported. It replaces
 * material type, zone, multi-zone, ATA and panel number cells with id-keyed objects, merges
 * repeated page rows and stores per-row failures in errorMap. beforeImportData then runs for each
 * row, cancels rows that have a stored failure and checks page sequence numbers. It passes the
 * page maps to afterImportData through the event option map. afterImportData sets the photo flag,
 * gives pages version ids, rebuilds one sequence row per page, links process rows to pages and
 * totals hours.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.QueryNameByEntityUtils;
import kd.bd.mpdm.common.utils.WorkcardDataInfoUtils;
import kd.bd.mpdm.common.wordcard.consts.FileCodeEntity;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

public class WorkCardDataImportPlugin extends AbstractBillPlugIn {
    private static final Log logger = LogFactory.getLog(WorkCardDataImportPlugin.class);
    private static final String KEY_PAGEENTITY = "pageentity";
    private static final String KEY_PROCESSENTRY = "processentry";
    /**
     * Maps a source row number to the message that cancels that row in beforeImportData. A later
     * put for the same row replaces the earlier message, so only the last failure recorded for a
     * row is shown.
     */
    private Map<Integer, String> errorMap = new HashMap(16);
    /**
     * Lookup caches filled by the get* helpers below. A stored null means the query found nothing,
     * and the containsKey check stops that query from being repeated for the same key.
     */
    private Map<String, DynamicObject> maintenequipmodelMap = new HashMap(16);
    private Map<String, DynamicObject> functionlocationMap = new HashMap(16);
    private Map<String, DynamicObject> panelNumberMap = new HashMap(16);
    private Map<String, DynamicObject> customerMap = new HashMap(16);
    /**
     * Maps a panel definition id, as a string, to its summed work hours from getPaneldefWorkhours.
     * initImportData does not clear this map.
     */
    private Map<String, BigDecimal> paneldefMap = new HashMap(16);
    /**
     * Caches file code service results under a key built from the ATA text, material type id,
     * customer id and docType.
     */
    private Map<String, FileCodeEntity> fileCodeEntityMap = new HashMap(16);

    /**
     * Resolves every reference cell of every source row in one pass, before any row is imported,
     * and reuses the lookup caches across rows. When a row fails a lookup, its message goes into
     * errorMap and in most cases the rest of that row is skipped with continue. The row itself is
     * then cancelled later, in beforeImportData.
     */
    @Override
    public void initImportData(InitImportDataEventArgs e) {
        super.initImportData(e);
        Map<String, Object> option = e.getOption();
        // Calls from the API client, or calls with an empty option map, skip all resolving and
        // keep their source data as given.
        if (isfromapi(option)) {
            return;
        }
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // These five caches are rebuilt for each import batch, so lookups from an earlier batch
        // are not reused.
        this.maintenequipmodelMap = new HashMap(16);
        this.functionlocationMap = new HashMap(16);
        this.customerMap = new HashMap(16);
        this.fileCodeEntityMap = new HashMap(16);
        this.panelNumberMap = new HashMap(16);
        if (null != sourceDataList && sourceDataList.size() > 0) {
            Set<String> filedSet = Sets.newHashSet(new String[]{"materialtype", "zone", "mulzone", "ata", "panelnumber"});
            // Gets display names for these fields of mpdm_mrocardroute, and each error message
            // uses one as its prefix.
            Map<String, String> MroCardMap = QueryNameByEntityUtils.queryNameMap(filedSet, "mpdm_mrocardroute");
            // Passed to the file code service and included in its cache key.
            Long docType = 1539125409843563520L;
            for (Map<String, Object> sourceData : sourceDataList) {
                // Assumes every source row carries an Integer rowNum, and that value is the
                // errorMap key read again in beforeImportData.
                int rowNum = ((Integer) sourceData.get("rowNum")).intValue();
                Map<String, String> materialtypeMap = (Map) sourceData.get("materialtype");
                DynamicObject materialtype = null;
                // Material type is resolved first because the zone, multi-zone, panel and ATA
                // lookups are all scoped by it. When the cell is absent, materialtype stays null
                // and those lookups match only records with no material type.
                if (materialtypeMap != null) {
                    String materialtypenumber = materialtypeMap.get("number");
                    DynamicObject maintenequipmodel = getMaintenEquipModel(materialtypenumber);
                    if (maintenequipmodel == null) {
                        String materialtypeName = MroCardMap.get("materialtype");
                        String format = String.format(ResManager.loadKDString("%1$s%2$s未匹配到层级类别L1MPD，请修改。", "WorkCardDataImportPlugin_10", "bd-mpdm-formplugin", new Object[0]), materialtypeName, materialtypenumber);
                        this.errorMap.put(rowNum, format);
                        // Leaves the remaining cells of this row unresolved. That is enough,
                        // because the row is cancelled before import.
                        continue;
                    } else {
                        // Rewrites the cell as an object with importprop set to id, carrying the
                        // resolved id, number and name in place of the typed number.
                        Map<String, Object> materialtypeDO = new HashMap<>();
                        materialtypeDO.put("importprop", "id");
                        materialtypeDO.put("id", maintenequipmodel.getPkValue());
                        materialtypeDO.put("number", maintenequipmodel.getString("number"));
                        materialtypeDO.put("name", maintenequipmodel.getString("name"));
                        JSONObject materialtypeJson = new JSONObject(materialtypeDO);
                        sourceData.put("materialtype", materialtypeJson);
                        materialtype = maintenequipmodel;
                    }
                }
                Map<String, String> zoneMap = (Map) sourceData.get("zone");
                if (zoneMap != null) {
                    String zonenumber = zoneMap.get("number");
                    DynamicObject zoneData = getFunctionLocation(zonenumber, materialtype);
                    if (zoneData == null) {
                        String zoneName = MroCardMap.get("zone");
                        String format2 = String.format(ResManager.loadKDString("%1$s%2$s未匹配对应数据，请修改。", "WorkCardDataImportPlugin_9", "bd-mpdm-formplugin", new Object[0]), zoneName, zonenumber);
                        this.errorMap.put(rowNum, format2);
                        continue;
                    } else {
                        Map<String, Object> zoneDataDO = new HashMap<>();
                        zoneDataDO.put("importprop", "id");
                        zoneDataDO.put("id", zoneData.getPkValue());
                        zoneDataDO.put("number", zoneData.getString("number"));
                        zoneDataDO.put("name", zoneData.getString("name"));
                        JSONObject zoneDataJson = new JSONObject(zoneDataDO);
                        sourceData.put("zone", zoneDataJson);
                    }
                }
                Map<String, String> mulzoneMap = (Map) sourceData.get("mulzone");
                if (mulzoneMap != null) {
                    String zonenumber2 = mulzoneMap.get("number");
                    String zoneName2 = mulzoneMap.get("name");
                    // The multi-zone cell holds comma-separated numbers. For example, "Z1,Z2"
                    // becomes the set {Z1, Z2}, and a repeated number collapses to one set entry.
                    String[] split = zonenumber2.split(",");
                    Set<String> mulzoneSet = new HashSet<>(split.length);
                    for (Object str : split) {
                        mulzoneSet.add((String) str);
                    }
                    Map<Object, DynamicObject> loadFromCache = getMulFunctionLocation(mulzoneSet, materialtype);
                    if (loadFromCache == null) {
                        String mulzoneName = MroCardMap.get("mulzone");
                        String format3 = String.format(ResManager.loadKDString("%1$s%2$s未匹配对应数据，请修改。", "WorkCardDataImportPlugin_9", "bd-mpdm-formplugin", new Object[0]), mulzoneName, zonenumber2);
                        this.errorMap.put(rowNum, format3);
                        continue;
                    } else if (loadFromCache.size() == split.length) {
                        Map<String, Object> zoneDataDO2 = new HashMap<>();
                        zoneDataDO2.put("importprop", "id");
                        String collect = (String) loadFromCache.keySet().stream().map(String::valueOf).collect(Collectors.joining(","));
                        zoneDataDO2.put("id", collect);
                        zoneDataDO2.put("number", zonenumber2);
                        zoneDataDO2.put("name", zoneName2);
                        JSONObject zoneDataJson2 = new JSONObject(zoneDataDO2);
                        sourceData.put("mulzone", zoneDataJson2);
                    } else {
                        // collect the numbers that were found to report the missing ones
                        Set<String> queryMulzone = new HashSet<>(8);
                        Iterator<Map.Entry<Object, DynamicObject>> it = loadFromCache.entrySet().iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            Map.Entry<Object, DynamicObject> emap = it.next();
                            DynamicObject zoneval = emap.getValue();
                            queryMulzone.add(zoneval.getString("number"));
                        }
                        // What remains in the set are the typed numbers that matched no record,
                        // and any such number fails the row.
                        mulzoneSet.removeAll(queryMulzone);
                        if (mulzoneSet != null && mulzoneSet.size() > 0) {
                            String mulzoneName2 = MroCardMap.get("mulzone");
                            String format4 = String.format(ResManager.loadKDString("%1$s%2$s未匹配对应数据，请修改。", "WorkCardDataImportPlugin_9", "bd-mpdm-formplugin", new Object[0]), mulzoneName2, zonenumber2);
                            this.errorMap.put(rowNum, format4);
                            continue;
                        }
                    }
                }
                String ata = (String) sourceData.get("ata");
                if (ata != null && ata.length() > 0) {
                    // A customer that can't be resolved leaves strCustomer null, and the ATA check
                    // then runs without a customer.
                    Map<String, String> customer = (Map) sourceData.get("customer");
                    String strCustomer = null;
                    if (customer != null) {
                        String customernumber = customer.get("number");
                        DynamicObject bdcustomer = getCustomer(customernumber);
                        if (bdcustomer != null) {
                            strCustomer = bdcustomer.getString("id");
                        }
                    }
                    FileCodeEntity fileCode = getFileCodeEntity(ata, materialtype, strCustomer, docType);
                    if (fileCode == null) {
                        // A null service result skips the panel and page handling of this row
                        // without recording an error.
                        continue;
                    }
                    // A rejected code fails the row with the service's own message after the ATA
                    // field name.
                    if (!fileCode.isAllowed()) {
                        String errMsg = fileCode.getErrMsg();
                        String ataName = MroCardMap.get("ata");
                        this.errorMap.put(rowNum, String.format("%1$s%2$s", ataName, errMsg));
                        continue;
                    }
                    // The validated ATA text is replaced by the service's return message.
                    sourceData.put("ata", fileCode.getReturnMsg());
                }
                Object objEntry1 = sourceData.get("entryentity1");
                if (objEntry1 != null) {
                    JSONArray arrEntrys1 = (JSONArray) objEntry1;
                    List<JSONObject> panelEntity = new ArrayList<>(arrEntrys1.size());
                    for (int i = 0; i < arrEntrys1.size(); i++) {
                        JSONObject entryObj = arrEntrys1.getJSONObject(i);
                        // Each panel row with a panelnumber cell is resolved on its own, and
                        // failures do not stop the loop. As a result, several failing panels in
                        // one row leave only the last message in errorMap.
                        if (entryObj != null && entryObj.containsKey("panelnumber")) {
                            Map<String, String> panelnumberMap = (Map) entryObj.get("panelnumber");
                            if (panelnumberMap != null) {
                                String panelnum = panelnumberMap.get("number");
                                DynamicObject panelnumData = getPanelNumber(panelnum, materialtype);
                                if (panelnumData == null) {
                                    String zoneName3 = MroCardMap.get("panelnumber");
                                    String format5 = String.format(ResManager.loadKDString("%1$s%2$s未匹配对应数据，请修改。", "WorkCardDataImportPlugin_9", "bd-mpdm-formplugin", new Object[0]), zoneName3, panelnum);
                                    this.errorMap.put(rowNum, format5);
                                } else {
                                    Map<String, Object> panelnumDO = new HashMap<>();
                                    panelnumDO.put("importprop", "id");
                                    panelnumDO.put("id", panelnumData.getPkValue());
                                    panelnumDO.put("number", panelnumData.getString("number"));
                                    panelnumDO.put("name", panelnumData.getString("name"));
                                    JSONObject panelnumJson = new JSONObject(panelnumDO);
                                    entryObj.put("panelnumber", panelnumJson);
                                    // Only resolved panel rows are collected. Rows that failed, or
                                    // that have no panelnumber key, are dropped whenever at least
                                    // one other row resolved. For example, 3 rows with 2 resolved
                                    // are replaced by those 2, while 0 resolved leaves the
                                    // original array untouched.
                                    panelEntity.add(entryObj);
                                }
                            }
                        }
                    }
                    if (!panelEntity.isEmpty()) {
                        // The list goes through a JSON string to build a new JSONArray that
                        // replaces the source cell.
                        sourceData.put("entryentity1", JSONArray.parseArray(JSON.toJSONString(panelEntity)));
                    }
                }
                Object objEntry = sourceData.get(KEY_PAGEENTITY);
                if (objEntry != null) {
                    JSONArray arrEntrys = (JSONArray) objEntry;
                    List<JSONObject> pageEntity = new ArrayList<>(arrEntrys.size());
                    // consecutive page rows with identical page data are merged into one
                    String keystr = "";
                    for (int i2 = 0; i2 < arrEntrys.size(); i2++) {
                        JSONObject entryObj2 = arrEntrys.getJSONObject(i2);
                        Boolean issame = Boolean.TRUE;
                        if (entryObj2 != null) {
                            if (entryObj2.containsKey("pageseq")) {
                                String pageseq = entryObj2.getString("pageseq");
                                BigDecimal salehours = BigDecimal.ZERO;
                                if (entryObj2.containsKey("salehours")) {
                                    salehours = entryObj2.getBigDecimal("salehours");
                                }
                                BigDecimal customesumhours = BigDecimal.ZERO;
                                if (entryObj2.containsKey("customesumhours")) {
                                    customesumhours = entryObj2.getBigDecimal("customesumhours");
                                }
                                String pageremark = "";
                                if (entryObj2.containsKey("pageremark")) {
                                    pageremark = entryObj2.getString("pageremark");
                                }
                                // The comparison key joins pageseq, sale hours, custom hours and
                                // remark with "@@", and missing hours count as zero. For example,
                                // keys K1, K1, K2, K1 keep rows 1, 3 and 4, because only a change
                                // from the row before starts a kept row.
                                String key2 = pageseq + "@@" + salehours + "@@" + customesumhours + "@@" + pageremark;
                                // keystr is empty only until the first row that has a pageseq, so
                                // that row is always kept.
                                if (keystr.length() <= 0) {
                                    keystr = key2;
                                    issame = Boolean.FALSE;
                                } else if (!keystr.equals(key2)) {
                                    keystr = key2;
                                    issame = Boolean.FALSE;
                                }
                            }
                            // A page row without pageseq keeps issame TRUE and is therefore never
                            // added. This matters only when some other row was kept and the array
                            // gets replaced.
                            if (!issame.booleanValue()) {
                                pageEntity.add(entryObj2);
                            }
                        }
                    }
                    if (!pageEntity.isEmpty()) {
                        sourceData.put(KEY_PAGEENTITY, JSONArray.parseArray(JSON.toJSONString(pageEntity)));
                    }
                }
            }
        }
    }

    /**
     * Runs once per source row. A failure stored by initImportData cancels the row and stops
     * afterImportData from firing for it. Page validation still runs after such a cancel, so its
     * messages are added to the same row.
     */
    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String, Object> sourceData = e.getSourceData();
        Map<String, Object> option = e.getOption();
        if (isfromapi(option)) {
            return;
        }
        if (sourceData.get("rowNum") != null) {
            int rowNum = ((Integer) sourceData.get("rowNum")).intValue();
            String errorMsg = this.errorMap.get(Integer.valueOf(rowNum));
            if (errorMsg != null) {
                e.setCancel(true);
                e.addCancelMessage(0, 0, errorMsg);
                e.setFireAfterImportData(false);
            }
        }
        JSONArray entryJsonArray = (JSONArray) JSON.toJSON(sourceData.get(KEY_PAGEENTITY));
        if (entryJsonArray != null && !entryJsonArray.isEmpty()) {
            validataEntry(e, sourceData);
        }
    }

    /**
     * Validates the page rows of one source row and passes their page sequences to afterImportData
     * through the option map. Each pageseq must be all digits and convert to a positive int. Page
     * sequences must be unique, and every process row must name one of them in pageseq1. Each
     * group of failures adds its own cancel message. The method always returns true.
     */
    private boolean validataEntry(BeforeImportDataEventArgs e, Map<String, Object> sourceData) {
        Set<String> filedSet = Sets.newHashSet(new String[]{"pageseq", "pageseq1"});
        Map<String, String> MroCardMap = QueryNameByEntityUtils.queryNameMap(filedSet, "mpdm_mrocardroute");
        StringBuilder sb2 = new StringBuilder();
        JSONArray entryJsonArray = (JSONArray) JSON.toJSON(sourceData.get(KEY_PAGEENTITY));
        Map<String, List<String>> tempMap = new HashMap<>(16);
        Map<String, Long> pageidMap = new HashMap<>(16);
        for (int i = 0; i < entryJsonArray.size(); i++) {
            JSONObject entryJson = (JSONObject) entryJsonArray.get(i);
            if (entryJson.containsKey("pageseq")) {
                int rowNum = entryJson.getInteger("rowNum").intValue();
                String pageseq = entryJson.getString("pageseq");
                boolean flag = true;
                // Scans from the last character back to the first and stops at the first
                // non-digit. An empty string never enters the check, keeps flag true and is
                // rejected by the next test.
                int j = pageseq.length();
                while (true) {
                    j--;
                    if (j < 0) {
                        break;
                    } else if (!Character.isDigit(pageseq.charAt(j))) {
                        flag = false;
                        break;
                    }
                }
                if (!flag) {
                    sb2.append(String.format(ResManager.loadKDString("“%1$s”第%2$s行不为正整数，请修改。", "WorkCardDataImportPlugin_7", "bd-mpdm-formplugin", new Object[0]), MroCardMap.get("pageseq"), Integer.valueOf(rowNum + 1)));
                } else {
                    // NumberUtils.toInt gives 0 when the text can't be parsed. Because of that,
                    // "0", an empty string and an all-digit value too large for an int, such as
                    // "99999999999", are all reported as not a positive integer.
                    int newValue = NumberUtils.toInt(pageseq);
                    if (newValue <= 0) {
                        sb2.append(String.format(ResManager.loadKDString("“%1$s”第%2$s行不为正整数，请修改。", "WorkCardDataImportPlugin_7", "bd-mpdm-formplugin", new Object[0]), MroCardMap.get("pageseq"), Integer.valueOf(rowNum + 1)));
                    } else {
                        // Groups display row numbers (rowNum + 1) under each pageseq string. The
                        // key is the text as typed, so "01" and "1" count as different pages.
                        if (tempMap.containsKey(pageseq)) {
                            List<String> tList = tempMap.get(pageseq);
                            tList.add(String.valueOf(rowNum + 1));
                            tempMap.put(pageseq, tList);
                        } else {
                            List<String> tList2 = new ArrayList<>(8);
                            tList2.add(String.valueOf(rowNum + 1));
                            tempMap.put(pageseq, tList2);
                        }
                        // Records the existing entry id per pageseq, with the last row winning.
                        // checkRepeatPage uses it to tell a re-imported page from a clash.
                        if (entryJson.containsKey("id")) {
                            Long pageentityid = entryJson.getLong("id");
                            pageidMap.put(pageseq, pageentityid);
                        }
                    }
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> smap : tempMap.entrySet()) {
            List<String> value = smap.getValue();
            // The first row of a repeated page is named against the rest. For example, rows 3, 5
            // and 7 with the same pageseq give one message naming 3 and "5、7".
            if (value.size() > 1) {
                String sub = String.join("、", value.subList(1, value.size()));
                sb.append(String.format(ResManager.loadKDString("%1$s第%2$s行与第%3$s行一致，请修改。", "WorkCardDataImportPlugin_8", "bd-mpdm-formplugin", new Object[0]), MroCardMap.get("pageseq"), value.get(0), sub));
            }
        }
        if (sb2.toString().length() > 0) {
            e.setCancel(true);
            e.addCancelMessage(0, 0, sb2.toString());
            e.setFireAfterImportData(false);
        }
        if (sb.toString().length() > 0) {
            e.setCancel(true);
            e.addCancelMessage(0, 0, sb.toString());
            e.setFireAfterImportData(false);
        }
        // cardpage, pagename and pageid are read back from the option map in afterImportData, so
        // these keys and their value types must stay in step with that method.
        e.getOption().put("cardpage", tempMap);
        e.getOption().put("pagename", MroCardMap);
        if (!pageidMap.isEmpty()) {
            e.getOption().put("pageid", pageidMap);
        }
        // Process rows are checked only when at least one valid page exists. A blank pageseq1 is
        // reported as required, and a value that is not among the imported page sequences is
        // reported as unmatched.
        if (!tempMap.isEmpty()) {
            Set<String> pageSeqSet = new HashSet<>(16);
            Map<String, String> pageSeqMap = new HashMap<>(16);
            JSONArray processentryJsonArray = (JSONArray) JSON.toJSON(sourceData.get(KEY_PROCESSENTRY));
            if (processentryJsonArray == null) {
                return true;
            }
            for (int i2 = 0; i2 < processentryJsonArray.size(); i2++) {
                JSONObject rowJson = (JSONObject) processentryJsonArray.get(i2);
                int rowNum2 = rowJson.getInteger("rowNum").intValue();
                String pageseq2 = rowJson.getString("pageseq1");
                if (pageseq2 == null || pageseq2.isEmpty()) {
                    pageSeqSet.add(String.valueOf(rowNum2 + 1));
                } else if (!tempMap.containsKey(pageseq2)) {
                    pageSeqMap.put(String.valueOf(rowNum2 + 1), pageseq2);
                }
            }
            if (!pageSeqSet.isEmpty()) {
                e.setCancel(true);
                StringBuilder error = new StringBuilder();
                String join2 = String.join("、", pageSeqSet);
                error.append(String.format(ResManager.loadKDString("%1$s第%2$s行必录，请修改。", "WorkCardDataImportPlugin_5", "bd-mpdm-formplugin", new Object[0]), MroCardMap.get("pageseq1"), join2));
                e.addCancelMessage(0, 0, error.toString());
                e.setFireAfterImportData(false);
            }
            if (!pageSeqMap.isEmpty()) {
                e.setCancel(true);
                StringBuilder error2 = new StringBuilder();
                for (Map.Entry<String, String> row : pageSeqMap.entrySet()) {
                    String key = row.getKey();
                    String value2 = row.getValue();
                    error2.append(String.format(ResManager.loadKDString("%1$s第%2$s行【%3$s】与%4$s行不匹配，请修改。", "WorkCardDataImportPlugin_6", "bd-mpdm-formplugin", new Object[0]), MroCardMap.get("pageseq1"), key, value2, MroCardMap.get("pageseq")));
                }
                e.addCancelMessage(0, 0, error2.toString());
                e.setFireAfterImportData(false);
            }
        }
        return true;
    }

    /**
     * Completes the imported card. It decides whether a photo must be generated and gives each
     * page row a version id with one sequence row. It then points process rows at their page
     * version, numbers them and writes page and panel hour totals. It depends on the page and
     * process data validated in beforeImportData.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        e.getOption();
        Boolean generatePthoto = Boolean.FALSE;
        String importtype = (String) e.getOption().get("importtype");
        IDataModel model = getModel();
        // A new card (pk 0) or one not loaded from the database always needs a photo. For an
        // existing card, a photo is needed in two cases: photodimension "B" and the changed field
        // set includes cardversion, or photodimension "A" and any field changed.
        long cardid = ((Long) model.getDataEntity().getPkValue()).longValue();
        boolean fromDatabase = model.getDataEntity().getDataEntityState().getFromDatabase();
        if (cardid != 0 && fromDatabase) {
            Set<String> diffFieldSet = SelectCardPhotoMain.getDataDiffField(getModel());
            logger.info("diffFieldSet----import---" + diffFieldSet);
            DynamicObject cardtype = (DynamicObject) model.getValue("cardtype");
            String photodimension = (String) cardtype.get("photodimension");
            logger.info("cardversion--photodimension----import----" + photodimension);
            if (("B".equals(photodimension) && diffFieldSet.contains("cardversion")) || (diffFieldSet.size() > 0 && "A".equals(photodimension))) {
                generatePthoto = Boolean.TRUE;
            }
        } else {
            generatePthoto = Boolean.TRUE;
        }
        if (generatePthoto.booleanValue()) {
            model.setValue("isgeneratephoto", Boolean.TRUE);
        } else {
            model.setValue("isgeneratephoto", Boolean.FALSE);
        }
        DynamicObjectCollection pageentity = model.getEntryEntity(KEY_PAGEENTITY);
        if (pageentity != null && !pageentity.isEmpty()) {
            // Override imports first check that no saved page with the same sequence but a
            // different id remains. Such a clash cancels the import before any ids are assigned.
            if (("overridenew".equals(importtype) || "override".equals(importtype)) && e.getOption().containsKey("cardpage")) {
                Map<String, List<String>> tempMap = (Map) e.getOption().get("cardpage");
                Map<String, String> MroCardMap = (Map) e.getOption().get("pagename");
                if (tempMap != null && !tempMap.isEmpty()) {
                    Map<String, Long> pageidMap = new HashMap<>(16);
                    if (e.getOption().containsKey("pageid")) {
                        pageidMap = (Map) e.getOption().get("pageid");
                    }
                    String checkRepeatPage = checkRepeatPage(tempMap, pageentity, MroCardMap, pageidMap);
                    if (checkRepeatPage.length() > 0) {
                        e.setCancel(true);
                        e.addCancelMessage(0, 0, checkRepeatPage);
                        return;
                    }
                }
            }
            ORM orm = ORM.create();
            // Reserves one id per page row up front, and ids[pindex] is taken by page position.
            long[] ids = orm.genLongIds("mpdm_processversion", pageentity.size());
            int pindex = 0;
            Map<String, Long> pageMap = new HashMap<>(pageentity.size());
            // Clears the sequence rows so that initEntryentityVersion rebuilds exactly one main
            // sequence row per page, in page order.
            getModel().deleteEntryData("entryentity");
            for (int index = 0; index < pageentity.size(); index++) {
                DynamicObject pagerow = (DynamicObject) pageentity.get(index);
                String pageseq = (String) model.getValue("pageseq", index);
                Long pkValue = (Long) pagerow.getPkValue();
                // New imports give every page a fresh id, and other modes do so only for unsaved
                // rows (pk 0). Saved pages keep their id and get only a sequence row.
                if (("overridenew".equals(importtype) && pkValue.longValue() == 0) || "new".equals(importtype)) {
                    model.setValue("pageentity.id", Long.valueOf(ids[pindex]), index);
                    initEntryentityVersion(Long.valueOf(ids[pindex]), true);
                    pkValue = Long.valueOf(ids[pindex]);
                } else if (pkValue.longValue() == 0) {
                    model.setValue("pageentity.id", Long.valueOf(ids[pindex]), index);
                    initEntryentityVersion(Long.valueOf(ids[pindex]), true);
                    pkValue = Long.valueOf(ids[pindex]);
                } else {
                    initEntryentityVersion(pkValue, true);
                }
                // Maps each pageseq to its final version id, which is how process rows find their
                // page through pageseq1.
                pageMap.put(pageseq, pkValue);
                pindex++;
            }
            DynamicObjectCollection processentry = model.getEntryEntity(KEY_PROCESSENTRY);
            if (processentry != null && !processentry.isEmpty()) {
                Map<Long, BigDecimal> pagehourmap = new HashMap<>(pageentity.size());
                Map<Long, BigDecimal> pagehourmap2 = new HashMap<>(pageentity.size());
                DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
                Long previd = 0L;
                int preindex = 0;
                for (int index2 = 0; index2 < processentry.size(); index2++) {
                    DynamicObject processrow = (DynamicObject) processentry.get(index2);
                    String pageseq1 = processrow.getString("pageseq1");
                    BigDecimal standardhours = processrow.getBigDecimal("standardhours");
                    BigDecimal customhours = processrow.getBigDecimal("customhours");
                    // In new imports, a custom hour value of zero or less is replaced by the
                    // standard hours before the totals are built.
                    if ("new".equals(importtype) && customhours.compareTo(BigDecimal.ZERO) <= 0) {
                        model.setValue("customhours", standardhours, index2);
                        customhours = standardhours;
                    }
                    Long vid = pageMap.get(pageseq1);
                    // A process row whose pageseq1 matches no page gets no version, parent or
                    // operation number, though its activities are still defaulted below.
                    if (vid != null && vid.longValue() > 0) {
                        // operation numbers restart for every page version
                        if (preindex == 0) {
                            previd = vid;
                        }
                        // With process rows for pages A, A, B, A, operation numbers come out as
                        // 10, 20, 10, 10. The count restarts whenever the page changes, not once
                        // per page.
                        if (!previd.equals(vid)) {
                            preindex = 0;
                            previd = vid;
                        }
                        model.setValue("versionid", vid, index2);
                        // The parent value comes from WorkcardDataInfoUtils using the sequence
                        // rows rebuilt above for this version.
                        String entryProcessseq = WorkcardDataInfoUtils.getEntryProcessseq(entryentity, vid);
                        model.setValue("parent", entryProcessseq, index2);
                        // Fills processing type, production org from the card's creating org, and
                        // the control strategy only where the imported cell is empty.
                        if (processrow.get("machiningtype") == null) {
                            model.setValue("machiningtype", "1001", index2);
                        }
                        if (processrow.get("productionorg") == null) {
                            model.setValue("productionorg", model.getValue("createorg"), index2);
                        }
                        if (processrow.get("oprctrlstrategy") == null) {
                            model.setValue("oprctrlstrategy", Long.valueOf(1426881277977454592L), index2);
                        }
                        model.setValue("operationno", Integer.valueOf((preindex + 1) * 10), index2);
                        // Builds per-version totals, with standard hours in pagehourmap and custom
                        // hours in pagehourmap2.
                        WorkcardDataInfoUtils.getPageHour(pagehourmap, vid, standardhours);
                        WorkcardDataInfoUtils.getPageHour(pagehourmap2, vid, customhours);
                        preindex++;
                    }
                    dealProcessActivity(processrow, model, index2);
                }
                if (!pagehourmap.isEmpty()) {
                    Iterator it = pageentity.iterator();
                    while (it.hasNext()) {
                        DynamicObject pagerow2 = (DynamicObject) it.next();
                        // seq is 1-based, so seq - 1 is the model row index. A page with no linked
                        // process row gets zero totals, and calsumhours copies the custom total.
                        int index3 = pagerow2.getInt("seq") - 1;
                        Long pkValue2 = (Long) pagerow2.getPkValue();
                        BigDecimal pagesumhours = pagehourmap.get(pkValue2);
                        BigDecimal customesumhours = pagehourmap2.get(pkValue2);
                        model.setValue("pagesumhours", pagesumhours == null ? BigDecimal.ZERO : pagesumhours, index3);
                        model.setValue("customesumhours", customesumhours == null ? BigDecimal.ZERO : customesumhours, index3);
                        model.setValue("calsumhours", customesumhours == null ? BigDecimal.ZERO : customesumhours, index3);
                    }
                }
                // Panel totals are refreshed whenever process rows exist, based on the panel
                // definitions the rows point to.
                dealPanelsumhours();
            }
        }
    }

    /**
     * When isadd is true, the first sequence row with no version becomes the main sequence for
     * versionID, and its processseq is its 1-based position. If every row is taken, the
     * newentry_seq operation adds a row and the method calls itself again. That call ends only
     * once a free row exists. When isadd is false, rows of that version are selected and removed
     * through deleteentry_seq.
     */
    private void initEntryentityVersion(Long versionID, boolean isadd) {
        IDataModel model = getModel();
        int count = getModel().getEntryRowCount("entryentity");
        boolean isfind = false;
        EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
        for (int i = 0; i < count; i++) {
            Object pageversionid = model.getValue("pageversionid", i);
            if (isadd) {
                if (pageversionid == null || "0".equals(pageversionid.toString())) {
                    model.setValue("processseqname", ResManager.loadKDString("主序列", "WorkCardDataImportPlugin_3", "bd-mpdm-formplugin", new Object[0]), i);
                    model.setValue("pageversionid", versionID, i);
                    model.setValue("processseqtype", "A", i);
                    model.setValue("processseq", Integer.valueOf(i + 1), i);
                    isfind = true;
                    break;
                }
            } else if (pageversionid != null && pageversionid.toString().equals(versionID.toString())) {
                entryGrid.selectRows(i);
                getView().invokeOperation("deleteentry_seq");
            }
        }
        // no free row found: add one and retry
        if (isadd && !isfind) {
            getView().invokeOperation("newentry_seq");
            initEntryentityVersion(versionID, isadd);
        }
    }

    /**
     * Makes sure each process row has at least one activity row. An empty activity entry gets one
     * new row filled with the default activity, stage "A" and the two default formulas. Existing
     * activity rows with no activity get those same defaults, and rows that already have an
     * activity are left as they are.
     */
    private void dealProcessActivity(DynamicObject processrow, IDataModel model, int index) {
        DynamicObjectCollection actentryentity = processrow.getDynamicObjectCollection("actentryentity");
        if (actentryentity.size() < 1) {
            actentryentity.addNew();
            // The row index passed to setValue is the position of the row just added within this
            // process row's activity entry.
            int rowNumber = actentryentity.size() - 1;
            model.setValue("activity", 1253659859950239744L, rowNumber, index);
            model.setValue("processstage", "A", rowNumber, index);
            model.setValue("standardformula", 1001265111022772224L, rowNumber, index);
            model.setValue("standardformula1", 1004164543855059968L, rowNumber, index);
            return;
        }
        for (int i = 0; i < actentryentity.size(); i++) {
            DynamicObject row = (DynamicObject) actentryentity.get(i);
            DynamicObject activity = row.getDynamicObject("activity");
            if (activity == null) {
                model.setValue("activity", 1253659859950239744L, i, index);
                model.setValue("processstage", "A", i, index);
                model.setValue("standardformula", 1001265111022772224L, i, index);
                model.setValue("standardformula1", 1004164543855059968L, i, index);
            }
        }
    }

    /**
     * Writes each panel row's total from its panel definition, using seq - 1 as the row index.
     * Rows without a panel number keep their current value.
     */
    private void dealPanelsumhours() {
        DynamicObjectCollection panel = getModel().getEntryEntity("entryentity1");
        Iterator it = panel.iterator();
        while (it.hasNext()) {
            DynamicObject rowpanel = (DynamicObject) it.next();
            DynamicObject panelnumber = rowpanel.getDynamicObject("panelnumber");
            if (panelnumber != null) {
                BigDecimal totalhours = getPaneldefWorkhours(Long.valueOf(panelnumber.getLong("id")));
                int rowIndex = rowpanel.getInt("seq") - 1;
                getModel().setValue("panelsumhours", totalhours, rowIndex);
            }
        }
    }

    /**
     * Builds the message for saved page rows (pk not 0) whose pageseq was also imported with a
     * different id or none. For example, a saved page "2" with id 100 and an imported page "2"
     * without an id is reported, naming the import rows of "2". An empty result means no clash.
     */
    private String checkRepeatPage(Map<String, List<String>> tempMap, DynamicObjectCollection pageentity, Map<String, String> MroCardMap, Map<String, Long> pageidMap) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject pagerow : pageentity) {
            String pageseq = pagerow.getString("pageseq");
            Long pageimportid = pageidMap.get(pageseq);
            Long pageid = (Long) pagerow.getPkValue();
            if (pageid.longValue() != 0 && !pageid.equals(pageimportid) && tempMap.containsKey(pageseq)) {
                List<String> list = tempMap.get(pageseq);
                sb.append(String.format(ResManager.loadKDString("“%1$s”第%2$s行数据%3$s重复，请修改。", "WorkCardDataImportPlugin_11", "bd-mpdm-formplugin", new Object[0]), MroCardMap.get("pageseq"), String.join("、", list), pageseq));
            }
        }
        return sb.toString();
    }

    /**
     * && binds tighter than ||, so this is true either for a non-null empty option map or for any
     * request whose client is "api".
     */
    private static boolean isfromapi(Map<String, Object> option) {
        return option != null && option.isEmpty() || RequestContext.get().getClient().equals("api");
    }

    /**
     * Matches by number only within the model group numbered "modelmpdone". An unknown number is
     * cached as null.
     */
    private DynamicObject getMaintenEquipModel(String number) {
        DynamicObject data = this.maintenequipmodelMap.get(number);
        if (data == null && !this.maintenequipmodelMap.containsKey(number)) {
            QFilter qFilter = new QFilter("number", "=", number);
            qFilter.and(new QFilter("group.number", "=", "modelmpdone"));
            data = BusinessDataServiceHelper.loadSingleFromCache("mpdm_maintenequipmodel", "id,number", new QFilter[]{qFilter});
            this.maintenequipmodelMap.put(number, data);
        }
        return data;
    }

    /**
     * Sums the work hours of the definition's time rows whose process group has paneltimetype "A"
     * or "B". For example, rows A 1.5, B 2 and another type 3 give 3.5. A missing definition gives
     * zero, and the result is cached per id.
     */
    private BigDecimal getPaneldefWorkhours(Long pkID) {
        String keyString = String.valueOf(pkID);
        BigDecimal data = this.paneldefMap.get(keyString);
        if (data == null && !this.paneldefMap.containsKey(keyString)) {
            data = BigDecimal.ZERO;
            DynamicObject paneldef = BusinessDataServiceHelper.loadSingleFromCache(pkID, "mpdm_paneldef");
            if (paneldef != null) {
                DynamicObjectCollection paneltimes = paneldef.getDynamicObjectCollection("paneltimes");
                Iterator it = paneltimes.iterator();
                while (it.hasNext()) {
                    DynamicObject row = (DynamicObject) it.next();
                    DynamicObject progroup = row.getDynamicObject("progroup");
                    if (progroup != null) {
                        String paneltimetype = progroup.getString("paneltimetype");
                        if ("A".equals(paneltimetype) || "B".equals(paneltimetype)) {
                            data = data.add(row.getBigDecimal("workhours"));
                        }
                    }
                }
            }
            this.paneldefMap.put(keyString, data);
        }
        return data;
    }

    private DynamicObject getCustomer(String number) {
        DynamicObject data = this.customerMap.get(number);
        if (data == null && !this.customerMap.containsKey(number)) {
            QFilter qFilter = new QFilter("number", "=", number);
            data = BusinessDataServiceHelper.loadSingleFromCache("bd_customer", "id,number", new QFilter[]{qFilter});
            this.customerMap.put(number, data);
        }
        return data;
    }

    /**
     * Panel numbers and function locations share one rule: the record must be enabled, have status
     * C and carry the given number. It must also belong to the given material type, or have no
     * material type (null or 0) when none is given. The cache key is number plus "_" plus material
     * type id, so the same number is looked up again under each model.
     */
    private DynamicObject getPanelNumber(String number, DynamicObject materialtype) {
        String keyString = number + "_" + (materialtype == null ? "" : materialtype.getPkValue());
        DynamicObject data = this.panelNumberMap.get(keyString);
        if (data == null && !this.panelNumberMap.containsKey(keyString)) {
            QFilter qf = new QFilter("enable", "=", "1");
            qf.and(new QFilter("status", "=", "C"));
            if (materialtype == null) {
                qf.and(new QFilter("materialtype", "=", 0L).or("materialtype", "is null", null));
            } else {
                qf.and(new QFilter("materialtype", "=", materialtype.getPkValue()));
            }
            qf.and(new QFilter("number", "=", number));
            data = BusinessDataServiceHelper.loadSingleFromCache("mpdm_paneldef", "id,number", new QFilter[]{qf});
            this.panelNumberMap.put(keyString, data);
        }
        return data;
    }

    private DynamicObject getFunctionLocation(String number, DynamicObject materialtype) {
        String keyString = number + "_" + (materialtype == null ? "" : materialtype.getPkValue());
        DynamicObject data = this.functionlocationMap.get(keyString);
        if (data == null && !this.functionlocationMap.containsKey(keyString)) {
            QFilter qf = new QFilter("enable", "=", "1");
            qf.and(new QFilter("status", "=", "C"));
            if (materialtype == null) {
                qf.and(new QFilter("materialtype", "=", 0L).or("materialtype", "is null", null));
            } else {
                qf.and(new QFilter("materialtype", "=", materialtype.getPkValue()));
            }
            qf.and(new QFilter("number", "=", number));
            data = BusinessDataServiceHelper.loadSingleFromCache("mpdm_functionlocation", "id,number", new QFilter[]{qf});
            this.functionlocationMap.put(keyString, data);
        }
        return data;
    }

    /**
     * Resolves each number on its own through the cached single lookup and drops unmatched ones.
     * The result is keyed by record id, so two numbers that resolve to one record count once. The
     * map is never null.
     */
    private Map<Object, DynamicObject> getMulFunctionLocation(Set<String> numberSet, DynamicObject materialtype) {
        Map<Object, DynamicObject> datas = new HashMap<>(numberSet.size());
        for (String number : numberSet) {
            DynamicObject data = getFunctionLocation(number, materialtype);
            if (data != null) {
                datas.put(data.getPkValue(), data);
            }
        }
        return datas;
    }

    /**
     * Validates the ATA text through the FileCodeRuleService business service, passing the
     * material type id as the only model and the optional customer id. The cache key joins those
     * inputs with "_", with empty text standing for absent values. A null service result is cached
     * too, and the caller skips the row without an error in that case.
     */
    private FileCodeEntity getFileCodeEntity(String ata, DynamicObject materialtype, String strCustomer, Long docType) {
        String keyString = ata + "_" + (materialtype == null ? "" : materialtype.getPkValue()) + "_" + (strCustomer == null ? "" : strCustomer) + "_" + String.valueOf(docType);
        FileCodeEntity data = this.fileCodeEntityMap.get(keyString);
        if (data == null && !this.fileCodeEntityMap.containsKey(keyString)) {
            Set<String> mroModels = new HashSet<>(4);
            if (materialtype != null) {
                mroModels.add(materialtype.getString("id"));
            }
            Object invokeBizService = DispatchServiceHelper.invokeBizService("bd", "mpdm", "FileCodeRuleService", "getValidStrByTextInput", new Object[]{ata, mroModels, strCustomer, null, docType, "mpdm_mrocardroute"});
            if (invokeBizService != null) {
                data = (FileCodeEntity) invokeBizService;
            }
            this.fileCodeEntityMap.put(keyString, data);
        }
        return data;
    }
}

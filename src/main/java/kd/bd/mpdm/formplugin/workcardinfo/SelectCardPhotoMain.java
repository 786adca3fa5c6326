/*
 * Static helpers for card photo records and card tool demand bills. They open a modal list
 * filtered by card id, read photo versions, and build new version strings: eight date digits
 * (yyyyMMdd) followed by a five-digit daily counter. getDataDiffField compares the page's data
 * model with the saved record. It sends header fields to compareDiffCellField and entry
 * collections to compareEntry and compareSubEntry, which call back into compareDiffCellField for
 * each cell. Other helpers check demand entries against their tool subgroup's current version and
 * push demand bills to change bills. No state is shared apart from the logger.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import com.google.common.base.Objects;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

import org.apache.commons.lang.math.NumberUtils;

/**
 * @Description 更新与版本获取等公用方法
 */
public class SelectCardPhotoMain {

    /**
     * Used only to write debug lines naming each field found to differ.
     */
    private static final Log logger = LogFactory.getLog(SelectCardPhotoMain.class);

    /**
     * Shows only rows whose cardid equals this card. The close callback is keyed by
     * selectEntityNum so the calling plugin can tell which form closed. cardid goes through
     * toString and NumberUtils.toLong, so a non-numeric id becomes 0, and a null cardid throws
     * before the form opens.
     */
    public static void showPageLotMainfileList(IFormPlugin form, IFormView view, Object cardid, String selectEntityNum) {
    QFilter filter = new QFilter("cardid",QCP.equals,NumberUtils.toLong(cardid.toString()));
        Map<String, Object> paramMap = new HashMap<String, Object>(16);
    paramMap.put("formId", selectEntityNum);
    // The filter travels as a serialized string because the parameter map is built from plain
    // values.
    paramMap.put("filter", filter.toSerializedString());
    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(paramMap);
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    showParameter.setCloseCallBack(new CloseCallBack(form, selectEntityNum));
    view.showForm(showParameter);
    }

    /**
     * The database's max aggregate picks the highest photoversion among rows matching the filter.
     * The loop keeps the value of the last row read, starting from an empty string. For
     * equal-length digit strings, such as the versions built below, the lexical maximum is also
     * the latest version.
     */
    public static String getMaxCardVersion(QFilter filter,String entityNum){

        String maxV ="";
        DataSet ds = QueryServiceHelper.queryDataSet("queryMaxCardVersion", entityNum,
                "max(photoversion) as photoversion",
                new QFilter[] { filter },"");
        // Try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet dataSet = ds){
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                maxV = row.getString("photoversion");
            }
        }
        return maxV;
    }

    /**
     * Returns a single-entry map from row id to the highest photoversion, found in memory with
     * String.compareTo. Because the test is <= 0, a tie goes to the row read later. The query has
     * no ordering, so among equal versions the winner depends on return order. With no matching
     * rows the map holds 0 mapped to an empty string.
     */
    public static Map<Long,String> getCardVersion(QFilter filter,String entityNum){

        Map<Long,String> cardVersion = new HashMap<Long, String>(8);
        String maxV ="";
        Long pid = 0L;
        DataSet ds = QueryServiceHelper.queryDataSet("queryCardVersion", entityNum,
                "photoversion,id",
                new QFilter[] { filter },"");
        try (DataSet dataSet = ds){
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String version = row.getString("photoversion");
                // A blank current maximum is always replaced by the next row. A blank version read
                // after a non-blank one never wins, since a non-empty string compares greater than
                // an empty one.
                if(StringUtils.isBlank(maxV)){
                    maxV = version;
                    pid = row.getLong("id");
                }else{
                    if(maxV.compareTo(version) <=0 ){
                        maxV = version;
                        pid = row.getLong("id");
                    }
                }
            }
        }
        cardVersion.put(pid, maxV);
        return cardVersion;
    }

    /**
     * 创建分组版本号
     * @param lastVersion
     */
    public static String createToolGroupVersion(String lastVersion) {
        // Continues the daily counter from lastVersion. If today formats as D and lastVersion is D
        // followed by 00007, the result is D followed by 00008. If lastVersion starts with another
        // day or is blank, the result is D followed by 00001. The pattern only sets a minimum
        // width, so a counter past 99999 prints with six digits.
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String now = df.format(cal.getTime());
        DecimalFormat g1=new DecimalFormat("00000"); //格式化生成类
        int startindex = 0;
        // Only the first eight characters are matched against today. Everything after them is
        // parsed as the counter, so a non-numeric tail throws NumberFormatException.
        if(StringUtils.isNotBlank(lastVersion)&&lastVersion.length()>4){
            String lastDate = lastVersion.substring(0,8);
            if(StringUtils.equals(lastDate, now)){
                String versionStr = lastVersion.substring(8);
                startindex = Integer.parseInt(versionStr);
            }
        }
        String startZeroStr = now+g1.format(startindex+1);
        return startZeroStr;
    }

    /**
     * Returns the ids of all matching rows ordered by photoversion, oldest first. The result is an
     * empty list when nothing matches.
     */
    public static List<Long> getAllCardVersion(QFilter filter,String entityNum){

        List<Long> cardVersion = new ArrayList<Long>(10);
        DataSet ds = QueryServiceHelper.queryDataSet("queryAllCardVersion", entityNum,
                "photoversion,id",
                new QFilter[] { filter },"photoversion");
        try (DataSet dataSet = ds){
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                cardVersion.add(row.getLong("id"));
            }
        }
        return cardVersion;
    }
    /**
     * 构造单据查看参数
     * @param entityNum
     * @param pkid
     * @param type
     * @return
     */
    public static BillShowParameter createBillShowParam(String entityNum,Long pkid,ShowType type){

        // The bill opens in view status, so it is read-only. The caller must still pass the result
        // to showForm.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(entityNum);
        showParameter.setPkId(pkid);
        showParameter.getOpenStyle().setShowType(type);
        showParameter.setStatus(OperationStatus.VIEW);
        return showParameter;
    }
    /**
     * 根据当天已有的最大版本号生成新的照片版本号
     * @param cardid
     * @param entityNum
     */
    public static String getPhotoVersion(Object cardid,String entityNum) {
        // Looks only at this card's rows modified between today's midnight and the end of the day,
        // takes their highest version, and adds one to its counter. If today's highest version
        // ends in 00003, the new one ends in 00004. If nothing was modified today, the counter
        // restarts at 00001.
        Date starttime = getCurrentDate();
        Date endtime = getDayEndTime(starttime);
        Calendar cal = Calendar.getInstance();

        QFilter filter = new QFilter("cardid",QCP.equals,cardid);
        filter.and(new QFilter("moddate",QCP.large_equals,starttime));
        filter.and(new QFilter("moddate",QCP.less_than,endtime));

        String maxVersion = SelectCardPhotoMain.getMaxCardVersion(filter,entityNum);
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String format = df.format(cal.getTime());
        int startindex = 0;
        DecimalFormat g1=new DecimalFormat("00000"); //格式化生成类
        if(StringUtils.isNotBlank(maxVersion)){
            // The stored version is accepted as today's if today's date string appears anywhere in
            // it. The characters from index 8 onward are then parsed as the counter.
            if(maxVersion.indexOf(format)>=0){
                String updateid2 = maxVersion.substring(8,maxVersion.length());
                startindex = Integer.parseInt(updateid2);
            }
        }
        String startZeroStr = format+g1.format(startindex+1);
        return startZeroStr;
    }
    /**
     * 获取当天零点时间
     * @return 获取结果Date
     */
    public static Date getCurrentDate() {
        // Computes midnight in the JVM's default time zone. Milliseconds are cleared separately
        // because the six-argument set leaves that field as it was.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date time = calendar.getTime();
        return time;
    }
    /**
     * 获取一日最大的时间
     * @param date
     * @return
     */
    public static Date getDayEndTime(Date date) {
        // A null date gives null. Otherwise the result is 23:59:59.999 on the same day in the
        // default time zone.
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                23, 59, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }
    /**
     * 比较页面数据与已保存数据，返回有差异的字段
     * @param model
     * @return
     */
    public static Set<String> getDataDiffField(IDataModel model){
        // photoData1 is the page's entity and photoData2 is a fresh load of the saved record with
        // the same primary key. A field whose parent type is the main entity is compared at once.
        // Other fields are grouped by their parent's name in entryMap, and each group is then
        // compared as an entry collection. The result holds differing header field names and the
        // keys of entries that differ.
        Set<String> diffField = new HashSet<String>();
        String entityNum = model.getDataEntityType().getName();
        Object pkValue = model.getDataEntity().getPkValue();
        DynamicObject photoData2 = BusinessDataServiceHelper.loadSingle(pkValue, entityNum);
        DynamicObject photoData1 = model.getDataEntity();
        Map<String, IDataEntityProperty> allFieldMap = EntityMetadataCache.getDataEntityType(entityNum).getAllFields();
        Set<Entry<String, IDataEntityProperty>> allFieldSet = allFieldMap.entrySet();
        Map<String, Set<String>> entryMap = new HashMap<String, Set<String>>(16);
        for (Entry<String, IDataEntityProperty> entry : allFieldSet) {
            String fieldNum = entry.getKey();
            IDataEntityProperty dataEntityProperty = entry.getValue();
            IDataEntityType dataEntityType = dataEntityProperty.getParent();
            String pFieldNum = dataEntityType.getName();
            // && binds tighter than ||, so this branch takes fields with a non-null parent name
            // other than the entity, plus any field whose key equals the entity name. Such a field
            // whose parent is the entity itself is neither grouped nor compared. A field whose
            // parent name is null goes to the else branch.
            if(pFieldNum!=null && !pFieldNum.equals(entityNum) || fieldNum.equals(entityNum) ){
                //分录字段按分录标识归类
                if(!entityNum.equals(pFieldNum)){
                    // Get-or-create of the field set for this entry. The put in the found case
                    // stores the same set again.
                    Set<String> set = entryMap.get(pFieldNum);
                    if(set!=null){
                        set.add(fieldNum);
                        entryMap.put(pFieldNum, set);
                    }else{
                        Set<String> set2 = new HashSet<String>(16);
                        set2.add(fieldNum);
                        entryMap.put(pFieldNum, set2);
                    }
                }

            }else {
                boolean diffCellField = compareDiffCellField(fieldNum, photoData1, photoData2);
                if(diffCellField){
                    logger.debug("diffField----"+fieldNum);
                    diffField.add(fieldNum);
                }

            }

        }
        if(!entryMap.isEmpty()){
            for (Entry<String, Set<String>> mentry : entryMap.entrySet()) {
                String key = mentry.getKey();
                Set<String> value = mentry.getValue();
                // subentryentity and actentryentity hang under processentry rows, so they are
                // compared through compareSubEntry instead. processentry1 is left out of the
                // comparison.
                if(!"subentryentity".equals(key)&&!"actentryentity".equals(key)&&!"processentry1".equals(key)){
                    // The page side comes from the model, the saved side from the freshly loaded
                    // record.
                    DynamicObjectCollection photoEntry1 = model.getEntryEntity(key);
                    DynamicObjectCollection photoEntry2 = photoData2.getDynamicObjectCollection(key);
                    // An empty page entry is still compared, so rows deleted down to
                    // zero on the page are reported as a difference.
                    if(photoEntry1!=null){
                        boolean flag = SelectCardPhotoMain.compareEntry(photoEntry1, photoEntry2, value, key);
                        if(flag){
                            diffField.add(key);
                            logger.debug("diffField----"+key);
                        }
                        if("processentry".equals(key)){
                            // processentry is reported when its own cells differ or when any
                            // nested rows differ. Both paths add the same key, so the set holds it
                            // only once.
                            boolean compareSubEntry = SelectCardPhotoMain.compareSubEntry(photoEntry1,photoEntry2,key,entryMap);
                            if(compareSubEntry)diffField.add(key);

                        }
                    }

                }


            }

        }
        return diffField;

    }

    /**
     * Reports whether fieldNum differs between the page row (photoData1) and the saved row
     * (photoData2). The comparison depends on the page value's runtime type. Base data compares by
     * primary key, and localized text by the current locale value. Multi base data compares by
     * referenced keys, dates by instant, and decimals by compareTo. Anything else uses Guava's
     * null-safe Objects.equal. useorg is never reported.
     */
    public static boolean compareDiffCellField(String fieldNum,DynamicObject photoData1,DynamicObject photoData2){
        boolean flag = false;
        if("useorg".equals(fieldNum)) return flag;
        // For largemajordesc, a changed companion _tag value alone reports a difference, even when
        // the field itself matches.
        if("largemajordesc".equals(fieldNum)){
            Object tag2 = photoData2.get("largemajordesc_tag");
            Object tag1 = photoData1.get("largemajordesc_tag");

            if(!Objects.equal(tag1, tag2))return true;
        }
        Object value1 = photoData1.get(fieldNum);
        // A null page value matches none of the typed branches and falls through to Objects.equal.
        // A null page value against a non-null saved value is therefore a difference.
        if(value1 instanceof DynamicObject){
            DynamicObject data1 = (DynamicObject)value1;
            DynamicObject data2 = (DynamicObject)photoData2.get(fieldNum);
            if(compareDynamicObject(data1, data2)){
                flag = true;
            }

        }else if(value1 instanceof OrmLocaleValue) {
            String ormlocale1 = ((OrmLocaleValue) value1).getLocaleValue();
            String ormlocale2 = ((OrmLocaleValue)photoData2.get(fieldNum)).getLocaleValue();
            // A null locale value on the page never counts as a difference here.
            if(ormlocale1 != null && !ormlocale1.equals(ormlocale2)){
                flag = true;
            }

        }else if(value1 instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataDynamicObjectCollection sourceColl = (MulBasedataDynamicObjectCollection) value1;
            MulBasedataDynamicObjectCollection value2 = (MulBasedataDynamicObjectCollection) photoData2.get(fieldNum);
            // One side empty and the other not is a difference. Both empty is no difference.
            if((sourceColl.isEmpty()&&!value2.isEmpty())
                    ||(!sourceColl.isEmpty()&&value2.isEmpty())){
                flag = true;
            }else if(!sourceColl.isEmpty()&&!value2.isEmpty()){

                flag = compareMulBasedataDynamicObject(sourceColl,value2);
            }

        }else if(value1 instanceof Date){
            Date value2 = (Date)photoData2.get(fieldNum);
            Date date1 = (Date)value1;
            // A date filled in where the saved side is empty counts, as do two non-null dates with
            // different instants.
            if(value2==null){
                flag = true;
            }else{
                long time = date1.getTime();
                long time2 = value2.getTime();
                if(time!=time2){
                    flag = true;
                }
            }

        }else if (value1 instanceof BigDecimal) {
            BigDecimal value2 = (BigDecimal)photoData2.get(fieldNum);
            BigDecimal decimal1 = (BigDecimal)value1;
            // compareTo ignores scale, so 2.50 and 2.5 are equal.
            if(decimal1.compareTo(value2)!=0){
                flag = true;
            }

        }else{
            Object value2 = photoData2.get(fieldNum);
            if(!Objects.equal(value1, value2)){
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Collections of different size differ. For equal sizes, the primary keys of the base data
     * referenced by source rows are collected. The first target row whose referenced key is not
     * among them returns true. Order is ignored: source {A,B} against target {B,A} gives false,
     * against {A,C} gives true. The check runs one way only, so source {A,B} against target {A,A}
     * gives false.
     */
    public static boolean compareMulBasedataDynamicObject(
            MulBasedataDynamicObjectCollection sourceColl,
            MulBasedataDynamicObjectCollection targetColl) {
        boolean flag = false;
        if (sourceColl.size() != targetColl.size()) {
            flag = true;
        } else {
            if (sourceColl.size() != 0) {
                Set<Object> baseDataObjectList = new HashSet<Object>(sourceColl.size());
                for (int i = 0; i < sourceColl.size(); i++) {
                    DynamicObject dy = sourceColl.get(i);
                    // Null rows and rows without base data add no key to the set.
                    if (dy == null) {
                        continue;
                    }
                    if (dy.getDynamicObject("fbasedataid") == null) {
                        continue;
                    }
                    baseDataObjectList.add(dy.getDynamicObject("fbasedataid").getPkValue());
                }
                for (DynamicObject o2 : targetColl) {
                    DynamicObject dyo2 = o2.getDynamicObject("fbasedataid");
                    // Target rows without base data are never reported.
                    if (dyo2 == null) {
                        continue;
                    }
                    if (baseDataObjectList.contains(dyo2.getPkValue())) {
                        continue;
                    } else {
                        return true;
                    }
                }
            }else{
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Exactly one side null counts as a difference. Both null counts as equal. Two non-null
     * objects differ when their primary keys are not equal.
     */
    public static boolean compareDynamicObject(DynamicObject data1,DynamicObject data2) {
        boolean flag = false;
        if(data1==null&&data2!=null||data1!=null&&data2==null){
            flag = true;

        }else{
            if(data1!=null&&data2!=null){
                if(!data1.getPkValue().equals(data2.getPkValue())){
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * For each page row, the saved rows are scanned for the same primary key. On a match, every
     * field in value except vid and relation is compared, and the first differing cell returns
     * true at once. Page rows with no saved match are collected in unmatch.
     */
    public static boolean compareEntry(DynamicObjectCollection photoEntry1, DynamicObjectCollection photoEntry2, Set<String> value, String key) {
        boolean flag = false;
        List<Integer> unmatch = new ArrayList<Integer>(10);
        for (int i = 0; i < photoEntry1.size(); i++) {
            DynamicObject row1 = photoEntry1.get(i);
            String exitflag = "0";
            for(DynamicObject row2:photoEntry2){
                if(row1.getPkValue().equals(row2.getPkValue())){
                    exitflag = "1";
                    for (String field : value) {
                        if("vid".equals(field)||"relation".equals(field))continue;
                        // flag is overwritten on each field, but the immediate return means a
                        // later equal field can never clear a found difference.
                        flag =  compareDiffCellField(field, row1, row2);
                        if(flag)return flag;
                    }
                    // Scanning stops at the first saved row with a matching key.
                    break;
                }
            }


            if("0".equals(exitflag)){
                unmatch.add(i);
            }
        }
        // A page row with no saved row of the same key is a new row and counts as a difference;
        // saved rows removed on the page show up as a difference in row count.
        if(!unmatch.isEmpty()||photoEntry1.size()!=photoEntry2.size()){
            //有新增的分录，目标没有
            flag = true;
        }
        return flag;
    }

    /**
     * For each page processentry row that has nested rows, the saved row with the same key is
     * found. Its subentryentity and actentryentity are compared through compareEntry, using the
     * field sets collected in entryMap. The method stops at the first parent row with a nested
     * difference. Page rows with no saved counterpart are not checked here; compareEntry on the
     * parent entry already reports them.
     */
    public static boolean compareSubEntry(DynamicObjectCollection photoEntry1, DynamicObjectCollection photoEntry2,
                                          String key, Map<String, Set<String>> entryMap) {
        boolean flag = false;
        for (int i = 0; i < photoEntry1.size(); i++) {
            DynamicObject sub1 = photoEntry1.get(i);
            DynamicObjectCollection subentryentity = sub1.getDynamicObjectCollection("subentryentity");
            DynamicObjectCollection actentryentity = sub1.getDynamicObjectCollection("actentryentity");
            // A row is skipped only when it has neither subentryentity nor actentryentity rows.
            if((subentryentity==null||subentryentity.isEmpty())&&(actentryentity==null||actentryentity.isEmpty())){
                //不存在子分录
                continue;
            }
            for(DynamicObject sub2:photoEntry2){
                if(sub2.getPkValue().equals(sub1.getPkValue())){
                    DynamicObjectCollection subentryentity2 = sub2.getDynamicObjectCollection("subentryentity");
                    boolean compareEntry = compareEntry(subentryentity,subentryentity2,entryMap.get("subentryentity"),"subentryentity");
                    DynamicObjectCollection actentryentity2 = sub2.getDynamicObjectCollection("actentryentity");
                    boolean compareEntry2 = compareEntry(actentryentity,actentryentity2,entryMap.get("actentryentity"),"actentryentity");
                    // Whether or not the nested entries differ, scanning of saved rows ends at the
                    // first key match.
                    if(!compareEntry&&!compareEntry2)break;
                    else{
                        flag = true;
                        break;
                    }
                }

            }
            if(flag)break;
        }
        return flag;
    }

    /**
     * The given demands are reloaded from cache by their distinct ids. The method returns false as
     * soon as any entry's recorded groupversion differs from the current groupversion of its tool
     * subgroup. Entries without a tool subgroup are skipped, and a null collection returns true.
     */
    public static boolean isSameCardToolVersion(DynamicObjectCollection cardToolDemands){
        if(null!=cardToolDemands){
            Set<Long> idSet = new HashSet<Long>(16);
            for (DynamicObject cardTool : cardToolDemands) {
                long pkValue = cardTool.getLong("id");//需求单ID
                idSet.add(pkValue);
            }
            Map<Object, DynamicObject> mpdm_cardtooldemand = BusinessDataServiceHelper.loadFromCache(idSet.toArray(), "mpdm_cardtooldemand");
            Collection<DynamicObject> values = mpdm_cardtooldemand.values();
            if(null!=values){
                for (DynamicObject cardTool : values) {
                    DynamicObjectCollection entryentity = cardTool.getDynamicObjectCollection("entryentity");
                    if(null!=entryentity){
                        for (DynamicObject entry : entryentity) {
                            DynamicObject toolsubgroup = entry.getDynamicObject("toolsubgroup");
                            if(null!=toolsubgroup){
                                String groupversion = toolsubgroup.getString("groupversion");//最新版本
                                String entryGversion = entry.getString("groupversion");
                                if(!StringUtils.equals(groupversion, entryGversion)){
                                    return false;
                                }
                            }

                        }
                    }
                }
            }
        }
        return true;
    }
    /**下推生成目标单据
     * @param stockname
     * @param loads
     * @param view
     */
    public static void createToCardToolDemand(String stockname, DynamicObjectCollection loads, IFormView view) {
        // Pushes the given demand bills to change bills through a fixed conversion rule, with a
        // conversion report built along the way. On success with at least one cached page, the
        // targets are loaded using stockname's entity metadata to choose how to show them.
        // Otherwise the conversion report is shown.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setTargetEntityNumber("mpdm_ctoolchange");
        pushArgs.setHasRight(true);//无下游权限规则时，构造跳过权限选项
        pushArgs.setRuleId("1495546577241014272");
        // 生成转换报告
        pushArgs.setBuildConvReport(true);
        pushArgs.setSourceEntityNumber("mpdm_cardtooldemand");

        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        // This is a raw Set of boxed ids. add returns false for an id already seen, which drops
        // duplicate source rows.
        Set loadIds = new HashSet(16);
        for (DynamicObject m : loads) {
            long loadId = m.getLong("id");
            // 去重
            if (!loadIds.add(loadId)) {
                continue;
            }
            ListSelectedRow srcBill = new ListSelectedRow(m.getLong("id"));
            needPushRows.add(srcBill);
        }

        pushArgs.setSelectedRows(needPushRows);

        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);

        // The number of loaded targets only decides whether a list of bills or a single bill
        // opens.
        if (result.isSuccess() && !result.getCachePageIds().isEmpty()) {
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(stockname);
            List<DynamicObject> targetBillObjs = result.loadTargetDataObjects(BusinessDataReader::loadRefence,
                    targetMainType);

            if (targetBillObjs.size() > 1) {
                // 打开单据列表
                Push.showMultiTargetBills(view, pushArgs, result, false);
            } else {
                //打开单据
                Push.showTargetBill(view, pushArgs, result, false);
            }
        } else {
            // 显示转换报告
            Push.showReport(view, pushArgs, result);
        }
    }


}

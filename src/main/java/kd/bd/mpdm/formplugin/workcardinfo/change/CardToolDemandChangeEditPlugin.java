/*
 * Runs the edit form of a change bill for a work card's tool demand. It narrows F7 lookups on the
 * entry grid, recomputes each row's base quantity when its unit or quantity changes, and expands a
 * chosen substitute group into one grid row per group line. Rows that belong to a substitute group
 * can be deleted as a whole group through repdeleterow, while deleteentry asks for confirmation
 * before it touches group rows. The page cache key isDataChange is set by property edits and
 * cleared by a successful save, and beforeClosed reads it. Confirm dialogs and the group list
 * dialog report back through confirmCallBack and closedCallBack, keyed by their callback ids.
 */
package kd.bd.mpdm.formplugin.workcardinfo.change;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.QueryMaterialUnit;
import kd.bd.mpdm.common.utils.WareHouseLocationQFilter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 
 * @describe: 描述：变更单-工卡工具需求编辑界面插件
 */
public class CardToolDemandChangeEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,RowClickEventListener,EntryGridBindDataListener {
    /**
     * These are the field, entry, operation and callback keys the plugin reads and writes, and
     * they must match the form metadata. ENTRY_UNIT's key enrtyunit is also written as a literal
     * in setBaseQty and recodeChangeAction, so renaming it means changing all three places.
     */
    private static final String CREATEORG = "org";
    private static final String CARD_NO = "workcard";
    private static final String CARD_MODELTYPE = "materialtype";
    private static final String MATERIAL_UNIT = "materialunit";
    private static final String ENTRY_UNIT = "enrtyunit";
    private static final String ENTRY_MATERIAL = "entrymaterial";
    private static final String ENTRY_OWNTYPE = "entryownertype";
    /**
     * These two are the owner type values compared with entryownertype in beforeF7Select to choose
     * which base-data filter the owner lookup gets.
     */
    public static final String ENTRY_OWNTYPE_SUP = "bd_supplier";
    public static final String ENTRY_OWNTYPE_CUS = "bd_customer";
    private static final String ENTRY_OWNER = "entryowner";
    private static final String ENTRY_QTY = "entryqty";
    private static final String ENTRY_WAREHOUSE="warehouse";
    private static final String ENTRY_TOOLSUBGROUP= "toolsubgroup";
    private static final String OP_PREROW = "previousentry";
    private static final String OP_LASTROW = "nextentry";
    private static final String ENTRY_ENTITY="entryentity";
    /**
     * This second entry is cleared together with the main grid when isneedtool is confirmed as
     * false.
     */
    private static final String SUB_ENTRY_ENTITY="entryentity1";
    private static final String ISNEEDTOOL="isneedtool";
    private static final String ENTRY_MODELTOW = "entrymodeltow";
    private static final String ENTRY_MATERIALTYPE="entrymaterialtype";
    private static final String ENTRY_TOOLLEVEL="toollevel";
    /**
     * These are the operation keys handled in afterDoOperation: one deletes whole groups and one
     * refreshes groups from their source records.
     */
    private static final String REPDELETEROW ="repdeleterow";
    private static final String REPUPDATEROW ="repupdaterow";
    public static final String MPDM_MRTYPR = "mpdm_mrtype";
    private static final String MRTYPE = "mrtype";
   
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * This intercepts the client change of isneedtool. While the model still holds true, the user
     * is switching it off, so the post-back is cancelled and the model keeps true. A confirm
     * dialog then lets confirmCallBack decide whether to set it false and clear both entries.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        IDataModel model =this.getModel();
        this.getView();
        Object source=e.getSource();
        if(source instanceof FieldEdit){
            FieldEdit fieldEdit=(FieldEdit)source;
            String fieldKey=fieldEdit.getFieldKey();
            if(ISNEEDTOOL.equals(fieldKey)){
                Boolean isNeedTool= (Boolean) model.getDataEntity().getBoolean(ISNEEDTOOL);
                if(isNeedTool){
                    this.setTip();
                    e.setCancel(true);
                }
            }
        }
    }

    private void setTip() {
        // The callback id ISNEEDTOOL routes the user's answer to the isneedtool branch of
        // confirmCallBack.
        ConfirmCallBackListener listener = new ConfirmCallBackListener(ISNEEDTOOL, this);
        this.getView().showConfirm(ResManager.loadKDString("“需要工具”为否，会同时删除工具清单、手册信息，是否将“需要工具”设为否？","CardToolDemandChangeEditPlugin_0","bd-mpdm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,listener);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName=e.getProperty().getName();
        ChangeData[]changeSet=e.getChangeSet();
        // Every property change first passes through recodeChangeAction, so the dirty flag is
        // recorded before any field-specific handling.
        this.recodeChangeAction(proName);
        switch (proName){
            // A unit change and a quantity change both lead to setEntryBaseQty, which recomputes
            // entrybaseqty for each changed row.
            case ENTRY_UNIT:  //   分录单位
            case ENTRY_QTY:   //   分录数量
                setEntryBaseQty(changeSet);
                break;
            // Picking a substitute group fills the current row and appends rows for the group's
            // other lines.
            case ENTRY_TOOLSUBGROUP:
                doAfterToolGroup(changeSet);
                break;
            // A material change falls through to default, so it triggers no handling here.
            case ENTRY_MATERIAL:
            default:
                break;
        }
    }

    /**
     * Marks the page as changed in the page cache unless the property is one of the listed _show
     * fields or useorg. beforeClosed reads this flag. For example, editing entryqty sets
     * isDataChange to true, while a change to entryqty_show leaves the flag as it was.
     */
    private void recodeChangeAction(String proName) {
        if (!StringUtils.equals(proName, "entryseq_show")
                && !StringUtils.equals(proName, "entrymaterial_show")
                && !StringUtils.equals(proName, "entrymaterialname_show")
                && !StringUtils.equals(proName, "entryqty_show")
                && !StringUtils.equals(proName, "enrtyunit_show")
                && !StringUtils.equals(proName, "meanstype_show")
                && !StringUtils.equals(proName, "useorg")){
            this.getPageCache().put("isDataChange", "true");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        UnitEdit headUnit=(UnitEdit) this.getView().getControl(ENTRY_UNIT);
        if(headUnit!=null){
            headUnit.addBeforeF7SelectListener(this);
        }
        ItemClassEdit entryOwner=(ItemClassEdit) this.getView().getControl(ENTRY_OWNER);
        if(entryOwner!=null){
            entryOwner.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplyorgEdit=(BasedataEdit) this.getControl("supplyorg");
        if(supplyorgEdit!=null){
            supplyorgEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit warehouseEdit=(BasedataEdit) this.getControl(ENTRY_WAREHOUSE);
        if(warehouseEdit!=null){
            warehouseEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit locationEdit=(BasedataEdit) this.getControl("location");
        if(locationEdit!=null){
            locationEdit.addBeforeF7SelectListener(this);
        }
        EntryGrid entryGrid=(EntryGrid) this.getControl(ENTRY_ENTITY);
        if(entryGrid!=null){
            entryGrid.addDataBindListener(this);
            entryGrid.addRowClickListener(this);
        }
        BasedataEdit toolsubgroup=(BasedataEdit) this.getControl(ENTRY_TOOLSUBGROUP);
        if(null!=toolsubgroup){
            toolsubgroup.addBeforeF7SelectListener(this);
        }
        BasedataEdit workcard=(BasedataEdit) this.getView().getControl(CARD_NO);
        if(null!=workcard){
            workcard.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String filedKey=beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter=(ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters=showParameter.getListFilterParameter().getQFilters();
        IDataModel model=this.getModel();
        switch (filedKey){
            // Units are limited to those configured for the current row's material; see
            // getUnitQFilter.
            case ENTRY_UNIT:   //分录单位
                QFilter qFilter=getUnitQFilter();
                qFilters.add(qFilter);
                break;
            // With no change org, pkValue stays 0 and is still passed to getBaseDataFilter. An
            // owner type other than supplier or customer adds no condition.
            case ENTRY_OWNER:   //分录所有者
                DynamicObject createOrg=(DynamicObject) model.getValue(CREATEORG);
                String entryownertype=(String) model.getValue(ENTRY_OWNTYPE);
                long pkValue=0;
                if(createOrg!=null){
                    pkValue=createOrg.getLong("id");
                }
                if(ENTRY_OWNTYPE_SUP.equals(entryownertype)){
                    QFilter filter=BaseDataServiceHelper.getBaseDataFilter(ENTRY_OWNTYPE_SUP, pkValue);
                    qFilters.add(filter);
                }else{
                    if(ENTRY_OWNTYPE_CUS.equals(entryownertype)){
                        QFilter filter=BaseDataServiceHelper.getBaseDataFilter(ENTRY_OWNTYPE_CUS, pkValue);
                        qFilters.add(filter);
                    }
                }
                break;
            // Warehouses are limited to the ids that WareHouseLocationQFilter returns for the
            // supply org held in the model.
            case ENTRY_WAREHOUSE:   //分录仓库
                DynamicObject supplyOrg=(DynamicObject) model.getValue("supplyorg");
                Set<Long> enableSet = WareHouseLocationQFilter.getWareHouseFilter(supplyOrg);
                QFilter filter=new QFilter("id","in",enableSet);
                qFilters.add(filter);
                break;
            // A null filter means no work card is chosen, so the lookup is cancelled instead of
            // being opened unfiltered. Single selection is forced for this lookup in both cases.
            case ENTRY_TOOLSUBGROUP:    //分录替代组
                QFilter toolSubGroupFilter=getToolSubGroupQFilter();
                if(null!=toolSubGroupFilter){
                    qFilters.add(toolSubGroupFilter);
                }else {
                    beforeF7SelectEvent.setCancel(true);
                }
                ListShowParameter showPara= (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                showPara.setMultiSelect(false);
                break;
            // No condition is added when getsupplyOrgQFilter returns null, that is, with no change
            // org or no qualifying target org, so the lookup then opens with only its own filters.
            case "supplyorg":
                QFilter supplyOrgFilter=getsupplyOrgQFilter();
                if(null!=supplyOrgFilter){
                    qFilters.add(supplyOrgFilter);
                }
                break;
            // Locations come from the chosen warehouse's entry rows. With no warehouse the set is
            // empty but is still used as the in-list.
            case "location":
                DynamicObject wareHouseObj=(DynamicObject) model.getValue("warehouse");
                Set<Long> locationIds= getLocationFilter(wareHouseObj);
                if(null!=locationIds){
                    QFilter locationFilter = new QFilter("id", "in", locationIds);
                    if(null!=locationFilter){
                        qFilters.add(locationFilter);
                    }
                }
                break;
            default:
                break;
        }

    }

  

    /**
     * Expands a picked substitute group into grid rows. The group line with seq 1 fills the row
     * where the group was chosen, and every other line gets a new row from the newentry operation,
     * filled at the last index. For example, a group with lines seq 1, 2, 3 picked in row index 3
     * of a 5-row grid fills index 3 and adds indexes 5 and 6. Each of these rows gets the group's
     * groupversion. Clearing the group, which gives a null new value, changes nothing.
     */
    private void doAfterToolGroup(ChangeData[] changeSet) {
        for(ChangeData changeData:changeSet){
            Object newValue=changeData.getNewValue();
            if(null!=newValue){
                Object toolGrpId= ((DynamicObject)newValue).getPkValue();
                // The group record is read by its id, and its own entry rows are the lines that
                // get copied.
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(toolGrpId, "mpdm_toolsubgroup");
                DynamicObjectCollection entrys= obj.getDynamicObjectCollection(ENTRY_ENTITY);
                String groupversion= obj.getString("groupversion");
                int selectCur=changeData.getRowIndex();
                for(DynamicObject entry:entrys){
                    int seq=entry.getInt("seq");
                    if(seq==1){
                        this.setEntryRow(selectCur,entry,obj.getPkValue());
                        this.getModel().setValue("groupversion", groupversion,selectCur);
                        continue;
                    }
                    this.getView().invokeOperation("newentry");
                    // The size is read again after each newentry, so the freshly appended row is
                    // addressed at size minus one.
                    int size=this.getModel().getEntryEntity(ENTRY_ENTITY).size();
                    this.setEntryRow(size-1,entry,obj.getPkValue());
                    this.getModel().setValue("groupversion", groupversion,size-1);

                }

            }


        }

    }
     
    /**
     * Copies one substitute-group line onto a grid row. Setting unit and qty after entrybaseqty
     * fires propertyChanged, so setBaseQty may recompute entrybaseqty from them. The group field
     * is set between beginInit and endInit so that this assignment does not fire propertyChanged
     * and expand the group a second time. updateView then shows the value set silently.
     * repgrpentryid keeps the group line's id, which getEntryToolGroup uses to match grid rows to
     * group lines.
     */
    private void setEntryRow(int selectCur,DynamicObject entry,Object groupid){
        this.getModel().setValue(ENTRY_MATERIAL,entry.getDynamicObject("material"),selectCur);
        this.getModel().setValue("entrybaseunit",entry.getDynamicObject("baseunit"),selectCur);
        this.getModel().setValue("entrybaseqty",entry.getBigDecimal("baseqty"),selectCur);
        this.getModel().setValue(ENTRY_UNIT,entry.get("unit"),selectCur);
        this.getModel().setValue(ENTRY_QTY,entry.get("qty"),selectCur);
        this.getModel().setValue(ENTRY_OWNTYPE,entry.get(ENTRY_OWNTYPE),selectCur);
        this.getModel().setValue(ENTRY_OWNER,entry.get(ENTRY_OWNER),selectCur);
        this.getModel().setValue(ENTRY_MATERIALTYPE,entry.get("entrymaterialtype"),selectCur);
        this.getModel().beginInit();
        this.getModel().setValue(ENTRY_TOOLSUBGROUP,groupid,selectCur);
        this.getModel().endInit();
        this.getView().updateView(ENTRY_TOOLSUBGROUP, selectCur);
        this.getModel().setValue("repgrpentryid",entry.get("id"),selectCur);
    }

    /**
     * Collects the location ids from the warehouse's own entry rows. For a null warehouse it
     * returns an empty set, not null.
     */
    private Set<Long> getLocationFilter(DynamicObject warehouse) {
        Set<Long> locationIds=new HashSet<>(16);
        if (warehouse == null) {
            return locationIds;
        }
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection(ENTRY_ENTITY);
        for (DynamicObject obj : col) {
            DynamicObject location = obj.getDynamicObject("location");
            locationIds.add(location.getLong("id"));
        }
        return locationIds;
    }
    /**
     * Builds an id in-list of the orgs that getAllToOrg returns for the change org under the two
     * given codes. The change org itself is removed unless its fisinventory flag is set. Returns
     * null when no change org is set or when the list ends up empty.
     */
    public QFilter getsupplyOrgQFilter() {
        QFilter resultQFilter = null;
        final DynamicObject createOrg =getAndValidCreateOrg();
        if (createOrg == null)
            return resultQFilter;
        boolean isinventory=createOrg.getBoolean("fisinventory");
        List<Long> stockOrgList = OrgUnitServiceHelper.getAllToOrg("04", "05",createOrg.getLong("id"));
        if(!isinventory){
            // Long.valueOf makes this call List.remove(Object), removing the org id. A bare long
            // would select remove(int), which removes by position.
            stockOrgList.remove(Long.valueOf(createOrg.getLong("id")));
        }
        if (!stockOrgList.isEmpty())
            resultQFilter = new QFilter("id", "in", stockOrgList);
        return resultQFilter;
    }
    /**
     * Returns the change org. When it is empty, an error notification is shown as a side effect
     * and the caller still receives null.
     */
    private DynamicObject getAndValidCreateOrg() {
        final DynamicObject createOrg = (DynamicObject) this.getModel().getValue(CREATEORG);
        if (createOrg == null)
            this.getView().showErrorNotification(ResManager.loadKDString("请先填写变更组织!","CardToolDemandChangeEditPlugin_1","bd-mpdm-formplugin", new Object[0]));
        return createOrg;
    }
    /**
     * Builds the substitute-group lookup condition on a 1=1 base. It keeps groups whose lines
     * match the work card's child types, drops groups already used in the grid, and requires a
     * line with the current row's material. Returns null, after showing a tip, when no work card
     * is chosen.
     */
    public QFilter getToolSubGroupQFilter() {
        DynamicObject obj=this.getModel().getDataEntity().getDynamicObject("workcard");
        if(null==obj){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“工卡编码”。","CardToolDemandChangeEditPlugin_2","bd-mpdm-formplugin", new Object[0]));
            return null;
        }
        DynamicObject materialtype=obj.getDynamicObject(CARD_MODELTYPE);
        // A card without a material type gives 0, which skips the type condition entirely.
        Long loneMpd=materialtype == null?0L:((Long) materialtype.getLong("id"));
        QFilter filter=new QFilter("1","=",1);
        if(loneMpd>0L){
            // getChilds is called through the bd/mpdm business service and its result is cast to a
            // list of type ids. Lines whose second type is in that list, is 0 or is null all
            // match.
            final Object invokeBizService = DispatchServiceHelper.invokeBizService("bd", "mpdm","IMrTypeConfigModelService", "getChilds",new Object[]{loneMpd});
            List<Long> modelTwoList=(List<Long>) invokeBizService;
            if (modelTwoList != null && !modelTwoList.isEmpty()) {
                filter.and(new QFilter("entryentity.entrymaterialtypetwo.fbasedataid", "in", modelTwoList).or(new QFilter("entryentity.entrymaterialtypetwo.fbasedataid", "=", 0L)).or(new QFilter("entryentity.entrymaterialtypetwo.fbasedataid","is null", null)));
            }
        }
        DynamicObjectCollection entry=this.getModel().getEntryEntity("entryentity");
        Set<Long> idSet=new HashSet<Long>();
        if(!entry.isEmpty()){
            // Groups already present in any grid row are excluded, so the same group cannot be
            // picked twice on this bill.
            List<DynamicObject> dynList=(List<DynamicObject>) entry.stream().filter(o -> o.getDynamicObject("toolsubgroup")!=null).collect(Collectors.toList());
            if(!dynList.isEmpty()){
                idSet=dynList.stream().map(o -> o.getDynamicObject("toolsubgroup").getLong("id")).collect(Collectors.toSet());
            }
        }
        if(!idSet.isEmpty()){
            filter.and("id", "not in",idSet);
        }
        // Reads the row being edited. With no current row, no material condition is added.
        int curRow=this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        Object entrymaterial=curRow<0?null:this.getModel().getValue(ENTRY_MATERIAL, curRow);
        if(null!=entrymaterial){
            DynamicObject materObj=(DynamicObject) entrymaterial;
            // Only groups that contain a line for this material stay in the list.
            filter.and("entryentity.material.id", "=", materObj.getLong("id"));
        }
        return filter;
    }


    /**
     * Reads entrymaterial without a row index, so the current row's material is used. Units are
     * limited to that material's multi-unit list, and an empty list gives an in-condition on the
     * single id 0 instead of an empty list.
     */
    public QFilter getUnitQFilter() {
        // 获取单位资料
        Object cardInfo = this.getModel().getValue(ENTRY_MATERIAL);
        Object pkValue = null;
        if (cardInfo instanceof DynamicObject) {
            DynamicObject cardInfoDO = (DynamicObject) cardInfo;
            pkValue = cardInfoDO.getPkValue();
        }
        List unitList = QueryMaterialUnit.getMaterialMultiUnit(pkValue);
        QFilter resultQFilter;
        if (unitList.size() == 0) {
            resultQFilter = new QFilter("id", "in", 0L);
        } else {
            resultQFilter = new QFilter("id", "in", unitList);
        }
        return resultQFilter;

    }

    /**
     * Rows whose new value is null are skipped, so clearing the unit or the quantity leaves
     * entrybaseqty unchanged.
     */
    public void setEntryBaseQty(ChangeData []changeSet){
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object cardInfo = changeData.getNewValue();
            int rowIndex=changeData.getRowIndex();
            if (cardInfo != null) {
                this.setBaseQty(rowIndex);
            }
        }

    }

    /**
     * Converts the row quantity into the material's base unit. The numerator and denominator come
     * from the material's bd_multimeasureunit record whose unit equals the row unit. The result is
     * rounded to the base unit's precision, using the mode chosen by precisionaccount. With no
     * material the row is left untouched.
     */
    public void setBaseQty(int rowIndex){
        BigDecimal bd = new BigDecimal(0);
        IDataModel model=this.getModel();
        //取得物料
        DynamicObject entrymaterial=(DynamicObject)model.getValue(ENTRY_MATERIAL,rowIndex);
        if(entrymaterial==null){
            return;
        }
        //分录数量
        BigDecimal entryQty=(BigDecimal)model.getValue("entryqty",rowIndex);
        //物料基本计量单位
        DynamicObject basicUnit =entrymaterial.getDynamicObject("baseunit");

        DynamicObject entryunit=(DynamicObject)model.getValue("enrtyunit",rowIndex);
        long entryUnitId=0L;
        if(entryunit!=null){
            entryUnitId=entryunit.getLong("id");
        }

        BigDecimal basicRate=BigDecimal.ZERO;
        BigDecimal souceRate=BigDecimal.ZERO;
        long matId=entrymaterial.getLong("id");
        QFilter matFilter=new QFilter("materialid","=",matId);
        // If no record matches the row unit, or the row has no unit, both rates stay zero and the
        // conversion branch below writes nothing.
        Map<Object,DynamicObject> unitMap= BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit", new QFilter[]{matFilter});
        Set<Map.Entry<Object,DynamicObject>> set=unitMap.entrySet();
        for(Map.Entry<Object,DynamicObject>entry:set){
            DynamicObject mulUnit=entry.getValue();
            DynamicObject unit=mulUnit.getDynamicObject("measureunitid");
            long unitId=unit.getLong("id");

            BigDecimal numerator=mulUnit.getBigDecimal("numerator");
            BigDecimal denominator=mulUnit.getBigDecimal("denominator");
            if(entryUnitId !=0L && entryUnitId==unitId){
                basicRate=numerator;
                souceRate=denominator;
            }
        }
        //基本计量单位精度控制
        RoundingMode roundModel = RoundingMode.HALF_UP;
        String precisionaccount=basicUnit.getString("precisionaccount");//精度计算方式
        BigDecimal precision=basicUnit.getBigDecimal("precision");//精度

        // Codes 1, 2 and 3 select HALF_UP, DOWN and UP. Any other value keeps HALF_UP.
        if ("1".equals(precisionaccount)) {
            roundModel = RoundingMode.HALF_UP;
        } else if ("2".equals(precisionaccount)) {
            roundModel = RoundingMode.DOWN;
        } else if ("3".equals(precisionaccount)) {
            roundModel = RoundingMode.UP;
        }
        //是否是基本计量单位
        if(entryunit!=null && basicUnit!=null && basicUnit.getLong("id")==entryunit.getLong("id") ){
            // The row unit is the base unit, so the quantity is only rescaled. For example, 2.345
            // at precision 2 with HALF_UP gives 2.35.
            model.setValue("entrybaseqty",entryQty.setScale(precision.intValue(), roundModel) ,rowIndex);
        }else {
            //分子分母
            if(souceRate.compareTo(BigDecimal.ZERO)>0){
                // Quantity times numerator, divided by denominator at base precision. For example,
                // qty 3 with 12/1 at precision 0 gives 36, and qty 5 with 1/3 at precision 2 with
                // HALF_UP gives 1.67.
                BigDecimal retbasicQty=entryQty.multiply(basicRate).divide(souceRate,precision.intValue(), roundModel);
                model.setValue("entrybaseqty",retbasicQty,rowIndex);
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate=(AbstractOperate)args.getSource();
        String key=operate.getOperateKey();
        // Only deleteentry is intercepted. All other operations run unchanged.
        if("deleteentry".equals(key)) {
            this.doDeleteEntry(args);
        }
    }

    /**
     * Grid selections are 0-based indexes while seq is 1-based, hence seq-1 when matching. If any
     * selected row has a substitute group, the delete is cancelled and a confirm lists those rows'
     * seq numbers; otherwise the operation runs normally. For example, selecting indexes 0 and 2
     * where only index 2 has a group cancels and asks about row 3.
     */
    private void doDeleteEntry(BeforeDoOperationEventArgs args) {
        EntryGrid grid=((EntryGrid)this.getView().getControl(ENTRY_ENTITY));
        int[] gridSel=grid.getSelectRows();
        DynamicObjectCollection entryCol=this.getModel().getEntryEntity(ENTRY_ENTITY);
        HashSet<Integer> intSet=new HashSet<>();
        for(DynamicObject obj:entryCol){
            for(Integer selectedRow:gridSel){
                if(selectedRow.equals(obj.getInt("seq")-1)){
                    DynamicObject toolgroup=obj.getDynamicObject("toolsubgroup");
                    if(null!=toolgroup){
                        intSet.add(obj.getInt("seq"));
                    }
                }
            }
        }
        if(!intSet.isEmpty()){
            ConfirmCallBackListener listener = new ConfirmCallBackListener("deleteentry", this);
            StringBuilder sb = new StringBuilder();
            for (Integer flag : intSet) {
                sb.append(flag);
                sb.append(",");
            }
            // This drops the trailing comma. intSet is non-empty here, so the builder holds at
            // least one number and a comma.
            String out = sb.substring(0, sb.length() - 1);
            this.getView().showConfirm(ResManager.loadKDString("第%s行，工具件号存在替代组，是否确认删除？","CardToolDemandChangeEditPlugin_3","bd-mpdm-formplugin", new Object[]{out}), MessageBoxOptions.OKCancel,listener);
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey){
            // A successful save resets the dirty flag, so closing right afterwards is not checked
            // for changes.
            case "save":
                if(args.getOperationResult()!=null && args.getOperationResult().isSuccess()){
                    this.getPageCache().put("isDataChange", "false");
                }
                break;
            case REPDELETEROW:
                this.repDeleteRow();
                break;
            // repupdaterow opens the list of groups used in the grid. With no group in the grid,
            // nothing opens.
            case REPUPDATEROW:
                DynamicObjectCollection entry=this.getModel().getEntryEntity(ENTRY_ENTITY);
                Set<Long> toolGroup=this.getToolGroup(entry);
                if(!toolGroup.isEmpty()){
                    this.openList("mpdm_toolsubgroup",toolGroup);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Shows the group list filtered to the given ids, with multi-select on. The selection comes
     * back to closedCallBack under the action id toolsubgroupBack.
     */
    private void openList(String entityNumber, Set<Long> toolGroup) {
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("id", "in", toolGroup));
        final ListShowParameter showParameter = ShowFormHelper.createShowListForm(entityNumber, false);
        showParameter.getListFilterParameter().setQFilters(filters);
        final CloseCallBack closeCallBack = new CloseCallBack(this, "toolsubgroupBack");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setMultiSelect(true);
        this.getView().showForm(showParameter);
    }


    /**
     * Deletes whole substitute groups. After checking that every selected row has a group, it
     * deletes every row of each group touched by the selection. An empty selection, or a selected
     * row with no group, stops with a tip and deletes nothing.
     */
    private void repDeleteRow() {
        IDataModel model=this.getModel();
        EntryGrid grid=(EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        int[] rows=grid.getSelectRows();
        if(rows.length==0){
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要删除的行。","CardToolDemandChangeEditPlugin_4","bd-mpdm-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection entry=this.getModel().getEntryEntity(ENTRY_ENTITY);
        boolean flag=this.judgeToolGroup(entry, rows);
        if(!flag){
            return;
        }
        int[] deleteRows=getDeleteRows(rows, entry);
        model.deleteEntryRows(ENTRY_ENTITY, deleteRows);
    }


    /**
     * Works in two passes: first the group ids of the selected rows, then the 0-based index of
     * every grid row in those groups. For example, with seq 1 to 3 in group A and seq 4 in group
     * B, selecting index 1 returns indexes 0, 1 and 2.
     */
    private int[] getDeleteRows(int[] rows, DynamicObjectCollection entry) {
        HashSet<Long> repSet=new HashSet<>(entry.size());
        for(DynamicObject obj:entry){
            for(Integer selectedRow:rows){
                if(selectedRow.equals(obj.getInt("seq")-1)){
                    // The group is non-null here because judgeToolGroup has already rejected any
                    // selection that holds a row without a group.
                    Long id=obj.getDynamicObject("toolsubgroup").getLong("id");
                    repSet.add(id);
                }
            }
        }
        List<Integer> delList=new ArrayList<>(10);
        for(DynamicObject obj:entry){
            DynamicObject groupObj=obj.getDynamicObject("toolsubgroup");
            if(null!=groupObj){
                Long id=groupObj.getLong("id");
                if(repSet.contains(id)){
                    Integer delrow=obj.getInt("seq")-1;
                    delList.add(delrow);
                }
            }
        }
        return delList.stream().mapToInt(Integer::valueOf).toArray();
    }

    /**
     * Returns false and shows the seq numbers of selected rows that lack a group. Returns true
     * when every selected row has one.
     */
    private boolean judgeToolGroup(DynamicObjectCollection entry, int[] rows) {
        List<Integer> arrList=new ArrayList<>(10);
        for(DynamicObject obj:entry){
            for(Integer selectedRow:rows){
                if(selectedRow.equals(obj.getInt("seq")-1)){
                    DynamicObject toolgroup=obj.getDynamicObject("toolsubgroup");
                    if(null==toolgroup){
                        arrList.add(obj.getInt("seq"));
                    }
                }
            }
        }
        if(!arrList.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for (Integer flag : arrList) {
                sb.append(flag);
                sb.append(",");
            }
            String out = sb.substring(0, sb.length() - 1);
            this.getView().showTipNotification(ResManager.loadKDString("第%s行分录，“替代组”为空，请使用“删除行”进行行删除。","CardToolDemandChangeEditPlugin_5","bd-mpdm-formplugin", new Object[]{out}));
            return false;
        }
        return true;

    }

    /**
     * Gives the distinct ids of the groups referenced anywhere in the grid, with each primary key
     * cast to Long.
     */
    private Set<Long> getToolGroup(DynamicObjectCollection entry) {
        Set<Long> toolgroupSet=new HashSet<Long>(entry.size());
        DynamicObject toolgroup=null;
        for(DynamicObject obj:entry){
            toolgroup=obj.getDynamicObject("toolsubgroup");
            if(null!=toolgroup){
                toolgroupSet.add((Long)toolgroup.getPkValue());
            }
        }
        return toolgroupSet;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmStr = messageBoxClosedEvent.getCallBackId();
        if (ISNEEDTOOL.equals(confirmStr)) {
            switch (messageBoxClosedEvent.getResult()) {
                // A Yes answer on the isneedtool prompt sets the flag to false, then clears both
                // the tool entry and the second entry.
                case Yes:
                    this.getModel().setValue(ISNEEDTOOL, false);
                    this.getModel().deleteEntryData(ENTRY_ENTITY);
                    this.getModel().deleteEntryData(SUB_ENTRY_ENTITY);
                    break;
                // Cancel puts true back and refreshes the field, so the control shows the value
                // the model kept.
                case Cancel:
                    this.getModel().setValue(ISNEEDTOOL, true);
                    this.getView().updateView(ISNEEDTOOL);
                    break;
                default:
                    break;
            }
        }
        // Yes on the delete prompt deletes every selected row, including group rows. Cancel still
        // deletes the selected rows that have no group.
        if("deleteentry".equals(confirmStr)){
            switch (messageBoxClosedEvent.getResult()) {
                case Yes:
                    this.doDeleteAll();
                    break;
                case Cancel:
                    this.doDeleteSome();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Deletes only the selected rows that have no group and keeps the selected group rows,
     * matching each grid index to seq-1.
     */
    private void doDeleteSome() {
        EntryGrid grid=((EntryGrid)this.getView().getControl(ENTRY_ENTITY));
        int[] sel=grid.getSelectRows();
        DynamicObjectCollection entry=this.getModel().getEntryEntity(ENTRY_ENTITY);
        HashSet<Integer>set=new HashSet<>();
        for(DynamicObject obj:entry){
            for(Integer selectedRow:sel){
                if(selectedRow.equals(obj.getInt("seq")-1)){
                    DynamicObject toolGroup=obj.getDynamicObject("toolsubgroup");
                    if(null==toolGroup){
                        set.add(selectedRow);
                    }
                }
            }
        }
        int[] res=set.stream().mapToInt(Integer::valueOf).toArray();
        this.getModel().deleteEntryRows(ENTRY_ENTITY, res);
    }

    /**
     * Deletes exactly the selected rows and does not extend the delete to the other rows of their
     * groups.
     */
    private void doDeleteAll() {
        EntryGrid grid=((EntryGrid)this.getView().getControl(ENTRY_ENTITY));
        int[] sel=grid.getSelectRows();
        this.getModel().deleteEntryRows(ENTRY_ENTITY, sel);
    }
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control evtCon=(Control)evt.getSource();
        String str=evtCon.getKey();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId=evt.getActionId();
        Object object=evt.getReturnData();
        if("toolsubgroupBack".equals(actionId) && object!=null){
            ListSelectedRowCollection returnCol=(ListSelectedRowCollection)object;
            updateToolsubgroup(returnCol);
        }
    }

    /**
     * Brings the grid in line with the current lines of the selected groups. Grid rows are matched
     * to group lines by repgrpentryid. Rows whose line no longer exists are deleted, lines missing
     * from the grid are appended, and rows that still match are left as they are. For example,
     * group A shown at indexes 0 and 1 for lines x and y, with lines y and z now, loses index 0
     * and gains a row for z.
     */
    private void updateToolsubgroup(ListSelectedRowCollection returnCol) {
        List<Long> typeIdList= (List<Long>) returnCol.stream().map(o3 ->(Long)o3.getPrimaryKeyValue()).collect(Collectors.toList());
        EntryGrid grid=((EntryGrid)this.getControl(ENTRY_ENTITY));
        DynamicObjectCollection entryEntity=this.getModel().getEntryEntity(ENTRY_ENTITY);
        Map<Object,Map<Object,DynamicObject>> entryToolGroup=getEntryToolGroup(entryEntity);
        // Loads only the fields that setEntryRow and groupversion need.
        String sql = "id,groupversion,entryentity.material,entryentity.entryownertype,entryentity.entryowner,entryentity.entrymaterialtype,entryentity.baseunit,entryentity.unit,entryentity.baseqty,entryentity.qty";
        Map<Object,DynamicObject> objMap=BusinessDataServiceHelper.loadFromCache("mpdm_toolsubgroup", sql,new QFilter[]{new QFilter("id", "in", typeIdList)});
        Map<Object,Map<Object,DynamicObject>> toolAdd=new HashMap<>(16);
        Map<Object,Map<Object,DynamicObject>> resultMap=new HashMap<>(16);
        Map<Object,String> groupversion=new HashMap<>(16);
        for(Map.Entry<Object,DynamicObject> rmap:objMap.entrySet()){
            Object key=rmap.getKey();
            DynamicObject tgroup=rmap.getValue();
            groupversion.put(key,tgroup.getString("groupversion"));
            Map<Object,DynamicObject> preMap=entryToolGroup.get(key);
            DynamicObjectCollection tentry=tgroup.getDynamicObjectCollection(ENTRY_ENTITY);
            if(tentry!=null && !tentry.isEmpty()){
                Map<Object,DynamicObject> addMap=new HashMap<>(tentry.size());
                Map<Object,DynamicObject> allMap=new HashMap<>(tentry.size());
                for(DynamicObject row:tentry){
                    Object rid=row.getPkValue();
                    // The list was filtered to groups already in the grid, so preMap is looked up
                    // for a group that has rows there.
                    if(!preMap.containsKey(rid)){
                        addMap.put(rid,row);
                    }
                    allMap.put(rid,row);
                }
                resultMap.put(key, allMap);
                toolAdd.put(key, addMap);
            }else{
                // A null value marks a group with no lines, and getToolGroupDelete then removes
                // all of its rows.
                resultMap.put(key, null);
            }

        }
        // Deletion runs before any insert, so the seq-based indexes computed from the current grid
        // still point at the intended rows.
        int[] delete=this.getToolGroupDelete(resultMap, entryToolGroup);
        this.getModel().deleteEntryRows(ENTRY_ENTITY, delete);
        for(Map.Entry<Object,Map<Object,DynamicObject>>sMap:toolAdd.entrySet()){
            Map<Object,DynamicObject>value=sMap.getValue();
            Object groupkey=sMap.getKey();
            String groupversionStr=groupversion.get(groupkey);
            for(Map.Entry<Object,DynamicObject>addrow:value.entrySet()){
                DynamicObjectCollection entryEntity2=this.getModel().getEntryEntity(ENTRY_ENTITY);
                // Each added line becomes a new row at the end of the grid and gets its group's
                // groupversion.
                int insertEntryRow = this.getModel().insertEntryRow(ENTRY_ENTITY, entryEntity2.size());
                this.setEntryRow(insertEntryRow, addrow.getValue(), groupkey);
                this.getModel().setValue("groupversion", groupversionStr,insertEntryRow);

            }
        }
    }

    /**
     * Groups grid rows by substitute group id, and within each group by repgrpentryid. Rows
     * without a group are ignored. If two rows of one group share a repgrpentryid, only the later
     * one is kept.
     */
    private Map<Object, Map<Object, DynamicObject>> getEntryToolGroup(DynamicObjectCollection entryEntity) {
        Map<Object, Map<Object, DynamicObject>> groupMap=new HashMap<>(16);
        Map<Object, DynamicObject> map;
        for(DynamicObject row:entryEntity){
            DynamicObject toolsubgroup=row.getDynamicObject("toolsubgroup");
            if(toolsubgroup!=null){
                Object pkValue=toolsubgroup.getPkValue();
                Object repgrpentryid=row.get("repgrpentryid");
                if(groupMap.containsKey(pkValue)){
                    map=groupMap.get(pkValue);
                    map.put(repgrpentryid, row);
                    groupMap.put(pkValue, map);
                }else{
                    map=new HashMap<>(8);
                    map.put(repgrpentryid, row);
                    groupMap.put(pkValue, map);
                }
            }
        }
        return groupMap;
    }


    /**
     * Returns the 0-based indexes of grid rows to delete. Only groups present in resultMap, which
     * are the groups just selected, are examined, so rows of other groups stay.
     */
    private int[] getToolGroupDelete(Map<Object, Map<Object, DynamicObject>> resultMap, Map<Object, Map<Object, DynamicObject>> entryToolGroup) {
        List<Integer> delete=new ArrayList<>(16);
        for(Map.Entry<Object, Map<Object, DynamicObject>> srctempMap:entryToolGroup.entrySet()){
            Object key=srctempMap.getKey();
            Map<Object, DynamicObject> value=srctempMap.getValue();
            if(resultMap.containsKey(key)){
                Map<Object, DynamicObject> tgmap=resultMap.get(key);
                if(tgmap!=null && !tgmap.isEmpty()){
                    for(Map.Entry<Object, DynamicObject>dmap:value.entrySet()){
                        Object key2=dmap.getKey();
                        if(!tgmap.containsKey(key2)){
                            DynamicObject value2=dmap.getValue();
                            delete.add(value2.getInt("seq")-1);
                        }
                    }
                }else{
                    for(Map.Entry<Object, DynamicObject>dmap:value.entrySet()){
                        DynamicObject value2=dmap.getValue();
                        delete.add(value2.getInt("seq")-1);
                    }
                }
            }
        }
        return delete.stream().mapToInt(Integer::valueOf).toArray();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IDataModel model = this.getModel();
        this.getView();
        Object statusObj    = model.getValue("billstatus");
        String  status      = "";
        if(statusObj instanceof String){
            status  = statusObj.toString();
        }
        String isDataChange = this.getPageCache().get("isDataChange");

        if(StringUtils.equals(status, "A")
                && StringUtils.equalsIgnoreCase(isDataChange, "true")) {
            e.setCheckDataChange(true);
        } else {
            e.setCheckDataChange(false);
        }
    }
}

/*
 * Backs the edit form for a work card's tool demand. It narrows each lookup (row unit, owner,
 * supply org, warehouse, location, tool subgroup, work card) from the header and row values, and
 * expands a chosen tool subgroup into one row per group entry. It turns an entered quantity and
 * unit into a base-unit quantity, and asks for confirmation before clearing "isneedtool" or
 * deleting grouped rows. Confirm dialogs are matched back to their action in confirmCallBack by
 * callback id. The page-cache key "isDataChange" is set by property changes, reset by a successful
 * save and read when the form closes.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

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
import kd.bd.mpdm.common.wordcard.utils.WorkCardUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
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
 *@desc 工卡工装需求编辑插件
 */

public class CardToolDemandEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener, EntryGridBindDataListener {
    private static final String CREATEORG = "createorg";
    private static final String CARD_NO="workcard";
    private static final String CARD_MODELTYPE="materialtype";
    private static final String MATERIAL_UNIT="materialunit";
    /**
     * Field key of the row's entered unit; setBaseQty reads the same key as the literal
     * "enrtyunit", so both must change together.
     */
    private static final String ENTRY_UNIT="enrtyunit";
    private static final String ENTRY_MATERIAL="entrymaterial";
    private static final String ENTRY_OWNTYPE="entryownertype";
    /**
     * Used both as an owner-type value stored in the row and as the base-data entity name passed
     * to getBaseDataFilter.
     */
    public  static final String ENTRY_OWNTYPE_SUP="bd_supplier";
    public  static final String ENTRY_OWNTYPE_CUS="bd_customer";
    private static final String ENTRY_OWNER="entryowner";
    private static final String ENTRY_QTY="entryqty";
    private static final String ENTRY_WAREHOUSE="warehouse";
    private static final String ENTRY_TOOLSUBGROUP = "toolsubgroup";
    private static final String OP_PREROW="previousentry";
    private static final String OP_LASTROW="nextentry";
    private static final String ENTRY_ENTITY="entryentity";
    /**
     * Second entry of the form; it is emptied together with entryentity when the user confirms
     * that no tools are needed.
     */
    private static final String SUB_ENTRY_ENTITY="entryentity1";
    private static final String ISNEEDTOOL="isneedtool";
    private static final String ENTRY_MODELTOW = "entrymodeltow";
    private static final String ENTRY_MATERIALTYPE = "entrymaterialtype";
    private static final String ENTRY_TOOLLEVEL = "toollevel";
    /**
     * Operation key handled after it runs (afterDoOperation), where it removes whole substitute
     * groups rather than single rows.
     */
    private static final String REPDELETEROW = "repdeleterow";
    public static final String MPDM_MRTYPR = "mpdm_mrtype";
    private static final String MRTYPE = "mrtype";

    @Override
    public  void afterBindData(EventObject e){
        super.afterBindData(e);
    }

    /**
     * Stops the "isneedtool" post-back when the model's current value is true and shows a confirm
     * dialog instead. The answer arrives in confirmCallBack under the callback id ISNEEDTOOL,
     * which either clears the flag with both entries or sets it back to true.
     */
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e){
        IDataModel model=this.getModel();
        this.getView();
        Object source = e.getSource();
        if(source instanceof FieldEdit){
            FieldEdit fieldEdit = (FieldEdit) source;
            String fieldKey = fieldEdit.getFieldKey();
            if(ISNEEDTOOL.equals(fieldKey)){
               Boolean isNeedTool = (Boolean) model.getDataEntity().getBoolean(ISNEEDTOOL);
               if (isNeedTool){
                   setTip();
                   e.setCancel(true);
               }
            }
        }
    }

    private void  setTip() {
        // The callback id equals ISNEEDTOOL so confirmCallBack can tell this dialog from the
        // delete confirmation.
        ConfirmCallBackListener listener = new ConfirmCallBackListener(ISNEEDTOOL,this);
        this.getView().showConfirm(ResManager.loadKDString("“需要工具”为否，会同时删除工具清单、手册信息，是否将“需要工具”设为否？",
                "CardToolDemandEditPlugin_1", "bd-mpdm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, listener);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String  proName =  e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        recodeChangeAction(proName);
        switch (proName){
            case CARD_NO:
                setCardNoInfo(changeSet,MATERIAL_UNIT);
                break;
            case  ENTRY_UNIT:
            case  ENTRY_QTY:
                setEntryBaseQty(changeSet);
                break;
            case ENTRY_TOOLSUBGROUP:
                doAfterToolGroup(changeSet);
                break;
            case ENTRY_MATERIAL:
                break;
        }
    }

    //更改值改变状态
    private void  recodeChangeAction(String proName){
        // The excluded "_show" fields and useorg never set the dirty flag; any other property name
        // sets "isDataChange" to "true", which beforeClosed reads to decide whether closing checks
        // for unsaved changes.
        if (!StringUtils.equals(proName,"entryseq_show")
                &&!StringUtils.equals(proName,"entrymaterial_show")
                &&!StringUtils.equals(proName,"entrymaterialname_show")
                &&!StringUtils.equals(proName,"entryqty_show")
                &&!StringUtils.equals(proName,"enrtyunit_show")
                &&!StringUtils.equals(proName,"meanstype_show")
                &&!StringUtils.equals(proName,"useorg")){
            this.getPageCache().put("isDataChange","true");
        }
    }
    @Override
    public  void  registerListener(EventObject e){
        // Every lookup registered here is routed to this class's beforeF7Select. Each control is
        // null-checked, so a layout without one of them simply skips that registration.
        super.registerListener(e);
        UnitEdit headUnit=(UnitEdit)this.getView().getControl(ENTRY_UNIT);
        if (headUnit!=null){
            headUnit.addBeforeF7SelectListener(this);
        }
        ItemClassEdit entryOwner = (ItemClassEdit) this.getView().getControl(ENTRY_OWNER);
        if (entryOwner!=null){
            entryOwner.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplyorgEdit = (BasedataEdit) this.getControl("supplyorg");
        if (supplyorgEdit!=null){
            supplyorgEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit warehouseEdit = (BasedataEdit) this.getControl("warehouse");
        if (warehouseEdit!=null){
            warehouseEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit locationEdit = (BasedataEdit) this.getControl("location");
        if (locationEdit!=null){
            locationEdit.addBeforeF7SelectListener(this);
        }
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
            entryGrid.addRowClickListener(this);
        }

        BasedataEdit toolsubgroup = (BasedataEdit) this.getControl(ENTRY_TOOLSUBGROUP);
        if (null != toolsubgroup) {
            toolsubgroup.addBeforeF7SelectListener(this);
        }
        BasedataEdit workcard = (BasedataEdit) this.getView().getControl(CARD_NO);
        if (null != workcard) {
            workcard.addBeforeF7SelectListener(this);
        }
    }
    @Override
    public  void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        String filedKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter=(ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // This is the live filter list of the lookup being opened, so each filter added below
        // narrows what the user can pick.
        List<QFilter> qFilters=showParameter.getListFilterParameter().getQFilters();
        IDataModel model = getModel();
        switch (filedKey){
            case ENTRY_UNIT:
                // The row unit lookup only offers units from the current material's multi-unit
                // settings.
                QFilter qFilter=getUnitQFilter();
                qFilters.add(qFilter);
                break;
            case ENTRY_OWNER:
                DynamicObject createorg = (DynamicObject) model.getValue(CREATEORG);
                String entryownertype= (String) model.getValue(ENTRY_OWNTYPE);
                // Stays 0 when no create org is set; it is then passed as the org id to
                // getBaseDataFilter unchanged.
                long orgId=0;
                if(createorg!=null) {
                    orgId=createorg.getLong("id");
                }
                if (ENTRY_OWNTYPE_SUP.equals(entryownertype)){
                    //供应商
                    QFilter  filter=BaseDataServiceHelper.getBaseDataFilter(ENTRY_OWNTYPE_SUP,orgId);
                    qFilters.add(filter);
                }else if(ENTRY_OWNTYPE_CUS.equals(entryownertype)){
                    QFilter filter=BaseDataServiceHelper.getBaseDataFilter(ENTRY_OWNTYPE_CUS,orgId);;
                    qFilters.add(filter);
                }
                break;
            case "warehouse":
                DynamicObject supplyOrg = (DynamicObject) model.getValue("supplyorg");
                // Warehouses are limited to the id set that WareHouseLocationQFilter returns for
                // the header supply org.
                Set<Long> enableSet= WareHouseLocationQFilter.getWareHouseFilter(supplyOrg);
                QFilter filter=new QFilter("id", "in",enableSet);
                qFilters.add(filter);
                break;
            case ENTRY_TOOLSUBGROUP:
                // A null filter means no work card was chosen (getToolSubGroupQFilter already told
                // the user), so the lookup is cancelled. Single select is forced because
                // doAfterToolGroup expands one group per changed row.
                QFilter toolSubGroupFilter = getToolSubGroupQFilter();
                if (null != toolSubGroupFilter) {
                    qFilters.add(toolSubGroupFilter);
                } else {
                    beforeF7SelectEvent.setCancel(true);
                }
                ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showPara.setMultiSelect(false);
                break;
            case "supplyorg":
                // No filter is added when there is no create org or no reachable stock org,
                // leaving the lookup unfiltered.
                QFilter supplyOrgFilter = getsupplyOrgQFilter();
                if (null != supplyOrgFilter) {
                    qFilters.add(supplyOrgFilter);
                }
                break;
            case "location":
                DynamicObject wareHouseObj = (DynamicObject) model.getValue("warehouse");
                // getLocationFilter returns an empty set rather than null when no warehouse is
                // chosen, so the "in" filter is always added.
                Set<Long> locationIds = getLocationFilter(wareHouseObj);
                if (null != locationIds) {
                    QFilter locationFilter = new QFilter("id", "in", locationIds);
                    if (null != locationFilter) {
                        qFilters.add(locationFilter);
                    }
                }
                break;
            case CARD_NO:
                String entityNum = getModel().getDataEntityType().getName();
                //数据权限限制
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // getAndValidCreateOrg has already shown the error when this returns null, so only
                // the cancel is needed here.
                DynamicObject createOrgInfo = getAndValidCreateOrg();
                if (createOrgInfo == null) {
                    //没有填写创建组织
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // Work cards must be base data visible to the create org, of a card type that
                // belongs to this form's entity, enabled and with a card integrity other than "A".
                QFilter wordCardFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_mrocardroute", createOrgInfo.getLong("id"));
                //工卡类型
                Set<Object> jobCardTypeIdSet = WorkCardUtils.getWorkCardTypeFromEntity(entityNum);
                wordCardFilter.and(new QFilter("cardtype.id", "in", jobCardTypeIdSet));
                //必须是启用的,工卡完整性必须不是A
                wordCardFilter.and(new QFilter("enable", "=", "1"));
                wordCardFilter.and(new QFilter("cardintegrity", "!=", "A"));

                // Turns off the approved-only switch of the lookup list, so the added filters
                // decide which cards appear.
                formShowParameter.setShowApproved(false);
                formShowParameter.getListFilterParameter().getQFilters().add(wordCardFilter);
                break;
        }
    }

    /**
     * 工具分组 拷贝对应所有条目 （branch info）
     *
     * @param changeSet
     */
    private void doAfterToolGroup(ChangeData[] changeSet) {
        // Each changed row with a new subgroup is filled from the subgroup's entries. The entry
        // with seq 1 goes into the edited row, and every other entry gets a row added by the
        // "newentry" operation, filled as the last row. Example: a 3-entry group chosen on row
        // index 1 of a 4-row grid fills index 1, then new rows at indexes 4 and 5. A cleared
        // subgroup (null new value) changes nothing.
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            if (null != newValue) {
                Object toolGrpId = ((DynamicObject) newValue).getPkValue();
                //查询对应 工具小组
                DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(toolGrpId, "mpdm_toolsubgroup");
                DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entryentity");
                String groupversion = obj.getString("groupversion");
                // Captured before any rows are added, so the seq-1 entry always targets the row
                // the user edited.
                int selectCur = changeData.getRowIndex();
                for (DynamicObject entry : entrys) {
                    int seq = entry.getInt("seq");
                    if (seq == 1) {
                        setEntryRow(selectCur, entry, obj);
                        getModel().setValue("groupversion", groupversion, selectCur);
                        continue;
                    }
                    getView().invokeOperation("newentry");
                    // After "newentry" the added row is the last one, so size - 1 is its index.
                    int size = getModel().getEntryEntity("entryentity").size();
                    setEntryRow(size - 1, entry, obj);
                    getModel().setValue("groupversion", groupversion, size - 1);
                }

            }

        }


    }

    /**
     * set 对应条目字段
     *
     * @param selectCur
     * @param entry
     * @param obj
     */
    private void setEntryRow(int selectCur, DynamicObject entry, DynamicObject obj) {
        // Material, base unit and base quantity are set before unit and quantity. The property
        // changes raised by ENTRY_UNIT and ENTRY_QTY then reach setBaseQty with the material
        // already in the row, and that method may overwrite the copied base quantity. Owner type
        // is set before owner for the same kind of dependency.
        getModel().setValue(ENTRY_MATERIAL, entry.getDynamicObject("material"),selectCur);
        getModel().setValue("entrybaseunit",entry.getDynamicObject("baseunit"),selectCur);
        getModel().setValue("entrybaseqty",entry.getBigDecimal("baseqty"),selectCur);
        getModel().setValue(ENTRY_UNIT, entry.get("unit"), selectCur);
        getModel().setValue(ENTRY_QTY, entry.get("qty"), selectCur);
        getModel().setValue(ENTRY_OWNTYPE, entry.get(ENTRY_OWNTYPE), selectCur);
        getModel().setValue(ENTRY_OWNER, entry.get(ENTRY_OWNER), selectCur);
        getModel().setValue(ENTRY_MATERIALTYPE, entry.get(ENTRY_MATERIALTYPE), selectCur);
        // The subgroup is written in init mode so this assignment does not raise another
        // ENTRY_TOOLSUBGROUP change that would expand the group again. updateView then redraws
        // that cell.
        getModel().beginInit();

        getModel().setValue(ENTRY_TOOLSUBGROUP, obj.getLong("id"), selectCur);
        getModel().endInit();
        getView().updateView(ENTRY_TOOLSUBGROUP,selectCur);
        //关联  代替品分录id
        getModel().setValue("repgrpentryid", entry.get("id"), selectCur);
    }
    /**
     * 根据选中的仓库id获取对应仓位
     *
     * @param warehouse
     */

    private Set<Long> getLocationFilter(DynamicObject warehouse) {
        // Gathers the location of each row of the warehouse's own entry. With no warehouse the set
        // is empty.
        Set<Long> locationIds = new HashSet<Long>(16);
        if (warehouse == null) {
            return locationIds;
        }
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for (DynamicObject obj : col) {
            DynamicObject location = obj.getDynamicObject("location");
            locationIds.add(location.getLong("id"));
        }
        return locationIds;

    }


    /**
     * supplyorg  供应组织
     *
     * @return
     */
    public QFilter getsupplyOrgQFilter() {
        // Offers the stock orgs reached from the create org through
        // OrgUnitServiceHelper.getAllToOrg. Returns null when there is no create org or the list
        // ends up empty. Example: create org 100 with fisinventory false and reachable orgs [100,
        // 200] gives a filter of id in [200].
        QFilter resultQFilter = null;
        DynamicObject createOrg = getAndValidCreateOrg();
        if (createOrg == null) {
            return resultQFilter;
        }
        boolean isinventory = createOrg.getBoolean("fisinventory");
        List<Long> stockOrgList = OrgUnitServiceHelper.getAllToOrg("04", "05",
                Long.valueOf(createOrg.getLong("id")));
        //没有库存管理权限时从下级组织中去掉创建组织本身
        if (!isinventory) {
            // Long.valueOf makes this remove the element equal to the id, not the element at that
            // index.
            stockOrgList.remove(Long.valueOf(createOrg.getLong("id")));
        }
        if (!stockOrgList.isEmpty()) {
            resultQFilter = new QFilter("id", "in", stockOrgList);
        }
        return resultQFilter;
    }

    /**
     * Returns the header create org. When it is empty, it also shows an error, so callers only
     * need to cancel or skip on null.
     */
    private DynamicObject getAndValidCreateOrg() {
        DynamicObject createOrg = (DynamicObject) this.getModel().getValue(CREATEORG);
        if (createOrg == null) {
            //没有创建组织
            this.getView().showErrorNotification(ResManager.loadKDString("请先填写创建组织!",
                    "CardToolDemandEditPlugin_0", "bd-mpdm-formplugin", new Object[0]));
        }
        return createOrg;
    }

    /**
     * 获取工具子组过滤器
     *
     * @return
     */
    public QFilter getToolSubGroupQFilter() {
        // Builds the filter for the tool subgroup lookup and returns null only when no work card
        // is chosen. It starts from the always-true condition "1 = 1" and adds up to three limits:
        // the card's model type, subgroups already used in the grid, and the current row's
        // material.
        DynamicObject obj = getModel().getDataEntity().getDynamicObject(CARD_NO);
        if (null == obj) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“工卡编码”。",
                    "CardToolDemandEditPlugin_2", "bd-mpdm-formplugin", new Object[0]));
            return null;
        }
        // 工卡中 模型类型
        DynamicObject materialtype = obj.getDynamicObject(CARD_MODELTYPE);

        // 0 when the card has no model type, which skips the model-type condition entirely.
        Long loneMpd = materialtype == null ? 0L : materialtype.getLong("id");
        QFilter filter= new QFilter("1", "=", 1);
        if (loneMpd > 0) {
            //其类型为：类型设置-当前机型-模型信息-其下所有二级模型均可选择，
            Object invokeBizService = DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMrTypeConfigModelService",
                    "getChilds", new Object[] { loneMpd });
            // The child models returned for the card's model type. Subgroups qualify if an entry's
            // second-level model is one of them, or is 0 or null. Example: children [11, 12] let
            // through groups whose entry model is 11, 12, 0 or empty.
            List<Long> modelTwoList = ((List)invokeBizService);
            //类型包含：1.二级模型 2.空 3.null的
            if (modelTwoList != null && !modelTwoList.isEmpty()) {
                filter.and(new QFilter("entryentity.entrymaterialtypetwo.fbasedataid",
                        "in", modelTwoList).or(new QFilter("entryentity.entrymaterialtypetwo.fbasedataid",
                        "=", 0L)).or(new QFilter("entryentity.entrymaterialtypetwo.fbasedataid", "is null", null)));

            }
        }
        DynamicObjectCollection entry = getModel().getEntryEntity(ENTRY_ENTITY);
        // Ids of subgroups already set on any row, the current row included, so one group cannot
        // be expanded into the grid twice.
        Set<Long> idSet = new HashSet<>();
        if (!entry.isEmpty()) {
            List<DynamicObject> dynList = entry.stream()
                    .filter(o -> o.getDynamicObject(ENTRY_TOOLSUBGROUP) != null)
                    .collect(Collectors.toList());
            if (!dynList.isEmpty()) {
                idSet = dynList.stream().map(o -> o.getDynamicObject(ENTRY_TOOLSUBGROUP).getLong("id"))
                        .collect(Collectors.toSet());
            }
        }
        if (!idSet.isEmpty()) {
            filter.and("id", "not in", idSet);
        }
        // The material of the row being edited narrows the subgroups to those that contain that
        // material. With no current row, no material condition is added.
        int curRow = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        Object entrymaterial = curRow < 0 ? null : getModel().getValue(ENTRY_MATERIAL, curRow);

        //获取子分录 的物料信息 作为 工具过滤条件
        if (null != entrymaterial) {
            DynamicObject materObj = (DynamicObject) entrymaterial;
            filter.and("entryentity.material.id", "=", materObj.getLong("id"));
        }

        return filter;
    }

    /**
     * 选择完工卡后，带出基本单位。
     */
    public void setCardNoInfo(ChangeData[] changeSet, String relationFiled) {
        if (changeSet == null) {
            return;
        }
        IDataModel dm = this.getModel();
        Map<Long, DynamicObject> materialMap = getMaterialUnit(changeSet, relationFiled);

        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object cardInfo = changeData.getNewValue();
            long materialID = 0L;
            DynamicObject baseUnitDO=null;
            if (cardInfo instanceof DynamicObject) {
                DynamicObject cardInfoDO = (DynamicObject) cardInfo;
                //获取materialID
                switch (relationFiled){
                    case MATERIAL_UNIT:
                        Object materialObj = cardInfoDO.get("material");
                        if (materialObj instanceof DynamicObject){
                            Object pkValue = ((DynamicObject) materialObj).getPkValue();
                            if (pkValue instanceof Long) {
                                materialID = (Long) pkValue;
                            }
                        }
                        break;
                    case ENTRY_UNIT:
                        Object pkValue = cardInfoDO.getPkValue();
                        if (pkValue instanceof Long) {
                            materialID = (Long) pkValue;
                        }
                        break;
                }
            }
            DynamicObject materialDO = materialMap.get(materialID);
            if (materialDO != null) {
                baseUnitDO = materialDO.getDynamicObject("baseunit");
            }
            dm.setValue(relationFiled, baseUnitDO);
            if(StringUtils.equals(ENTRY_UNIT,relationFiled)){
                dm.setValue("entrybaseunit", baseUnitDO);
            }
        }
    }

    /**
     * 获取物料对应的基本单位的映射关系
     *
     */
    public Map<Long, DynamicObject> getMaterialUnit(ChangeData[] changeSet, String relationFiled) {
        // Collects the material keys the same way setCardNoInfo does and loads bd_material once
        // with only the base-unit properties needed. Only materials whose key is a Long enter the
        // returned map.
        List<Object> materilPKList = new ArrayList<Object>(1);
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object cardInfo = changeData.getNewValue();
            if (cardInfo instanceof DynamicObject) {
                DynamicObject cardInfoDO = (DynamicObject) cardInfo;
                switch (relationFiled){
                    case MATERIAL_UNIT:
                        Object materialObj = cardInfoDO.get("material");
                        if (materialObj instanceof DynamicObject){
                            Object pkValue = ((DynamicObject) materialObj).getPkValue();
                            materilPKList.add(pkValue);
                        }
                        break;
                    case ENTRY_UNIT:
                        Object pkValue = cardInfoDO.getPkValue();
                        materilPKList.add(pkValue);
                        break;
                }
            }
        }
        QFilter qFilter = new QFilter("id", "in", materilPKList);
        DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material",
                "id,number,baseunit.id,baseunit.number,baseunit.name,baseunit.precision,baseunit.precisionaccount",
                new QFilter[]{qFilter});
        Map<Long, DynamicObject> materilMap = new HashMap<Long, DynamicObject>();
        if (materials != null && materials.length > 0) {
            for (int i = 0; i < materials.length; i++) {
                Object pkValue = materials[i].getPkValue();
                if (pkValue instanceof Long) {
                    materilMap.put((Long) pkValue, materials[i]);
                }
            }
        }
        return materilMap;
    }

    /**
     * 工卡组单位,引用物料多计量单位设置中的辅助单位
     */
    public QFilter getUnitQFilter() {
        // Reads the material without a row index, that is, from the entry's current row, and
        // restricts units to that material's multi-unit list.
        Object cardInfo = getModel().getValue(ENTRY_MATERIAL);
        Object pkValue = null;
        if (cardInfo instanceof DynamicObject) {
            DynamicObject cardInfoDO = (DynamicObject) cardInfo;
            pkValue = cardInfoDO.getPkValue();
        }
        List unitList = QueryMaterialUnit.getMaterialMultiUnit(pkValue);
        QFilter resultQFilter;
        // With no multi-unit rows, the filter uses the single value 0L instead of an empty list.
        if (unitList.size() == 0) {
            resultQFilter = new QFilter("id", "in", 0L);
        } else {
            resultQFilter = new QFilter("id", "in", unitList);
        }
        return resultQFilter;
    }


    /**
     * 换算单位和数量换算
     *
     * @param changeSet
     */
    public void setEntryBaseQty(ChangeData[] changeSet) {
        // Only rows whose new unit or quantity is non-null are recomputed; clearing either leaves
        // entrybaseqty as it was.
        for (int i = 0; i < changeSet.length; i++) {
            ChangeData changeData = changeSet[i];
            Object cardInfo = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            if (cardInfo != null) {
                setBaseQty(rowIndex);
            }
        }
    }

    /**
     * Converts the row's quantity into the material's base unit. If the entry unit is the base
     * unit, the quantity is only rescaled. Otherwise it uses the bd_multimeasureunit row for the
     * entry unit: base = qty × numerator ÷ denominator, at the base unit's precision. Example: qty
     * 5, numerator 1, denominator 3, precision 2 gives 1.67 with HALF_UP or 1.66 with DOWN. With
     * no material, or no matching rate, entrybaseqty is left unchanged.
     */
    public void setBaseQty(int rowIndex) {
        BigDecimal retbasicQty = new BigDecimal(0);
        IDataModel model = this.getModel();
        DynamicObject entrymaterial = (DynamicObject) model.getValue(ENTRY_MATERIAL, rowIndex);
        if (entrymaterial == null) {
            return;
        }
        BigDecimal entryQty = (BigDecimal) model.getValue("entryqty", rowIndex);
        DynamicObject basicUnit = entrymaterial.getDynamicObject("baseunit");

        DynamicObject entryunit = (DynamicObject) model.getValue("enrtyunit", rowIndex);
        long entryUnitId = 0;
        if (entryunit != null) {
            entryUnitId = entryunit.getLong("id");
        }


        BigDecimal basicRate = BigDecimal.ZERO;
        BigDecimal souceRate = BigDecimal.ZERO;
        long matId = entrymaterial.getLong("id");
        QFilter matFilter = new QFilter("materialid", "=", matId);
        Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit", new QFilter[]{matFilter});
        Set<Map.Entry<Object, DynamicObject>> set = unitMap.entrySet();
        for (Map.Entry<Object, DynamicObject> entry : set) {
            DynamicObject mulUnit = entry.getValue();
            DynamicObject unit = mulUnit.getDynamicObject("measureunitid");
            long unitId = unit.getLong("id");
            BigDecimal numerator = mulUnit.getBigDecimal("numerator");
            BigDecimal denominator = mulUnit.getBigDecimal("denominator");
            // A row with no entry unit (id 0) never matches, so the rates stay zero and only the
            // same-unit branch could apply.
            if (entryUnitId != 0 && entryUnitId == unitId) {
                basicRate = numerator;
                souceRate = denominator;
            }

        }

        RoundingMode roundModel = RoundingMode.HALF_UP;
        // Rounding code of the base unit: "1" HALF_UP, "2" DOWN, "3" UP; any other value keeps
        // HALF_UP.
        String precisionaccount = basicUnit.getString("precisionaccount");
        BigDecimal precision = basicUnit.getBigDecimal("precision");
        if ("1".equals(precisionaccount)) {
            roundModel = RoundingMode.HALF_UP;
        } else if ("2".equals(precisionaccount)) {
            roundModel = RoundingMode.DOWN;
        } else if ("3".equals(precisionaccount)) {
            roundModel = RoundingMode.UP;
        }
        if(entryunit != null && basicUnit != null && basicUnit.getLong("id") == (entryunit.getLong("id"))){
            model.setValue("entrybaseqty",entryQty.setScale(precision.intValue(),roundModel),rowIndex);
        }else if(souceRate.compareTo(BigDecimal.ZERO) > 0){
            retbasicQty = entryQty.multiply(basicRate).divide(souceRate, precision.intValue(),roundModel);
            model.setValue("entrybaseqty",retbasicQty,rowIndex);
        }
    }

    //删除行前，选中行存在替代组时先确认
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only "deleteentry" is intercepted; other operations pass through unchanged.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = (String) operate.getOperateKey();
        if ("deleteentry".equals(key)) {
            doDeleteEntry(args);
        }

    }

    /**
     * The grid's selected rows are 0-based while seq is 1-based, hence seq - 1. If any selected
     * row belongs to a substitute group, the delete is cancelled and a confirm dialog lists those
     * rows. confirmCallBack then deletes all selected rows (Yes) or only the ungrouped ones
     * (Cancel). Example: rows with seq 2 and 5 selected and only row 5 grouped shows "5".
     */
    private void doDeleteEntry(BeforeDoOperationEventArgs args) {
        EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        int[] gridSel = grid.getSelectRows();
        DynamicObjectCollection entryCol = getModel().getEntryEntity(ENTRY_ENTITY);
        HashSet<Integer> intSet = new HashSet<>();
        for (DynamicObject obj : entryCol) {
            for (Integer selRowIdx : gridSel) {
                if (selRowIdx.equals(obj.getInt("seq") - 1)) {
                    DynamicObject toolgroup = obj.getDynamicObject(ENTRY_TOOLSUBGROUP);
                    if (null != toolgroup) {
                        intSet.add(obj.getInt("seq"));
                    }
                }
            }
        }
        //存在替代组的行
        if (!intSet.isEmpty()) {
            ConfirmCallBackListener listener = new ConfirmCallBackListener("deleteentry", this);
            StringBuilder sb = new StringBuilder();
            for (Integer flag : intSet) {
                sb.append(flag);
                sb.append(",");
            }
            // Drops the trailing comma, turning "2,5," into "2,5"; the set is never empty here.
            String out = sb.substring(0, sb.length() - 1);
            this.getView().showConfirm(ResManager.loadKDString("第%s行，工具件号存在替代组，是否确认删除？",
                    "CardToolDemandEditPlugin_3", "bd-mpdm-formplugin", new Object[]{out}), MessageBoxOptions.OKCancel, listener);
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch(operateKey){
            case "save":
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    this.getPageCache().put("isDataChange","false");
                }
                break;
            case REPDELETEROW:
                repDeleteRow();
                break;
        }

    }

    /**
     * 删除整组替代组
     */
    private void repDeleteRow() {
        // Needs at least one selected row, and every selected row must have a substitute group. It
        // then deletes every row in the grid that shares a group with any selected row, not just
        // the selected rows.
        IDataModel model = this.getModel();
        EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        int[] rows = grid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中要删除的行。",
                    "CardToolDemandEditPlugin_4", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection entry = getModel().getEntryEntity(ENTRY_ENTITY);
        // 判断 替代组是否分配
        boolean flag = judgeToolGroup(entry, rows);
        if (!flag) {
            return;
        }
        //获取对应删除行
        int[] deleteRows = getDeleteRows(rows, entry);
        model.deleteEntryRows(ENTRY_ENTITY, deleteRows);

    }

    /**
     * 获取 被删除 行
     *
     * @param rows
     * @param entry
     * @return
     */
    private int[] getDeleteRows(int[] rows, DynamicObjectCollection entry) {
        // Relies on judgeToolGroup having passed, since the first pass reads the subgroup without
        // a null check. Example: rows seq 1–3 in group G and seq 4 in group H, with index 1
        // selected, give {G} and delete indexes 0, 1 and 2.
        HashSet repSet = new HashSet();
        for (DynamicObject obj : entry) {
            for (Integer selRowIdx : rows) {
                if (selRowIdx.equals(obj.getInt("seq") - 1)) {
                    Long id = obj.getDynamicObject(ENTRY_TOOLSUBGROUP).getLong("id");
                    repSet.add(id);
                }
            }
        }
        List<Integer> delList = new ArrayList<Integer>();
        for (DynamicObject obj : entry) {
            DynamicObject groupObj = obj.getDynamicObject(ENTRY_TOOLSUBGROUP);
            if (null != groupObj) {
                Long id = groupObj.getLong("id");
                if (repSet.contains(id)) {
                    Integer delrow = obj.getInt("seq") - 1;
                    delList.add(delrow);
                }
            }
        }
        return delList.stream().mapToInt(Integer::valueOf).toArray();
    }

    /**
     * Returns false, with a tip listing the seq of each offending row, when any selected row has
     * no substitute group; such rows must go through the ordinary delete instead.
     */
    private boolean judgeToolGroup(DynamicObjectCollection entry, int[] rows) {
        List<Integer> arrList = new ArrayList<Integer>();
        for (DynamicObject obj : entry) {
            for (Integer selRowIdx : rows) {
                if (selRowIdx.equals(obj.getInt("seq") - 1)) {
                    DynamicObject toolgroup = obj.getDynamicObject(ENTRY_TOOLSUBGROUP);
                    if (null == toolgroup) {
                        arrList.add(obj.getInt("seq"));
                    }
                }
            }
        }
        if (!arrList.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (Integer flag : arrList) {
                sb.append(flag);
                sb.append(",");
            }
            String out = sb.substring(0, sb.length() - 1);
            this.getView().showTipNotification(ResManager.loadKDString("第%s行分录，“替代组”为空，请使用“删除行”进行行删除。",
                    "CardToolDemandEditPlugin_5", "bd-mpdm-formplugin", new Object[]{out}));
            return false;
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmStr = messageBoxClosedEvent.getCallBackId();
        if (ISNEEDTOOL.equals(confirmStr)) {
            switch (messageBoxClosedEvent.getResult()) {
                case Yes:
                    getModel().setValue("isneedtool", false);
                    getModel().deleteEntryData("entryentity");
                    getModel().deleteEntryData("entryentity1");
                    break;
                case Cancel:
                    getModel().setValue("isneedtool", true);
                    this.getView().updateView("isneedtool");
                    break;
                default:
                    break;
            }

        }

        if ("deleteentry".equals(confirmStr)) {

            switch (messageBoxClosedEvent.getResult()) {
                case Yes:
                    //进行删除
                    doDeleteAll();
                    break;
                case Cancel:
                    //局部删除
                    doDeleteSome();
                    break;
                default:
                    break;
            }

        }
    }

    //局部删除：只删除没有替代组的选中行
    private void doDeleteSome() {
        // Reads the grid selection again at callback time and deletes only the selected rows whose
        // substitute group is empty, using the 0-based selection index directly.
        EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        int[] sel = grid.getSelectRows();
        DynamicObjectCollection entry = getModel().getEntryEntity(ENTRY_ENTITY);
        HashSet<Integer> set = new HashSet<Integer>();
        for (DynamicObject obj : entry) {
            for (Integer selRowIdx : sel) {
                if (selRowIdx.equals(obj.getInt("seq") - 1)) {
                    DynamicObject toolGroup = obj.getDynamicObject(ENTRY_TOOLSUBGROUP);
                    if (null == toolGroup) {
                        //删除该行
                        set.add(selRowIdx);
                    }
                }
            }
        }
        int[] res = set.stream().mapToInt(Integer::valueOf).toArray();
        getModel().deleteEntryRows(ENTRY_ENTITY, res);
    }

    /**
     * Deletes exactly the rows selected at callback time, grouped or not, without expanding to the
     * rest of their groups.
     */
    private void doDeleteAll() {
        EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
        int[] sel = grid.getSelectRows();
        getModel().deleteEntryRows(ENTRY_ENTITY, sel);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        evt.getActionId();
        evt.getReturnData();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        IDataModel model = getModel();
        getView();
        Object statusObj=model.getValue("status");
        String status = "";
        if(statusObj instanceof String){
            status = statusObj.toString();
        }
        String isDataChange = this.getPageCache().get("isDataChange");
        if(StringUtils.equals(status, "A")&& StringUtils.equalsIgnoreCase(isDataChange, "true")){
            //如果单据状态是暂存，并且改变了数据，那么提示数据改变。
            e.setCheckDataChange(true);
        }else{
            e.setCheckDataChange(false);
        }
    }


}

/*
 * Drives the per-row plan scope, supply rule and inbound warehouse fields of an order bill's
 * "treeentryentity" grid, and keeps them in line with the header organization ("org") and the
 * consigning organization ("entrustdept"). Changes come in through propertyChanged, which fills
 * defaults from PlanScopeHelper and the query helpers, and through beforeF7Select, which narrows
 * the plan scope picker. Edits that would discard data open a confirm dialog; the pending values
 * wait in the page cache until confirmCallBack applies or reverts them. The page-cache flags
 * "isIgnoreChangeListenerPlan" and "isIgnoreChangeListener" are raised around the plugin's own
 * model writes so that those writes skip the handler. afterBindData and afterDoOperation recompute
 * which cells are required, visible and editable.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** 
 * <p>
 * 计划范围编辑插件
 * </p>
 */
public class MftOrderPlanScopeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    
    /**
     * 
     * <p>
     * 注册监听
     * </p>
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        
        // Registering this plugin on the plan scope control routes F7 lookups on that field to
        // beforeF7Select, which still checks the field key before acting.
        BasedataEdit planscopebasedataEdit = this.getView().getControl("planscope");
        planscopebasedataEdit.addBeforeF7SelectListener(this);
    }
    
    /**
     * 
     * <p>
     * 新增时设置首行默认计划范围
     * </p>
     */
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        //新增时设置默认计划范围
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObjectCollection treeentryentity = this.getModel().getEntryEntity("treeentryentity");
        // Only row 0 gets a default, and only when both the organization and at least one entry
        // row already exist; otherwise the new bill starts without a plan scope.
        if(org != null && treeentryentity != null && !treeentryentity.isEmpty()){
            //页面初始化计划范围
            setPlanScopeInfo(org,0);
        }
    }
    
    /**
     * 
     * <p>
     * 计划范围过滤
     * </p>
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        if("planscope".equals(fieldKey)){
            int row = e.getRow();
            DynamicObject material = (DynamicObject) this.getModel().getValue("material", row);
            // Without a material the picker is cancelled before it opens, because the second list
            // of scopes below is looked up by the material's master id.
            if(material == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderPlanScopeEdit_0", "bd-mpdm-formplugin"));
                e.setCancel(true);
                return;
            }
            //获取生产组织
            Long orgId = PlanScopeHelper.innerTypeOrgId(row,this.getModel());
            //生产组织所属的计划范围
    		List<Long> planScopes = PlanScopeHelper.getPlanScopes(orgId);
            //物料+生产组织所属的计划范围
    		List<Long> planScopeIds = PlanScopeHelper.getPlanScopes(orgId,(Long) material.getDynamicObject("masterid").getPkValue());
    		//设置过滤条件
    		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
    		// The filter is the union of both lists: a scope is offered if it belongs to the
    		// organization alone or to the organization and material pair. For example,
    		// organization scopes [1, 2] and material scopes [3] offer 1, 2 and 3.
    		QFilter qfilter = new QFilter("id","in",planScopes);
    		qfilter.or(new QFilter("id","in",planScopeIds));
    		// The filter is appended to the list's existing filters, so any filter already set on
    		// the picker still applies.
    		listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
        
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        // Returning here is how nested calls are silenced: while the plugin writes fields itself
        // it sets this flag to "true", and every branch below, including both confirm prompts, is
        // skipped.
        if ("true".equals(getPageCache().get("isIgnoreChangeListenerPlan"))){
            return;
        }
        
        ChangeData[] changeSet = e.getChangeSet();
        // Read once per event; it decides whether a material change sets a plan scope or sets
        // inbound info directly, and whether the warehouse branch runs at all.
        boolean usePlanscope = PlanScopeHelper.isUsePlanscope();
        DynamicObject mtfOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject entrustdept = (DynamicObject) this.getModel().getValue("entrustdept");
        // By the time this runs the new consigning organization is already in the model; the
        // confirm only decides later whether the rows are cleared or the old value is put back.
        if ("entrustdept".equals(keyName)){
            DynamicObject newObj = (DynamicObject)e.getChangeSet()[0].getNewValue();
            DynamicObject oldObj = (DynamicObject)e.getChangeSet()[0].getOldValue();
            // A null side is stored as "0", so changing from no organization to one, or back,
            // still compares as a change.
            String newtran = "0";
            String oldtran = "0";
            if(newObj != null){
                newtran = newObj.getPkValue().toString();
            }
            if(oldObj != null){
                oldtran = oldObj.getPkValue().toString();
            }
            // Both ids are kept for confirmCallBack, which runs after this event has finished and
            // can no longer read the change set.
            getPageCache().put("newXStockObj",newtran);
            getPageCache().put("oldXStockObj",oldtran);
            
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
            // Because oldXStockObj was just written, this compares the new id with the old one; an
            // empty grid or an unchanged id skips the prompt.
            if (entryEntity != null && !entryEntity.isEmpty() && !newtran.equals(getPageCache().get("oldXStockObj"))){
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgChange", this);
                String confirmTip = ResManager.loadKDString("委托组织切换，将清除产品明细信息，是否确认切换？", "MftOrderPlanScopeEdit_1", "bd-mpdm-formplugin");
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
        }
        
        //供应规则变动时清空物料
        if ("supplyrule".equals(keyName)){
            // Each changed row loses its material, so a material has to be chosen again under the
            // new supply rule, and its plan scope and inbound data are worked out afresh.
            for (ChangeData change : changeSet) {
                getModel().setValue("material", null, change.getRowIndex());
            }
        }
        if ("material".equals(keyName)){
            // Rows are split by supply rule: rule "C" rows with a consigning organization are
            // looked up under that organization, other rows under the bill's organization. A "C"
            // row without a consigning organization goes into neither set, so no plan data is
            // fetched for it.
            Set<Long> masterIdSet = new HashSet<>(16);
            Set<Long> entrustSet = new HashSet<>(16);
            //遍历获取物料ID集合
            for (ChangeData change : changeSet) {
                DynamicObject material = (DynamicObject) change.getNewValue();
                String supplyrule = (String) this.getModel().getValue("supplyrule",change.getRowIndex());
                if ("C".equals(supplyrule) && entrustdept !=null && material != null) {
                    entrustSet.add((Long)material.getDynamicObject("masterid").getPkValue());
                }
                if (!"C".equals(supplyrule) && material != null) {
                    masterIdSet.add((Long)material.getDynamicObject("masterid").getPkValue());
                }
            }
            // Plan data is keyed by organization id and then by material, so the validation below
            // can use the map that matches each row's organization; supply network data from both
            // lookups is merged into one map.
            Map<Long, Map<Object, DynamicObject>> orgplanMaterialMap = new HashMap<>(16);
            Map<Object, DynamicObject> supplynetworkMap = new HashMap<>(16);
            if (!entrustSet.isEmpty()) {
                //获取物料计划页签数据 
    	        Map<Object, DynamicObject> planMaterialMap = MaterialPlanQueryHelper.getDataCacheByMaterialSet(entrustSet, entrustdept.getLong("id"));
    	        orgplanMaterialMap.put(entrustdept.getLong("id"),planMaterialMap);
                supplynetworkMap.putAll(PlanScopeHelper.getSupplynetworkMap(planMaterialMap.values()));
            }
            if (!masterIdSet.isEmpty()) {
                //获取物料计划页签数据
                Map<Object, DynamicObject> planMaterialMap = MaterialPlanQueryHelper.getDataCacheByMaterialSet(masterIdSet,mtfOrg.getLong("id"));
                orgplanMaterialMap.put(mtfOrg.getLong("id"), planMaterialMap);
                supplynetworkMap.putAll(PlanScopeHelper.getSupplynetworkMap(planMaterialMap.values()));
            }
            //校验物料并设置计划范围或入库信息
            for (ChangeData change : changeSet) {
	            DynamicObject material = (DynamicObject) change.getNewValue();
	            //清除计划范围
                this.getModel().setValue("planscope", null, change.getRowIndex());
                if (material != null) { 
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", change.getRowIndex());
                    // An empty string means the material passed; any other text is shown to the
                    // user as the reason.
                    String errorInfo = PlanScopeHelper.validateAfterMaterialChanged(entryRowEntity,material,orgplanMaterialMap,supplynetworkMap,mtfOrg,entrustdept);
                    if ("".equals(errorInfo)) {
                        // Both paths use the consigning organization for rule "C" rows when one is
                        // set and the bill's organization otherwise, matching how the two sets
                        // above were split.
                        if (usePlanscope) {
                            //赋默认计划范围
                            String supplyrule = (String) getModel().getValue("supplyrule", change.getRowIndex());
                            if ("C".equals(supplyrule) && entrustdept != null) {
                                setPlanScopeInfo(entrustdept,change.getRowIndex());
                            }else{
                                setPlanScopeInfo(mtfOrg,change.getRowIndex());
                            }
                        }else {
                            //设置取值组织和入库信息
                            String supplyrule = (String) getModel().getValue("supplyrule", change.getRowIndex());
                            if ("C".equals(supplyrule) && entrustdept != null) {
                                PlanScopeHelper.setInWarInfo(this.getModel(), entrustdept.getLong("id"),material.getDynamicObject("masterid").getLong("id"), change.getRowIndex());
                            } else {
                                PlanScopeHelper.setInWarInfo(this.getModel(), mtfOrg.getLong("id"),material.getDynamicObject("masterid").getLong("id"), change.getRowIndex());
                            }
                        }
                    } else {
                        this.getView().showTipNotification(errorInfo);
                        // Clearing the material undoes the rejected choice, leaving the row with
                        // neither material nor plan scope.
                        getModel().setValue("material", null,change.getRowIndex());
                    }
                }
			}
        }else if("planscope".equals(keyName)) {//计划范围变动
            // Both flags stay up while setValueByPlanscope writes the row and header mirror
            // fields, so any change events from those writes return at the top of this handler.
            getPageCache().put("isIgnoreChangeListener","true");
            getPageCache().put("isIgnoreChangeListenerPlan", "true");
            for (ChangeData change : changeSet) {
                DynamicObject planscope = (DynamicObject)change.getNewValue();
                if (planscope != null ) {  
                    // Unlike the material branch, the organization here depends on whether a
                    // consigning organization is set on the header, not on the row's supply rule.
                    if (entrustdept != null) {
                        setValueByPlanscope(change.getRowIndex(),planscope,entrustdept);
                    }else {
                        setValueByPlanscope(change.getRowIndex(),planscope,mtfOrg);
                    }
                }  
                // The flags are put back to "false" inside the loop, after each row.
                getPageCache().put("isIgnoreChangeListener","false");
                getPageCache().put("isIgnoreChangeListenerPlan", "false");
            }
            
        }else if ("entrywarehouse".equals(keyName) && usePlanscope && !"true".equals(getPageCache().get("isIgnoreChangeListener"))) {//入库仓库
            
            // entrywarehouse is a header-level field, written without a row index, that mirrors
            // the selected grid row, so the change is applied to whichever row is selected.
            DynamicObject warehouse = (DynamicObject)e.getChangeSet()[0].getNewValue();
            int changeIndex = getSelectEntryRowIndex();
            // With no row selected there is no target row, and the edit stays only in the header
            // field.
            if (-1 == changeIndex) {
                return;
            }
            //获取生产组织
            Long orgId = PlanScopeHelper.innerTypeOrgId(changeIndex,this.getModel());
            // Clearing the warehouse also clears the row's location and both header mirror fields.
            if(warehouse == null) {
                getModel().setValue("warehouse", null,changeIndex);
                getModel().setValue("location", null,changeIndex);
                
                getModel().setValue("entrywarehouse", null);
                getModel().setValue("entrylocation", null);
                return;
            }
            // A null result takes the fallback below, where the row gets the warehouse plus the
            // organization's default plan scope; a non-null map supplies the "inwarorg" and
            // "planscope" ids read further down.
            Map<String, Long> inwareInfo = PlanScopeHelper.getInwareInfoByInwarehouse(warehouse.getLong("id"), orgId ,true);
            if (inwareInfo==null){
                Long planScope = PlanScopeHelper.getPlanScope(orgId);
                // Both flags are raised so that writing the row's plan scope does not run the plan
                // scope branch, which would overwrite the inbound fields from that scope's
                // defaults.
                getPageCache().put("isIgnoreChangeListener","true");
                getPageCache().put("isIgnoreChangeListenerPlan", "true");
                getModel().setValue("warehouse", warehouse,changeIndex);
                getModel().setValue("planscope", planScope,changeIndex);
                getPageCache().put("isIgnoreChangeListener","false");
                getPageCache().put("isIgnoreChangeListenerPlan", "false");
                getModel().setValue("entrylocation",null);
                if (warehouse != null) {
                    // The location field is editable only for a warehouse with location management
                    // ("isopenlocation"); the location was just cleared so that one from the
                    // previous warehouse cannot remain.
                    DynamicObject warehouseDym = WarehouseQueryHelper.getDataCacheByID(warehouse.getLong("id"));
                    boolean isopenlocation = warehouseDym.getBoolean("isopenlocation");
                    if (isopenlocation) {
                        this.getView().setEnable(true,"entrylocation");
                    }else {
                        this.getView().setEnable(false,"entrylocation");
                    }
                }
                
                return;
            }
            Long inwarOrg = inwareInfo.get("inwarorg");
            Long planScopeid = inwareInfo.get("planscope");
            DynamicObject oldplanScope = (DynamicObject)getModel().getValue("planscope",changeIndex);
            // Ids are compared as strings, so a pk of 100 and a planscope value of 100L match. The
            // prompt appears only when the row already has a different scope; a row without a
            // scope takes the warehouse and its scope is left as it is.
            if (oldplanScope != null && !oldplanScope.getPkValue().toString().equals(planScopeid.toString())) {
                // The scope record is loaded only for its name in the prompt text.
                DynamicObject planScope = BusinessDataServiceHelper.loadSingleFromCache(planScopeid,"msplan_planscope");
                // The pending organization, scope and warehouse ids are parked in the page cache
                // because the dialog's answer arrives later, in confirmCallBack.
                getPageCache().put("inwarOrg", inwarOrg.toString());
                getPageCache().put("planScope", planScopeid.toString());
                getPageCache().put("inwareHouse", warehouse.get("id").toString());
                this.getView().showConfirm(String.format(ResManager.loadKDString("入库仓库[%1$s]属于[%2$s]计划范围，如修改入库仓库，计划范围也会修改，请确认是否修改入库仓库？", "MftOrderPlanScopeEdit_2", "bd-mpdm-formplugin"),warehouse.getLocaleString("name").getLocaleValue(),planScope.getLocaleString("name").getLocaleValue()),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("warehosecollback", this));
                getPageCache().put("isIgnoreChangeListener","true");//还原入库仓库，等待确认
                getPageCache().put("isIgnoreChangeListenerPlan", "true");
                // The header field goes back to the old warehouse right away, so a No answer needs
                // no further work and a Yes answer reapplies the parked values.
                setOldValue(this.getView(),this.getModel(),"entrywarehouse",e.getChangeSet()[0].getOldValue());
                getPageCache().put("isIgnoreChangeListener","false");
                getPageCache().put("isIgnoreChangeListenerPlan", "false");
            }else {
                // When the row has no scope or already has the warehouse's scope, the warehouse is
                // copied into the row and its location reset, with no confirmation.
                getModel().setValue("warehouse", warehouse,changeIndex);
                getModel().setValue("entrylocation",null);
                if (warehouse != null) {
                    DynamicObject warehouseDym = WarehouseQueryHelper.getDataCacheByID(warehouse.getLong("id"));
                    boolean isopenlocation = warehouseDym.getBoolean("isopenlocation");
                    if (isopenlocation) {
                        this.getView().setEnable(true,"entrylocation");
                    }else {
                        this.getView().setEnable(false,"entrylocation");
                    }
                }
                
            }
        }
    }

    /**
     * Puts a field back without the usual change handling: the value is written between beginInit
     * and endInit, and updateView then shows it on the control.
     */
    private static void setOldValue(IFormView fv, IDataModel dm, String propertyName, Object oldObject)
    {
        dm.beginInit();
        dm.setValue(propertyName,oldObject);
        dm.endInit();
        fv.updateView(propertyName);
    }
    
    /**
     * 
     * <p>
     * 设置默认计划范围
     * </p>
     * @param changeIndex 
     */
    private void setPlanScopeInfo(DynamicObject mtfOrg,int changeIndex) {
        // The default scope depends only on the organization, not on the material; when the scope
        // record loads as null, the scope is still written but no inbound defaults are applied.
        Long planScope = PlanScopeHelper.getPlanScope((Long) mtfOrg.getPkValue());
        // setValueByPlanscope may raise "isIgnoreChangeListener" for the selected row; it is put back as it was.
        String ignoreChangeListener = "true".equals(getPageCache().get("isIgnoreChangeListener")) ? "true" : "false";
        // Raising this flag makes the planscope write below skip propertyChanged entirely, so
        // setValueByPlanscope runs once, here, instead of also from the plan scope branch.
        getPageCache().put("isIgnoreChangeListenerPlan", "true");
        getModel().setValue("planscope", planScope,changeIndex);
        DynamicObject planScopeDym = BusinessDataServiceHelper.loadSingleFromCache(planScope, "msplan_planscope","type");
        if (planScopeDym != null) {
            setValueByPlanscope(changeIndex,planScopeDym,mtfOrg);
        }
        // The plan flag is lowered and the other flag set back to its value on entry, so a caller
        // that had already raised isIgnoreChangeListener keeps it raised.
        getPageCache().put("isIgnoreChangeListenerPlan", "false");
        getPageCache().put("isIgnoreChangeListener", ignoreChangeListener);
    }
    
    /**
     * 
     * <p>
     * 按计划范围反写信息
     * </p>
     * @param changeIndex
     * @param planscope
     */
    private void setValueByPlanscope(int changeIndex,DynamicObject planscope,DynamicObject org) {
        // Read before any write, because the header mirror fields are updated only when the target
        // row is the selected one.
        int currentIndex = getSelectEntryRowIndex();
        //物料反写取值组织和入库信息
        DynamicObject material = (DynamicObject)this.getModel().getValue("material",changeIndex);
        if (material != null) {
            DynamicObject masterid = material.getDynamicObject("masterid");
            // The returned map holds ids under "inwarorg", "inwarehouse" and "inwarelocation"; a
            // null map leaves the row's inbound fields untouched.
            Map<String, Long> inwareInfo = PlanScopeHelper.getDefInwareInfo(planscope, (DynamicObject)masterid, org);
            if (inwareInfo!=null) {
                //默认组织
                Long inwarorg = inwareInfo.get("inwarorg").equals(0L)?null:inwareInfo.get("inwarorg");
                //默认仓库
                Long inwarehouse = inwareInfo.get("inwarehouse").equals(0L)?null:inwareInfo.get("inwarehouse");
                //默认仓位
                Long inwarelocation = inwareInfo.get("inwarelocation").equals(0L)?null:inwareInfo.get("inwarelocation");

                // A stored id of 0 means no value and becomes null; for example {inwarorg=0,
                // inwarehouse=88, inwarelocation=0} writes inwardept null, warehouse 88 and
                // location null.
                this.getModel().setValue("inwardept", inwarorg,changeIndex);
                this.getModel().setValue("warehouse", inwarehouse,changeIndex);
                this.getModel().setValue("location", inwarelocation,changeIndex);
                if (currentIndex == changeIndex) {//当页面有更改物料行时，对物料行数据进行跟改显示
                    this.getModel().setValue("entryinwardept",inwarorg);
                    // Both flags go up before entrywarehouse is written, so the warehouse branch
                    // does not treat the write as a user edit and ask about the scope; they are
                    // not lowered here, and the caller restores them afterwards.
                    getPageCache().put("isIgnoreChangeListener","true");//反写入库仓库
                    getPageCache().put("isIgnoreChangeListenerPlan", "true");
                    this.getModel().setValue("entrywarehouse",inwarehouse);
                    this.getModel().setValue("entrylocation",inwarelocation);
                }
            }
        }
    }
    /**
     * Returns the first selected grid row, or -1 when nothing is selected; this is the grid
     * selection, not the model's current entry row.
     */
    private int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0){
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }
    
    
    @Override
    public void afterBindData(EventObject e) {
        // Runs on every data bind, so required and visible state and per-row editability follow
        // the loaded bill and the plan scope setting.
        super.afterBindData(e);
        setPlanscopeMustInput();
        setSupplyRuleEanble();
    }

    /**
     * 
     * <p>
     * 设置计划范围必录性
     * </p>
     */
    private void setPlanscopeMustInput() {
        // One switch governs both properties: with plan scopes in use the field is required and
        // shown, otherwise it is optional and hidden.
        if (PlanScopeHelper.isUsePlanscope()) {
            FieldEdit planscopeEdit = this.getView().getControl("planscope");
            if (planscopeEdit != null) {
                planscopeEdit.setMustInput(true);
                planscopeEdit.setVisible("",true);
            }
        }else {
            FieldEdit planscopeEdit = this.getView().getControl("planscope");
            if (planscopeEdit != null) {
                planscopeEdit.setMustInput(false);
                planscopeEdit.setVisible("",false);
            }
        }
        
    }

    /**
     * 
     * <p>
     * 设置供应规则和计划范围可用
     * </p>
     */
    private void setSupplyRuleEanble() {
        // The entity name identifies the two change-bill forms "pom_xmftorder" and "om_xmftorder",
        // where only rows with change type "A" may be edited.
        String ordername = this.getModel().getDataEntityType().getName();
        DynamicObject entrustdept = (DynamicObject) this.getModel().getValue("entrustdept");
        // Supply rule can only be enabled when a consigning organization is set, and only on rows
        // not loaded from the database.
        Boolean isEnable = true;
        if (entrustdept == null) {
            isEnable = false;
        }
        // Supply rule per row: a product type other than "C" is always locked, and a "C" row is
        // editable only when it is new and a consigning organization is set. For example, a "C"
        // row loaded from the database stays locked even with a consigning organization.
        FieldEdit supplyruleEdit = this.getView().getControl("supplyrule");
        if (supplyruleEdit != null) {
            int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
            for (int i = 0; i < entryRowCount; i++) {
                String producttype = (String)this.getModel().getValue("producttype",i);
                boolean fromDatabase = this.getModel().getEntryRowEntity("treeentryentity", i).getDataEntityState().getFromDatabase();
                boolean rowEnable = !fromDatabase && isEnable;
                if (!"C".equals(producttype)) {
                    supplyruleEdit.setEnable("",false, i);
                }else {
                    supplyruleEdit.setEnable("",rowEnable, i);
                }
                if ("pom_xmftorder".equals(ordername) || "om_xmftorder".equals(ordername)) {
                    String changetype = (String) getModel().getValue("changetype", i);
                    if (!"A".equals(changetype)) {//非新增行不允许录入
                        supplyruleEdit.setEnable("",false,i);
                    }
                }
                
            }
            
        }
        
        // Plan scope per row is editable only on a new row with product type "C" whose source bill
        // type is neither "mrp_planorder" nor "mps_scheduleplan"; it does not depend on the
        // consigning organization, and the change-bill rule above applies here too.
        FieldEdit planscopeEdit = this.getView().getControl("planscope");
        if (planscopeEdit != null) {
            int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
            for (int i = 0; i < entryRowCount; i++) {
                String producttype = (String)this.getModel().getValue("producttype",i);
                String sourcebilltype = (String)this.getModel().getValue("sourcebilltype",i);
                boolean fromDatabase = this.getModel().getEntryRowEntity("treeentryentity", i).getDataEntityState().getFromDatabase();
                if (!fromDatabase && "C".equals(producttype)) {
                    if (!"mrp_planorder".equals(sourcebilltype) && !"mps_scheduleplan".equals(sourcebilltype)) {
                        planscopeEdit.setEnable("",true,i);
                    }else {
                        planscopeEdit.setEnable("",false,i);
                    }
                }else {
                    planscopeEdit.setEnable("",false,i);
                }
                if ("pom_xmftorder".equals(ordername) || "om_xmftorder".equals(ordername)) {
                    String changetype = (String) getModel().getValue("changetype", i);
                    if (!"A".equals(changetype)) {//非新增行不允许录入
                        planscopeEdit.setEnable("",false,i);
                    }
                }
                
            }
            
        }
    }
    
    /**
     * 确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // Yes applies the values parked when the warehouse prompt opened; No needs nothing,
        // because the header warehouse was already put back.
        if ("warehosecollback".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                
                // The target row is read again from the grid selection as it is when the user
                // answers.
                int changeIndex = getSelectEntryRowIndex();
                String inwarOrgStr = getPageCache().get("inwarOrg");
                String planScopeStr = getPageCache().get("planScope");
                String inwareHouseStr = getPageCache().get("inwareHouse");
                // All writes happen inside beginInit/endInit, which is why the updateView calls
                // that follow are needed to bring the changed fields onto the screen.
                this.getModel().beginInit();
                this.getModel().setValue("warehouse", Long.valueOf(inwareHouseStr), changeIndex);
                this.getModel().setValue("inwardept", Long.valueOf(inwarOrgStr), changeIndex);
                this.getModel().setValue("planscope", Long.valueOf(planScopeStr), changeIndex);
                this.getModel().setValue("location",null,changeIndex);
                this.getModel().setValue("entrywarehouse", Long.valueOf(inwareHouseStr));
                this.getModel().setValue("entryinwardept", Long.valueOf(inwarOrgStr));
                this.getModel().setValue("entrylocation",null);
                this.getModel().endInit();
                
                this.getView().updateView("planscope", changeIndex);
                this.getView().updateView("entryinwardept");
                this.getView().updateView("entrywarehouse");
                this.getView().updateView("entrylocation");
                
                // As elsewhere, the location field follows the new warehouse's location management
                // setting.
                DynamicObject warehouseDym = WarehouseQueryHelper.getDataCacheByID(Long.valueOf(inwareHouseStr));
                boolean isopenlocation = warehouseDym.getBoolean("isopenlocation");
                if (isopenlocation) {
                    this.getView().setEnable(true,"entrylocation");
                }else {
                    this.getView().setEnable(false,"entrylocation");
                }
            }
        }
      
        if(StringUtils.equals("orgChange", messageBoxClosedEvent.getCallBackId())){
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // All entry rows and the header mirror fields are cleared before the new
                // consigning organization is written, so if that write comes back through
                // propertyChanged, the empty grid skips the prompt.
                this.getModel().deleteEntryData("treeentryentity");
                showEntryDetial();
                this.getModel().setValue("entrustdept", getPageCache().get("newXStockObj"));
                //设置默认供应规则
                PlanScopeHelper.setDefSupplyRule(this.getModel());
                setPlanscopeMustInput();
                setSupplyRuleEanble();
            }else {
                getPageCache().put("isIgnoreChangeListener","true");//还原委托组织
                // With the plan flag up, propertyChanged returns at once, so restoring the old
                // organization does not open the confirm again.
                getPageCache().put("isIgnoreChangeListenerPlan", "true");
                this.getModel().setValue("entrustdept", getPageCache().get("oldXStockObj"));
                getPageCache().put("isIgnoreChangeListener","false");
                getPageCache().put("isIgnoreChangeListenerPlan", "false");
            }
        }
    }
    
    /**
     * <p>
     * 操作后事件
     * </p>
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // These operations add or save rows, so the must-input state and per-row editability are
        // recomputed for the new set of rows.
        if ("newentry".equals(operateKey) || "save".equals(operateKey) || "insertentry".equals(operateKey)) {
            setPlanscopeMustInput();
            setSupplyRuleEanble();
        }
        if ("newentry".equals(operateKey)) {
            // The row just added is the model's current entry row; when a consigning organization
            // is set, it starts with supply rule "C".
            int index = this.getModel().getEntryCurrentRowIndex("treeentryentity");
            DynamicObject entrustdept = (DynamicObject) this.getModel().getValue("entrustdept");
            if (entrustdept != null) {
                this.getModel().setValue("supplyrule", "C", index);
            }
        }
    }
    
    /**
     * Clears the header-level entry fields that show the selected row, used after the grid is
     * emptied so that no removed row's details stay on screen; the sequence is set to -1 rather
     * than null.
     */
    private void showEntryDetial() {
        this.getModel().setValue("entrymaterial",null);
        this.getModel().setValue("entryauxproperty",null);
        this.getModel().setValue("entryyieldrate",null);
        this.getModel().setValue("entryestscrapqty",null);
        this.getModel().setValue("entryinwardept",null);
        this.getModel().setValue("entrywarehouse", null);
        this.getModel().setValue("entrylocation", null);
        this.getModel().setValue("entryiscontrolqty", null);
        this.getModel().setValue("entryinwarmax", null);
        this.getModel().setValue("entryinwarmin", null);
        this.getModel().setValue("entryrcvinhighlimit", null);
        this.getModel().setValue("entryrcvinlowlimit", null);
        this.getModel().setValue("entryoutputoperation", null);
        this.getModel().setValue("entryrptqty", null);
        this.getModel().setValue("entryreportqty", null);
        this.getModel().setValue("entryworkwasteqty", null);
        this.getModel().setValue("entrymtlcostqty", null);
        this.getModel().setValue("entryqualifiedqty", null);
        this.getModel().setValue("entryunqualifiedqty", null);
        this.getModel().setValue("entryscrapqty", null);
        this.getModel().setValue("entryrepairqty", null);
        this.getModel().setValue("entryreworkqty", null);
        this.getModel().setValue("entrypickingpairs", null);
        this.getModel().setValue("entrystockqty", null);
        this.getModel().setValue("entryquainwaqty", null);
        this.getModel().setValue("entryunquainwaqty", null);
        this.getModel().setValue("entryscrinwaqty", null);
        this.getModel().setValue("entryrepinwaqty", null);
        this.getModel().setValue("entryplansuretime", null);
        this.getModel().setValue("entrytransmittime", null);
        this.getModel().setValue("entrystartworktime", null);
        this.getModel().setValue("entryendworktime", null);
        this.getModel().setValue("entryclosetime", null);
        this.getModel().setValue("entrycompletime", null);
        this.getModel().setValue("entrysourcebilltype", null);
        this.getModel().setValue("entrysourcebillnumber", null);
        this.getModel().setValue("entrysourceentryseq", null);
        this.getModel().setValue("entryunit", null);
        this.getModel().setValue("entryseq",-1);
        this.getModel().setValue("entrybaseunit", null);
        this.getModel().setValue("entrybaseqty", null);
        this.getModel().setValue("entryauxptyunit", null);
        this.getModel().setValue("entryauxptyqty", null);
        this.getModel().setValue("entryacceptqty", null);
        this.getModel().setValue("entrysrcsplitbillnumber", null);
        this.getModel().setValue("entrysrcsplitbillseq", null);
    }
}

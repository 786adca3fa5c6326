/*
 * Drives the work centre edit form: it narrows the lookup (F7) lists for resources, warehouses,
 * locations, processes and formulas, prefills new records from the tree node selected in the
 * parent list, and keeps each product row's capacity sub-entries in step with its capacity group.
 * Field edits arrive in propertyChanged, which rejects duplicate product rows, rebuilds capacity
 * sub-rows, recomputes formula results with FormulaEngine and reloads the process activity entry
 * from an activity standard. The isIgnoreFieldChange flag is state shared by these handlers; it
 * mutes propertyChanged while the plugin writes values itself, so rollbacks and rebuilds do not
 * re-enter it. Save, submit and audit first default a blank backflush flag to "0". After a
 * successful save, product rows without a work centre link are pointed at the saved entity, which
 * is then saved again.
 */
package kd.bd.mpdm.formplugin.routebasedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 工作中心编辑界面
 **/
public class MPDMWorkcentreEdit extends AbstractFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener, IDataModelListener {

    /**
     * Guard flag that propertyChanged checks first. Code sets it to TRUE around its own model
     * writes so the change events they raise return at once, and must set it back to FALSE
     * afterwards, or every later user edit would be ignored.
     */
    private Boolean isIgnoreFieldChange = Boolean.FALSE;
    /**
     * Entity keys and select-field lists for the load queries below. A loaded object only carries
     * the fields named in its select list, so any property read from it, such as sharingtype,
     * groupid or abilitygroup, has to appear in the matching list.
     */
    private static String MPDM_RESOURCES = "mpdm_resources";
    private static String RESOURCES_QUERY = "id,number,sharingtype";
    private static String MPDM_WORKCENTRE = "mpdm_workcentre";
    private static String USER_QUERY = "id,number";
    private static String WORKCENTRE_QUERY = "id,name,parentorg.name,parentorg.number,entryresouce.resource";
    private static String ENTRY_ENTITY = "entryentity";
    private static String ABILITY_TYPE = "abilitytype";
    private static String ID = "id";
    private static String MPDM_WORKCENT_GROUP = "mpdm_workcentgroup";
    private static String MANUAL = "manual";
    private static String MACHINE = "machine";
    private static String NUMBER = "number";
    private static String MPDM_SHARINGRESOUCE = "mpdm_sharingresouce";
    private static String SHARINGTYPE = "sharingtype";
    private static String ENTRYRESOUCE_RESOURCE = "entryresouce.resource";
    private static String WORKCENT_GROUP_QUERY = "id,name,abilitygroup";
    private static String ABILITYGROUP = "abilitygroup";
    private static String PARENT_WORKCENT_QUERY = "id,name,groupid,abilitytype,parentcenter";
    /**
     * Value the warehouse setup query requires for its enable field.
     */
    private static String ENABLE_TRUE = "1";
    /**
     * Field key that setBackFlushFlag defaults before save, submit and audit.
     */
    private static String BACKFLUSHFLAG = "backflushflag";

    /**
     * Hooks the resource grid's hyperlink and the F7 lookups of six fields to this plugin; each
     * key registered here has a branch in beforeF7Select. Each control is used as soon as it is
     * fetched, so all of these keys must exist on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryresouce");
        entryGrid.addHyperClickListener(this);
        BasedataEdit resource = this.getView().getControl("resource");
        resource.addBeforeF7SelectListener(this);
        BasedataEdit warehouse = this.getView().getControl("warehouse");
        warehouse.addBeforeF7SelectListener(this);
        BasedataEdit location = this.getView().getControl("location");
        location.addBeforeF7SelectListener(this);
        BasedataEdit processactive = this.getView().getControl("processactive");
        processactive.addBeforeF7SelectListener(this);
        BasedataEdit activeformula = this.getView().getControl("activeformula");
        activeformula.addBeforeF7SelectListener(this);
        BasedataEdit reportformula = this.getView().getControl("reportformula");
        reportformula.addBeforeF7SelectListener(this);
    }

    /**
     * Picks the lookup filter by the name of the field being looked up; names with no branch open
     * their list unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent paramBeforeF7SelectEvent) {
        String parentname = paramBeforeF7SelectEvent.getProperty().getName();
        if ("resource".equals(parentname)) {
            List<Object> ids = new ArrayList<>();
            // getIds fills the list with resources that must not be offered again; the "not in"
            // filter then hides them from the resource picker.
            ids = this.getIds(ids);
            QFilter listFilter = new QFilter(ID, "not in", ids);
            ListShowParameter showParameter = (ListShowParameter) paramBeforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(listFilter);
        }else if("warehouse".equals(parentname)){
            // With no creating organisation, the method returns before any filter is set, so the
            // warehouse list opens unrestricted.
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
            QFilter qFilter = null ;
            if(createOrg == null)
                return;
            // An inventory organisation may only pick its own warehouses; any other organisation
            // gets the organisations that getFromOrgs finds through the relation type running from
            // type "04" to type "05".
            if ((Boolean) createOrg.get("fisinventory")) {
                qFilter = new QFilter("org.id", "=",  createOrg.getPkValue());

            }else{
                List<Long> list = getFromOrgs("05",  (Long) createOrg.getPkValue(), "04", false);
                qFilter = new QFilter("org.id", "in", list);
            }
            ListShowParameter showParameter =(ListShowParameter) paramBeforeF7SelectEvent.getFormShowParameter();
            QFilter enableFilter = new QFilter("enable", "=", ENABLE_TRUE);
            QFilter initstatusFilter = new QFilter("initstatus", "=", "B");
            QFilter startstatusFilter = new QFilter("startstatus", "=", "B");
            // Only warehouses whose setup row matches the organisation filter, has initstatus and
            // startstatus "B" and is enabled are kept; their ids become the list filter, so an
            // organisation with no such rows sees an empty list.
            DynamicObjectCollection col = QueryServiceHelper.query("im_warehousesetup", "warehouse.id", new QFilter[]{qFilter,initstatusFilter,startstatusFilter,enableFilter});
            List<Object> obj = new ArrayList<>(col.size());
            for (int i =0;i< col.size();i++){
                obj.add(col.get(i).get("warehouse.id"));
            }
            // setFilter replaces any list filter already present, while the location branch
            // appends to the existing filters instead.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", obj));
        } else if (StringUtils.equals("location", parentname)) {
            DynamicObject warehouse = (DynamicObject)this.getModel().getValue("warehouse");
            // Locations belong to a warehouse, so without one the lookup is cancelled with a tip;
            // the warehouse case in propertyChanged clears location for the same reason.
            if (warehouse == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入仓库。", "MPDMWorkcentreEdit_19",
                        "bd-mpdm-formplugin", new Object[0]));
                paramBeforeF7SelectEvent.setCancel(true);
                return;
            }
            this.setLocationFilter(warehouse.getLong("id"), paramBeforeF7SelectEvent);
        } else if (StringUtils.equals("processactive", parentname)) {
            this.showResourceProcess(paramBeforeF7SelectEvent);
        }  else if (StringUtils.equals("activeformula", parentname)|| StringUtils.equals("reportformula", parentname)) {
            // The row index is zero-based, while the tip shows a one-based row number: a blank
            // process on row 0 is reported as row 1.
            int seq = paramBeforeF7SelectEvent.getRow();
            Object obj = this.getModel().getValue("processnumber", seq);
            if (ObjectUtils.isEmpty(obj)) {
                int flag = seq + 1;
                String info = String.format(
                        ResManager.loadKDString("请填写工序活动分录第%1$s行工序编码。", "MPDMWorkcentreEdit_20", "bd-mpdm-formplugin", new Object[0]),
                        flag);
                this.getView().showTipNotification(info);
                paramBeforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject process = (DynamicObject) obj;
            // Formulas are limited to those whose processstage equals the stage of the process
            // chosen on the same row.
            String processstage = process.getString("processstage");
            QFilter listFilter = new QFilter("processstage", "=", processstage);
            ListShowParameter showParameter = (ListShowParameter) paramBeforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(listFilter);
        }
    }

    /**
     * Limits the process activity lookup to the processes already set as processnumber in the rows
     * of processactivetable. Rows without a process are skipped, and if no row has one the filter
     * gets an empty id list.
     */
    public void showResourceProcess(BeforeF7SelectEvent e) {
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("processactivetable");
        List<Object> processList = new ArrayList<>();
        if (entryEntity != null) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject processNumber = (DynamicObject) entryEntity.get(i).get("processnumber");
                if (processNumber != null) {
                    processList.add(processNumber.getPkValue());
                }
            }
        }
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", processList));
    }

    /**
     * Loads the warehouse, collects the location of each of its entry rows and skips rows with no
     * location. The id filter is added to the lookup's existing filters rather than replacing
     * them.
     */
    private void setLocationFilter(Long warehouseId, BeforeF7SelectEvent e) {
        List<Object> locationList = new ArrayList<>();
        DynamicObject warehouse = BusinessDataServiceHelper.loadSingle(warehouseId, "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        Iterator<DynamicObject> iterator = col.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            DynamicObject location = dynamicObject.getDynamicObject("location");
            if (location != null) {
                locationList.add(location.getPkValue());
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /**
     * Builds the resource exclusion list. The current row's resource is added when its sharingtype
     * is "2". Then every resource with sharingtype "2" is checked against work centres, one query
     * per resource, and added when at least one work centre lists it in entryresouce. Example: of
     * three such resources, only one appears in some work centre's resource entry, so only that
     * one (plus the current row's, if it qualifies) is hidden.
     */
    private List<Object> getIds(List<Object> ids) {
        int index = this.getModel().getEntryCurrentRowIndex("entryresouce");
        DynamicObject resourceObj = (DynamicObject) this.getModel().getValue("resource", index);
        if(resourceObj != null && "2".equals(resourceObj.get(SHARINGTYPE))){
            ids.add(resourceObj.getPkValue());
        }
        QFilter resourcesFilter = new QFilter(SHARINGTYPE, "=", "2");
        DynamicObject[] resourcesInfo =  BusinessDataServiceHelper.load(MPDM_RESOURCES , RESOURCES_QUERY,  new QFilter[]{resourcesFilter});
        for(DynamicObject dynamicObject :resourcesInfo) {
            // The primary key is turned into a string before it goes into the filter on the nested
            // entry field.
            QFilter qfilter = new QFilter(ENTRYRESOUCE_RESOURCE, "=", dynamicObject.getPkValue()+"");
            DynamicObject[] dynamicObjects =  BusinessDataServiceHelper.load(MPDM_WORKCENTRE , WORKCENTRE_QUERY,  new QFilter[]{qfilter});
            if(dynamicObjects.length>0){
                ids.add(dynamicObject.getPkValue());
            }
        }
        return ids;
    }
    
    /**
     * Runs when a new record is created. It first points each product row's workcentf7 at the new
     * record, then reads the node the parent list stored in its page cache under "workcentid" to
     * prefill the group fields.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        DynamicObject workcentInfo = (DynamicObject)model.getDataEntity();
        if(workcentInfo== null) return;

        DynamicObjectCollection entryA = (DynamicObjectCollection)workcentInfo.get("entryproduct");
        for(int i = 0; i < entryA.size(); ++i) {
        	DynamicObject entryInfo = entryA.get(i);
        	entryInfo.set("workcentf7", workcentInfo);        	
        }

        // The parent is fetched without its plugins just to reach its page cache; only a list
        // parent is expected to hold the tree node, so other parents are ignored.
        IFormView pView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if (pView instanceof IListView) {
            IPageCache pageCache = (IPageCache) pView.getService(IPageCache.class);
            Map<String, String> map = pageCache.getAll();
            String treeNode = map.get("workcentid");
            // A missing node or the "root" node leaves the new record without a group or parent
            // centre.
            if (treeNode != null && !"root".equals(treeNode)) {
            	updateCell(treeNode);
            }
        }

    }
    /**
     * Decodes the tree node id. Text containing "workcent" has that word removed and the rest is
     * read as a work centre id, whose group is copied and which becomes parentcenter; an all-digit
     * string is read as a work centre group id, setting groupid and the ability type from the
     * group. Example: "workcent123" loads work centre 123, "456" loads group 456, and any other
     * text changes nothing.
     */
    private void updateCell(String treeNode){
    	
    	if( treeNode.contains("workcent")) {
            String workcentid = treeNode.replaceAll("workcent", "");          
            QFilter[] filter = new QFilter[1];   
            filter[0] = new QFilter(ID, "=" , Long.valueOf(workcentid));
            DynamicObject[] dynamicObjects =  BusinessDataServiceHelper.load(MPDM_WORKCENTRE , PARENT_WORKCENT_QUERY,  filter);
            if(dynamicObjects.length>0) {
            	// Setting groupid here is not muted, so propertyChanged also runs its groupid
            	// branch, which reloads the group and sets the ability type.
            	this.getModel().setValue("groupid", dynamicObjects[0].get("groupid"));
            	this.getModel().setValue("parentcenter", dynamicObjects[0]);
            }
    	}else {
            QFilter[] filter = new QFilter[1];
			boolean isNum = treeNode.matches("[0-9]+");
			if (isNum) {
				filter[0] = new QFilter(ID, "=", Long.valueOf(treeNode));
				DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(MPDM_WORKCENT_GROUP,
						WORKCENT_GROUP_QUERY, filter);
				if (dynamicObjects.length > 0) {
					this.getModel().setValue("groupid", dynamicObjects[0]);
					this.getModel().setValue(ABILITY_TYPE, dynamicObjects[0].get(ABILITYGROUP));
				}
			}
    	}
    }
    

    /**
     * After a successful save the entity has its id, so product rows whose work centre link is
     * still empty get it now; the entity is then saved again through the service helper and the
     * view refreshed to show the stored state.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        IDataModel model = this.getModel();
        if(("save".equals(operateKey)) && e.getOperationResult().isSuccess())
        {
        	DynamicObject workcentInfo = (DynamicObject)model.getDataEntity();
        	if(workcentInfo== null) return;
            
            DynamicObjectCollection entryA = (DynamicObjectCollection)workcentInfo.get("entryproduct");
            for(int i = 0; i < entryA.size(); ++i) {
                	DynamicObject entryInfo = entryA.get(i);
                	if(entryInfo.get("workcentf7") == null) {
                		entryInfo.set("workcentf7", workcentInfo);
                	}
            }
            SaveServiceHelper.save(new DynamicObject[]{workcentInfo});
            this.getView().updateView();
        } 
    }


    /**
     * Save, submit and audit each default the backflush flag before the operation runs, so none of
     * them sends a blank value.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        IDataModel model = this.getModel();
        if (StringUtils.equals("save", operateKey)) {
                this.setBackFlushFlag(model);
        } else if (StringUtils.equals("submit", operateKey)) {
            this.setBackFlushFlag(model);
        } else if (StringUtils.equals("audit", operateKey)) {
            this.setBackFlushFlag(model);
        }
    }

    /**
     * A null value or a blank string becomes "0"; any other existing value is kept.
     */
    public void setBackFlushFlag(IDataModel model) {
        Object backflushflag = model.getValue(this.BACKFLUSHFLAG);
        if (Objects.isNull(backflushflag) || StringUtils.equals(backflushflag.toString(), "")) {
                    model.setValue(this.BACKFLUSHFLAG, "0");
        }
    }


    /**
     * Recomputes whether activestandard is mandatory each time data is bound, so loaded records
     * show the right state before any edit.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.checkASMustInput();
    }

    /**
     * activestandard is mandatory when no group is chosen or when the group's activitystamust flag
     * is true; it is optional only when a group is set and that flag is false. If the form lacks
     * the control, nothing is done.
     */
    private void checkASMustInput() {
        DynamicObject groupId = (DynamicObject) getModel().getValue("groupid");
        BasedataEdit basedataEdit = this.getView().getControl("activestandard");
        if (Objects.isNull(basedataEdit)) {
            return;
        }
        if ((Objects.isNull(groupId)) || (!Objects.isNull(groupId) && groupId.getBoolean("activitystamust"))) {
            basedataEdit.setMustInput(true);
        }else{
            basedataEdit.setMustInput(false);
        }
    }

    /**
     * Most branches read only the first change; the materielf7 and materialgroup branch walks
     * every change so that multi-row edits are each checked.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (isIgnoreFieldChange) return;
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        Object oldValue;
        int rowIndex = changeData.getRowIndex();
        switch (key) {
            // The group is reloaded with the group select list to reach abilitygroup, which
            // becomes the ability type. Clearing the group leaves the ability type as it was but
            // still refreshes the mandatory state of activestandard.
            case "groupid":
                DynamicObject group = (DynamicObject) changeData.getNewValue();
                if(group != null){
                    Long pk = (Long) group.getPkValue();
                    QFilter[] qfilter = new QFilter[1];
                    qfilter[0] = new QFilter(ID, "=", pk);
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(MPDM_WORKCENT_GROUP, WORKCENT_GROUP_QUERY, qfilter);
                    group = dynamicObjects[0];
                    DynamicObject abilityInfo = (DynamicObject) group.get(ABILITYGROUP);
                    this.getModel().setValue(ABILITY_TYPE, abilityInfo);
                }
                this.checkASMustInput();
                break;
            // A duplicate product row puts the old capacity group back under the guard and stops.
            // Otherwise the row's capacity sub-entries are rebuilt from the new group and both
            // sub-grids refreshed, with the guard held so the rebuilt values do not trigger more
            // handlers.
            case "capagroupnum":
                oldValue = (DynamicObject) changeData.getOldValue();
                String repeatMsg = this.checkIsRepeat(rowIndex);
                if (StringUtils.isNotBlank(repeatMsg)) {
                    this.getView().showTipNotification(repeatMsg);
                    isIgnoreFieldChange = Boolean.TRUE;
                    this.getModel().setValue("capagroupnum", oldValue, rowIndex);
                    isIgnoreFieldChange = Boolean.FALSE;
                    return;
                } else {
                    isIgnoreFieldChange = Boolean.TRUE;
                    this.addProduct(rowIndex);
                    this.getView().updateView("subentryentityfix");
                    this.getView().updateView("subentryentitycal");
                    isIgnoreFieldChange = Boolean.FALSE;
                }
                break;
            // A capacity quantity in the fixed sub-entry can feed any formula, so every calculated
            // row is recomputed. The loop index is both the row in the calculated collection and
            // the row whose completeresult is written.
            case "capacityqty":
                DynamicObjectCollection entrycal = this.getModel().getEntryEntity("subentryentitycal");
                DynamicObjectCollection entryfix = this.getModel().getEntryEntity("subentryentityfix");
                for(int i=0;i<entrycal.size();i++){
                    DynamicObject calDynamicObject = entrycal.get(i);
                    this.setResult(entryfix, i, calDynamicObject);
                }
                break;
            // A precision change re-rounds only a row that already has a result, because without
            // one its inputs were incomplete and setResult would leave it blank.
            case "precision":
                String completeresult = (String)this.getModel().getValue("completeresult",rowIndex);
                entryfix = this.getModel().getEntryEntity("subentryentityfix");
                if(!StringUtils.isEmpty(completeresult)){
                    DynamicObject calDynamicObject = (DynamicObject) this.getModel().getEntryEntity("subentryentitycal").get(rowIndex);
                    this.setResult(entryfix, rowIndex, calDynamicObject);
                }
                break;
            // Each changed row is checked for duplicates on its own; a duplicate row gets its old
            // value back under the guard, while the rows that are not duplicates keep their new
            // values.
            case "materielf7":
            case "materialgroup":
                for (ChangeData change : changeSet) {
                    oldValue = change.getOldValue();
                    int row = change.getRowIndex();
                    repeatMsg = this.checkIsRepeat(row);
                    if (StringUtils.isNotBlank(repeatMsg)) {
                        this.getView().showTipNotification(repeatMsg);
                        isIgnoreFieldChange = Boolean.TRUE;
                        this.getModel().setValue(key, oldValue, row);
                        isIgnoreFieldChange = Boolean.FALSE;
                    }
                }
                break;
            // Changing the activity standard drops all process activity rows and reloads them from
            // the new standard; clearing it leaves the entry empty.
            case "activestandard" :
                this.getModel().deleteEntryData("processactivetable");

                this.setProcessEntry();
                break;
            // The chosen location may not belong to the new warehouse, so it is cleared.
            case "warehouse":
                getModel().setValue("location",null);

                break;
        }
    }

    /**
     * Loads only the entry fields of the chosen activity standard and copies its rows into
     * processactivetable; with no standard nothing is loaded.
     */
    public void setProcessEntry(){
        DynamicObject activeStandard = (DynamicObject) this.getModel().getValue("activestandard");
        if(activeStandard == null) {
            return;
        }
        QFilter qFilter = new QFilter("id","=",activeStandard.getPkValue());
        DynamicObject activestandard = BusinessDataServiceHelper.loadSingle("mpdm_activestandard", "entry.activenumber,entry.activityformula,entry.reportformula", new QFilter[]{qFilter});
        DynamicObjectCollection entryRows = (DynamicObjectCollection) activestandard.get("entry");
        this.createNewEntryRows(this.getModel(),entryRows);


    }

    /**
     * Rebuilds processactivetable in one batch. beginInit and endInit wrap the batch so the view
     * syncs once, and updateView then redraws the grid. A null or empty entryRows adds nothing,
     * leaving the table as the caller cleared it.
     */
    public void createNewEntryRows(IDataModel model,DynamicObjectCollection entryRows){
        if(entryRows != null && !entryRows.isEmpty()){
            AbstractFormDataModel dm =(AbstractFormDataModel)model;
            //清空原分录实体数据
            dm.deleteEntryData("processactivetable");
            //通知视图锁屏开始同步出来数据后，结束同步
            dm.beginInit();
            // Fields are added in the same order as the values in each addRow array below;
            // changing one order without the other would put values in the wrong columns.
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("processnumber", new Object[0]);
            vs.addField("processqty", new Object[0]);
            vs.addField("processunit", new Object[0]);
            vs.addField("activeformula", new Object[0]);
            vs.addField("reportformula", new Object[0]);
            //批量新增
            for(int i=0;i<entryRows.size();i++){

                DynamicObject dynamicObject = entryRows.get(i);
                DynamicObject activenumberDO = (DynamicObject) dynamicObject.get("activenumber");
                DynamicObject activityformulaDO = (DynamicObject) dynamicObject.get("activityformula");
                DynamicObject reportformulaDO = (DynamicObject) dynamicObject.get("reportformula");
                // Base quantity and unit come from the activity itself through a nested property
                // path, not from the standard's entry row.
                BigDecimal baseqty = (BigDecimal)dynamicObject.get("activenumber.baseqty");
                DynamicObject unitDo = (DynamicObject) dynamicObject.get("activenumber.unit");
                // A missing reference is written as id 0 rather than null, so every row has all
                // five values in column order.
                Long activenumberPK = 0L;
                Long activityformulaPK = 0L;
                Long reportformulaPK = 0L;
                Long unitPK = 0L;
                if(!Objects.isNull(activenumberDO)){
                    activenumberPK = (Long) activenumberDO.getPkValue();
                }
                if(!Objects.isNull(unitDo)){
                    unitPK = (Long) unitDo.getPkValue();
                }
                if(!Objects.isNull(activityformulaDO)){
                    activityformulaPK = (Long) activityformulaDO.getPkValue();
                }
                if(!Objects.isNull(reportformulaDO)){
                    reportformulaPK = (Long) reportformulaDO.getPkValue();
                }

                vs.addRow(new Object[]{
                        activenumberPK,
                        baseqty,
                        unitPK,
                        activityformulaPK,
                        reportformulaPK
                });
            }

            dm.batchCreateNewEntryRow("processactivetable", vs);

            //通知模型数据加载完，重新刷新视图。
            dm.endInit();
            this.getView().updateView("processactivetable");

        }


    }


    /**
     * Evaluates a calculated row's formula. Each variable in capacitycalen is matched to the fixed
     * row whose capacitynumber equals it, and that row's capacityqty is used; every variable
     * therefore needs a matching fixed row. Null or zero quantities are left out, and the result
     * is computed only when all variables have values; otherwise completeresult stays empty.
     */
    private void setResult(DynamicObjectCollection entryfix, int i, DynamicObject calDynamicObject) {
        String expression = calDynamicObject.getString("capacitycalen");
        String[] fixCapacitys = FormulaEngine.extractVariables(expression);
        Map<String, Object> valueMap = new HashMap<>(fixCapacitys.length);
        Object fixCapacityQty;
        for (String fixCapacity : fixCapacitys){
            fixCapacityQty = entryfix.stream().filter(x -> fixCapacity.equals(x.get("capacitynumber")))
                    .map(x -> x.get("capacityqty")).findFirst().get();
            if(Objects.nonNull(fixCapacityQty) && BigDecimal.ZERO.compareTo(new BigDecimal(fixCapacityQty.toString())) != 0){
                valueMap.put(fixCapacity, fixCapacityQty);
            }
        }
        // The old result is cleared first, so a row whose inputs became incomplete or zero ends up
        // blank rather than stale.
        this.getModel().setValue("completeresult",null,i);
        if(valueMap.size() == fixCapacitys.length){
            String result = FormulaEngine.execExcelFormula(expression, valueMap).toString();
            // The result is truncated, not rounded: with values 3 and 2.5 in a product formula,
            // 7.5 is stored as 7.50. A non-zero precision then overwrites it as a string truncated
            // to that many places, so precision 1 gives "7.5" and precision 3 gives "7.500".
            this.getModel().setValue("completeresult",new BigDecimal(result).setScale(2,BigDecimal.ROUND_DOWN),i);
            int precision = calDynamicObject.getInt("precision");
            if(precision != 0){
                this.getModel().setValue("completeresult",new BigDecimal(result).setScale(precision,BigDecimal.ROUND_DOWN).toString(),i);
            }
        }
    }

    /**
     * Rebuilds one product row's capacity sub-entries from its capacity group. Both sub-entries
     * are cleared first, so a cleared group leaves them empty. Group entries with capacitytype "A"
     * become fixed rows and those with "B" become calculated rows; entries of any other type are
     * dropped.
     */
    private void addProduct(int rowIndex) {
        DynamicObject entryproduct = (DynamicObject) this.getModel().getEntryRowEntity("entryproduct", rowIndex);
        DynamicObjectCollection subentryentityfix = entryproduct.getDynamicObjectCollection("subentryentityfix");
        DynamicObjectCollection subentryentitycal = entryproduct.getDynamicObjectCollection("subentryentitycal");
        subentryentityfix.clear();
        subentryentitycal.clear();
        DynamicObject capagroupnum = entryproduct.getDynamicObject("capagroupnum");
        if(Objects.isNull(capagroupnum)){
            return;
        }
        DynamicObjectCollection entryentity = capagroupnum.getDynamicObjectCollection(ENTRY_ENTITY);
        List<DynamicObject> fixCapacity = (List<DynamicObject>) entryentity.stream().filter(x -> "A".equals(x.get("capacitytype"))).collect(Collectors.toList());
        List<DynamicObject> calCapacity = (List<DynamicObject>) entryentity.stream().filter(x -> "B".equals(x.get("capacitytype"))).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(fixCapacity)){
            // The current user is looked up once, and only when there are fixed rows to stamp with
            // it.
            DynamicObject user = UserServiceHelper.getUserInfoByID(Long.valueOf(RequestContext.get().getUserId()), USER_QUERY);
            DynamicObject dynamicObject1;
            for (DynamicObject dynamicObject : fixCapacity) {
                dynamicObject1 = subentryentityfix.addNew();
                dynamicObject1.set("capacitytype", dynamicObject.get("capacitytype"));
                dynamicObject1.set("capacityname", dynamicObject.get("capacityname"));
                dynamicObject1.set("capacitynumber", dynamicObject.get("capacitynumber"));
                // New fixed rows start with efficiency 1 and record the current user and time as
                // creator and creation date.
                dynamicObject1.set("efficiencyqty",1);
                dynamicObject1.set("createrfield1",user);
                dynamicObject1.set("createdatefield1",new Date());
            }
        }
        if (!CollectionUtils.isEmpty(calCapacity)){
            DynamicObject dynamicObject1;
            DynamicObject groupid = (DynamicObject) this.getModel().getValue("groupid");
            String workstype = null;
            if (Objects.nonNull(groupid)){
                // workstype is "B" for a group numbered "manual", "A" for one numbered "machine",
                // and null for any other group or none.
                if (MANUAL.equals(groupid.get(NUMBER))){
                    workstype = "B";
                }
                if (MACHINE.equals(groupid.get(NUMBER))){
                    workstype = "A";
                }
            }
            for (DynamicObject dynamicObject : calCapacity) {
                dynamicObject1 = subentryentitycal.addNew();
                dynamicObject1.set("capacitytype1", dynamicObject.get("capacitytype"));
                dynamicObject1.set("capacityname1", dynamicObject.get("capacityname"));
                dynamicObject1.set("capacitynumber1", dynamicObject.get("capacitynumber"));
                dynamicObject1.set("capacitycalen", dynamicObject.get("capacitycalen"));
                dynamicObject1.set("capacitycal", dynamicObject.get("capacitycal"));
                dynamicObject1.set("workunits", dynamicObject.get("workunits"));
                dynamicObject1.set("workstype",workstype);
                // New calculated rows start with precision 2, the same scale setResult always
                // truncates to first.
                dynamicObject1.set("precision",2);

            }
        }

    }


    /**
     * Returns a duplicate message for the product row, or an empty string if the row is fine.
     * Product type "A" compares materielf7 and type "C" compares materialgroup; other types, or a
     * row whose compared field is empty, are never reported. The message wording depends on
     * whether the row has a capacity group.
     */
    private String checkIsRepeat(int rowIndex) {
        String alertMsg = "";
        DynamicObjectCollection entryproductList = this.getModel().getEntryEntity("entryproduct");
        DynamicObject entryproduct = entryproductList.get(rowIndex);
        DynamicObject capagroupnum = entryproduct.getDynamicObject("capagroupnum");
        String producttype = entryproduct.getString("producttype");
        DynamicObject materielf7 = entryproduct.getDynamicObject("materielf7");
        DynamicObject materialgroup = entryproduct.getDynamicObject("materialgroup");
        if ("A".equals(producttype)) {
            if (Objects.isNull(materielf7)) {
                return alertMsg;
            }
            if (this.isRepeat(rowIndex, entryproductList, entryproduct, "materielf7")) {
                if(Objects.isNull(capagroupnum)){
                    return alertMsg.concat(ResManager.loadKDString("产品维度+物料重复，请重新选择。",
                            "MPDMWorkcentreEdit_15", "bd-mpdm-formplugin", new Object[0]));
                }
                return alertMsg.concat( ResManager.loadKDString("产品维度+物料+能力项组重复，请重新选择。",
                        "MPDMWorkcentreEdit_16", "bd-mpdm-formplugin", new Object[0]));
            }
        } else if ("C".equals(producttype)) {
            if (Objects.isNull(materialgroup)) {
                return alertMsg;
            }
            if (this.isRepeat(rowIndex, entryproductList, entryproduct, "materialgroup")) {
                if (Objects.isNull(capagroupnum)) {
                    return alertMsg.concat( ResManager.loadKDString("产品维度+物料控制组重复，请重新选择。",
                            "MPDMWorkcentreEdit_17", "bd-mpdm-formplugin", new Object[0]));
                }
                return alertMsg.concat( ResManager.loadKDString("产品维度+物料控制组+能力项组重复，请重新选择。",
                        "MPDMWorkcentreEdit_18", "bd-mpdm-formplugin", new Object[0]));
            }
        }

        return alertMsg;
    }

    /**
     * Builds a key from the capacity group id (blank if no group) followed by the id in the chosen
     * field, then looks for the same key on any other row. Rows where that field is empty are
     * skipped, and the row being checked is skipped by index. Example: group 10 and material 5
     * give "105"; with no group the key is just "5".
     */
    private boolean isRepeat(int rowIndex, DynamicObjectCollection entryproductList, DynamicObject entryproduct, String type) {
        String connect = ((Objects.isNull(entryproduct.getDynamicObject("capagroupnum"))) ? "" : entryproduct.getDynamicObject("capagroupnum").getPkValue().toString()) + entryproduct.getDynamicObject(type).getPkValue();
        Boolean isRepeat = Boolean.FALSE;
        for (int i = 0; i < entryproductList.size(); i++){
            if(i == rowIndex){
                continue;
            }
            DynamicObject dynamicObject = entryproductList.get(i);
            if(Objects.isNull(dynamicObject.getDynamicObject(type))){
                continue;
            }
            String otherConnect = ((Objects.isNull(dynamicObject.getDynamicObject("capagroupnum"))) ? "" : dynamicObject.getDynamicObject("capagroupnum").getPkValue().toString()) + dynamicObject.getDynamicObject(type).getPkValue();
            if (connect.equals(otherConnect)){
                isRepeat = Boolean.TRUE;
                break;
            }
        }
        return isRepeat;
    }


    /**
     * Clicking a resource link opens the shared-resource form as a modal dialog, passing the work
     * centre id, the resource id and the entry row. A close callback tagged "reload" is registered
     * on this plugin.
     */
    public void hyperLinkClick(HyperLinkClickEvent paramHyperLinkClickEvent) {
		String fielName = paramHyperLinkClickEvent.getFieldName();
		if ("resource".equals(fielName)) {
			DynamicObject entry = getModel().getEntryRowEntity("entryresouce", paramHyperLinkClickEvent.getRowIndex());
			// The link is clicked on a filled resource cell, so the resource is read without a
			// null check.
			DynamicObject entryResource = (DynamicObject) entry.get("resource");
			DynamicObject workcentInfo = (DynamicObject) this.getModel().getDataEntity();
			Map<String, Object> para = new HashMap<String, Object>(4);
			para.put("formId", MPDM_SHARINGRESOUCE);
			para.put("workcentid", workcentInfo.getPkValue());
			para.put("resouce", entryResource.getPkValue());
			para.put("entryIndex", paramHyperLinkClickEvent.getRowIndex());
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			CloseCallBack closeCallBack = new CloseCallBack(this, "reload");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}
	}


    /**
     * Finds the organisations linked to toOrgId through the relation type whose from-type and
     * to-type match the given codes. An empty toOrgType or an id of 0 throws a business exception;
     * a missing relation type gives an empty list.
     */
    private List<Long> getFromOrgs(String toOrgType, final Long toOrgId, String fromOrgType, boolean isIncludeToOrgSelf) {
        List<Long> fromOrgs = new ArrayList();
        if (!StringUtils.isEmpty(toOrgType) && toOrgId != 0L) {
            long relationOrgId = getOrgRelationId(fromOrgType, toOrgType);
            if (relationOrgId == 0L) {
                fromOrgs = new ArrayList(0);
                return (List)fromOrgs;
            } else {
                fromOrgs = getFromOrgs(relationOrgId, toOrgId);
                if (isIncludeToOrgSelf && !((List)fromOrgs).contains(toOrgId)) {
                }

                return (List)fromOrgs;
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("未指定协作组织类型 或 受托组织，参数异常。", "MPDMWorkcentreEdit_5", "bd-mpdm-formplugin", new Object[0]));
        }
    }

    /**
     * Looks up the organisation type relation by its to-type and from-type; an empty from-type is
     * matched against a single space. Returns the id of the first match, or 0 if none is found.
     */
    private static long getOrgRelationId(String fromOrgType, String toOrgType) {
        List<QFilter> filterList = new ArrayList();
        QFilter qFilter = new QFilter("totype", "=", toOrgType);
        filterList.add(qFilter);
        if (StringUtils.isEmpty(fromOrgType)) {
            qFilter = new QFilter("fromtype", "=", " ");
            filterList.add(qFilter);
        } else {
            qFilter = new QFilter("fromtype", "=", fromOrgType);
            filterList.add(qFilter);
        }

        QFilter[] qFilters = new QFilter[filterList.size()];

        for(int i = 0; i < filterList.size(); ++i) {
            qFilters[i] = (QFilter)filterList.get(i);
        }

        String selectProperties = "id";
        DynamicObject[] relationTypeList = BusinessDataServiceHelper.load("bos_org_typerelation", selectProperties, qFilters);
        return relationTypeList != null && relationTypeList.length != 0 ? relationTypeList[0].getLong("id") : 0L;
    }

    /**
     * Reads the relation rows of the given type whose fromorg is the given organisation, default
     * rows first, and collects each row's toorg id while skipping rows with no toorg. No rows
     * gives an empty list.
     */
    private static List<Long> getFromOrgs(long relationOrgId, final Long toOrgId) {
        List<Long> fromOrgs = new ArrayList();
        String selectProperties = "id,toorg";
        QFilter relationTypeFilter = new QFilter("typerelation", "=", relationOrgId);
        QFilter toOrgIdFilter = new QFilter("fromorg", "=", toOrgId);
        QFilter[] filters = new QFilter[]{relationTypeFilter, toOrgIdFilter};
        DynamicObject[] orgRelationList = BusinessDataServiceHelper.load("bos_org_orgrelation", selectProperties, filters, "isdefaultfromorg desc");
        if (orgRelationList != null && orgRelationList.length != 0) {
            DynamicObject[] relations = orgRelationList;
            int count = orgRelationList.length;

            for(int index = 0; index < count; ++index) {
                DynamicObject relationObj = relations[index];
                DynamicObject fromOrgObj = relationObj.getDynamicObject("toorg");
                if (fromOrgObj != null) {
                    fromOrgs.add((Long)fromOrgObj.getPkValue());
                }
            }
            return fromOrgs;
        } else {
            return fromOrgs;
        }
    }

    /**
     * 工作中心复制后 清除 可用资源分录信息
     * 
     */
    @Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		DynamicObjectCollection  entryEntitys= (DynamicObjectCollection)this.getModel().getEntryEntity("entryresouce");
		// The copied rows are cleared in place on the model's collection; a null or empty
		// collection is left untouched.
		if(entryEntitys != null && !entryEntitys.isEmpty())
		{
			entryEntitys.clear();
		}
		
	}

}

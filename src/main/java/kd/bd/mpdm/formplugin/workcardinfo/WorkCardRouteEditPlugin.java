/*
 * Drives the edit form for a work card and for a work card route, reacting to field changes, grid
 * row clicks, tab switches, button clicks and completed operations. The chosen card type sets
 * field visibility and required flags, through a field-control scheme and through the card type's
 * processtype. showData mirrors the "processentry" rows that belong to the selected "entryentity"
 * row into "processentry1", and stores each source index in "row3". Edits made in the mirror's "3"
 * columns are written back through that index. For the route entity "mpdm_workcardroute", the
 * document, panel and job-page entries are reloaded from the "mpdm_mrocardroute" record whose id
 * is held in "cardid".
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.WorkcardDataInfoUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 作业卡路线编辑插件.
 **/
public class WorkCardRouteEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, TabSelectListener {
    /**
     * Key of the business control field and of its button; click also passes it as the
     * close-callback action id, so closedCallBack recognises the returning list by the same
     * string.
     */
    private static final String KEY_BUSINESSCONTROL = "businesscontrol";//经营控制

    /**
     * Listeners must be registered here or the row-click, tab and click handlers below never run;
     * only the "entryentity" grid gets a row listener, and three tab containers share one tab
     * handler.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        Tab tab1 = this.getControl("tabap1");
        tab1.addTabSelectListener(this);
        Tab tab2 = this.getControl("tabap2");
        tab2.addTabSelectListener(this);

        this.addClickListeners(new String[]{KEY_BUSINESSCONTROL});
    }

    /**
     * Dispatches on the changed field's key. The cases ending in "3" belong to the mirror grid
     * "processentry1" and push each edit back to the "processentry" row recorded in "row3". Keys
     * with no case are ignored, including the material fields that the "processtype" case clears
     * itself.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // While the page cache holds "1" under "flag", every change is ignored, so writes made in
        // that state cause no cascade of updates.
        if("1".equals(getPageCache().get("flag"))){
            return;
        }
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view=this.getView();
        ChangeData[] changeArr = e.getChangeSet();
        // Reused by the mirror cases to hold the target "processentry" index read from "row3".
        int row = 0;
        switch (propertyName) {
            case "customer":
            case "materialtype":
                //客户或物料类别变化时清空ATA
                this.getModel().setValue("ata", "");
                break;
            case "cardtype":
                // Only the first change entry is read. A cleared card type returns early and
                // leaves the current visibility and required flags as they are.
                DynamicObject cardtype = (DynamicObject) changeArr[0].getNewValue();
                if (cardtype == null) {
                    return;
                }
                //设置字段可见与否
                DynamicObject worktypectrl = cardtype.getDynamicObject("worktypectrl");
                showDataWithCardType(model, view, worktypectrl);
                //设置工序控制字段、工序相关基础资料的可用性
                setProcessTypeInfo(cardtype, model);
                break;
            case "panelnumber":
                //设置板数工时汇总=工时类型为机时或人时
                DynamicObject panelnumber= (DynamicObject) changeArr[0].getNewValue();
                if (panelnumber == null) {
                    return;
                }
                // The row index of the changed panel cell, so the computed total lands in the same
                // "entryentity1" row.
                int rowIndex = changeArr[0].getRowIndex();
                setPanelsumhours(panelnumber,model,rowIndex);
                break;
            case "processtype":
                //委外工序、供应商交付：隐藏物料信息（物料、辅助属性、BOM版本、配置单版本），设置计量单位为必填
                String processtype = (String) model.getValue("processtype");
                if ("D".equals(processtype) || "E".equals(processtype)) {
                    BasedataEdit materialEdit = this.getView().getControl("material");
                    BasedataEdit materialgroupEdit = this.getView().getControl("materialgroup");
                    view.setVisible(Boolean.FALSE, new String[]{"material"});
                    view.setVisible(Boolean.FALSE, new String[]{"materialname"});// 设置物料名称为不可见
                    view.setVisible(Boolean.FALSE, new String[]{"model"});// 设置物料型号为不可见
                    view.setVisible(Boolean.FALSE, new String[]{"auxproperty"});// 设置辅助属性为不可见
                    view.setVisible(Boolean.FALSE, new String[]{"bomversion"});// 设置BOM版本为不可见
                    view.setVisible(Boolean.FALSE, new String[]{"bomtype"});// 设置配置单版本为不可见
                    view.setEnable(Boolean.TRUE, new String[]{"unit"});
                    BasedataEdit unitEdit = (BasedataEdit) view.getControl("unit");
                    unitEdit.setCaption(new LocaleString(ResManager.loadKDString("默认计量单位", "WorkCardRouteEditPlugin_0", "bd-mpdm-formplugin", new Object[0]))); // 设置标题
                    view.setVisible(Boolean.FALSE, new String[]{"materialgroup"});
                    // These writes raise further change events, but none of these keys has a case
                    // in this switch, so they end there.
                    model.setValue("material", null);
                    model.setValue("auxproperty", null);
                    model.setValue("bomversion", null);
                    model.setValue("materialgroup", null);
                    materialEdit.setMustInput(false);
                    materialgroupEdit.setMustInput(false);
                    unitEdit.setMustInput(true);
                }
                break;
            case "processgroup3":
                // Each change is mapped through "row3" to its source row. A null new value is
                // skipped, so clearing a mirror cell leaves the source value in place, and a
                // "row3" of -1 stops the remaining changes from being copied.
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject obj = (DynamicObject) changedata.getNewValue();
                    if (obj != null) {
                        row = (int) model.getValue("row3", changedata.getRowIndex());
                        if (row == -1) {
                            break;
                        }
                        model.setValue("processgroup", obj, row);
                    }
                }
                break;
            case "professiona3":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject obj = (DynamicObject) changedata.getNewValue();
                    if (obj != null) {
                        row = (int) model.getValue("row3", changedata.getRowIndex());
                        if (row == -1) {
                            break;
                        }
                        model.setValue("professiona", obj, row);
                    }
                }
                break;
            case "workstation3":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    DynamicObject obj = (DynamicObject) changedata.getNewValue();
                    if (obj != null) {
                        row = (int) model.getValue("row3", changedata.getRowIndex());
                        if (row == -1) {
                            break;
                        }
                        model.setValue("workstation", obj, row);
                    }
                }
                break;
            case "standardhours3":
                // Unlike the basedata cases, the new value is copied even when null, so clearing
                // mirror hours also clears the source hours.
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    row = (int) model.getValue("row3", changedata.getRowIndex());
                    if (row == -1) {
                        break;
                    }
                    model.setValue("standardhours", changedata.getNewValue(), row);
                }
                break;
            case "customhours3":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    row = (int) model.getValue("row3", changedata.getRowIndex());
                    if (row == -1) {
                        break;
                    }
                    model.setValue("customhours", changedata.getNewValue(), row);
                }
                break;
            // Here the change row is checked directly and "row3" selects the matching row in
            // "processentry" and makes it the current row, so the default activity goes under it.
            case "workcenter3":
                for (int i = 0; i < changeArr.length; i++) {
                    ChangeData changedata = changeArr[i];
                    row = changedata.getRowIndex();
                    if (row == -1) {
                        break;
                    }
                    EntryGrid entryGrid = this.getView().getControl("processentry");
                    entryGrid.selectRows((int) model.getValue("row3", row));
                    model.setEntryCurrentRowIndex("processentry", (int) model.getValue("row3", row));
                    //判断活动信息是否为空
                    DynamicObjectCollection actcollention = model.getEntryEntity("actentryentity");
                    // A default row is added only when a work center is set and the activity entry
                    // of the now-current process row is empty, so existing activities are never
                    // replaced. The activity and formula ids written are preset constants.
                    if (changedata.getNewValue() != null) {
                        if (actcollention == null || actcollention.isEmpty()) {
                            int rowNumber = model.createNewEntryRow("actentryentity");
                            model.setValue("activity", 1253659859950239744l, rowNumber);
                            model.setValue("standardformula", 1001265111022772224l, rowNumber);
                            model.setValue("standardformula1", 1004164543855059968l, rowNumber);
                        }
                    }
                }break;
        }
    }

    /**
     * Runs before the model is bound to the view, so visibility set here is in place on first
     * display. The route entity reloads three entries from its linked card. Any other entity
     * reapplies the card-type rules, because the view does not keep them between loads.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        String entityNumber = getModel().getDataEntityType().getName();
        //判断引用 作业卡路线属性 单据状态
        if (!entityNumber.equals("mpdm_workcardroute")) {
            long id=(Long) this.getModel().getDataEntity().getPkValue();
            // A record that came from the database has its card type locked, while a new record
            // keeps it editable, so the type can only be chosen before the first save.
            boolean fromDatabase = getModel().getDataEntity().getDataEntityState().getFromDatabase();
            if(fromDatabase) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"cardtype"});
            }else{
                this.getView().setEnable(Boolean.TRUE, new String[]{"cardtype"});
            }
            //作业卡类型为空，直接返回
            DynamicObject cardtype = (DynamicObject) getModel().getValue("cardtype");
            if (cardtype == null){
                return;
            }
            //设置字段可见与否
            DynamicObject worktypectrl = cardtype.getDynamicObject("worktypectrl");
            showDataWithCardType(getModel(), getView(), worktypectrl);
            //设置工序控制字段、工序相关基础资料的可用性
            setProcessTypeInfo(cardtype, getModel());
        }
        //作业卡路线：根据选择的作业卡，加载资料、板数及作业页数据
        if (entityNumber.equals("mpdm_workcardroute")) {
            Object cardid = getModel().getValue("cardid");
            // A missing "cardid", or "0", means no linked card; the three entries then keep what
            // the model already holds.
            if (cardid != null && !"0".equals(cardid.toString())) {
                // Each collection that is present replaces its matching entry through the show
                // methods, which delete the existing rows first; an absent collection leaves its
                // entry untouched.
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(Long.valueOf(cardid.toString()), "mpdm_mrocardroute");
                if (loadSingle != null) {
                    DynamicObjectCollection relentryentity1 = loadSingle.getDynamicObjectCollection("relentryentity1");
                    if (relentryentity1 != null) {
                        showDocData(getModel(), relentryentity1);
                    }
                    DynamicObjectCollection entryentity1 = loadSingle.getDynamicObjectCollection("entryentity1");
                    if (entryentity1 != null) {
                        showPanelData(getModel(), entryentity1);
                    }
                    DynamicObjectCollection entryentity2 = loadSingle.getDynamicObjectCollection("entryentity2");
                    if (entryentity2 != null) {
                        showPageJobData(getModel(), entryentity2);
                    }
                }
            }
        }
    }

    //页面数据加载后，设置默认选中工序详情第一行
    @Override
    public void afterLoadData(EventObject e) {
        int count = getModel().getEntryRowCount("entryentity");
        if (count > 0){
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            this.getModel().setEntryCurrentRowIndex("entryentity", 0);
            entryGrid.selectRows(0, true);
            // showData writes into "processentry1" by row index and never creates rows, so it runs
            // only when the mirror grid already has rows.
            count = getModel().getEntryRowCount("processentry1");
            if(count > 0){
                showData(getModel(), entryGrid.getSelectRows()[0]);
            }
        }
    }

    /**
     * Refreshes the mirror grid for the first selected row. The key check limits the work to
     * "entryentity", and the same row-count guard as afterLoadData applies.
     */
    public void entryRowClick(RowClickEvent evt) {
        //只需要处理工序子单据体
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        IDataModel model = this.getModel();
        if(StringUtils.equals("entryentity",entryGrid.getKey()) && entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length>0){
            int count = model.getEntryRowCount("processentry1");
            if (count > 0){
                showData(model,entryGrid.getSelectRows()[0]);
            }
        }
    }

    public void beforeClick(BeforeClickEvent evt){
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IFormView view = this.getView();
    }

    /**
     * Walks every "processentry" row and takes its parent from "parent1", or from "parent" when
     * blank. Rows whose parent string equals the selected row's "processseq" are copied into
     * consecutive "processentry1" rows from 0, with the source index in "row3". Example: with
     * "processseq" "20" and parents "20" at rows 1 and 4, mirror row 0 gets row3 = 1 and mirror
     * row 1 gets row3 = 4. The writes sit between beginInit and endInit, and updateView then
     * redraws the grid.
     */
    @SuppressWarnings("all")
    public void showData(IDataModel model,int selectRow) {
        //把被选中行的工序的所有 组别 专业 工位 标准工时 自定义工时 给给下面子单据体对应行数
        int count = model.getEntryRowCount("processentry");
        AbstractFormDataModel modelData =(AbstractFormDataModel)this.getModel();
        modelData.beginInit();
        int row = 0;
        for (int i = 0; i < count; i++) {
            Object value = model.getValue("parent1", i);
            if (StringUtils.isBlank(value)){
                value = model.getValue("parent", i);
            }
            if (model.getValue("processseq",selectRow).equals(value.toString())){
                //组别
                if (model.getValue("processgroup", i) != null) {
                    // Basedata values are copied as primary keys. A null source writes null, so a
                    // value left by a previously shown process does not stay in that mirror row.
                    model.setValue("processgroup3", ((DynamicObject) model.getValue("processgroup", i)).getPkValue(), row);
                } else {
                    model.setValue("processgroup3", null, row);
                }
                //专业
                if (model.getValue("professiona", i) != null) {
                    model.setValue("professiona3", ((DynamicObject) model.getValue("professiona", i)).getPkValue(), row);
                } else {
                    model.setValue("professiona3", null, row);
                }
                //工位
                if (model.getValue("workstation", i) != null) {
                    model.setValue("workstation3", ((DynamicObject) model.getValue("workstation", i)).getPkValue(), row);
                } else {
                    model.setValue("workstation3", null, row);
                }
                model.setValue("standardhours3", model.getValue("standardhours", i), row);
                model.setValue("customhours3", model.getValue("customhours", i), row);
                model.setValue("row3", i, row);
                row ++;
            }
        }
        modelData.endInit();
        this.getView().updateView("processentry1");
    }

    /**
     * After save, submit or audit, selectRow restores the selected "entryentity" row and refills
     * the mirror grid; other operation keys do nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey =e.getOperateKey();
        switch (operateKey){
            case "save":
            case "submit":
            case "audit":
                selectRow();
                break;
        }

    }

    /**
     * With nothing selected, falls back to row 0; otherwise keeps the first selected row. Unlike
     * afterLoadData, it calls showData without checking that "processentry1" has rows.
     */
    private void selectRow(){
        int count = getModel().getEntryRowCount("entryentity");
        if (count > 0){
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            if (entryGrid.getSelectRows().length == 0){
                this.getModel().setEntryCurrentRowIndex("entryentity", 0);
                entryGrid.selectRows(0);
                showData(this.getModel(),0);
            }else{
                this.getModel().setEntryCurrentRowIndex("entryentity", entryGrid.getSelectRows()[0]);
                entryGrid.selectRows(entryGrid.getSelectRows()[0]);
                showData(this.getModel(),entryGrid.getSelectRows()[0]);
            }
        }
    }

    /**
     * Only the "panelinfo" tab key does any work. On the route entity with a linked card, each
     * switch to it deletes and reloads the panel rows, so unsaved edits to "entryentity1" are
     * replaced by the stored card's rows.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String tabKey = event.getTabKey();
        IFormView view = this.getView();
        Object cardid = getModel().getValue("cardid");
        EntryGrid entryGrid = view.getControl("processentry1");
        String entityNumber = getModel().getDataEntityType().getName();
        switch (tabKey) {
            case "panelinfo":
                //机台板数--关联板数板号
                if (entityNumber.equals("mpdm_workcardroute") && cardid != null && !"0".equals(cardid.toString())) {
                    DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(Long.valueOf(cardid.toString()),
                            "mpdm_mrocardroute");
                    if (loadSingle != null) {
                        DynamicObjectCollection entryentity1 = loadSingle.getDynamicObjectCollection("entryentity1");
                        if (entryentity1 != null) {
                            showPanelData(getModel(), entryentity1);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Rebuilds "relentryentity1" as one new row per source row, numbered from 0 in a
     * TableValueSetter and created in one batch call. A missing document type is stored as 0
     * rather than null.
     */
    public void showDocData(IDataModel model, DynamicObjectCollection relentryentity1) {
        //清空原有资料单据数据
        model.deleteEntryData("relentryentity1");
        AbstractFormDataModel modelData = (AbstractFormDataModel)this.getModel();
        modelData.beginInit();
        int row = 0;
        TableValueSetter vs = new TableValueSetter();
        for (DynamicObject rows : relentryentity1) {
            vs.set("doctype", rows.get("doctype") == null ? 0l : rows.getDynamicObject("doctype").getPkValue(), row);
            vs.set("docnum", rows.get("docnum"), row);
            vs.set("docversion", rows.get("docversion"), row);
            vs.set("docsecltion", rows.get("docsecltion"), row);
            vs.set("docpart", rows.get("docpart"), row);
            vs.set("docparagraph", rows.get("docparagraph"), row);
            vs.set("docpagenum", rows.get("docpagenum"), row);
            vs.set("docattachment", rows.get("docattachment"), row);
            vs.set("docremark", rows.get("docremark"), row);
            row ++;
        }
        modelData.batchCreateNewEntryRow("relentryentity1", vs);
        modelData.endInit();
        this.getView().updateView("relentryentity1");
    }

    /**
     * Same delete-then-batch-create pattern as showDocData, for the panel entry; despite the
     * parameter name, the collection holds panel rows. A missing panel number becomes 0.
     */
    public void showPanelData(IDataModel model, DynamicObjectCollection relentryentity1) {
        //清空原有板数数据
        model.deleteEntryData("entryentity1");
        AbstractFormDataModel modelData = (AbstractFormDataModel)this.getModel();
        modelData.beginInit();
        int row = 0;
        TableValueSetter vs = new TableValueSetter();
        for (DynamicObject rows : relentryentity1) {
            vs.set("panelnumber", rows.get("panelnumber") == null ? 0l : rows.getDynamicObject("panelnumber").getPkValue(), row);
            vs.set("panelsumhours", rows.get("panelsumhours"), row);
            row ++;
        }
        modelData.batchCreateNewEntryRow("entryentity1", vs);
        modelData.endInit();
        this.getView().updateView("entryentity1");
    }

    /**
     * Same rebuild pattern for "entryentity2", with the job description split in two.
     * "jobdesc_tag" always gets the full text and "jobdesc" at most 255 characters; for example, a
     * 300-character text puts characters 0 to 254 in "jobdesc" and all 300 in the tag.
     */
    public void showPageJobData(IDataModel model, DynamicObjectCollection relentryentity1) {
        //清空原有作业页数据
        model.deleteEntryData("entryentity2");
        AbstractFormDataModel modelData = (AbstractFormDataModel)this.getModel();
        modelData.beginInit();
        int row = 0;
        TableValueSetter vs = new TableValueSetter();
        for (DynamicObject rows : relentryentity1) {
            vs.set("jobpage", rows.get("jobpage"), row);
            //控制作业内容（非文本）’字段，根据文本类字段长度，设置对应字段长度
            String jobdesc = (String) rows.get("jobdesc");
            vs.set("jobdesc_tag", jobdesc, row);
            if(jobdesc.length()>255){
                vs.set("jobdesc", jobdesc.substring(0,255), row);
            }else{
                vs.set("jobdesc", jobdesc, row);
            }
            row ++;
        }
        modelData.batchCreateNewEntryRow("entryentity2", vs);
        modelData.endInit();
        this.getView().updateView("entryentity2");
    }

    /**
     * Loads the control scheme from cache and asks WorkcardDataInfoUtils for its fields as a map
     * keyed by scheme id string, then by control-type code, down to sets of field paths. Each
     * non-empty set is applied by setWorkCardFiledView. A null scheme, a missing record or an
     * empty map leaves the view unchanged.
     */
    public void showDataWithCardType(IDataModel model, IFormView view, DynamicObject worktypectrl) {
        //作业控制方案为空，直接返回
        if (worktypectrl == null) {
            return;
        }
        //查询作业控制方案信息
        DynamicObject typectrl = BusinessDataServiceHelper.loadSingleFromCache(worktypectrl.getPkValue(), "mpdm_worktypectrl");
        if (typectrl != null) {

            // A one-element set, because the helper takes a set of scheme ids.
            Set<Long> worktypectrlIdSet = new HashSet<>(16);
            Long typeId = (Long) typectrl.getPkValue();
            worktypectrlIdSet.add(typeId);
            //获取作业控制方案中字段信息
            Map<String, Map<String, Set<String>>> fieldMap = WorkcardDataInfoUtils.getWorktypectrlField(worktypectrlIdSet, model.getDataEntityType().getName());
            if (fieldMap == null || fieldMap.isEmpty()) {
                return;
            }
            Map<String, Set<String>> typeMap = fieldMap.get(typeId.toString());
            //设置控制字段的必填及可见信息
            for (Map.Entry<String, Set<String>> map : typeMap.entrySet()) {
                String key = map.getKey();
                Set<String> value = map.getValue();
                if (value != null && !value.isEmpty()) {
                    setWorkCardFiledView(view, key, value);
                }
            }
        }
    }

    /**
     * Reduces each field path to its last segment for paths of one to three segments, so
     * "entryentity.material" becomes "material"; a path with four or more segments is used whole.
     * Type "1" makes the field required, "3" hides it and "4" shows it, and any other code is
     * ignored. Only controls that are FieldEdit instances are handled. "cardhourtype" is skipped
     * because setProcessTypeInfo sets it from the process type.
     */
    private void setWorkCardFiledView(IFormView view, String type, Set<String> fieldSet) {
        for (String field : fieldSet) {
            //获取需要处理的字段
            String[] split = field.split("\\.");
            switch (split.length) {
                case 1:
                    field = split[0];
                    break;
                case 2:
                    field = split[1];
                    break;
                case 3:
                    field = split[2];
                    break;
            }
            if ("cardhourtype".equals(field)) {
                continue;
            }
            Control control = this.getView().getControl(field);
            if (control instanceof FieldEdit) {
                FieldEdit cellEdit = (FieldEdit) control;
                if (cellEdit == null) {
                    continue;
                }
                switch (type) {
                    //1：必填字段
                    case "1":
                        cellEdit.setMustInput(true);
                        break;
                    //3：隐藏字段
                    case "3":
                        cellEdit.setVisible("", false);
                        //物料字段特殊处理，设置可见性后需要同时设置物料型号和物料名称
                        if ("material".equals(field)) {
                            this.getView().setVisible(Boolean.FALSE, new String[]{"model", "materialname"});
                        }
                        break;
                    //4：显示字段
                    case "4":
                        cellEdit.setVisible("", true);
                        //物料字段特殊处理，设置可见性后需要同时设置物料型号和物料名称
                        if ("material".equals(field)) {
                            this.getView().setVisible(Boolean.TRUE, new String[]{"model", "materialname"});
                        }
                        break;
                }
            }
        }
    }

    /**
     * The route entity never prompts about unsaved changes on close. Other entities prompt only
     * while "status" is "A"; any other status closes without a check.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e){
        String entityNumber = getModel().getDataEntityType().getName();
        if (entityNumber.equals("mpdm_workcardroute")) {
            e.setCheckDataChange(false);
        }else {
            String billStatus = (String)this.getModel().getValue("status");
            if (!StringUtils.equals("A", billStatus)) {
                e.setCheckDataChange(false);
            }
        }
    }

    /**
     * For process types "C", "D" and "E", sets the unit to a preset id and hides the material,
     * model and material name fields; "D" also makes material type required. "cardhourtype" is
     * shown and required only for "C". The final write copies the type into the form's
     * "processtype" field, which is the value the "processtype" case of propertyChanged reads.
     */
    private void setProcessTypeInfo(DynamicObject cardtype, IDataModel model) {
        String type = cardtype.getString("processtype");
        //判断是否是C\D\E类型产生工序
        Set<String> processtypeSet = Sets.newHashSet("C", "D", "E");
        if (processtypeSet.contains(type)) {
            model.setValue("unit", 10l);
            //若工序控制为委外工序，则设置物料类别必填
            if ("D".equals(type)){
                BasedataEdit materialtype = this.getView().getControl("materialtype");
                materialtype.setMustInput(true);
            }
            this.getView().setVisible(Boolean.FALSE, new String[]{"material","model","materialname"});
        }
        //设置工时类型字段的可见及必填
        FieldEdit cardhourtype = this.getView().getControl("cardhourtype");
        if ("C".equals(type)) {
            cardhourtype.setVisible("", true);
            cardhourtype.setMustInput(true);
        } else {
            cardhourtype.setVisible("", false);
            cardhourtype.setMustInput(false);
        }
        model.setValue("processtype", type);
    }

    /**
     * 板数工时汇总 = 板数对应的工时类型为机时或人时
     */
    private void setPanelsumhours(DynamicObject panelnumber, IDataModel model,int rowIndex) {
        DynamicObject paneldef = BusinessDataServiceHelper.loadSingleFromCache(panelnumber.getPkValue(),
                "mpdm_paneldef");
        if (paneldef != null) {
            DynamicObjectCollection paneltimes = paneldef.getDynamicObjectCollection("paneltimes");
            // Sums "workhours" over the panel's time rows whose group has "paneltimetype" "A" or
            // "B"; rows without a group are skipped. Example: 2.5 (A), 1.0 (B) and 3.0 (C) give
            // 3.5. With no matching rows zero is written, and nothing is written when the panel
            // record is not found.
            BigDecimal totalhours = BigDecimal.ZERO;
            for (DynamicObject row: paneltimes) {
                DynamicObject progroup = row.getDynamicObject("progroup");
                if (progroup != null){
                    String paneltimetype = progroup.getString("paneltimetype");
                    if ("A".equals(paneltimetype) || "B".equals(paneltimetype)) {
                        totalhours = totalhours.add(row.getBigDecimal("workhours"));
                    }
                }
            }
            model.setValue("panelsumhours",totalhours,rowIndex);
        }
    }

    /**
     * Only the business control button is handled. It opens the "mpdm_businesscontrol" list as a
     * modal, filtered to rows with "enable" equal to "1", and registers a close callback whose
     * action id is the button key.
     */
    @Override
    @SuppressWarnings("all")
    public void click(EventObject event) {
        super.click(event);
        if (event == null) {
            return;
        }
        //获取当前点击的控件名
        Object srcObj = event.getSource();
        Control srcC = srcObj instanceof Control ? (Control) srcObj : null;
        String srcKey = srcC == null ? null : srcC.getKey();

        //获取视图
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }

        //判断点击按钮的标识，获取需处理的数据
        if (kd.bos.util.StringUtils.isBlank(srcKey)) {
            return;
        }
        //点击经营控制时，弹出已启用的经营控制列表供选择
        if (KEY_BUSINESSCONTROL.equalsIgnoreCase(srcKey)) {
            ListShowParameter formShowParameter=ShowFormHelper.createShowListForm("mpdm_businesscontrol", false, 2);
            OpenStyle openStyle = formShowParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
            ListShowParameter listShowPrams =
                formShowParameter instanceof kd.bos.list.ListShowParameter ? (ListShowParameter) formShowParameter
                    : null;
            if (listShowPrams == null) {
                return;
            }
            ListFilterParameter listParams = listShowPrams.getListFilterParameter();
            // The filter is added to the list parameter's own filter list before showForm, so the
            // list opens already restricted.
            listParams.getQFilters().add(new QFilter("enable", "=", "1"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, srcKey));
            fv.showForm(formShowParameter);
        }
    }

    /**
     * Acts only when the action id and a non-empty row selection are both returned. For the
     * business control action, the first selected row's number is written into the field, so any
     * further selected rows are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event == null) {
            return;
        }

        //获取视图
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return;
        }
        String actID = event.getActionId();
        Object retDataObj = event.getReturnData();
        if (kd.bos.util.StringUtils.isEmpty(actID) || retDataObj==null) {
            return;
        }
        ListSelectedRowCollection retLMap = retDataObj instanceof ListSelectedRowCollection ? (ListSelectedRowCollection) retDataObj : null;
        if (retLMap == null || retLMap.isEmpty()) {
            return;
        }
        //回填所选经营控制的编码
        if (KEY_BUSINESSCONTROL.equalsIgnoreCase(actID)) {
            // Writes the selected record's number, not its primary key, so the field holds the
            // code text.
            dm.setValue(KEY_BUSINESSCONTROL,retLMap.get(0).getNumber());
        }
    }


}

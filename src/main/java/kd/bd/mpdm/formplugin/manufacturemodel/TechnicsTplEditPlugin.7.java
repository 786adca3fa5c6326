package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.AppParameterPurHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 工艺路线模板插件
 *
 */
public class TechnicsTplEditPlugin extends AbstractBillPlugIn implements TabSelectListener, BeforeF7SelectListener, RowClickEventListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fileName = evt.getProperty().getName();
        int rowIndex = evt.getRow();
        if ("processroute".equals(fileName)) {
            // The route chooser stays closed until the order line number is filled; both null and
            // an empty string count as missing.
            if (getModel().getValue("manufactureorderseq") == null || "".equals(getModel().getValue("manufactureorderseq").toString())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先填写”%s行号“。", "TechnicsTplEditPlugin_101", "bd-mpdm-formplugin",new Object[0]), getOrderBillName()));
                evt.setCancel(true);
                return;
            }
            //工序工艺路线
            QFilter qFilter = new QFilter("processtype", "=", "A");
            // Throws a NullPointerException when the header material is empty, since only the
            // order line number is checked first.
            QFilter qFilter1 = new QFilter("material.id", "=", ((DynamicObject)this.getModel().getValue("material")).getPkValue());
            QFilter qFilter2 = new QFilter("processtype", "=", "C");
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // The list shows routes whose processtype is A and whose material matches the header
            // material, plus every route of type C whatever its material; the or binds last, so it
            // reads (A and material) or C.
            showParameter.getListFilterParameter().getQFilters().add(qFilter.and(qFilter1).or(qFilter2));
        } else if ("actstandardformula".equals(fileName) || "actminformula".equals(fileName) || "actstandardformula1".equals(fileName) || "actminformula1".equals(fileName)) {
            // The formula choosers are narrowed to the process stage of the same entry row only
            // when that row has a stage; otherwise the list is left unfiltered.
            if (null != this.getModel().getValue("processstage", rowIndex)){
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter filter = new QFilter("processstage", "=", this.getModel().getValue("processstage", rowIndex));
                formShowParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }else if ("purchasegroup6".equals(fileName)){
            // The purchase group chooser stays closed until a purchase organization is chosen.
            if(isNull(getModel().getValue("purchaseorg6"))){
                this.getView().showTipNotification(ResManager.loadKDString("请先填写”采购组织“。","TechnicsTplEditPlugin_38", "bd-mpdm-formplugin",new Object[0]));
                evt.setCancel(true);
                return;
            }
        }else if ("purchaseperson6".equals(fileName)) {}
        else if ("schresource".equals(fileName)) {}
        else if ("entrymaterial6".equals(fileName)) {}
        else if ("oprworkcenter4".equals(fileName)) {}
        else if ("oprorg4".equals(fileName)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Only one organization can be picked at a time.
            formShowParameter.setMultiSelect(false);
        } else if ("supplier6".equals(fileName)) {
            //供应商按业务职能过滤
            QFilter qFilter = QFilter.like("bizfunction", "1");
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // setFilter replaces the list filter, unlike the other branches, which add to the
            // filters already present.
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if ("purchaser6".equals(fileName)) {
            //采购员根据采购组织过滤
            DynamicObject purchaseorg6 = (DynamicObject) this.getModel().getValue("purchaseorg6");
            // With no purchase organization the helper receives 0 as the organization id, together
            // with the current user.
            Long purchaseOrgPK = 0L;
            if (purchaseorg6 != null) {
                purchaseOrgPK = purchaseorg6.getLong("id");
            }
            List<QFilter> supplierQFilter = AppParameterPurHelper.getSupplierQFilter(purchaseOrgPK, RequestContext.get().getCurrUserId());
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().addAll(supplierQFilter);
        }

    }

    /***
     * 按钮控件点击（前）事件
     *
     * @param evt:点击事件
     * */
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        boolean isXmanftech = "sfc_xmanftech".equals(this.getModel().getDataEntityType().getName());
        List<Map<String, Object>> maplist = new ArrayList<>();
        if ("processreference".equals(fieldKey)) {
            EntryGrid entryGrid = this.getView().getControl("proentryentity");
            // Reads the first selected row of the sequence grid; with no row selected this index
            // lookup throws.
            int row = entryGrid.getSelectRows()[0];
            DynamicObjectCollection rowCount = model.getEntryEntity("proentryentity");
            // Every sequence row must have a number and a name before the chooser opens; the first
            // blank one stops the click, and its message shows the one-based row, so index 0 is
            // reported as row 1.
            for (int i = 0; i < rowCount.size(); i++) {
                DynamicObject object = (DynamicObject) rowCount.get(i);
                String processSeq = object.getString("processseq");
                String name = object.getString("processseqname");
                String type = object.getString("processseqtype");
                if (StringUtils.isBlank(processSeq)) {
                    String tipNotification = String.format(ResManager.loadKDString("“工序序列”分录第%s行“序列号”不能为空。",
                            "TechnicsTplEditPlugin_102",
                            "bd-mpdm-formplugin", new Object[0]), i + 1);
                    view.showTipNotification(tipNotification);
                    return;
                }
                if (StringUtils.isBlank(name)) {
                    String tipNotification = String.format(ResManager.loadKDString("“工序序列”分录第%s行“序列名称”不能为空。",
                            "TechnicsTplEditPlugin_103",
                            "bd-mpdm-formplugin", new Object[0]), i + 1);
                    view.showTipNotification(tipNotification);
                    return;
                }
                //排除选中行和非工序序列行
                if ((row + 1) != NumberUtils.toInt(processSeq) && !"B".equals(type)) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("processseq", processSeq);
                    map.put("processseqname", name);
                    //添加工序序列类型
                    map.put("processseqtype", type);
                    maplist.add(map);
                }
            }
            Map<String, Object> params = new HashMap<>();
            params.put("row", row);
            //关联了工艺路线时，改用其工序序列作为可选项
            if (isXmanftech && model.getValue("promanftechid", row) != null) {
                maplist.clear();
                DynamicObject object = (DynamicObject) model.getValue("promanftechid", row);
                QFilter filter = new QFilter("id", "=", object.getPkValue());
                DynamicObject single = BusinessDataServiceHelper.loadSingle("sfc_manftech",
                        "id,processseq,processseqname,processseqtype", new QFilter[]{filter});
                // loadSingle returns null when no route matches the id, and this line would then
                // throw.
                DynamicObjectCollection dynamicObjectCollection = single.getDynamicObjectCollection("proentryentity");
                dynamicObjectCollection.forEach(x -> {
                    if (!"B".equals(x.getString("processseqtype"))) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("processseq", x.getString("processseq"));
                        map.put("processseqname", x.getString("processseqname"));
                        //添加工序序列类型
                        map.put("processseqtype", x.getString("processseqtype"));
                        maplist.add(map);
                    }
                });
            }
            params.put("list", maplist);
            params.put("formId", "mpdm_dataselect_opr");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The value picked is handed back to queryProcessSeq, and the row stored in params
            // tells it which row to fill.
            showParameter.setCloseCallBack(new CloseCallBack(this, "queryProcessSeq"));
            view.showForm(showParameter);
        } else if ("processoutput".equals(fieldKey)) {
            EntryGrid entryGrid = this.getView().getControl("proentryentity");
            int row = entryGrid.getSelectRows()[0];
            DynamicObjectCollection rowCount = model.getEntryEntity("oprentryentity");
            String value = (String) model.getValue("processreference", row);
            // A reference sequence must be chosen first; the operations offered are the ones whose
            // parent sequence equals it.
            if (org.apache.commons.lang3.StringUtils.isBlank(value)) {
                view.showTipNotification(ResManager.loadKDString("请先填写“参照序列”。", "TechnicsTplEditPlugin_47",
                        "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            for (int i = 0; i < rowCount.size(); i++) {
                DynamicObject object = (DynamicObject) rowCount.get(i);
                if (value.equals(object.getString("oprparent"))) {
                    // An operation under that sequence without an operation number stops the whole
                    // chooser rather than being skipped.
                    if (StringUtils.isEmpty(object.getString("oprno"))) {
                        String tipNotification = String.format(ResManager.loadKDString("工序序列：%s下的工序号不能为空。", "TechnicsTplEditPlugin_104",
                                "bd-mpdm-formplugin", new Object[0]), value);
                        view.showTipNotification(tipNotification);
                        return;
                    }
                    maplist.add(buildViewList(object, value));
                }
            }
            // On the sfc_xmanftech form an empty local list is allowed, because the linked route
            // may still supply the operations below.
            if (maplist.isEmpty() && !isXmanftech) {
                // The sequence is formatted into the text before the resource lookup, so the
                // lookup key includes the sequence value.
                view.showTipNotification(ResManager.loadKDString(String.format("请录入序列[%s]的工序分录。", model.getValue("processreference", row)),
                        "TechnicsTplEditPlugin_105",
                        "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("row", row);
            //关联了工艺路线时，改用其参照序列下的工序作为可选项
            if (isXmanftech && model.getValue("promanftechid", row) != null) {
                maplist.clear();
                DynamicObject object = (DynamicObject) model.getValue("promanftechid", row);
                QFilter filter = new QFilter("id", "=", object.getPkValue());
                // The second filter narrows the loaded operations to the reference sequence; the
                // loop repeats that check on each entry row.
                QFilter filter1 = new QFilter("oprentryentity.oprparent", "=", value);
                DynamicObject single = BusinessDataServiceHelper.loadSingle("sfc_manftech",
                        "id,oprparent,oprno,oproperation,oprdescription,oprworkcenter,oprplanbegintime,oprplanfinishtime",
                        new QFilter[]{filter, filter1});
                DynamicObjectCollection collection = single.getDynamicObjectCollection("oprentryentity");
                collection.forEach(x -> {
                    if (value.equals(x.getString("oprparent"))) {
                        maplist.add(buildViewList(x, value));
                    }
                });
            }
            params.put("list", maplist);
            params.put("formId", "mpdm_dataselect_operation");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The output chooser reports back through queryOutput; the input chooser below builds
            // the same list but reports through queryInput.
            showParameter.setCloseCallBack(new CloseCallBack(this, "queryOutput"));
            view.showForm(showParameter);
        } else if ("processinput".equals(fieldKey)) {
            // Same steps as the output branch, differing only in the callback key.
            EntryGrid entryGrid = this.getView().getControl("proentryentity");
            int row = entryGrid.getSelectRows()[0];
            DynamicObjectCollection rowCount = model.getEntryEntity("oprentryentity");
            String value = (String) model.getValue("processreference", row);
            if (org.apache.commons.lang3.StringUtils.isBlank(value)) {
                view.showTipNotification(ResManager.loadKDString("请先填写“参照序列”。", "TechnicsTplEditPlugin_47",
                        "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            for (int i = 0; i < rowCount.size(); i++) {
                DynamicObject object = (DynamicObject) rowCount.get(i);
                if (value.equals(object.getString("oprparent"))) {
                    if (StringUtils.isEmpty(object.getString("oprno"))) {
                        String tipNotification = String.format(ResManager.loadKDString("工序序列：%s下的工序号不能为空。", "TechnicsTplEditPlugin_104",
                                "bd-mpdm-formplugin", new Object[0]), value);
                        view.showTipNotification(tipNotification);
                        return;
                    }
                    maplist.add(buildViewList(object, value));
                }
            }
            if (maplist.isEmpty() && !isXmanftech) {
                view.showTipNotification(ResManager.loadKDString(String.format("请录入序列[%s]的工序分录。", model.getValue("processreference", row)),
                        "TechnicsTplEditPlugin_105",
                        "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("row", row);
            //关联了工艺路线时，改用其参照序列下的工序作为可选项
            if (isXmanftech && model.getValue("promanftechid", row) != null) {
                maplist.clear();
                DynamicObject object = (DynamicObject) model.getValue("promanftechid", row);
                QFilter filter = new QFilter("id", "=", object.getPkValue());
                QFilter filter1 = new QFilter("oprentryentity.oprparent", "=", value);
                DynamicObject single = BusinessDataServiceHelper.loadSingle("sfc_manftech",
                        "id,oprparent,oprno,oproperation,oprdescription,oprworkcenter,oprplanbegintime,oprplanfinishtime",
                        new QFilter[]{filter, filter1});
                DynamicObjectCollection collection = single.getDynamicObjectCollection("oprentryentity");
                collection.forEach(x -> {
                    if (value.equals(x.getString("oprparent"))) {
                        maplist.add(buildViewList(x, value));
                    }
                });
            }
            params.put("list", maplist);
            params.put("formId", "mpdm_dataselect_operation");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "queryInput"));
            view.showForm(showParameter);
        }

    }

    /**
     * Builds one chooser row from an operation entry. A missing operation becomes 0L but a missing
     * work center becomes null, so the receiving form sees two different empty values.
     */
    private Map<String, Object> buildViewList(DynamicObject object, String value) {
        Map<String, Object> map = new HashMap<>();
        DynamicObject operationObject = object.getDynamicObject("oproperation");
        map.put("processseq", value);
        map.put("operationno", object.getString("oprno"));
        map.put("operation", operationObject == null ? 0L : operationObject.getPkValue());
        map.put("operationdesc", object.getString("oprdescription"));
        if (object.getDynamicObject("oprworkcenter") != null) {
            DynamicObject workObject = object.getDynamicObject("oprworkcenter");
            map.put("workcenter", workObject.getPkValue());
        } else {
            map.put("workcenter", null);
        }
        map.put("plantransfertime", object.getDate("oprplanbegintime"));
        map.put("planturnouttime", object.getDate("oprplanfinishtime"));
        return map;
    }

    /**
     * 分录行点击事件
     *
     * @param evt 行点击事件
     **/
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("proentryentity", entryGrid.getKey())) {
            if (entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length > 0) {
                int count = getModel().getEntryRowCount("oprentryentity1");
                if (count > 0) {
                    // When the detail list already holds operations of the selected sequence,
                    // judged by the first detail row's parent, nothing is reloaded, so a repeat
                    // click keeps any edits.
                    if (getModel().getValue("processseq", entryGrid.getSelectRows()[0]).equals(getModel().getValue("oprparent4", 0))) {
                        return;
                    }
                    showData(entryGrid.getSelectRows()[0]);
                } else {
                    showData(entryGrid.getSelectRows()[0]);
                }
            } else {
                // With no sequence selected the detail list is emptied.
                getModel().deleteEntryData("oprentryentity1");
            }
            // Each detail page is then pointed at the first operation, or at -1 when there is
            // none, so the pages show no stale row.
            int count = getModel().getEntryRowCount("oprentryentity1");
            if (count > 0) {
                showData(0, "planpage");
                showData(0, "reportpage");
                showData(0, "resourcepage");
                showData(0, "detailpage");
            } else {
                showData(-1, "planpage");
                showData(-1, "reportpage");
                showData(-1, "resourcepage");
                showData(-1, "detailpage");
            }
        } else if (StringUtils.equals("groentryentity", entryGrid.getKey())) {
            // The detail list is rebuilt from scratch from the operations of the selected groups;
            // with no group selected every operation is copied.
            getModel().deleteEntryData("oprentryentity1");
            int row = 0;
            int count = getModel().getEntryRowCount("oprentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            Set<Object> groprocessgroups = Arrays.stream(selectRows).mapToObj(x -> getModel().getValue("groprocessgroup", x)).collect(Collectors.toSet());

            AbstractFormDataModel modelData = (AbstractFormDataModel) getModel();
            // Rows are created between beginInit and endInit, so they are added without the usual
            // per-field change events; updateView then refreshes the grid.
            modelData.beginInit();
            TableValueSetter vs = new TableValueSetter();
            for (int i = 0; i < count; i++) {
                if (selectRows.length > 0) {
                    if (groprocessgroups.contains(getModel().getValue("oprprocessgroup", i))) {
                        // row counts only the copied rows, so each one lands at the next position
                        // in the detail list, not at its source index i.
                        vs = buildTableValueSetter(vs, i, row);
                        row++;
                    }
                } else {
                    vs = buildTableValueSetter(vs, i, row);
                    row++;
                }
            }
            modelData.batchCreateNewEntryRow("oprentryentity1", vs);
            modelData.endInit();
            getView().updateView("oprentryentity1");
        }
        //设置分录可编辑性
        setEntryEnable();
    }

    /**
     * 页签切换选中事件
     *
     * @param tabSelectEvent 页签切换事件
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The unit and quantity fields are made optional first, so they are required only on the
        // detail tabs below and not on the other tabs.
        String tabKey = tabSelectEvent.getTabKey();
        EntryGrid entryGrid = this.getView().getControl("oprentryentity1");
        int row = this.getModel().getEntryRowCount("oprentryentity1");
        BasedataEdit dataEdit = this.getView().getControl("headunit1");
        dataEdit.setMustInput(false);
        dataEdit = this.getView().getControl("operationunit1");
        dataEdit.setMustInput(false);
        TextEdit textText = this.getView().getControl("headqty1");
        textText.setMustInput(false);
        textText = this.getView().getControl("operationqty1");
        textText.setMustInput(false);
        textText = this.getView().getControl("basebatchqty1");
        textText.setMustInput(false);
        switch (tabKey) {
            case "oprpage":
                // The active tab is kept in the page cache so later handlers can tell which page
                // is showing.
                this.getPageCache().put("activeTab", tabKey);
                break;
            case "planpage":
            case "reportpage":
            case "resourcepage":
            case "outsourcingpage":
            case "detailpage":
                this.getPageCache().put("activeTab", tabKey);
                if (row > 0) {
                    // A selection of -1 is treated as no selection; in that case the first
                    // operation is selected in both the grid and the model before it is shown.
                    if (entryGrid.getSelectRows().length > 0 && entryGrid.getSelectRows()[0] != -1) {
                        showData(entryGrid.getSelectRows()[0], tabKey);
                    } else {
                        entryGrid.selectRows(0);
                        this.getModel().setEntryCurrentRowIndex("oprentryentity1", 0);
                        showData(0, tabKey);
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请先录入”工序列表“信息。",
                            "TechnicsTplEditPlugin_50", "bd-mpdm-formplugin", new Object[0]));
                    // With no operations, the page is still reset to -1 after the warning, so it
                    // shows no data left over from before.
                    showData(-1, tabKey);
                }
                dataEdit = this.getView().getControl("headunit1");
                dataEdit.setMustInput(true);
                dataEdit = this.getView().getControl("operationunit1");
                dataEdit.setMustInput(true);
                textText = this.getView().getControl("headqty1");
                textText.setMustInput(true);
                textText = this.getView().getControl("operationqty1");
                textText.setMustInput(true);
                textText = this.getView().getControl("basebatchqty1");
                textText.setMustInput(true);
                break;
            default:
        }

    }

}

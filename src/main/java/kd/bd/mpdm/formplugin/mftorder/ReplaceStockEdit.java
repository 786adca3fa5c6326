/*
 * Adds component substitution to a bill form whose "stockentry" grid holds component rows, where
 * child rows are linked to a parent row through pid and parentid. Clicking a row copies its
 * replace plan, priority and main-replace flag into three header fields. After "replacesetbtn",
 * the code checks the bill, then opens an mpdm_replaceplan list limited to plans whose main
 * materials and usage ratios match the selected rows. Closing that list inserts substitute child
 * rows that are effective on each row's demand date. "replacedelbtn" removes those children and
 * resets their parent rows. The page-cache keys isIgnoreChangeListenerReplace and
 * isIgnoreChangeMftstock are set to "true" around these programmatic writes and set back to
 * "false" afterwards.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @Description 组件替代编辑页签调整
 */
public class ReplaceStockEdit extends AbstractBillPlugIn implements RowClickEventListener {

    /**
     * Without this registration entryRowClick is never called, so the header fields would never
     * show the clicked row's substitution data.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("stockentry");
        entryGrid.addRowClickListener(this);
    }

    /**
     * 显示选中行替代信息
     */
    private void showEntryDetial(DynamicObject entryentity){
        // Set to "true" only while the header fields below are written, and reset to "false" at
        // the end, so any code reading this key can tell these writes from user edits.
        this.getPageCache().put("isIgnoreChangeListenerReplace", "true");
        IDataModel model = this.getModel();
        // Row values are copied only when a row entity exists and the grid has a selection; in
        // every other case the three header fields are cleared to null. The fields are editable
        // only while billstatus is "A".
        if (entryentity != null && getSelectEntryRowIndex() != -1) {
            if (StringUtils.equals(this.getModel().getValue("billstatus").toString(), "A"))
                setControlState(true);
            else{
                setControlState(false);
            }
            // Each header field mirrors the row field of the same stem: replaceplan to
            // replaceplanfield, priority to priorityfield, ismainreplace to ismainreplacefield.
            model.setValue("replaceplanfield", entryentity.get("replaceplan"));
            model.setValue("priorityfield", entryentity.get("priority"));
            model.setValue("ismainreplacefield", entryentity.get("ismainreplace"));
        }else{
            model.setValue("replaceplanfield", null);
            model.setValue("priorityfield", null);
            model.setValue("ismainreplacefield", null);
        }
        this.getPageCache().put("isIgnoreChangeListenerReplace", "false");
    }

    /**
     * 获取当前选中行下标
     * @return 下标
     */
    public int getSelectEntryRowIndex(){
        // Returns -1 when nothing is selected. When several rows are selected, only the first
        // index the grid reports counts, so the header shows that row.
        int currentEntryIndex = -1;
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * 设置控件是否可编辑
     * @param flag ture可编辑，false不可编辑
     */
    private void setControlState(boolean flag){
        // Turns editing of the three header mirror fields on or off together; the row-level fields
        // are not touched.
        this.getView().setEnable(flag, new String[]{"replaceplanfield","priorityfield","ismainreplacefield"});
    }

    /**
     * 添加分录事件-行点击
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only clicks on the stockentry grid are handled. The row is looked up at the first
        // selected index, not at the row the event names, and that row is then mirrored into the
        // header.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("stockentry", entryGrid.getKey())){
            DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry", getSelectEntryRowIndex());
            showEntryDetial(entryentity);
        }
    }

    /**
     * 分录按钮操作前事件
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Handles two operation keys. For "deleteentry" on om_componentlist or pom_mftstock, rows
        // that carry a replace plan cannot be deleted through the normal delete; they must go
        // through "replacedelbtn".
        FormOperate op = (FormOperate) e.getSource();
        if (StringUtils.equals("deleteentry", op.getOperateKey())) {
            if (StringUtils.equals(this.getModel().getDataEntityType().getName(), "om_componentlist")
                    || StringUtils.equals(this.getModel().getDataEntityType().getName(), "pom_mftstock")) {
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("stockentry");
                int[] selectRows = entryGrid.getSelectRows();
                // Row numbers are stored 1-based for the message: selected indexes 0 and 3, both
                // with plans, give "[1, 4]".
                List<Integer> errReplaceList = new ArrayList<>(selectRows.length);
                for (int j = 0; j < selectRows.length; j++) {
                    int i = selectRows[j];
                    if (this.getModel().getValue("replaceplan", i) != null) {
                        errReplaceList.add(i + 1);
                    }
                }
                if (!errReplaceList.isEmpty()) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录存在组件替代方案。", "ReplaceStockEdit_18", "bd-mpdm-formplugin"), errReplaceList.toString()));
                    e.cancel = true;
                    return;
                }
            }
        }
        // "replacedelbtn" runs its checks in a fixed order: every selected row has a plan, all
        // selected rows share the first row's plan, and no substitute row of that plan has a
        // nonzero quantity in the saved bill. The first failing check cancels the operation.
        if (StringUtils.equals("replacedelbtn", op.getOperateKey())) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("stockentry");
            int[] selectRows = entryGrid.getSelectRows();
            List<Integer> errReplaceList = new ArrayList<>(selectRows.length);
            List<Integer> errMuchList = new ArrayList<>(selectRows.length);
            List<Integer> errExistList = new ArrayList<>(selectRows.length);
            for (int j = 0; j < selectRows.length; j++) {
                int i = selectRows[j];
                if (this.getModel().getValue("replaceplan", i) == null) {
                    errReplaceList.add(i + 1);
                } else if (selectRows.length > 1) {
                    DynamicObject firstDym = (DynamicObject) this.getModel().getValue("replaceplan", selectRows[0]);
                    if (firstDym != null) {
                        DynamicObject currentDym = (DynamicObject) this.getModel().getValue("replaceplan", i);
                        // currentDym cannot be null here, because rows without a plan were already
                        // routed to errReplaceList.
                        if (!firstDym.getPkValue().equals(currentDym.getPkValue())) {
                            errMuchList.clear();
                            errMuchList.add(selectRows[0] + 1);
                            errMuchList.add(i + 1);
                        }
                    }
                }
            }
            if (!errReplaceList.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录不存在组件替代方案。", "ReplaceStockEdit_19", "bd-mpdm-formplugin"), errReplaceList.toString()));
                e.cancel = true;
                return;
            }
            if (!errMuchList.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录组件替代方案不一致。", "ReplaceStockEdit_20", "bd-mpdm-formplugin"), errMuchList.toString()));
                e.cancel = true;
                return;
            }
            // With an empty selection none of the lists get entries and this block is skipped, so
            // the operation is not cancelled.
            if (selectRows.length > 0) {
                DynamicObject firstDym = (DynamicObject) this.getModel().getValue("replaceplan", selectRows[0]);
                errExistList = getExistList(firstDym);
                if (!errExistList.isEmpty()) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录已经发生领料或调拨业务。", "ReplaceStockEdit_21", "bd-mpdm-formplugin"), errExistList.toString()));
                    e.cancel = true;
                    return;
                }
                // The substitute child rows are collected before the parent rows are reset and
                // before anything is deleted, so the indexes passed to deleteEntryRows match the
                // current row layout.
                int[] replaceRows = getSameReplaceRows(firstDym);
                clearReplaceInfo(firstDym);
                this.getModel().deleteEntryRows("stockentry", replaceRows);
                // The platform operation is cancelled because this code has already done the
                // removal itself. The helpers then recompute which useratio and material cells may
                // be edited, now that the substitution is gone.
                e.cancel = true;
                MPDMMftGenStocksUtils.setUseratioEnable(getModel(), getView());
                MPDMMftGenStocksUtils.setMaterialEnable(getModel(), getView());
                this.getView().showTipNotification(String.format(ResManager.loadKDString("替代删除成功，请手工执行生产工单的【计算已领套数】", "ReplaceStockEdit_26", "bd-mpdm-formplugin")));
                return;
            }
        }
    }

    /**
     * 清除被删除的替代信息
     * @param firstDym
     */
    private void clearReplaceInfo(DynamicObject firstDym) {
        // Only top-level rows (pid "0") that carry the deleted plan are reset: priority 0,
        // ismainreplace false, plan null, useratio 100. Child rows are left for the deletion that
        // follows.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = (DynamicObject) entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if (replacePlan != null && replacePlan.getPkValue().equals(firstDym.getPkValue())&&"0".equals(entry.getString("pid"))) {
                this.getModel().setValue("priority", 0, i);
                this.getModel().setValue("ismainreplace", false, i);
                this.getModel().setValue("replaceplan", null, i);
                this.getModel().setValue("useratio",100,i);
                // The flag stays "true" across the change4qtyRes call, so the quantity
                // recalculation counts as a programmatic change.
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                // seqfield is compared with the 1-based position, e.g. row index 2 matches
                // seqfield 3. When the header is showing this row, the header mirror fields are
                // reset too.
                if (this.getModel().getValue("seqfield").equals(i + 1)) {
                    this.getModel().setValue("priorityfield", 0);
                    this.getModel().setValue("ismainreplacefield", false);
                    this.getModel().setValue("replaceplanfield", null);
                    MPDMMftGenStocksUtils.change4qtyRes("useratio", java.math.BigDecimal.ONE,this.getModel(), i,i,this.getView());
                }else{
                    MPDMMftGenStocksUtils.change4qtyRes("useratio", java.math.BigDecimal.ONE,this.getModel(), i,i+1,this.getView());
                }
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
            }
        }
    }

    /**
     * 获取被删除的替代分录
     * @param firstDym
     */
    private int[] getSameReplaceRows(DynamicObject firstDym) {
        // Collects the child rows (pid not "0") that carry the given plan. The indexes are kept as
        // strings and parsed back, so rows 2 and 3 give {"2","3"} and then int[]{2,3}. An empty
        // array is returned when no child matches.
        List<String> errExistList = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = (DynamicObject) entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if (replacePlan != null && replacePlan.getPkValue().equals(firstDym.getPkValue()) && !"0".equals(entry.getString("pid"))) {
                errExistList.add(i + "");
            }
        }
        int[] replaceRows = new int[errExistList.size()];
        for (int i = 0; i < errExistList.size(); i++) {
            replaceRows[i] = Integer.parseInt(errExistList.get(i));
        }
        return replaceRows;
    }

    /**
     * 查询被替代方案选中的分录是否发生了领料或调拨
     * @param firstDym
     * @return
     */
    private List<Integer> getExistList(DynamicObject firstDym) {
        List<Integer> errExistList = new ArrayList<>();
        // Quantities are read from the copy stored in the database, not from the form model, so
        // only persisted issue and transfer activity blocks deletion. A bill not found by its pk
        // gives an empty list.
        DynamicObject stockDym = this.getModel().getDataEntity();
        DynamicObject[] load = BusinessDataServiceHelper.load(stockDym.getDataEntityType().getName(),
                "replaceplan,pid,actissueqty,rejectedqty,feedingqty,allotqty,outqty",
                new QFilter[]{new QFilter("id", "=", stockDym.getPkValue())});
        if (load != null && load.length != 0) {
            DynamicObjectCollection entryEntity = load[0].getDynamicObjectCollection("stockentry");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = (DynamicObject) entryEntity.get(i);
                DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
                // Uses the same child-row filter as getSameReplaceRows. Reported numbers are
                // 1-based positions in the stored entry collection.
                if (replacePlan != null && replacePlan.getPkValue().equals(firstDym.getPkValue())&&!"0".equals(entry.getString("pid"))) {
                    BigDecimal actissueQty = entry.getBigDecimal("actissueqty");
                    BigDecimal rejectedQty = entry.getBigDecimal("rejectedqty");
                    BigDecimal feedingQty = entry.getBigDecimal("feedingqty");
                    BigDecimal allotQty = entry.getBigDecimal("allotqty");
                    BigDecimal outqty = entry.getBigDecimal("outqty");
                    // A row is added at most once. The else-if chain stops at the first nonzero
                    // quantity, so actissueqty 0 and allotqty 5 add the row a single time.
                    if(actissueQty.compareTo(BigDecimal.ZERO) != 0){
                        errExistList.add(i+1);
                    }else if(rejectedQty.compareTo(BigDecimal.ZERO) != 0){
                        errExistList.add(i+1);
                    }else if(feedingQty.compareTo(BigDecimal.ZERO) != 0){
                        errExistList.add(i+1);
                    }else if(allotQty.compareTo(BigDecimal.ZERO) != 0){
                        errExistList.add(i+1);
                    }else if(outqty.compareTo(BigDecimal.ZERO) != 0){
                        errExistList.add(i+1);
                    }
                }
            }
            return errExistList;
        } else {
            return errExistList;
        }
    }

    /**
     * 分录按钮操作后事件
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // After "replacesetbtn", an om_componentlist bill needs a linked pm_om_purorderbill. The
        // checks run in order: the order exists, its entry id is set, the entry is found, the row
        // close and terminate statuses are "A", and the order closestatus is not "B". Only then is
        // the plan list opened.
        if (StringUtils.equals("replacesetbtn", e.getOperateKey())) {
            if (StringUtils.equals(this.getModel().getDataEntityType().getName(), "om_componentlist")) {
                DynamicObject orderEntryId = (DynamicObject) this.getModel().getValue("orderentryid");
                String orderId = (String) this.getModel().getValue("orderid");
                // orderid is read as a String and parsed as a long to build the order filter.
                QFilter idFilter = new QFilter("id", "=", Long.parseLong(orderId));
                DynamicObject orderDym = BusinessDataServiceHelper.loadSingle("pm_om_purorderbill", "closestatus,billentry.rowclosestatus,billentry.rowterminatestatus", new QFilter[]{idFilter});
                if (orderDym == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有关联的委外订单。", "ReplaceStockEdit_4", "bd-mpdm-formplugin"));
                } else if (orderEntryId == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("委外订单行号为空。", "ReplaceStockEdit_5", "bd-mpdm-formplugin"));
                } else {
                    DynamicObject OmEntry = getOmEntry(orderEntryId.getPkValue(), orderDym);
                    if (OmEntry == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("委外订单行号对应的行不存在。", "ReplaceStockEdit_6", "bd-mpdm-formplugin"));
                    } else if (!"A".equals(OmEntry.getString("rowclosestatus"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("委外订单行关闭状态不等于正常。", "ReplaceStockEdit_7", "bd-mpdm-formplugin"));
                    } else if (!"A".equals(OmEntry.getString("rowterminatestatus"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("委外订单行终止状态不等于正常。", "ReplaceStockEdit_8", "bd-mpdm-formplugin"));
                    } else if ("B".equals(orderDym.getString("closestatus"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("委外订单已关闭。", "ReplaceStockEdit_9", "bd-mpdm-formplugin"));
                    } else {
                        showReplaceList();
                    }
                }
            } else if (null != this.getModel().getValue("orderentryid")
                    && !"A".equals(((DynamicObject) this.getModel().getValue("orderentryid")).getString("bizstatus"))) {
                // For any other entity, the list is blocked only when orderentryid is set and its
                // bizstatus is not "A". An empty orderentryid goes straight to showReplaceList.
                this.getView().showTipNotification(ResManager.loadKDString("生产工单业务状态不等于正常。", "ReplaceStockEdit_10", "bd-mpdm-formplugin"));
            } else {
                showReplaceList();
            }
        }
    }

    /**
     * 根据委外订单行获取委外订单行分录
     *
     * @param pkValue  委外订单行id
     * @param orderDym 委外订单
     * @return
     */
    private DynamicObject getOmEntry(Object pkValue, DynamicObject orderDym) {
        // Linear scan comparing entry pks with equals; returns null when no entry of the order has
        // that pk.
        DynamicObjectCollection orderDymCol = orderDym.getDynamicObjectCollection("billentry");
        for (DynamicObject omEntry : orderDymCol) {
            if (omEntry.getPkValue().equals(pkValue)) {
                return omEntry;
            }
        }
        return null;
    }

    /**
     * 显示分录替代方案列表
     */
    private void showReplaceList() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("stockentry");
        // Requires a selection. The selected indexes are read again from the grid on each use
        // below.
        if (entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条分录。", "ReplaceStockEdit_11", "bd-mpdm-formplugin"));
        } else {
            int selectSize = entryGrid.getSelectRows().length;
            List<String> infoList = new ArrayList<>(selectSize);
            Map<String,BigDecimal> infoListMap=new HashMap<>(16);
            List<Integer> errMaterialList = new ArrayList<>(selectSize);
            List<Integer> errOutList = new ArrayList<>(selectSize);
            List<Integer> errReplaceList = new ArrayList<>(selectSize);
            List<Integer> mainList = new ArrayList<>(selectSize);
            Long materialIdFind = 0L;
            DynamicObject pro = (DynamicObject) this.getModel().getValue("productid");
            // A row without material is collected and skipped. Rows that pass still collect the
            // product-match, iscannegative and existing-plan errors independently, so one row can
            // appear in several lists.
            for (int i = 0; i < selectSize; i++) {
                DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", entryGrid.getSelectRows()[i]);
                DynamicObject material = entry.getDynamicObject("materialid");
                if (material == null) {
                    errMaterialList.add(entryGrid.getSelectRows()[i] + 1);
                    continue;
                }
                if(pro!=null&&material.getPkValue().equals(pro.getPkValue())){
                    mainList.add(entryGrid.getSelectRows()[i] + 1);
                }
                if (entry.getBoolean("iscannegative")) {
                    errOutList.add(entryGrid.getSelectRows()[i] + 1);
                }
                if(entry.getDynamicObject("replaceplan")!=null){
                    errReplaceList.add(entryGrid.getSelectRows()[i] + 1);
                }
                // Overwritten on each valid row, so the plan query below uses the master id of the
                // last selected row that has a material.
                materialIdFind = (Long) material.getDynamicObject("masterid").getPkValue();
                // The usage is stored under the row key plus "0" (numerator) and plus "1"
                // (denominator). Key "1207" gives entries "12070" and "12071".
                String stockCompareString = getStockCompareString(entry);
                //记录分录对比对象、子替代对比字符串
                infoList.add(stockCompareString);
                //记录用量信息
                infoListMap.put(stockCompareString+"0",entry.getBigDecimal("qtynumerator"));
                infoListMap.put(stockCompareString+"1",entry.getBigDecimal("qtydenominator"));
            }
            // The error lists are reported in a fixed priority. Only the first non-empty list is
            // shown, and it ends the method.
            if (!errMaterialList.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录组件编码不能为空。", "ReplaceStockEdit_22", "bd-mpdm-formplugin"), errMaterialList.toString()));
                return;
            }
            if(!mainList.isEmpty()){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录物料与主产品相同，不允许被替代。", "ReplaceStockEdit_23", "bd-mpdm-formplugin"), mainList.toString()));
                return;
            }
            if (!errOutList.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录退料为是。", "ReplaceStockEdit_24", "bd-mpdm-formplugin"), errOutList.toString()));
                return;
            }
            if(!errReplaceList.isEmpty()){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录已经做过组件替代。", "ReplaceStockEdit_25", "bd-mpdm-formplugin"), errReplaceList.toString()));
                return;
            }
            DynamicObject[] loadSingles = null;
            DynamicObject mtfOrg = (DynamicObject) this.getModel().getValue("org");
            // Without an org, loadSingles stays null, so after the notification no list is opened.
            if (mtfOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入生产组织。", "ReplaceStockEdit_15", "bd-mpdm-formplugin"));
            } else {
                // A plan is eligible when it is visible to the bill's org as base data, has status
                // "C" and enable "1", and has a main-material entry with the chosen master id.
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_replaceplan", (Long) mtfOrg.getPkValue());
                orgFilter.and(new QFilter("status", "=", "C"));
                orgFilter.and(new QFilter("enable", "=", "1"));
                orgFilter.and(new QFilter("mainmaterentry.material.masterid", "=", materialIdFind));
                loadSingles = BusinessDataServiceHelper.load("mpdm_replaceplan", "mainmaterentry,mainmaterentry.material,mainmaterentry.bomversion,mainmaterentry.mole,mainmaterentry.deno,mainmaterentry.auxpty,mainmaterentry.unit", new QFilter[]{orgFilter});
            }
            if (loadSingles != null) {
                // The list shows only plans that pass getReplaceId. The close callback's action id
                // "replacesetbtn" is what closedCallBack matches on.
                List<Long> ids = getReplaceId(infoList, loadSingles,infoListMap);
                ListShowParameter showParameter = ShowFormHelper.createShowListForm("mpdm_replaceplan", false);
                List<QFilter> filters = new ArrayList<>();
                filters.add(new QFilter("id", "in", ids));
                showParameter.getListFilterParameter().setQFilters(filters);
                CloseCallBack closeCallBack = new CloseCallBack(this, "replacesetbtn");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 获取分录组件子替代对比字符串
     *
     * @param entry 分录
     * @return 对比字符串
     */
    private String getStockCompareString(DynamicObject entry) {
        // The key joins the material master id, the aux property id (or "0") and the BOM version
        // id (or "0") with no separator. Master 12, no aux property and BOM version 7 give "1207".
        StringBuilder info = new StringBuilder();
        DynamicObject material = entry.getDynamicObject("materialid");
        String materialId = material.getDynamicObject("masterid").getPkValue().toString();
        String auxPropertyId = "0";
        DynamicObject auxProperty = entry.getDynamicObject("childauxpropertyid");
        if (auxProperty != null) {
            auxPropertyId = auxProperty.getPkValue().toString();
        }
        String bomVersionId = "0";
        DynamicObject bomVersion = entry.getDynamicObject("bomreversion");
        if (bomVersion != null) {
            bomVersionId = bomVersion.getPkValue().toString();
        }
        info.append(materialId);
        info.append(auxPropertyId);
        info.append(bomVersionId);
        return info.toString();
    }

    /**
     * 获取替代方案主产品子替代对比字符串
     *
     * @param dym 替代方案主产品分录
     * @return 对比字符串
     */
    private String getReplaceCompareString(DynamicObject dym) {
        // Builds the same kind of key from a plan's main-material entry (material, auxpty,
        // bomversion), so it can be compared as a string with getStockCompareString.
        StringBuilder info = new StringBuilder();
        DynamicObject material = dym.getDynamicObject("material");
        String materialId = material.getDynamicObject("masterid").getPkValue().toString();
        String auxPropertyId = "0";
        DynamicObject auxProperty = dym.getDynamicObject("auxpty");
        if (auxProperty != null) {
            auxPropertyId = auxProperty.getPkValue().toString();
        }
        String bomVersionId = "0";
        DynamicObject bomVersion = dym.getDynamicObject("bomversion");
        if (bomVersion != null) {
            bomVersionId = bomVersion.getPkValue().toString();
        }
        info.append(materialId);
        info.append(auxPropertyId);
        info.append(bomVersionId);
        return info.toString();
    }

    /**
     * 根据选中分录信息获取可用替代方案主产品id列表
     *
     * @param infoList 分录对比对象、子替代对比字符串
     * @param loadSingles 替代方案数据包
     * @param infoListMap 分录用量对比对象
     * @return 可用的替代方案主产品id列表
     */
    private List<Long> getReplaceId(List<String> infoList, DynamicObject[] loadSingles, Map<String, BigDecimal> infoListMap) {
        // A plan qualifies when its main-material keys match the selected rows' keys (isListEqual)
        // and its usages are proportional to the rows' usages (isAlike). The pks of qualifying
        // plans are returned; the list is empty when none qualify.
        List<Long> ids = new ArrayList<>(16);
        for (DynamicObject loadSingle : loadSingles) {
            DynamicObjectCollection dymCol = loadSingle.getDynamicObjectCollection("mainmaterentry");
            List<String> replaceInfoList = new ArrayList<>();
            Map<String,BigDecimal> replaceInfoListMap=new HashMap<>(16);
            for (DynamicObject dym : dymCol) {
                //获取当前替代主产品分录对比对象、子替代对比字符串
                String replaceCompareString = getReplaceCompareString(dym);
                replaceInfoList.add(replaceCompareString);
                replaceInfoListMap.put(replaceCompareString+"0",dym.getBigDecimal("mole"));
                replaceInfoListMap.put(replaceCompareString+"1",dym.getBigDecimal("deno"));
            }
            if (isListEqual(infoList, replaceInfoList)&&isAlike(infoList,infoListMap,replaceInfoListMap)) {
                ids.add((Long) loadSingle.getPkValue());
            }
        }
        return ids;
    }

    /**
     * 校验替代方案用量
     * @param infoList 分录对比对象、子替代对比字符串
     * @param infoListMap 分录与替代方案用量对比对象
     */
    private boolean isAlike(List<String> infoList, Map<String, BigDecimal> infoListMap,Map<String, BigDecimal> replaceInfoListMap) {
        // The first row is the reference. A single selected row with a nonzero numerator passes
        // without looking at the plan's quantities. With a zero numerator it enters the loop and
        // fails on its own check.
        String infoOne = infoList.get(0);
        BigDecimal stockMole = infoListMap.get(infoOne+"0");
        if(infoList.size()==1&&stockMole.compareTo(BigDecimal.ZERO)!=0){
            return true;
        }
        BigDecimal stockDeno = infoListMap.get(infoOne+"1");
        BigDecimal repMole = replaceInfoListMap.get(infoOne+"0");
        BigDecimal repDeno = replaceInfoListMap.get(infoOne + "1");
        // Each row must keep the same ratio to the plan as the reference row; the test is
        // (repMole·rowMole)·(refDeno·repDenoRow) = (repDeno·rowDeno)·(refMole·repMoleRow). Rows
        // 2/1 and 4/1 against plan entries 1/1 and 2/1 give 4·1 = 1·4 and pass; a plan entry of
        // 3/1 gives 4 ≠ 6 and fails.
        for (String info : infoList) {
            BigDecimal stockMoleNew = infoListMap.get(info+"0");
            BigDecimal stockDenoNew = infoListMap.get(info+"1");
            BigDecimal repMoleNew = replaceInfoListMap.get(info + "0");
            BigDecimal repDenoNew = replaceInfoListMap.get(info + "1");
            BigDecimal moleMul = repMole.multiply(stockMoleNew);
            BigDecimal demoMul = repDeno.multiply(stockDenoNew);
            BigDecimal moleMulNew=stockMole.multiply(repMoleNew);
            BigDecimal demoMulNew=stockDeno.multiply(repDenoNew);
            // Any selected row with a zero numerator rejects the plan. compareTo ignores scale, so
            // 2 and 2.00 count as equal in the ratio test.
            if(stockMoleNew.compareTo(BigDecimal.ZERO)==0){
                return false;
            }else if(moleMul.multiply(demoMulNew).compareTo(demoMul.multiply(moleMulNew))!=0){
                return false;
            }
        }
        return true;
    }

    /**
     * 分录窗口关闭事件
     * @param e 事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Acts only when the list returned a selection and the action id is "replacesetbtn". Only
        // the first returned row's pk is used; the full plan is loaded, applied, and the helpers
        // then recompute which cells may be edited.
        String actionKey = e.getActionId();
        if (e.getReturnData() != null) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            Object pk = rows.get(0).getPrimaryKeyValue();
            if (StringUtils.equalsIgnoreCase("replacesetbtn", actionKey)) {
                DynamicObject replacePlan = BusinessDataServiceHelper.loadSingle(pk, "mpdm_replaceplan");
                setReplaceInfo(replacePlan);
                MPDMMftGenStocksUtils.setUseratioEnable(getModel(),getView());
                MPDMMftGenStocksUtils.setMaterialEnable(getModel(),this.getView());
            }
        }
    }

    /**
     * 设置替代信息
     *
     * @param replacePlan 替代方案
     */
    private void setReplaceInfo(DynamicObject replacePlan) {
        // Nothing is written unless validReplace finds an effective substitute. Otherwise every
        // pair of selected row and main-material entry is offered to setReplaceInfoByID, which
        // acts only when their keys match.
        if(!validReplace(replacePlan)){            this.getView().showTipNotification(String.format(ResManager.loadKDString("所选组件替代方案不存在有效的替代物料。", "ReplaceStockEdit_16", "bd-mpdm-formplugin")));
        }else {
            DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("mainmaterentry");
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("stockentry");
            if (entryGrid.getSelectRows().length > 0) {
                // getSelectRows is called again on each pass on purpose. insertReplaceEntry
                // reselects rows with shifted indexes after each insertion, so later passes reach
                // the rows that were selected, not the rows now sitting at the old indexes.
                for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                    for (DynamicObject dym : dymCol) {
                        setReplaceInfoByID(entryGrid.getSelectRows()[i], dym, replacePlan);
                    }
                }
            }
        }

    }

    private boolean validReplace(DynamicObject replacePlan) {
        // Finds the first pair of selected row and main-material entry whose keys match and whose
        // entry has isreplace true. Only that row's demand date decides the result; with no such
        // pair the result is false.
        DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("mainmaterentry");
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("stockentry");

        for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
            for (DynamicObject dym : dymCol) {
                DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", entryGrid.getSelectRows()[i]);
                if(getStockCompareString(entry).equals(getReplaceCompareString(dym))
                        &&dym.getBoolean("isreplace")){
                    return validReplaceEntry(entryGrid.getSelectRows()[i],replacePlan);
                }

            }
        }
        return false;
    }

    private boolean validReplaceEntry(int currentIndex, DynamicObject replacePlan) {
        // True when any substitute entry's effective range contains the row's demanddate, with
        // both ends included. A demand date equal to repinvaliddate passes. The sorting does not
        // change the result.
        DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("repmaterentry");
        DynamicObject[] dymList = sortByReppriority(dymCol);
        for (int i = 0; i < dymList.length; i++) {
            Date demandDate = (Date) this.getModel().getValue("demanddate", currentIndex);
            Date validDate = dymList[i].getDate("repeffectdate");
            Date invalidDate = dymList[i].getDate("repinvaliddate");
            if (demandDate.compareTo(validDate) >= 0 && demandDate.compareTo(invalidDate) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 通过对比字符串设置替代信息
     *
     * @param i           替代方案行号
     * @param dym         替代方案主产品分录
     * @param replacePlan 替代方案
     */
    private void setReplaceInfoByID(int i, DynamicObject dym, DynamicObject replacePlan) {
        // On a key match, the row takes the entry's priority, its isreplace flag as ismainreplace,
        // and the plan pk, mirrored into the header when seqfield shows this row. Child rows are
        // inserted only for entries with isreplace true.
        DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", i);
        if (getStockCompareString(entry).equals(getReplaceCompareString(dym))) {
            this.getModel().setValue("priority", dym.get("priority"), i);
            this.getModel().setValue("ismainreplace", dym.get("isreplace"), i);
            this.getModel().setValue("replaceplan", replacePlan.getPkValue(), i);
            if (this.getModel().getValue("seqfield").equals(i + 1)) {
                this.getModel().setValue("priorityfield", dym.get("priority"));
                this.getModel().setValue("ismainreplacefield", dym.get("isreplace"));
                this.getModel().setValue("replaceplanfield", replacePlan.getPkValue());
            }
            if (dym.getBoolean("isreplace")) {
                insertReplaceEntry(i, replacePlan, dym);
            }
        }
    }

    /**
     * 插入替代信，插入更新行集合
     * @param currentIndex 当前选中的行号
     * @param replacePlan 替代方案
     */
    private void insertReplaceEntry(int currentIndex, DynamicObject replacePlan, DynamicObject dym) {
        // Substitutes are processed in ascending reppriority, and each one effective on the
        // parent's demand date gets a new row. After each insertion, selected indexes at or after
        // the new row move up by one: selection [2,5] with a row inserted at 3 becomes [2,6].
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("repmaterentry");
        DynamicObject[] dymList = sortByReppriority(dymCol);
        for (int i = 0; i < dymList.length; i++) {
            // The demand date is read from the parent row each time, because the new rows are
            // inserted at the returned index and the shifted selection keeps the same rows
            // selected.
            Date demandDate = (Date) this.getModel().getValue("demanddate", currentIndex);
            Date validDate = dymList[i].getDate("repeffectdate");
            Date invalidDate = dymList[i].getDate("repinvaliddate");
            if (demandDate.compareTo(validDate) >= 0 && demandDate.compareTo(invalidDate) <= 0) {
                int insertEntryRow = this.getModel().insertEntryRow("stockentry", currentIndex);
                for (int j = 0; j < selectRows.length; j++) {
                    if (selectRows[j] >= insertEntryRow) {
                        selectRows[j]++;
                    }
                }
                setReplaceValue(insertEntryRow, dymList[i], currentIndex, replacePlan, dym);
            }
        }
        // Restores the adjusted selection with currentIndex as the focused row, then expands the
        // parent tree node so the new child rows are visible.
        entryGrid.selectRows(selectRows, currentIndex);
        TreeEntryGrid grid=(TreeEntryGrid) this.getView().getControl("stockentry");
        grid.expand(currentIndex);
    }

    /**
     * 为替代分录赋值
     *
     * @param insertEntryRow 插入分录
     * @param repEntry       替代物料分录
     * @param currentIndex   当前选中的行号
     * @param replacePlan    替代方案
     */
    private void setReplaceValue(int insertEntryRow, DynamicObject repEntry, int currentIndex, DynamicObject replacePlan, DynamicObject dym) {
        // The quantities are computed before any write, from the parent row's current usage. If
        // the substitute has no material or the bill has no org, only the plan and priority are
        // written to the new row.
        DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry", currentIndex);
        Map<String,BigDecimal> res=calRepRes(repEntry,dym,stockEntry);

        this.getPageCache().put("isIgnoreChangeMftstock", "true");

        this.getModel().setValue("replaceplan", replacePlan.getPkValue(), insertEntryRow);
        this.getModel().setValue("priority", repEntry.get("reppriority"), insertEntryRow);
        DynamicObject pro = (DynamicObject) this.getModel().getValue("productid");
        DynamicObject materialold = repEntry.getDynamicObject("repmaterial");
        if(materialold==null){
            return;
        }
        DynamicObject mtfOrg=(DynamicObject)this.getModel().getValue("org");
        if(mtfOrg==null){
            return;
        }
        DynamicObject masterid= materialold.getDynamicObject("masterid");
        QFilter  filter =new QFilter("masterid","=",masterid.getPkValue());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",(Long)mtfOrg.getPkValue());
        // Loaded by the substitute material's own pk as a fallback. When the query by master id,
        // status "C", enable "1" and org visibility returns any record, the first of them is used
        // instead.
        DynamicObject materialinfoold=BusinessDataServiceHelper.loadSingle(materialold.getPkValue(),  "bd_materialmftinfo");
        DynamicObject[] materialinfos = BusinessDataServiceHelper.load("bd_materialmftinfo",
                "masterid,supplyorgunitid,warehouse,location,outstorageunit,outwarehouse,outwarelocation,"
                        + "issuemode,isbackflush,iskeypart,isquotacontrol,issinhighlimit,issinlowlimit,isstockallot,isbulkmaterial",
                new QFilter[]{filter,orgFilter});
        DynamicObject materialinfo=materialinfoold;
        if(materialinfos!=null&&materialinfos.length>0){
            materialinfo=materialinfos[0];
        }
        // The new row is marked as rework when the main product's pk equals the pk of the chosen
        // manufacturing-info record.
        if(pro!=null&&pro.getPkValue().equals(materialinfo.getPkValue())){
            this.getModel().setValue("rework",Boolean.TRUE,insertEntryRow);
        }
        // Material identity, aux property, BOM version, unit and the reduced usage come from the
        // substitute. useratio starts at 0, and scrap, supply and date settings are copied from
        // the parent row.
        this.getModel().setValue("materialid", materialinfo, insertEntryRow);
        this.getModel().setValue("materielmasterid", materialinfo.get("masterid"), insertEntryRow);
        this.getModel().setValue("childauxpropertyid", repEntry.get("repauxpty"), insertEntryRow);
        this.getModel().setValue("bomreversion", repEntry.get("repbomversion"), insertEntryRow);
        this.getModel().setValue("ismainreplace", repEntry.get("isrep"), insertEntryRow);
        this.getModel().setValue("materialunitid", repEntry.get("repunit"), insertEntryRow);
        this.getModel().setValue("qtynumerator", res.get("mole"), insertEntryRow);
        this.getModel().setValue("qtydenominator", res.get("deno"), insertEntryRow);
        this.getModel().setValue("qtytype", stockEntry.get("qtytype"), insertEntryRow);
        this.getModel().setValue("useratio", 0,insertEntryRow);
        this.getModel().setValue("fixscrap", stockEntry.get("fixscrap"), insertEntryRow);
        this.getModel().setValue("scraprate", stockEntry.get("scraprate"), insertEntryRow);
        this.getModel().setValue("wastagerateformula", stockEntry.get("wastagerateformula"), insertEntryRow);
        this.getModel().setValue("isbomextend", Boolean.FALSE, insertEntryRow);
        this.getModel().setValue("iscannegative", stockEntry.get("iscannegative"), insertEntryRow);
        this.getModel().setValue("supplymode", stockEntry.get("supplymode"), insertEntryRow);
        this.getModel().setValue("supplierid", stockEntry.get("supplierid"), insertEntryRow);
        // parentid holds the parent row's pk; this is the link that puts the new row under its
        // parent.
        this.getModel().setValue("parentid", stockEntry.getPkValue(), insertEntryRow);
        // Process-routing fields exist only on pom_mftstock. Parent material and pstockentryid are
        // copied only for pom_mftstock and om_mftstock.
        if (StringUtils.equals(this.getModel().getDataEntityType().getName(), "pom_mftstock")) {
            this.getModel().setValue("workprocedureid", stockEntry.get("workprocedureid"), insertEntryRow);
            this.getModel().setValue("oprno", stockEntry.get("oprno"), insertEntryRow);
            this.getModel().setValue("processseq", stockEntry.get("processseq"), insertEntryRow);
            this.getModel().setValue("oprworkcenter", stockEntry.get("oprworkcenter"), insertEntryRow);
            this.getModel().setValue("machiningtype", stockEntry.get("machiningtype"), insertEntryRow);
            this.getModel().setValue("outsupplier", stockEntry.get("outsupplier"), insertEntryRow);
            this.getModel().setValue("workstation", stockEntry.get("workstation"), insertEntryRow);
        }
        this.getModel().setValue("demanddate", stockEntry.get("demanddate"), insertEntryRow);
        this.getModel().setValue("leadtime", stockEntry.get("leadtime"), insertEntryRow);
        if (StringUtils.equals(this.getModel().getDataEntityType().getName(), "pom_mftstock") || StringUtils.equals(this.getModel().getDataEntityType().getName(), "om_mftstock")) {
            this.getModel().setValue("parentmaterial", stockEntry.get("parentmaterial"), insertEntryRow);
            this.getModel().setValue("pstockentryid", stockEntry.get("pstockentryid"), insertEntryRow);
        }
        // Supply org, warehouses and locations come from the substitute's manufacturing info, not
        // from the parent row.
        this.getModel().setValue("supplyorgid", materialinfo.get("supplyorgunitid"), insertEntryRow);

        String entityName=this.getModel().getDataEntityType().getName();
        this.getModel().setValue("warehouseid", materialinfo.get("warehouse"), insertEntryRow);
        this.getModel().setValue("location", materialinfo.get("location"), insertEntryRow);
        this.getModel().setValue("outorgunitid", materialinfo.get("outstorageunit"), insertEntryRow);
        this.getModel().setValue("outwarehouseid", materialinfo.get("outwarehouse"), insertEntryRow);
        this.getModel().setValue("outlocation", materialinfo.get("outwarelocation"), insertEntryRow);
        //发料方式，根据关联物料id找关联物料号，在找物料主数据领料方式，把领料方式值性补充一下
        String modestring=  MPDMMftGenStocksUtils.getIssuemode( materialinfo.get("issuemode"));
        this.getModel().setValue("issuemode", modestring, insertEntryRow);

        this.getModel().setValue("isbackflush", materialinfo.get("isbackflush"), insertEntryRow);
        // Besides writing isbackflush, the helper is called with the same value to apply related
        // backflush settings on the new row. For pom_mftstock the stock-entry warehouse helper
        // then runs as well.
        MPDMMftGenStocksUtils.setbackflush(  materialinfo.get("isbackflush"),insertEntryRow,getModel(),this.getView(),true);
        if(StringUtils.equals(entityName,"pom_mftstock")) {
            MPDMMftGenStocksUtils.setStockEntryWarehouse(mtfOrg, entityName, getModel(), insertEntryRow);
        }
        this.getModel().setValue("iskeypart", materialinfo.get("iskeypart"), insertEntryRow);
        // A null isquotacontrol becomes "", which falls to "A"; only the string "true" selects
        // "B".
        String isquotacontrol= materialinfo.get("isquotacontrol")==null?"":materialinfo.getString("isquotacontrol");
        //超限领料控制:A.禁止B.允许
        if(StringUtils.equals(isquotacontrol,"true")){
            this.getModel().setValue("overissuecontrl", "B", insertEntryRow);
        }else{
            this.getModel().setValue("overissuecontrl", "A", insertEntryRow);
        }

        // A null limit is stored as zero rather than null.
        BigDecimal issinhighlimit= materialinfo.get("issinhighlimit")==null?BigDecimal.ZERO:materialinfo.getBigDecimal("issinhighlimit");
        this.getModel().setValue("issinhighlimit", issinhighlimit, insertEntryRow);
        BigDecimal issinlowlimit= materialinfo.get("issinlowlimit")==null?BigDecimal.ZERO:materialinfo.getBigDecimal("issinlowlimit");
        this.getModel().setValue("issinlowlimit", issinlowlimit, insertEntryRow);
         this.getModel().setValue("isstockallot", materialinfo.get("isstockallot"), insertEntryRow);
         this.getModel().setValue("isbulkmaterial", materialinfo.get("isbulkmaterial"), insertEntryRow);
        this.getPageCache().put("isIgnoreChangeMftstock", "false");
    }

    /**
     * 计算替代方案用量
     * @param repEntry
     * @param dym
     * @param stockEntry
     */
    private Map<String,BigDecimal> calRepRes(DynamicObject repEntry, DynamicObject dym, DynamicObject stockEntry) {
        //主产品替代用量
        BigDecimal sn2 = repEntry.getBigDecimal("repmole");
        // New row usage = (repmole × qtynumerator × plan deno) / (repdeno × qtydenominator × plan
        // mole), i.e. the substitute's usage per unit of main material times the row's usage. Plan
        // main 2/1, substitute 3/1 and row 4/1 give 12/2, which reduces to 6/1.
        BigDecimal sd2 = repEntry.getBigDecimal("repdeno");
        //替代方案主产品用量
        BigDecimal n2 = dym.getBigDecimal("mole");
        BigDecimal d2 = dym.getBigDecimal("deno");
        //分录用量
        BigDecimal n1 = stockEntry.getBigDecimal("qtynumerator");
        BigDecimal d1 = stockEntry.getBigDecimal("qtydenominator");
        //替代物料单位id
        DynamicObject unit = repEntry.getDynamicObject("repunit");
        // The precision and rounding type of the substitute's unit control every later rounding of
        // the numerator and denominator.
        int precision = MPDMMftGenStocksUtils.getPrecision(unit);
        int roundType=MPDMMftGenStocksUtils.getRoundType(unit);
        BigDecimal mole=sn2.multiply(n1).multiply(d2);
        BigDecimal deno=sd2.multiply(d1).multiply(n2);
        // A zero denominator, from any zero factor, is replaced by 1 so the later division is
        // defined.
        if(deno.compareTo(BigDecimal.ZERO)==0){
            deno=BigDecimal.ONE;
        }
        Map<String,BigDecimal> res= getGCDRes(mole,deno,precision,roundType);
        return res;
    }

    /**
     * 获取未约简前分子分母最大公约数
     * @param mole
     * @param deno
     * @return
     */
    private Map<String,BigDecimal> getGCDRes(BigDecimal mole, BigDecimal deno,int precision,int roundType) {
        // First tries an exact quotient. When it is nonzero and has no digits beyond precision, it
        // is returned over 1: 12/2 gives 6/1. Otherwise mole becomes the quotient and deno 1
        // before the fallback, so with precision 2, 1/8 continues as 0.125/1.
        Map<String, BigDecimal> res = new HashMap<>(2);
        BigDecimal resDivide = completeDivide(mole, deno);
        if (resDivide.compareTo(BigDecimal.ZERO) != 0) {
            mole = resDivide;
            deno = BigDecimal.ONE;
            BigDecimal b = mole.setScale(precision, BigDecimal.ROUND_DOWN);
            if (mole.subtract(b).compareTo(BigDecimal.ZERO) == 0) {
                res.put("mole", mole);
                res.put("deno", deno);
                return res;
            }
        }
        int i=0;
        // Both values are scaled by 10 until they are whole numbers, at most 12 times: 0.125/1
        // becomes 125/1000.
        while (i<12&&(!compareNumber(mole)||!compareNumber(deno))) {
            mole = mole.multiply(BigDecimal.TEN);
            deno = deno.multiply(BigDecimal.TEN);
            i++;
        }
        // The gcd is taken on the int values, then both values are divided with the unit's
        // precision and rounding: gcd(125,1000) = 125 gives 1/8. Input 0.5/0.3 has no exact
        // quotient and becomes 5/3.
        int get_gcd=get_gcd(mole.intValue(),deno.intValue());
        BigDecimal gcd = new BigDecimal(get_gcd);
        mole=mole.divide(gcd,precision,roundType);
        deno=deno.divide(gcd,precision,roundType);
        res.put("mole", mole);
        res.put("deno", deno);
        return res;
    }

    /**
     * 判断是否是整数
     * @param number
     * @return
     */
    public static boolean compareNumber(BigDecimal number) {
        // True when there is no fractional part. The value is truncated toward zero and
        // subtracted, so the scale does not matter: 2.00 is whole, 2.5 is not.
        BigDecimal b = number.setScale(0, BigDecimal.ROUND_DOWN);
        if (number.subtract(b).compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }
        return false;
    }

    /**
     * 除法
     * @param dividend
     * @param divisor
     * @return 结果
     */
    public BigDecimal completeDivide(BigDecimal dividend, BigDecimal divisor) {
        // BigDecimal.divide with no MathContext throws ArithmeticException for a non-terminating
        // quotient (1/3) or a zero divisor. Zero is returned then, so zero also means "no exact
        // quotient".
        BigDecimal res = BigDecimal.ZERO;
        try {
            res = dividend.divide(divisor);
        } catch (ArithmeticException exception) {
            res = BigDecimal.ZERO;
        }
        return res;
    }

    /**
     * 欧几里得算法
     * @param a
     * @param b
     * @return
     */
    private static int get_gcd(int a, int b) {
        // Negative input gives 1; gcd(0,0) gives 1 and gcd(a,0) gives a. Otherwise Euclid's loop:
        // gcd(125,1000) goes 125 % 1000 = 125, then 1000 % 125 = 0, giving 125.
        if (a < 0 || b < 0) {
            return 1;
        }
        if (b == 0) {
            if (a == 0) {
                return 1;
            }
            return a;
        }
        while (a % b != 0) {
            int temp = a % b;
            a = b;
            b = temp;
        }
        return b;
    }

    /**
     * 根据替代优先级大小对替代方案物料分录排序，从小到大
     *
     * @param dymCol 替代方案物料分录
     * @return
     */
    private DynamicObject[] sortByReppriority(DynamicObjectCollection dymCol) {
        // Sorts a copy, so the source collection keeps its order. Elements swap only when the
        // earlier reppriority is strictly greater, so entries with equal priority keep their
        // original order.
        DynamicObject[] dymList = new DynamicObject[dymCol.size()];
        for (int i = 0; i < dymCol.size(); i++) {
            dymList[i] = (DynamicObject) dymCol.get(i);
        }
        for (int i = 0; i < dymList.length - 1; i++) {
            for (int j = 0; j < dymList.length - 1 - i; j++) {
                if (dymList[j].getInt("reppriority") > dymList[j + 1].getInt("reppriority")) {
                    DynamicObject temp = dymList[j];
                    dymList[j] = dymList[j + 1];
                    dymList[j + 1] = temp;
                }
            }
        }
        return dymList;
    }

    /**
     * 判断两个集合是否元素一致
     *
     * @param list1 集合1
     * @param list2 集合2
     * @return 结果
     */
    public static boolean isListEqual(List<String> list1, List<String> list2) {
        //同一集合
        if (list1 == list2) {
            return true;
        }
        //集合元素个数校验
        if (list1.size() != list2.size()) {
            // After the size check, list1 containing every element of list2 counts as equal, and
            // order is ignored: [x, y] against [y, x] gives true.
            return false;
        }
        //集合对比是否存在不一致的项
        if (!list1.containsAll(list2)) {
            return false;
        }
        return true;
    }
}

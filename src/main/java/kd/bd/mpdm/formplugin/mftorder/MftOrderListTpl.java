/*
 * Adds behaviour to the manufacturing order list: it hides controls on load, checks or adds data
 * to operations before they run, and opens follow-up forms after they finish. beforeDoOperation
 * refuses some copy, merge and book-date requests and stores selection data as operation option
 * variables, which afterDoOperation and ordersplitAfterOp read back. Submit runs in two passes:
 * checkPlanDate cancels it and asks for confirmation, then confirmCallBack reruns submit with
 * afterconfirm set so the check is skipped. The time and book-date edits also take two steps: a
 * dialog opens after the operation with the selected rows saved in the page cache, and
 * closedCallBack reads that cache to invoke the matching follow-up operation.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bd.mpdm.business.mftorder.MftOrderModTimeUtils;
import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * No mutable fields hold state between events; data that must pass from one event to the next
 * travels in operation option variables or in the page cache, under billAndSelectRowMapList and
 * the permission keys.
 */
public class MftOrderListTpl extends AbstractListPlugin {
   
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("isshowtoolbarap");
        // Only the exact value "no" hides both the filter container and the toolbar; an absent
        // parameter or any other value leaves them as configured.
        if (null != isshowtoolbarap && "no".equals(isshowtoolbarap)) {
            getView().setVisible(Boolean.FALSE, new String[] { "filtercontainerap" });
            getView().setVisible(Boolean.FALSE, new String[] { "toolbarap" });
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on every data bind, so the modbookdate button follows the current parameter value
        // each time; beforeDoOperation separately cancels the modbookdate operation under the same
        // condition.
        if (OrderBookDateService.bookDateEqualsBizDate()) {
            this.getView().setVisible(false, new String[]{"modbookdate"});
        }
        else {
            this.getView().setVisible(true, new String[]{"modbookdate"});
        }
    }

    // 列表界面初始化，过滤条件初始化接口
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        formShowParameter.setHasRight(true);
        String isshowtoolbarap = (String) formShowParameter.getCustomParam("istmctracebillop");
        // viewStock and viewTechnics open their trace lists with istmctracebillop set to "yes";
        // for those lists the common filter columns are emptied, so default filters do not narrow
        // the id-filtered trace list.
        if (null != isshowtoolbarap && "yes".equals(isshowtoolbarap)) {
            // 清除默认过滤条件
            List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            commonFilterColumns.clear();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The branches below are independent ifs keyed on the operation key, so only the early
        // returns stop processing; every other path reaches the shared variables set at the end
        // and the super call.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("submit".equals(operateKey)) {
            RefObject<String> afterConfirm = new RefObject();
            // confirmCallBack sets afterconfirm when the user answers Yes, so the rerun submit
            // skips checkPlanDate instead of asking again; this return also skips the shared
            // variables and the super call at the end.
            if (operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                return;
            }
            checkPlanDate(args);
        }
        if ("audit".equals(operateKey)) {
            // Audit runs with a batch size of 1000, passed as a string option variable.
            operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(1000));
        }
        if ("copy".equals(operateKey)) {
            BillList billList = this.getView().getControl("billlistap");
            String entytiName = billList.getEntityId();
            ListSelectedRowCollection selects = billList.getSelectedRows();
            int size = selects.size();
            // With more than one row selected the handler returns here, so no BOM check runs and
            // the shared variables at the end are not set.
            if (size > 1) {
                return;
            }
            Object[] entryPrimaryKeyValues = selects.getPrimaryKeyValues();
            QFilter qFilter = new QFilter("id", "in", entryPrimaryKeyValues);
            DynamicObject[] load = BusinessDataServiceHelper.load(entytiName,
                    "treeentryentity.bomid", new QFilter[] { qFilter });
            for (DynamicObject order : load) {
                DynamicObjectCollection entry = order.getDynamicObjectCollection("treeentryentity");
                for (DynamicObject entryrow : entry) {
                    DynamicObject bom = entryrow.getDynamicObject("bomid");
                    if (bom == null) {
                        continue;
                    }
                    // The entry's BOM is read again from the pdm_mftbom cache with enable and
                    // number, the two fields used here; entries with no BOM were skipped above.
                    bom = BusinessDataServiceHelper.loadSingleFromCache(bom.getPkValue(), "pdm_mftbom",
                            "enable,number");
                    String enable = bom.getString("enable");
                    if ("0".equals(enable)) {
                        this.getView().showErrorNotification(String.format(
                                ResManager.loadKDString("BOM %1$s 已禁用，不允许复制", "MftOrderListTpl_20",
                                        "bd-mpdm-formplugin"),
                                bom.getString("number")));
                        // Cancelling does not stop the loop, so every disabled BOM on the order
                        // gets its own notification; two disabled BOMs on rows 1 and 3 give two
                        // messages and one cancelled copy.
                        args.setCancel(true);
                    }
                }
            }
        }
        if ("ordersplit".equals(operateKey)) {
            BillList OrderBillList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selects = OrderBillList.getSelectedRows();
            List<Long> billSelectRowList = new ArrayList<>(10);
            for (int i = 0; i < selects.size(); ++i) {
                ListSelectedRow row = selects.get(i);
                // Entry primary keys, not bill keys, are collected here, and each must parse as a
                // long; two rows with entry ids 101 and 102 give the JSON list [101,102].
                long billSelectRowId = Long.parseLong(row.getEntryPrimaryKeyValue().toString());
                billSelectRowList.add(billSelectRowId);
            }
            if (billSelectRowList.size() > 0) {
                // Only a non-empty list is stored; ordersplitAfterOp reads billSelectRowList back
                // from the same option and hands it to the split form.
                String jsonString = SerializationUtils.toJsonString((Object)billSelectRowList);
                operate.getOption().setVariableValue("billSelectRowList", jsonString);
            }
        }
        if (StringUtils.equals("ordermerge", operateKey)) {
            BillList orderBillList = this.getView().getControl("billlistap");
            ListSelectedRowCollection selects = orderBillList.getSelectedRows();
            // Bill primary keys go into a set, so several entry rows of one order count once:
            // three rows from two orders pass the minimum, while three rows from a single order
            // give size 1 and are refused.
            Set<Long> billids = new HashSet<>(selects.size());
            for (ListSelectedRow row : selects) {
                final long billSelectRowId = Long.parseLong(row.getPrimaryKeyValue().toString());
                billids.add(billSelectRowId);
            }
            if (billids.size() < 2) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择两张或两张以上生产工单数据进行工单合并。",
                                "MftOrderListTpl_22", "bd-mpdm-formplugin"));
                args.setCancel(true);
                return;
            }

            if (billids.size() > 100) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择小于等于100张工单进行合并。",
                        "MftOrderListTpl_23", "bd-mpdm-formplugin"));
                args.setCancel(true);
                return;
            }
            // The accepted range is 2 to 100 distinct orders; the set is stored under the same
            // billSelectRowList variable the split branch uses, but here it holds bill ids.
            String jsonString = SerializationUtils.toJsonString(billids);
            operate.getOption().setVariableValue("billSelectRowList", jsonString);
        }

        // 修改记账日期，记账日期等于业务日期时增加控制
        if ("modbookdate".equals(operateKey) && OrderBookDateService.bookDateEqualsBizDate()) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "记账日期等于业务日期参数为启用状态，修改记账日期按钮禁用。", "MftOrderListTpl_19",
                    "bd-mpdm-formplugin"));
            // Cancels and returns before the shared variables are set, so the operation never
            // starts.
            args.setCancel(true);
            return;
        }
        StringBuilder sb = new StringBuilder();
        // For operations of type donothing the selection is flattened into "billno,entryId@@@"
        // pairs; for any other type sb stays empty and operateOption is set to an empty string.
        if ("donothing".equalsIgnoreCase(operate.getType())) {
            BillList billList = this.getView().getControl("billlistap");
            String formID = ((IListView) this.getView()).getBillFormId();
            ListSelectedRowCollection selects = billList.getSelectedRows();
            for (int i = 0; i < selects.size(); i++) {
                ListSelectedRow row = selects.get(i);
                Object billno = row.getBillNo();
                Object pkValue = row.getPrimaryKeyValue();
                Object entryPK = row.getEntryPrimaryKeyValue();
                // A null entry key means the row stands for the whole bill, so every tree entry of
                // that bill is listed: a bill row for MO1 with entries 7 and 8 adds
                // "MO1,7@@@MO1,8@@@", in the set's iteration order.
                if (entryPK == null) {
                    Set<Object> selectAllEntry = this.selectAllEntry(pkValue, formID);
                    for (Object object : selectAllEntry) {
                        sb.append(billno).append(',').append(object).append("@@@");
                    }
                }
                else {
                    sb.append(billno).append(',').append(entryPK).append("@@@");
                }
            }
        }
        if (operateKey.equals("beginwork")) {
            // Only beginwork started from this list carries ishandbeginwork with value "1".
            operate.getOption().setVariableValue("ishandbeginwork", "1");
        }
        // Every path that reaches here puts operateOption and the page id of this list view on the
        // option, then hands control to the base class.
        operate.getOption().setVariableValue("operateOption", sb.toString());
        operate.getOption().setVariableValue("operatePageId", this.getView().getPageId());
        super.beforeDoOperation(args);
    }

    /**
     * Looks up all tree entry ids of one bill in the given form through a DataSet; the set removes
     * duplicate ids, and the finally block closes the DataSet whether or not reading rows throws.
     */
    private Set<Object> selectAllEntry(Object pkValue, String formID) {
        Set<Object> result = new HashSet<>(16);
        QFilter filter = new QFilter("id", "=", pkValue);
        DataSet entryIDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), formID, "treeentryentity.id as entryID",
                filter.toArray(), null);
        try {
            while (entryIDs.hasNext()) {
                Row row = entryIDs.next();
                result.add(row.get("entryID"));
            }
        }
        finally {
            if (entryIDs != null) {
                entryIDs.close();
            }
        }
        return result;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The biz-operation refresh, viewstock and viewtechnics run whatever the operation result,
        // while split, merge and the three modify actions need a successful result.
        super.afterDoOperation(afterDoOperationEventArgs);
        BillList billList = this.getView().getControl("billlistap");
        String key = afterDoOperationEventArgs.getOperateKey();
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        // After a status-changing operation, cached data for the tree entry type is dropped and
        // the list reloaded, so the rows show the new state.
        if (isBizOperation(key)) {
            ListSelectedRowCollection selects = billList.getSelectedRows();
            IDataEntityType dataEntityType = null;
            for (int i = 0; i < selects.size(); ++i) {
                ListSelectedRow row = selects.get(i);
                Object entryPk = row.getPrimaryKeyValue();
                // Only the first selected bill that has at least one tree entry is loaded; its
                // entry type is enough to clear the cache for that whole type, so the loop breaks
                // after one removal, and bills with no entries are passed over.
                if (dataEntityType == null) {
                    DynamicObject manubill = BusinessDataServiceHelper.loadSingle(entryPk,
                            billList.getEntityId(), "id,treeentryentity");
                    DynamicObjectCollection entryEntity = manubill.getDynamicObjectCollection("treeentryentity");
                    if (!entryEntity.isEmpty()) {
                        dataEntityType = entryEntity.get(0).getDataEntityType();
                        DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
                        cacheManager.removeByDt();
                        break;
                    }
                }
            }
            // The refresh runs even if no selected bill had entries and nothing was removed from
            // the cache.
            billList.refresh();
        }
        if ("viewstock".equals(key)) {
            viewStock();
        }
        if ("viewtechnics".equals(key)) {
            viewTechnics();
        }
        if ("ordersplit".equals(key)) {
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (isSuccess) {
                ordersplitAfterOp(operate);
            }
        }
        if (StringUtils.equals("ordermerge", key)) {
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (isSuccess) {
                pushOrderMerge();
            }
        }
        if ("ordersplitlog".equals(key)) {
            ListSelectedRowCollection selects = billList.getSelectedRows();
            if (null == selects || selects.size() == 0) {
                this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据", "MftOrderListTpl_9",
                        "bd-mpdm-formplugin"));
                return;
            }
            if (selects.size() >= 1) {
                List<Object> entryPkValues = new ArrayList<>(10);
                for (ListSelectedRow  listSelectedRow : selects) {
                    if (null != listSelectedRow) {
                        entryPkValues.add(listSelectedRow.getEntryPrimaryKeyValue());
                    }
                }
                if (entryPkValues.size() > 0) {
                    // Only entries that appear in the split logs count here; a non-empty result
                    // opens the log list filtered on every selected entry key, not only those with
                    // logs, together with the distinct main orgs of the selection.
                    Set<Long> result = OrderSplitValidateService.querySplitBillInSplitLogs(entryPkValues, null);
                    if (result.size() > 0) {
                        List<Long> entryOrgValues = new ArrayList<>();
                        for (ListSelectedRow  listSelectedRow : selects) {
                            long mainOrgId = listSelectedRow.getMainOrgId();
                            // contains on the list keeps each org once in selection order; orgs 1,
                            // 2, 1 give [1, 2].
                            if (!entryOrgValues.contains(mainOrgId)) {
                                entryOrgValues.add(mainOrgId);
                            }
                        }
                        ListShowParameter showParam = new ListShowParameter();
                        showParam.setBillFormId("pom_mftorder_splitlog");
                        ArrayList<QFilter> qfilterList = new ArrayList<>();
                        qfilterList.add(new QFilter("orderentryid", "in", entryPkValues));
                        showParam.getListFilterParameter().setQFilters((List) qfilterList);
                        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        // The distinct org ids travel as useorgIdFilter, the same custom parameter
                        // viewStock passes to its target forms.
                        showParam.setCustomParam("useorgIdFilter", entryOrgValues);
                        this.getView().showForm((FormShowParameter) showParam);
                    }
                    else {
                        this.getView().showTipNotification(ResManager.loadKDString("选中行无拆分日志。",
                                "MftOrderListTpl_10", "bd-mpdm-formplugin"));
                    }
                }
            }
        }
        // These three branches are exclusive; each opens its dialog only on success, and
        // closedCallBack finishes the work when the dialog returns.
        if (StringUtils.equals("modclosetime", key)) {
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (isSuccess) {
                modclosetime();
            }
        }
        else if (StringUtils.equals("modtransmittime", key)) {
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (isSuccess) {
                modtransmittime();
            }
        }
        else if (StringUtils.equals("modbookdate", key)) {
            boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (isSuccess) {
                modBookDate();
            }
        }
    }

    /**
     * Opens the split dialog with this plugin as callback owner and action id ordersplit. It
     * relies on beforeDoOperation having stored billSelectRowList on the same option, and takes
     * mainOrgId from the first selected row only, so the selection must not be empty.
     */
    private void ordersplitAfterOp(FormOperate operate) {
        FormShowParameter showParameter = OrderSpliteService.splitOrderShowForm(ResManager.loadKDString("拆分工单",
                "MftOrderListTpl_11", "bd-mpdm-formplugin"), this,
                "ordersplit");
        showParameter.setCustomParam("isFromMftOrderBill", "true");
        String billSelectRowList = operate.getOption().getVariableValue("billSelectRowList");
        showParameter.setCustomParam("billSelectRowList", billSelectRowList);
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();
        long mainOrgId = selects.get(0).getMainOrgId();
        showParameter.setCustomParam("mainOrgId", mainOrgId);
        this.getView().showForm(showParameter);
    }

    private void pushOrderMerge() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();
        IFormView view = this.getView();
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        for (ListSelectedRow select : selects) {
            // Each list row is copied into a fresh row with the same bill and entry keys, but
            // tagged with entry entity key srcentry before being passed to the merge push.
            ListSelectedRow selectedRow = new ListSelectedRow(select.getPrimaryKeyValue());
            selectedRow.setEntryEntityKey("srcentry");
            selectedRow.setEntryPrimaryKeyValue(select.getEntryPrimaryKeyValue());
            selectedRows.add(selectedRow);
        }
        PushArgs pushArgs = new PushArgs();
        // The push runs with auto-save turned off; source form id pom_mftorder, target
        // pom_ordermerge and the fixed identifier string are passed as given, whatever entity this
        // list shows.
        pushArgs.setAutoSave(false);
        OrderMergeHelper.pushTo(view, selectedRows, "1483204988741113856",
                "pom_mftorder", "pom_ordermerge", pushArgs);
    }

    /**
     * Lists the status operations after which afterDoOperation clears the entry cache and
     * refreshes. Matching is exact and case-sensitive, and key must not be null, since a switch on
     * a null String throws NullPointerException.
     */
    public static boolean isBizOperation(String key) {
        switch (key) {
        case "transmit":
        case "untransmit":
        case "beginwork":
        case "unbeginwork":
        case "endwork":
        case "unendwork":
        case "hangup":
        case "unhangup":
        case "shut":
        case "unshut":
        case "calmaterial":
        case "keep":
        case "cancel":
        case "error":
        case "hold":
        case "multransmit": {
            return true;
        }
        default: {
            return false;
        }
        }
    }

    /**
     * 查看下游组件
     */
    private void viewStock() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();
        // An empty selection ends here with no message and no form.
        if (selects.isEmpty()) {
            return;
        }
        List<Long> entryOrgValues = new ArrayList<>(10);
        for (ListSelectedRow  listSelectedRow : selects) {
            long mainOrgId = listSelectedRow.getMainOrgId();
            if (!entryOrgValues.contains(mainOrgId)) {
                entryOrgValues.add(mainOrgId);
            }
        }
        // The target component list entity follows the list: om_mftstock for om_mftorder,
        // pom_mftstock otherwise.
        String keyEntity = "pom_mftstock";
        if (StringUtils.equals("om_mftorder", this.getView().getEntityId())) {
            keyEntity = "om_mftstock";
        }
        List<Long> allPermissionOrgs = this.filterOrgPermission(keyEntity);
        // When the org list is null or the user holds view rights in none of the selected orgs,
        // only the no-permission message is shown.
        if (null != allPermissionOrgs && CollectionUtils.intersection(entryOrgValues, allPermissionOrgs).size() != 0) {
            List<Long> permissionOrgsInEntryOrgValues = (List<Long>) CollectionUtils.intersection(entryOrgValues, allPermissionOrgs);
            List<Object> entryKeyValuesWithPermission = new ArrayList<>(10);
            List<Object> entryKeyValues = new ArrayList<>(10);
            // Two key lists are built side by side: every selected entry, and only the entries
            // whose main org is permitted.
            for (ListSelectedRow listSelectedRow2 : selects) {
                long mainOrgId2 = listSelectedRow2.getMainOrgId();
                if (permissionOrgsInEntryOrgValues.contains(mainOrgId2)) {
                    entryKeyValuesWithPermission.add(listSelectedRow2.getEntryPrimaryKeyValue());
                }
                entryKeyValues.add(listSelectedRow2.getEntryPrimaryKeyValue());
            }
            List<Long> allStockIDList = OrderOpUtils.queryStockIdByOrderEntrys((List) entryKeyValues, keyEntity);
            if (allStockIDList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("没有下游组件清单",
                        "MftOrderListTpl_1", "bd-mpdm-formplugin"));
                return;
            }
            List<Long> permissStockIDList = allStockIDList;
            // The second query runs only when some rows fall outside the permitted orgs; otherwise
            // the full result is reused.
            if (entryKeyValuesWithPermission.size() != entryKeyValues.size()) {
                permissStockIDList = OrderOpUtils.queryStockIdByOrderEntrys((List) entryKeyValuesWithPermission, keyEntity);
            }
            // Worked example: the selected entries link to 5 component lists and the permitted
            // entries to 3, so the tip reports 5 found and 2 without view right, and only the 3
            // permitted ids are opened.
            int countWithoutPermission = allStockIDList.size() - permissStockIDList.size();
            if (countWithoutPermission > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "搜索到关联的【组件清单】%1$s张，其中%2$s张无查看权。", "MftOrderListTpl_6",
                        "bd-mpdm-formplugin"), allStockIDList.size(), countWithoutPermission));
            }
            // One permitted id opens that bill directly; otherwise a list filtered to the
            // permitted ids opens with istmctracebillop set. In both cases useorgIdFilter carries
            // all selected orgs, including those without permission.
            if (permissStockIDList.size() == 1) {
                BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(keyEntity,
                        permissStockIDList.get(0));
                showParameter.setCustomParam("useorgIdFilter", entryOrgValues);
                this.getView().showForm(showParameter);
            }
            else {
                ArrayList<QFilter> qfilterList = new ArrayList<>();
                QFilter qfilterWithPermission = new QFilter("id", "in", permissStockIDList);
                qfilterList.add(qfilterWithPermission);
                ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(keyEntity, qfilterList);
                showParameter.setCustomParam("useorgIdFilter", entryOrgValues);
                showParameter.setCustomParam("istmctracebillop", "yes");
                this.getView().showForm(showParameter);
            }
        }
        else {
            this.getView().showMessage(ResManager.loadKDString("无\"组件清单\"查看权，请联系管理员。",
                    "MftOrderListTpl_5", "bd-mpdm-formplugin"));
        }
    }

    /**
     * Returns the org ids where the current user holds the fixed permission item on keyEntity for
     * the current app. The result is stored as a string in the page cache under
     * keyEntity_permItemId, so later calls on the same page parse the cached string instead of
     * asking the permission service again.
     */
    private List<Long> filterOrgPermission(String keyEntity) {
        String permItemId = "47150e89000000ac";
        String permissionPageCahceKey = keyEntity + "_" + permItemId;
        String orgStr = this.getPageCache().get(permissionPageCahceKey);
        if (!kd.bos.util.StringUtils.isEmpty(orgStr)) {
            return OrderOpUtils.stringToList(orgStr);
        }
        // On a page cache miss the permission service caches are cleared first, so the lookup does
        // not reuse results held there.
        PermissionServiceHelper.clearAllCache();
        Long userId = RequestContext.get().getCurrUserId();
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        List<Long> allPermissionOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, appId, keyEntity,
                permItemId);
        orgStr = OrderOpUtils.listToString(allPermissionOrgs);
        this.getPageCache().put(permissionPageCahceKey, orgStr);
        return allPermissionOrgs;
    }

    /**
     * 查看下游工艺计划
     */
    private void viewTechnics() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();
        // Every selected row adds its entry key; unlike viewStock, no org permission filtering is
        // applied here.
        List<Object> idList = new ArrayList<>(selects.size());
        for (int i = 0; i < selects.size(); i++) {
            ListSelectedRow row = selects.get(i);
            Object entryPk = row.getEntryPrimaryKeyValue();
            idList.add(entryPk);
        }
        // No linked sfc_manftech plan gives a tip; one opens that bill, and more open a list
        // filtered by id with istmctracebillop set.
        List<Long> techIDList = OrderOpUtils.queryManuTechIdByOrderEntrys(idList, "sfc_manftech");
        if (techIDList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有下游工序计划", "MftOrderListTpl_2",
                    "bd-mpdm-formplugin"));
            return;
        }
        if (techIDList.size() == 1) {
            BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam("sfc_manftech",
                    techIDList.get(0));
            this.getView().showForm(showParameter);
        }
        else {
            ArrayList<QFilter> qfilterList = new ArrayList<>();
            QFilter qfilter = new QFilter("id", "in", techIDList);
            qfilterList.add(qfilter);
            ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam("sfc_manftech", qfilterList);
            showParameter.setCustomParam("istmctracebillop", "yes");
            this.getView().showForm(showParameter);
        }
    }

    // 提交操作前计算计划开工/完工日期是否不在工作日内
    private void checkPlanDate(BeforeDoOperationEventArgs e) {
        BillList billList = this.getView().getControl("billlistap");
        String entityName = billList.getEntityId();
        ListSelectedRowCollection selectsOld = billList.getSelectedRows();
        // 先放进hashSet，去掉重复行
        Set<Object> billPks = new HashSet<>(10);
        boolean isShowMessage = false;
        List<Integer> startlist = new ArrayList<>();
        List<Integer> endlist = new ArrayList<>();
        List<String> errMsgList = new ArrayList<>();
        StringBuilder errMsg = new StringBuilder();

        for (int i = 0; i < selectsOld.size(); i++) {
            billPks.add(selectsOld.get(i).getPrimaryKeyValue());
        }
        // The list shows one row per entry, so the set turns several rows of one bill into a
        // single load key.
        QFilter qFilter = new QFilter("id", "in", new ArrayList(billPks));
        DynamicObject[] mftOrderBills = BusinessDataServiceHelper.load(entityName,
    "billstatus,org,billno,treeentryentity,treeentryentity.planbegintime,treeentryentity.planendtime",
                qFilter.toArray());
        for (DynamicObject mftOrderBill : mftOrderBills) {
            if (null != mftOrderBill) {
                // The row lists are reset for each bill, so each bill's message names only its own
                // rows.
                startlist.clear();
                endlist.clear();
                DynamicObjectCollection entry = mftOrderBill.getDynamicObjectCollection("treeentryentity");
                String billstatus = mftOrderBill.getString("billstatus");
                // Only bills in status A are checked; bills in any other status pass without
                // warning.
                if ("A".equals(billstatus)) {
                    // 逐行检查分录的计划开工/完工日期是否为最近工作日，记录不在工作日内的行号
                    DynamicObject dept = mftOrderBill.getDynamicObject("org");
                    String calendarId = CalendarUtils.getCalendarId(dept);
                    // A bill whose org yields an empty or "0" calendar id has no calendar to check
                    // against and is skipped.
                    if (calendarId.isEmpty() || "0".equals(calendarId)) {
                        continue;
                    }
                    for (int j = 0; j < entry.size(); j++) {
                        DynamicObject entryRow = entry.get(j);
                        Date planBeginTime = entryRow.getDate("planbegintime");
                        Date planEndTime = entryRow.getDate("planendtime");
                        // Rows missing either date are skipped, as on the edit form.
                        if (planBeginTime == null || planEndTime == null) {
                            continue;
                        }
                        // A date differing from the nearest work day is off-calendar. Row numbers
                        // are 1-based.
                        Date workDate = CalendarUtils.getRecentleWorkDate(dept, planBeginTime);
                        // Date.equals compares exact millisecond values, so any difference from
                        // the returned work date, time of day included, flags the row.
                        if (!planBeginTime.equals(workDate)) {
                            startlist.add(j + 1);
                            isShowMessage = true;
                        }
                        workDate = CalendarUtils.getRecentleWorkDate(dept, planEndTime);
                        if (!planEndTime.equals(workDate)) {
                            endlist.add(j + 1);
                            isShowMessage = true;
                        }
                    }
                    if (startlist.size() > 0 || endlist.size() > 0) {
                        // The TreeSet merges and sorts the start and end rows: start rows [3] and
                        // end rows [1,3] give [1, 3], so a row failing both checks is named once.
                        Set<Integer> errRows = new TreeSet<>(startlist);
                        errRows.addAll(endlist);
                        errMsgList.add(String.format(ResManager.loadKDString("%1$s:第%2$s行",
                                "MftOrderListTpl_3", "bd-mpdm-formplugin"),
                                mftOrderBill.getString("billno"), errRows.toString()));
                    }
                }
            }
        }
        // isShowMessage is true exactly when some bill added a line to errMsgList.
        if (isShowMessage) {
            errMsg.append(String.format(ResManager.loadKDString(
                    "以下单据分录的计划开工/完工日期不在工作日内,是否继续提交？%1$s", "MftOrderListTpl_21",
                    "bd-mpdm-formplugin"), errMsgList.toString()));
            FormOperate source = (FormOperate) e.getSource();
            RefObject<String> afterConfirm = new RefObject();
            // The submit is cancelled while the Yes/No question is shown; the answer reaches
            // confirmCallBack under callback id checkPlanDate.
            if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                ConfirmCallBackListener listener = new ConfirmCallBackListener("checkPlanDate", this);
                this.getView().showConfirm(errMsg.toString(), MessageBoxOptions.YesNo, listener);
                e.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("checkPlanDate".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("submit", operateOption);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Acts only when the dialog returned data and its action id is one of the three that
        // modclosetime, modtransmittime and modBookDate open with; closing without data does
        // nothing.
        if (null != closedCallBackEvent.getReturnData()
                && ("modCloseTime".equals(closedCallBackEvent.getActionId())
                        || "modTransmitTime".equals(closedCallBackEvent.getActionId())
                        || "modBookDate".equals(closedCallBackEvent.getActionId()))) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // The return data becomes one time string, sent under the modCloseTimeOp variable for
            // all three actions, next to the row data the opening method cached under
            // billAndSelectRowMapList.
            String timeStr = MftOrderModTimeUtils.closedCallBackInvokeParams(returnData);
            OperateOption submitOption = OperateOption.create();
            String jsonString = this.getPageCache().get("billAndSelectRowMapList");
            submitOption.setVariableValue("modCloseTimeOp", timeStr);
            submitOption.setVariableValue("billAndSelectRowMapList", jsonString);
            if ("modCloseTime".equals(closedCallBackEvent.getActionId())) {
                this.getView().invokeOperation("modCloseTimeOp", submitOption);
            }
            else if ("modTransmitTime".equals(closedCallBackEvent.getActionId())) {
                this.getView().invokeOperation("modTransmitTimeOp", submitOption);
            }
            else if ("modBookDate".equals(closedCallBackEvent.getActionId())) {
                // For book dates the returned modtype picks the operation: "A" runs
                // modbeginbookdateOp, "B" runs modclosebookdateOp, and a missing or other value
                // runs nothing.
                Object modTypeObj = returnData.get("modtype");
                if (null != modTypeObj) {
                    String modType = String.valueOf(modTypeObj);
                    switch (modType) {
                    case "A": {
                            this.getView().invokeOperation("modbeginbookdateOp", submitOption);
                            break;
                        }
                    case "B": {
                            this.getView().invokeOperation("modclosebookdateOp", submitOption);
                            break;
                        }
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * 修改关闭时间
     */
    private void modclosetime() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();
        if (null == selects || selects.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据",
                    "MftOrderListTpl_9", "bd-mpdm-formplugin"));
            return;
        }
        if (selects.size() >= 1) {
            // The selected rows become row infos that are serialized to JSON and cached before the
            // dialog opens, because closedCallBack reads the rows from the page cache rather than
            // from the list; an empty row info list opens nothing.
            List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeListRowInfos(selects);
            if (rowInfos.size() > 0) {
                String formId = "mpdm_ordermodetime";
                String jsonString = SerializationUtils.toJsonString((Object) rowInfos);
                this.getPageCache().put("billAndSelectRowMapList", jsonString);
                FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(
                        ResManager.loadKDString("修改关闭时间", "MftOrderListTpl_12",
                                "bd-mpdm-formplugin"),
                        this, "modCloseTime", formId);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 修改下达时间
     */
    private void modtransmittime() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();
        if (null == selects || selects.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据",
                    "MftOrderListTpl_9", "bd-mpdm-formplugin"));
            return;
        }
        if (selects.size() >= 1) {
            // Same flow as modclosetime on the mpdm_ordermodetime form, differing only in title
            // and in the modTransmitTime action id that closedCallBack maps to modTransmitTimeOp.
            List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeListRowInfos(selects);
            if (rowInfos.size() > 0) {
                String formId = "mpdm_ordermodetime";
                String jsonString = SerializationUtils.toJsonString((Object) rowInfos);
                this.getPageCache().put("billAndSelectRowMapList", jsonString);
                FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(
                        ResManager.loadKDString("修改下达时间", "MftOrderListTpl_13",
                                "bd-mpdm-formplugin"),
                        this, "modTransmitTime", formId);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 修改记账日期
     */
    private void modBookDate() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selects = billList.getSelectedRows();
        if (null == selects || selects.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据",
                    "MftOrderListTpl_9", "bd-mpdm-formplugin"));
            return;
        }
        if (selects.size() >= 1) {
            // Same flow on form mpdm_ordermodedate with action id modBookDate; all three dialogs
            // share the billAndSelectRowMapList cache key, so each opening overwrites the rows
            // stored by the previous one.
            List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeListRowInfos(selects);
            if (rowInfos.size() > 0) {
                String formId = "mpdm_ordermodedate";
                String jsonString = SerializationUtils.toJsonString((Object) rowInfos);
                this.getPageCache().put("billAndSelectRowMapList", jsonString);
                FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(
                        ResManager.loadKDString("修改记账日期", "MftOrderListTpl_18",
                                "bd-mpdm-formplugin"),
                        this, "modBookDate", formId);
                this.getView().showForm(showParameter);
            }
        }
    }
}

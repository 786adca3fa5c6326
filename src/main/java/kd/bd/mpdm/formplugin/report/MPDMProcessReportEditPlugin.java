/*
 * Edits process report bills: a summary grid ("sumentry") whose rows each carry a child list of
 * reporting staff ("childreportentity"), with the selected summary row mirrored into header detail
 * fields. Each edit is checked in propertyChanged against the selected row: child quantity sums
 * are capped by the row's completed quantity and proportion sums by 100, and a failing edit is
 * written back to its old value. The isIgnoreChangeListener flag is shared by propertyChanged,
 * setPropNotChange and showEntryDetial to suppress events raised by the plugin's own writes.
 * Charge-against runs in order: beforeDoOperation needs exactly one selected row, afterDoOperation
 * opens a modal dialog, and closedCallBack checks the returned dates and calls the service.
 */
package kd.bd.mpdm.formplugin.report;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.helper.DateChangeProHelper;
import kd.bd.mpdm.business.helper.SystemCallParamHelper;
import kd.bd.mpdm.common.manuftech.ChargeAgainstUtil;
import kd.bd.mpdm.common.manuftech.utils.MftOrderReportTplUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @Description 工序汇报单单据编辑
 */
public class MPDMProcessReportEditPlugin extends AbstractBillPlugIn implements RowClickEventListener {
    /**
     * 是否忽略监听属性值改变事件
     */
    protected Boolean isIgnoreChangeListener = Boolean.FALSE;
    /**
     * 操作的实体列表
     */
    public static Map<String, String> entityMap = new HashMap<>();

    static {
        // Each key maps to itself; the shown code only reads the keys, through containsKey in
        // beforeDoOperation, to decide whether the backflush operations apply to the current
        // form's entity.
        entityMap.put("sfc_processreportbill", "sfc_processreportbill");
        entityMap.put("pom_mftorderreport", "pom_mftorderreport");
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("sumentry");
        // The null check lets this plugin run on a form that has no sumentry grid without
        // throwing.
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The flag skips one event: the first change seen while it is set clears it and returns,
        // so a later change is handled normally.
        if (isIgnoreChangeListener) {
            isIgnoreChangeListener = Boolean.FALSE;
            return;
        }

        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, so batch changes are judged by their
        // first new value.
        Object newObj = e.getChangeSet()[0].getNewValue();
        // Quantity and proportion checks are tied to the first selected summary row; with no
        // selection every rule below except the book date recalculation is skipped.
        int currentIndex = this.getSelectEntryRowIndex();
        if (currentIndex < 0 && !"reportdate".equals(key) && !"adjustdate".equals(key)) {
            return;
        }

        boolean allowed = true;
        switch (key) {
            // The cap is completqty of the selected summary row. With completqty 10 and child
            // quantities 4 and 7, the sum of 11 exceeds 10, so the tip is shown and the edited
            // cell is restored.
            case "qtyfield":
                DynamicObject dataEntity = this.getModel().getEntryRowEntity("sumentry", currentIndex);
                BigDecimal allowedNums = dataEntity.getBigDecimal("completqty");
                allowed = this.checkPropAllow(key, allowedNums, currentIndex);
                if (!allowed) {
                    this.getView().showTipNotification(ResManager.loadKDString("汇报人员列表的数量合计不允许大于汇报数量",
                            "MPDMProcessReportEditPlugin_0", "bd-mpdm-formplugin"));
                    setPropNotChange(key, e);
                }
                break;
            // The cap is fixed at 100. Child proportions of 60 and 50 sum to 110, so the edit is
            // rejected and reverted; 60 and 40 pass.
            case "proportion":
                BigDecimal allowedNums1 = new BigDecimal(100);
                allowed = this.checkPropAllow(key, allowedNums1, currentIndex);
                if (!allowed) {
                    this.getView().showTipNotification(ResManager.loadKDString("汇报人员列表的比例合计不允许大于100",
                            "MPDMProcessReportEditPlugin_1", "bd-mpdm-formplugin"));
                    setPropNotChange(key, e);
                }
                break;
            // Switching the staff mode moves the required flag between the two child columns; any
            // other value leaves both flags as they were.
            case "staffreport":
                if ("qty".equals(newObj)) {
                    this.setChildReptMust("qtyfield", true);
                    this.setChildReptMust("proportion", false);
                }
                if ("cooportion".equals(newObj)) {
                    this.setChildReptMust("proportion", true);
                    this.setChildReptMust("qtyfield", false);
                }
                break;
            case "adjustdate":
            case "reportdate":
                // Both dates feed the same book date rule: the helper is given the new date and
                // the id of the header org, and bookdate is only overwritten when it returns a
                // value.
                if (newObj instanceof Date) {
                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                    Date bookDate = DateChangeProHelper.getBookDate((Date) newObj, org.getLong("id"));
                    if (bookDate != null) {
                        this.getModel().setValue("bookdate", bookDate);
                    }
                }
                break;
            default:
        }
    }

    /**
     * Sets the must-input flag of a single column in the child staff grid, identified by its field
     * key.
     */
    private void setChildReptMust(String keyChildreportKey, Boolean isMust) {
        EntryGrid childreptGrid = this.getView().getControl("childreportentity");
        childreptGrid.setMustInput(keyChildreportKey, isMust);
    }

    /**
     * 为了防止无限循环调用，当汇报人员合计校验不满足的时候，恢复原值
     *
     * @param key
     * @param e
     */
    private void setPropNotChange(String key, PropertyChangedArgs e) {
        // Writes the old value back at the row of the change; the flag is set first, so the change
        // event this setValue raises is the one the flag swallows.
        isIgnoreChangeListener = true;
        // The row index comes from the change set, so the child row that was edited is the one
        // restored, not the selected summary row.
        this.getModel().setValue(key, e.getChangeSet()[0].getOldValue(), e.getChangeSet()[0].getRowIndex());
    }

    /**
     * 检查数据是否满足条件
     *
     * @param key
     * @param allowedNums
     * @param currentIndex
     * @return
     */
    private boolean checkPropAllow(String key,
                                   BigDecimal allowedNums, int currentIndex) {
        // An empty child list counts as allowed, because there is nothing to sum.
        DynamicObjectCollection cEntitis =
                this.getChildDynmicObjColls("sumentry", "childreportentity", currentIndex);
        if (CollectionUtils.isEmpty(cEntitis)) {
            return true;
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject userObj : cEntitis) {
            sum = sum.add(userObj.getBigDecimal(key));
        }
        // Only a sum strictly above the limit fails. A proportion total of exactly 100 passes.
        if (allowedNums.compareTo(sum) < 0) {
            return false;
        }
        return true;

    }

    /**
     * 获取指定分录行的子分录集合
     * @param keyFatherEnti
     * @param keyChildEnti
     * @param currentIndex
     * @return
     */
    private DynamicObjectCollection getChildDynmicObjColls(String keyFatherEnti, String keyChildEnti, int currentIndex) {
        // Returns null when the model has no summary row at that index, so callers must accept a
        // null collection.
        DynamicObject fdataEntity = this.getModel().getEntryRowEntity(keyFatherEnti, currentIndex);
        if (null != fdataEntity) {
            return fdataEntity.getDynamicObjectCollection(keyChildEnti);
        }
        return null;

    }

    /**
     * 获取选中行
     *
     * @return
     */
    public int getSelectEntryRowIndex() {
        // -1 means no selection. With several rows selected, only the first selected index is
        // returned.
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("sumentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * 显示分录明细
     *
     * @param entryentity
     */
    protected void showEntryDetial(DynamicObject entryentity) {
        // Copies fields of one summary row into the header detail fields while the flag is set,
        // then clears the flag at the end so later user edits are validated again.
        isIgnoreChangeListener = true;
        IDataModel model = this.getModel();
        if (entryentity != null) {
            // The manufacture number and manufacture row are each written to two header fields,
            // which keeps the paired fields in step.
            model.setValue("entrymanufacturenun", entryentity.get("manufacturenun"));
            model.setValue("entrymanufacturenun1", entryentity.get("manufacturenun"));
            model.setValue("entrymanufacturerow", entryentity.get("manufacturerow"));
            model.setValue("entrymanufacturerow1", entryentity.get("manufacturerow"));
            model.setValue("entryreporttype", entryentity.get("reporttype"));
            model.setValue("entryremark", entryentity.get("remarks"));
            model.setValue("entryresource", entryentity.get("resource"));
            model.setValue("productid", entryentity.get("material"));
            DynamicObject masterObj = entryentity.getDynamicObject("material");
            model.setValue("entryauxproperty", entryentity.get("auxproperty"));
            model.setValue("entrybatchno", entryentity.get("batchno"));
            // Whether the aux property field can be edited is recalculated from the row's material
            // only when a row is shown.
            this.setAuxpropLock(masterObj);
        } else {
            // Clearing leaves entryresource and productid holding the previous row's values.
            model.setValue("entrymanufacturenun", null);
            model.setValue("entrymanufacturenun1", null);
            model.setValue("entrymanufacturerow", null);
            model.setValue("entrymanufacturerow1", null);
            model.setValue("entrybatchno", null);
            model.setValue("entryauxproperty", null);
            model.setValue("entryreporttype", null);
            model.setValue("entryremark", null);
        }
        isIgnoreChangeListener = false;
    }

    /**
     * 根据物料锁定辅助属性
     *
     * @param masterObj
     */
    private void setAuxpropLock(DynamicObject masterObj) {
        // Loads the material master through masterid and enables entryauxproperty only when that
        // material has aux properties switched on.
        if (null != masterObj) {
            DynamicObject bd_material =
                    BusinessDataServiceHelper.loadSingle(masterObj.getDynamicObject("masterid").getPkValue(), "bd_material");
            if (null != bd_material) {
                // isuseauxpty是否启用辅助属性字段
                boolean isuseauxpty = bd_material.getBoolean("isuseauxpty");
                this.getView().setEnable(isuseauxpty, new String[]{"entryauxproperty"});
                this.getView().updateView("entryauxproperty");
            }
        }
    }

    /**
     * Runs before any operation. Submit is cancelled when a child staff row fails validation, and
     * charge-against is cancelled unless exactly one summary row is selected.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        FormOperate formOperate = (FormOperate) evt.getSource();
        if ("submit".equals(formOperate.getOperateKey())) {
            boolean isAllow = this.validRepotEntity();
            if (!isAllow) {
                evt.setCancel(true);
            }
        } else if ("chargeagainst".equals(formOperate.getOperateKey())) {
            EntryGrid entryGrid = this.getView().getControl("sumentry");
            int[] selectRows = entryGrid.getSelectRows();
            if (null == selectRows || selectRows.length == 0) {
                this.getView().showMessage(ResManager.loadKDString("请选择要冲销的数据", "MPDMProcessReportEditPlugin_4",
                        "bd-mpdm-formplugin"));
                evt.setCancel(true);
                return;
            } else if (selectRows.length > 1) {
                this.getView().showMessage(ResManager.loadKDString("此操作应用只支持单条分录", "MPDMProcessReportEditPlugin_5",
                        "bd-mpdm-formplugin"));
                evt.setCancel(true);
                return;
            }
            FormOperate operate = (FormOperate) evt.getSource();
            // The primary key of the selected summary row goes to the operation as the string
            // variable "entryid".
            String pkValue = String.valueOf(this.getModel().getEntryEntity("sumentry").get(selectRows[0]).getPkValue());
            operate.getOption().setVariableValue("entryid", pkValue);
        }
        // This block runs for every operation key, after the submit and charge-against branches,
        // but only for entity names listed in entityMap.
        String operateKey = formOperate.getOperateKey();
        String entityName = this.getModel().getDataEntityType().getName();
        if (entityMap.containsKey(entityName)) {
            // Opens a new bill form built from this bill's number and the pk of its org. The
            // operation itself is not cancelled here.
            if ("backflushout".equals(operateKey)) {
                List<String> billnos = new ArrayList<>(1);
                billnos.add(this.getModel().getValue("billno").toString());
                BillShowParameter showParameter = MftOrderReportTplUtils
                        .createAddNewBillShowParam(billnos, ((DynamicObject) this.getModel().getValue("org")).getPkValue());
                this.getView().showForm(showParameter);
            } else if ("unbackflush".equals(operateKey)) {
                IFormView view = this.getView();
                EntryGrid grid = view.getControl("sumentry");
                int[] selectRows = grid.getSelectRows();
                if (selectRows.length <= 0) {
                    view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MPDMProcessReportEditPlugin_13",
                            "bd-mpdm-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                // The ids of all selected summary rows are serialized as a JSON array into
                // "unBackFlushEntryPks" for the unbackflush operation to read.
                List<Long> entryPks = new ArrayList<>(16);
                for (int row : selectRows) {
                    entryPks.add((Long) this.getModel().getValue("sumentry.id", row));
                }
                String entryPksJsonString = SerializationUtils.toJsonString(entryPks);
                formOperate.getOption().setVariableValue("unBackFlushEntryPks", entryPksJsonString);
            }
        }
    }

    /**
     * 校验关联子单据的数量
     *
     * @return
     */
    private boolean validRepotEntity() {
        // Walks every child staff row of every summary row and stops at the first failure. The tip
        // for that failure is shown by validReportField.
        boolean isAllow = true;
        IDataModel model = this.getModel();
        DynamicObjectCollection sumEntry = model.getEntryEntity("sumentry");
        String staffType = (String) model.getValue("staffreport");
        if (!CollectionUtils.isEmpty(sumEntry)) {
            for (DynamicObject reportEnti : sumEntry) {
                DynamicObjectCollection childRptColls = reportEnti.getDynamicObjectCollection("childreportentity");
                if (!CollectionUtils.isEmpty(childRptColls)) {
                    for (DynamicObject dyn : childRptColls) {
                        isAllow = this.validReportField(dyn, staffType);
                        if (!isAllow) {
                            return isAllow;
                        }
                    }
                }
            }
        }
        return isAllow;
    }

    /**
     * 校验关联子单据的数量和比例字段
     *
     * @param dyn
     * @param staffType
     * @return
     */
    private boolean validReportField(DynamicObject dyn, String staffType) {
        // Only a value equal to zero is rejected, and only for the column that matches the staff
        // mode. Negative values are not checked here.
        BigDecimal qty = dyn.getBigDecimal("qtyfield");
        if ("qty".equals(staffType) && qty.compareTo(BigDecimal.ZERO) == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("汇报人员列表的数量字段不允许为空",
                    "MPDMProcessReportEditPlugin_2", "bd-mpdm-formplugin"));
            return false;
        }
        qty = dyn.getBigDecimal("proportion");
        if ("cooportion".equals(staffType) && qty.compareTo(BigDecimal.ZERO) == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("汇报人员列表的比例字段不允许为空",
                    "MPDMProcessReportEditPlugin_3", "bd-mpdm-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * Previous and next entry navigation refresh the header detail fields from whichever summary
     * row is selected after the move.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if (StringUtils.equalsIgnoreCase(key, "previousentry") || StringUtils.equalsIgnoreCase(key, "nextentry")) {
            DynamicObject entryentity =
                    this.getModel().getEntryRowEntity("sumentry", this.getSelectEntryRowIndex());
            this.showEntryDetial(entryentity);
        } else if ("chargeagainst".equals(key) && e.getOperationResult().isSuccess()) {
            // 弹出对话框-填写冲销相关信息
            EntryGrid entryGrid = this.getView().getControl("sumentry");
            int[] selectRows = entryGrid.getSelectRows();
            // The dialog is given a 1-based sequence: a selected row index of 2 is passed as
            // entrySeq 3.
            opCaPage(selectRows[0] + 1, "mpdm_changeagainst");
        }

    }

    /**
     * 打开冲销分录界面
     *
     * @param seq
     * @param formId
     */
    private void opCaPage(int seq, String formId) {
        // Opens the dialog as a modal window. Its close is routed back to this class under
        // "chargeagainstCallback", which closedCallBack matches.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("entrySeq", seq);
        parameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "chargeagainstCallback"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object object = e.getReturnData();
        // A dialog that closes without return data does nothing. Otherwise the return object is
        // cast to a fastjson JSONObject.
        if (object != null && "chargeagainstCallback".equals(actionId)) {
            JSONObject returnData = (JSONObject) object;
            String entrySeq = returnData.getString("entrySeq");
            String reason = returnData.getString("careason");
            Date caDate = returnData.getDate("cadate");
            Date cabookdate = returnData.getDate("cabookdate");
            // Both dates are required and are checked before any comparison, so the date
            // comparisons below never get null dialog dates.
            if (caDate == null) {
                throw new KDBizException(ResManager.loadKDString("冲销日期不能为空",
                        "MPDMProcessReportEditPlugin_6", "bd-mpdm-formplugin"));
            }
            if (cabookdate == null) {
                throw new KDBizException(ResManager.loadKDString("记账日期不能为空",
                        "MPDMProcessReportEditPlugin_9", "bd-mpdm-formplugin"));
            }
            Date reportdate = (Date) this.getModel().getValue("reportdate");
            Date bookdate = (Date) this.getModel().getValue("bookdate");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // The charge-against book date may not fall before the short form of the bill's report
            // date. This check is skipped when the bill has no report date.
            if (null != reportdate && cabookdate.before(DateUtils.getShortDate(reportdate))) {
                throw new KDBizException(ResManager.loadKDString("记账日期不能在源单日期之前",
                        "MPDMProcessReportEditPlugin_10", "bd-mpdm-formplugin"));
            }
            // 记账日期不能早于源单记账日期
            if (null != bookdate && cabookdate.before(bookdate)) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("当前记账日期[%1$s]小于源单记账日期[%2$s]，冲销失败，请修改记账日期。",
                                        "MPDMProcessReportEditPlugin_16", "bd-mpdm-formplugin"), sdf.format(cabookdate),
                                sdf.format(bookdate)));
            }

            // The book date must also be on or after the charge-against date itself. Equal dates
            // pass, because before() is strict.
            if (cabookdate.before(caDate)) {
                throw new KDBizException(
                        String.format(
                                ResManager.loadKDString("当前记账日期[%1$s]小于冲销日期[%2$s]，冲销失败，请修改记账日期。",
                                        "MPDMProcessReportEditPlugin_17", "bd-mpdm-formplugin"), sdf.format(cabookdate),
                                sdf.format(caDate)));
            }
            // The bill is reloaded from storage by its pk, so the service is given the saved bill
            // rather than the form's in-memory data.
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(
                    this.getModel().getDataEntity().getPkValue(), this.getModel().getDataEntityType());
            // 调用服务完成冲销
            ChargeAgainstUtil.startCaService(srcBill, entrySeq, reason, caDate, cabookdate);
            // 重新加载数据
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("冲销完成", "MPDMProcessReportEditPlugin_8",
                            "bd-mpdm-formplugin"));

        }
    }

    /**
     * After binding, the first summary row is selected and its details are shown, so the detail
     * fields never start blank when rows exist.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = this.getView().getControl("sumentry");
        int rowcount = this.getModel().getEntryRowCount("sumentry");
        if (entryGrid != null && rowcount > 0) {
            entryGrid.selectRows(0, true);
            DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", 0);
            this.showEntryDetial(entryentity);
        }
        String staff = (String) this.getModel().getValue("staffreport");
        // Only quantity mode is applied on load. In proportion mode the proportion column is not
        // marked required here.
        if (StringUtils.isNotEmpty(staff) && "qty".equals(staff)) {
            // 按数量汇报时汇报人员的数量必录
            this.setChildReptMust("qtyfield", true);
        }
        // The book date can be edited only when the checked parameter is off.
        boolean bookDateEnable = SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004");
        this.getView().setEnable(!bookDateEnable, "bookdate");
        //如果参数开关禁用，只读状态去掉
        if (!bookDateEnable) {
            // The date control's tips are hidden only when the book date is editable.
            DateEdit bookDateDateEdit = this.getView().getControl("bookdate");
            bookDateDateEdit.hideTips();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String billStatus = (String) this.getModel().getValue("billstatus");
        // The unsaved-data check on close runs only when billstatus is "A"; bills in any other
        // status close without that check.
        if (StringUtils.equals(billStatus, "A")) {
            e.setCheckDataChange(true);
        } else {
            e.setCheckDataChange(false);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // On a new bill the book date is derived from the report date, or from the adjustment date
        // for the resource adjustment entity.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Date reportDate = dataEntity.getDate("reportdate");
        // 资源调整单取调整日期
        if ("sfc_reportresource_adjust".equals(dataEntity.getDataEntityType().getName())) {
            reportDate = dataEntity.getDate("adjustdate");
        }
        // Without an org, bookdate keeps its default value. The value is set directly on the data
        // entity, so no property change event is raised.
        if (dataEntity.getDynamicObject("org") != null) {
            Date bookDate = DateChangeProHelper.getBookDate(reportDate, dataEntity.getDynamicObject("org").getLong("id"));
            dataEntity.set("bookdate", bookDate);
        }
    }

    /**
     * 主页面字段与分录字段的映射
     *
     * @return
     */
    private Map<String, String> getFiledMaps() {
        // Maps header detail fields to summary entry fields. A new map is built on each call, and
        // it has no entries for entrymanufacturenun1, entrymanufacturerow1 or productid.
        Map<String, String> fieldMaps = new HashMap<>(256);
        fieldMaps.put("entryauxproperty", "auxproperty");
        fieldMaps.put("entrymanufacturenun", "manufacturenun");
        fieldMaps.put("entrymanufacturerow", "manufacturerow");
        fieldMaps.put("entryreporttype", "reporttype");
        fieldMaps.put("entryremark", "remarks");
        fieldMaps.put("entrybatchno", "batchno");
        fieldMaps.put("entryresource", "resource");
        return fieldMaps;
    }
}

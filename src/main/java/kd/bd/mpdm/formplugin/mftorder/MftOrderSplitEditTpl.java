/*
 * Drives a form that splits manufacturing order lines: chosen order lines fill an order grid
 * (treeentryentity) and a split grid (spittreeentryentity), and each split row points back to its
 * order line through an entry ID. Edits to a split row's quantity, ratio or auxiliary quantity are
 * converted between units, checked against the order line's separable and production quantities,
 * and rolled into the line's running totals. A page-cache flag, isIgnoreChangeListener, keeps the
 * model's own writes from re-entering the change handler. Operation hooks and closedCallBack,
 * keyed by action ID, link the order list, progress, log and batch-split child forms.
 */
package kd.bd.mpdm.formplugin.mftorder;

import com.alibaba.fastjson.JSONArray;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.enums.UnitConvertDirEnum;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.enums.billIdentity.MftManftechIdentityEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.helper.BizTypeHelper;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Registers itself in registerListener as the row-click and F7 listener, so beforeF7Select
 * receives lookups from every base-data field registered there and branches on the control key.
 */
public class MftOrderSplitEditTpl extends AbstractBillPlugIn
        implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

    /**
     * Used only to log the map returned by the batch-split child form.
     */
    private final static Log logger = LogFactory.getLog(MftOrderSplitEditTpl.class);
    /**
     * Order entity used by the loads and queries. It starts as the production order entity and is
     * switched to the om order entity in the choose callback when the form's app ID is "om". After
     * that it stays switched for this plugin instance, including for the pushed-process-plan check
     * in propertyChangeSplitType.
     */
    private String mftorderEntityKey = "pom_mftorder";

    private static final String MASTERID = "masterid";

    /**
     * Property list passed to BusinessDataServiceHelper.load whenever the grids are filled.
     * fillTableFromRow reads the loaded order objects, so any order or line property it starts
     * reading must also be added to this list.
     */
    private static String getMftOrderSelects() {
        return "billno,billtype,transactiontype,org,"
                + "treeentryentity,"
                + "treeentryentity.material,"
                + "treeentryentity.producedept,"
                + "treeentryentity.unit,"
                + "treeentryentity.qty,"
                + "treeentryentity.baseunit,"
                + "treeentryentity.baseqty,"
                + "treeentryentity.manuversion,"
                + "treeentryentity.bomid,"
                + "treeentryentity.expendbomtime,"
                + "treeentryentity.planpreparetime,"
                + "treeentryentity.planbegintime,"
                + "treeentryentity.planendtime,"
                + "treeentryentity.processroute,"
                + "treeentryentity.routereplace,"
                + "treeentryentity.planstatus,"
                + "treeentryentity.taskstatus,"
                + "treeentryentity.bizstatus,"
                + "treeentryentity.workcenter,"
                + "treeentryentity.inwardept,"
                + "treeentryentity.warehouse,"
                + "treeentryentity.location,"
                + "treeentryentity.rptqty,"
                + "treeentryentity.stockqty,"
                + "treeentryentity.seq,"
                + "treeentryentity.auxptyunit,"
                + "treeentryentity.auxptyqty,"
                + "treeentryentity.batchno,"
                + "treeentryentity.materielinv,"
                + "treeentryentity.planbaseqty,"
                + "treeentryentity.baseqty,"
                + "treeentryentity.id";
    }

    /**
     * Column order for the order-grid TableValueSetter in getMftBillEntry. fillTableFromRow's
     * addRow matches its values to these fields by position, so inserting or reordering a field
     * shifts every later value. That addRow passes 34 values, orderno through separablebaseqty.
     * The trailing total and separated fields are written afterwards by countEntryQty,
     * recalTotalseparableqty and recalOrderEntry.
     */
    private static List<String> getMftOrderTableSetterFields() {
        List<String> fieldsList = new ArrayList<>(50);
        fieldsList.add("orderno");
        fieldsList.add("orderseq");
        fieldsList.add("mftorderentryid");
        fieldsList.add("billtype");
        fieldsList.add("biztype");
        fieldsList.add("transactiontype");
        fieldsList.add("product");
        fieldsList.add("batchno");
        fieldsList.add("orderproducedept");
        fieldsList.add("unit");
        fieldsList.add("qty");
        fieldsList.add("baseunit");
        fieldsList.add("baseqty");
        fieldsList.add("auxptyunit");
        fieldsList.add("auxptyqty");
        fieldsList.add("manuversion");
        fieldsList.add("bomid");
        fieldsList.add("expendbomtime");
        fieldsList.add("planpreparetime");
        fieldsList.add("planbegintime");
        fieldsList.add("planendtime");
        fieldsList.add("processroute");
        fieldsList.add("routereplace");
        fieldsList.add("planstatus");
        fieldsList.add("taskstatus");
        fieldsList.add("bizstatus");
        fieldsList.add("workcenter");
        fieldsList.add("rptqty");
        fieldsList.add("rptbaseqty");
        fieldsList.add("inwarqty");
        fieldsList.add("inwarbaseqty");
        fieldsList.add("separableqty");
        fieldsList.add("separableratio");
        fieldsList.add("separablebaseqty");
        fieldsList.add("totalseparableqty");
        fieldsList.add("totalseparableratio");
        fieldsList.add("totalseparablebaseqty");
        fieldsList.add("separatedqty");
        fieldsList.add("separatedratio");
        fieldsList.add("separatedbaseqty");
        return fieldsList;
    }

    /**
     * Column order for the split-grid TableValueSetter. Its 33 fields line up by position with the
     * 33 values in the second addRow of fillTableFromRow, which begins with splitreason set to 0
     * and sets splittype to "P".
     */
    private static List<String> getsplitTableSetterFields() {
        List<String> fieldsList = new ArrayList<>(50);
        fieldsList.add("splitreason");
        fieldsList.add("splitorderno");
        fieldsList.add("splitorderseq");
        fieldsList.add("splitmftorderentryid");
        fieldsList.add("splittype");
        fieldsList.add("splitorg");
        fieldsList.add("splitbilltype");
        fieldsList.add("splitbiztype");
        fieldsList.add("splittransactiontype");
        fieldsList.add("splitproduct");
        fieldsList.add("splitmaterielinv");
        fieldsList.add("splitbatchmode");
        fieldsList.add("splitbatchno");
        fieldsList.add("splitproducedept");
        fieldsList.add("splitunit");
        fieldsList.add("splitqty");
        fieldsList.add("splitratio");
        fieldsList.add("splitbaseunit");
        fieldsList.add("splitbaseqty");
        fieldsList.add("splitmanuversion");
        fieldsList.add("splitbomid");
        fieldsList.add("splitexpendbomtime");
        fieldsList.add("splitplanpreparetime");
        fieldsList.add("splitplanbegintime");
        fieldsList.add("splitplanendtime");
        fieldsList.add("splitprocessroute");
        fieldsList.add("splitroutereplace");
        fieldsList.add("splitworkcenter");
        fieldsList.add("inwardept");
        fieldsList.add("warehouse");
        fieldsList.add("location");
        fieldsList.add("splitauxptyunit");
        fieldsList.add("splitauxptyqty");
        return fieldsList;
    }

    /**
     * 注册监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Row clicks on the split grid come back to this plugin. The F7 hooks that follow cover
        // the split-row fields, which beforeF7Select narrows using the selected split row, plus
        // the header org and production department.
        EntryGrid entryGrid = this.getView().getControl("spittreeentryentity");
        entryGrid.addRowClickListener(this);

        BasedataEdit otherLocation = this.getView().getControl("location");
        otherLocation.addBeforeF7SelectListener(this);

        BasedataEdit otherwarehouse = this.getView().getControl("warehouse");
        otherwarehouse.addBeforeF7SelectListener(this);

        BasedataEdit splitproducedept = (BasedataEdit) this.getView().getControl("splitproducedept");
        splitproducedept.addBeforeF7SelectListener(this);

        BasedataEdit inwardept = this.getView().getControl("inwardept");
        inwardept.addBeforeF7SelectListener(this);

        // 生产部门F7
        BasedataEdit producedept = this.getView().getControl("producedept");
        producedept.addBeforeF7SelectListener(this);
        // 生产组织F7
        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);

        BasedataEdit splitbiztype = (BasedataEdit) this.getView().getControl("splitbiztype");
        splitbiztype.addBeforeF7SelectListener(this);

        BasedataEdit splittransactiontype = (BasedataEdit) this.getView().getControl("splittransactiontype");
        splittransactiontype.addBeforeF7SelectListener(this);

        BasedataEdit splitpurorg = (BasedataEdit) this.getView().getControl("splitpurorg");
        splitpurorg.addBeforeF7SelectListener(this);

        BasedataEdit splitsupplier = (BasedataEdit) this.getView().getControl("splitsupplier");
        splitsupplier.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeBindData(EventObject e) {
        /** 判断拆分单页面是不是从生产工单列表打开的，如果是则直接带入所选工单行 */
        String isFromMftOrderBill = (String) this.getView().getFormShowParameter().getCustomParam("isFromMftOrderBill");
        String billSelectRow = (String) this.getView().getFormShowParameter().getCustomParam("billSelectRowList");
        // 主组织ID，新建拆分单的主组织取传入工单的主组织
        Object mainOrgId = this.getView().getFormShowParameter().getCustomParam("mainOrgId");

        // When the form is opened from the order list, the passed org is set and locked, and the
        // listed lines are loaded and filled as in the choose callback. The choose callback's
        // checks for pushed process plans, pending change bills and quantities are not run on this
        // path.
        if (StringUtils.equals("true", isFromMftOrderBill)) {
            if (null != mainOrgId) {
                long orgId = Long.parseLong(mainOrgId.toString());
                this.getModel().setValue("org", orgId);
                // 组织锁定
                this.getView().setEnable(false, new String[] {"org"});
            }

            if (StringUtils.isNotBlank(billSelectRow)) {
                // Duplicate IDs in the JSON array collapse in the set, so each order line is
                // requested once.
                List<Long> billSelectList = JSONArray.parseArray(billSelectRow, Long.class);
                Set<Long> entryIds = new HashSet<>(billSelectList);

                List<QFilter> orderQf = new ArrayList<>(10);
                orderQf.add(new QFilter("treeentryentity.id", QCP.in, entryIds));
                DynamicObject[] orderBillcol = BusinessDataServiceHelper.load(mftorderEntityKey, getMftOrderSelects(),
                    orderQf.toArray(new QFilter[orderQf.size()]));
                // 查询转换数量
                Map<Long, BigDecimal> transferMap = OrderSpliteService.queryTransferQtyMap(entryIds);
                getMftBillEntry(orderBillcol, entryIds, transferMap);
                // 统计物料的可拆分数量和已拆分数量
                countEntryQty();
            }
        }

        // 组织添加默认值
        if (null == this.getModel().getValue("org")) {
            // The org stays empty only when no source yields one. The request's org ID is used
            // when it is non-zero; otherwise the org comes from the user's permission list, and it
            // stays empty when that list is empty.
            RequestContext rc = RequestContext.get();
            long orgId = rc.getOrgId();
            // 默认登录组织
            if (0 != orgId) {
                this.getModel().setValue("org", orgId);
            } else {
                // 清除权限缓存
                PermissionServiceHelper.clearAllCache();
                // The user ID arrives from the request as a string and is parsed to a long before
                // the permission lookup.
                Long userId = Long.parseLong(RequestContext.get().getUserId());
                // 当前单据应用编码
                String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
                // 权限项ID
                String permItemId = "47150e89000000ac";
                // The permission item ID, app and form key decide which orgs qualify. The first
                // entry of the returned list becomes the default org.
                List<Long> allPermissionOrgs =
                        PermissionServiceHelper.getAllPermissionOrgs(userId, appId, "pom_ordersplit", permItemId);
                if (allPermissionOrgs.size() > 0) {
                    this.getModel().setValue("org", allPermissionOrgs.get(0));
                }
            }
        }
        // 删除表体默认行
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // A blank form can carry a default row whose order line ID is 0, and rows with ID 0 are
        // removed from both grids. needDeleteRows returns null when nothing matches, which is why
        // each result is null-checked before deleting.
        Set<Long> srcEntryIds = new HashSet<>(16);
        // 默认行的工单行ID为0
        srcEntryIds.add(0L);
        // treeentryentity
        int[] seqArr = needDeleteRows("treeentryentity", "mftorderentryid", srcEntryIds);
        if (null != seqArr && seqArr.length > 0) {
            model.deleteEntryRows("treeentryentity", seqArr);
        }
        // spittreeentryentity
        int[] splitSeqArr = needDeleteRows("spittreeentryentity", "splitmftorderentryid", srcEntryIds);
        if (null != splitSeqArr && splitSeqArr.length > 0) {
            model.deleteEntryRows("spittreeentryentity", splitSeqArr);
        }
        // 清空普通拆分行的采购组织
        clearPurOrg();

    }

    /**
     * 属性变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The handlers below write to the model, which raises this event again. While one of them
        // has set isIgnoreChangeListener to "true", those nested events end here. A handler that
        // leaves the flag at "true" would make every later edit on the page be ignored, so each
        // must reset it to "false".
        if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }

        String propertyName = e.getProperty().getName();
        // Only the first change in the set is handled, and its row index drives every branch
        // below.
        ChangeData cd = e.getChangeSet()[0];
        int rowIndex = cd.getRowIndex();
        // 拆分数量变化
        if (StringUtils.equals("splitqty", propertyName)) {
            // 计算拆分比例和基本数量
            propertyChangeSplitqty(cd);
        }
        // 拆分比例变化
        if (StringUtils.equals("splitratio", propertyName)) {
            // 计算拆分数量和基本数量
            propertyChangeSplitratio(cd);
        }
        // 拆分辅助数量变化
        if (StringUtils.equals("splitauxptyqty", propertyName)) {
            // 反算拆分数量和基本数量
            propertyChangeSplitAuxptyqty(cd);
        }
        // 计划开始时间发生变化
        if ("splitplanbegintime".equals(propertyName)) {
            // 计算计划完成时间
            calPlanEndTime(rowIndex);
        }
        // 拆分批次规则变化
        if ("splitbatchmode".equals(propertyName)) {
            // 针对批次号赋默认值
            propertyChangeSplitBatchMode(cd);
        }

        // 拆分仓库变化后，仓位默认值设置为空
        if ("warehouse".equals(propertyName)) {
            // The location is cleared whenever the warehouse changes. The location F7 in
            // beforeF7Select offers only locations listed on the chosen warehouse.
            Object newValue = cd.getNewValue();
            getModel().setValue("warehouse", newValue, rowIndex);
            getModel().setValue("location", null, rowIndex);
        }
        // 拆分类型变化
        if ("splittype".equals(propertyName)) {
            propertyChangeSplitType(cd);
        }
        // 单据类型变化，业务类型，业务类型默认值
        if ("splitbilltype".equals(propertyName)) {
            // A new bill type picks a business type through setBizType, then the default
            // transaction type for it. If the row ends up with no business type, the transaction
            // type is cleared.
            DynamicObject billtype = (DynamicObject)cd.getNewValue();
            setBizType(billtype, rowIndex);
            DynamicObject bizType = (DynamicObject) getModel().getValue("splitbiztype", rowIndex);
            if(null != bizType){
                setDefaultTrans(bizType, rowIndex);
            }else{
                getModel().setValue("splittransactiontype", null, rowIndex);
            }
        }

        if ("splitbiztype".equals(propertyName)) {
            // When the business type is edited directly, the transaction type is replaced with
            // that type's default. Clearing the business type leaves the transaction type as it
            // was.
            DynamicObject bizType = (DynamicObject) getModel().getValue("splitbiztype", rowIndex);
            if(null != bizType){
                setDefaultTrans(bizType, rowIndex);
            }
        }
    }

    /**
     * Reads the bill type's parameter entries for the om order form and chooses an enabled
     * business type. It takes the default type if it is enabled, otherwise the enabled type met
     * last in the loaded map's iteration order. The row gets null when none are enabled. A null
     * bill type or a missing parameter leaves the row unchanged.
     */
    private void setBizType(DynamicObject billType, int rowIndex){
        if(null == billType){
            return;
        }
        DynamicObject billTypeParam = (DynamicObject)SystemParamServiceHelper.getBillTypeParameter("om_mftorder", "bd_billtypeparameter",
            billType.getLong("id"));
        DynamicObject defaultBizType = null;
        DynamicObject bizType = null;
        if (billTypeParam != null) {
            Set<Object> bizTypIds = new HashSet(16);
            DynamicObjectCollection entryentity = billTypeParam.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                bizTypIds.add(entry.getDynamicObject("biztypenumber").getPkValue());
                if (entry.getBoolean("isdefault")) {
                    defaultBizType = entry.getDynamicObject("biztypenumber");
                    continue;
                }
            }
            // The in-filter over the collected IDs loads all candidate business types in one
            // cached call, returned as a map keyed by primary key.
            Map<Object, DynamicObject> bizTypeMap = BusinessDataServiceHelper.loadFromCache("bd_biztype", "id,number,enable",
                new QFilter[] {new QFilter("id", "in", bizTypIds)});
            for (Map.Entry<Object, DynamicObject> objectEntry : bizTypeMap.entrySet()) {
                DynamicObject obj = objectEntry.getValue();
                Boolean enable = obj.getBoolean("enable");
                if (!enable) {
                    continue;
                }
                bizType = obj;
                // 判断业务类型是否是默认业务类型
                if (null != defaultBizType && obj.getPkValue().equals(defaultBizType.getPkValue())) {
                    break;
                }
            }
        } else {
            return;
        }
        getModel().setValue("splitbiztype", bizType, rowIndex);
    }

    /**
     * 为事务类型赋默认值
     *
     * @param bizType
     */
    private void setDefaultTrans(DynamicObject bizType, int rowIndex) {
        // Candidates are the transaction types linked to this business type that are audited and
        // enabled. The first one flagged isfault is used; otherwise the one met last in the map is
        // used. An empty result writes null to the row.
        QFilter transactiontypeFilter = new QFilter("transactiontype", "=", bizType.getPkValue());
        transactiontypeFilter.and(new QFilter("status", "=", "C"));// 审核态
        transactiontypeFilter.and(new QFilter("enable", "=", "1"));// 启用

        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct",
            "number,name,isfault", new QFilter[] {transactiontypeFilter});
        if (null != load) {
            DynamicObject trans = null;
            for (Map.Entry<Object, DynamicObject> entry : load.entrySet()) {
                trans = entry.getValue();
                if (null != trans && trans.getBoolean("isfault")) { // 取默认事务类型
                    break;
                }
            }
            getModel().setValue("splittransactiontype", trans, rowIndex);
        }
    }

    /**
     * 计算计划结束日期
     *
     * @param rowindex
     */
    private void calPlanEndTime(int rowindex) {
        // Without a material no planning data can be looked up, so the end time is left unchanged.
        // Otherwise the begin time, or now when it is empty, is moved forward by the plan's lead
        // time and its pre- and post-processing days. Without a plan the end time equals the begin
        // time.
        DynamicObject mftmaterial = (DynamicObject)getModel().getValue("splitproduct", rowindex);
        if (mftmaterial == null) {
            return;
        }
        Date value = (Date)getModel().getValue("splitplanbegintime", rowindex);
        Date begindate = value == null ? new Date() : value;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(begindate);
        Date enddate = null;
        DynamicObject planInfo = getMaterialPlanInfo(rowindex);
        if (planInfo != null) {
            // Type "A" adds fixedleadtime days, and type "B" scales changeleadtime by split
            // quantity per changebatch. Any other type adds no lead time but still adds both
            // processing times.
            String leadtimetype = planInfo.getString("leadtimetype");
            int fixedleadtime = planInfo.getInt("fixedleadtime");
            int changeleadtime = planInfo.getInt("changeleadtime");
            int preprocessingtime = planInfo.getInt("preprocessingtime");
            int postprocessingtime = planInfo.getInt("postprocessingtime");
            int changebatch = planInfo.getInt("changebatch");// 变动批量
            // 根据提前期获取方式对交货期进行计算
            if ("A".equals(leadtimetype)) {// 固定
                // 固定提前期天数
                calendar.add(Calendar.DATE, fixedleadtime);
            } else if ("B".equals(leadtimetype)) {
                // 动态
                // 生产数量 *变提前期 /变动批量 (进一法取整) 天数
                BigDecimal qty = (BigDecimal)getModel().getValue("splitqty", rowindex);

                BigDecimal decChangebatch = new BigDecimal(changebatch);
                BigDecimal decChangeleadtime = new BigDecimal(changeleadtime);
                if (qty == null || decChangebatch == null || decChangeleadtime == null) {
                    // 如果数量、变动批量、变提前期有空则不调整天数
                } else {
                    // 可能会出现除不尽问题，用进一法取整
                    if (changebatch != 0){
                        // The result is rounded up to whole days. For example, split qty 10,
                        // changeleadtime 3 and changebatch 4 give 30 / 4 = 7.5, so 8 days are
                        // added. A changebatch of 0 skips this step instead of dividing.
                        BigDecimal result = qty.multiply(decChangeleadtime).divide(decChangebatch, 0, BigDecimal.ROUND_UP);
                        calendar.add(Calendar.DATE, result.intValue());
                    }
                }
            }
            // 生产前准备时间
            calendar.add(Calendar.DATE, preprocessingtime);
            // 生产后准备时间
            calendar.add(Calendar.DATE, postprocessingtime);
            // Example: a begin date D with type "A", fixedleadtime 5, preprocessingtime 1 and
            // postprocessingtime 2 ends at D plus 8 days, keeping the begin time of day.
            enddate = calendar.getTime();
        } else {
            enddate = calendar.getTime();
        }
        if (enddate != null) {
            getModel().setValue("splitplanendtime", enddate, rowindex);
        }
    }

    /**
     * 获取物料规划信息
     *
     * @return
     */
    private DynamicObject getMaterialPlanInfo(int rowindex) {
        // 获取物料
        DynamicObject bdmaterial = (DynamicObject)getModel().getValue("splitproduct", rowindex);
        // Material plans are org-scoped base data. The filter from BaseDataServiceHelper limits
        // records to those usable by the header org, and masterid must equal the split row's
        // material ID. Returns the cached match, or null when none matches or the row has no
        // material.
        if (bdmaterial != null) {
            // 获取生产组织
            DynamicObject mftorg = (DynamicObject)getModel().getValue("org");
            // 查询物料规划
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", mftorg.getLong("id"));
            qFilter.and(new QFilter("masterid", QCP.equals, bdmaterial.getLong("id")));
            DynamicObject planInfo = BusinessDataServiceHelper.loadSingleFromCache("mpdm_materialplan",
                "yield,"
                    // 提前期类型
                    + "leadtimetype,"
                    // 固定提前期
                    + "fixedleadtime,"
                    // 变动提前期
                    + "changeleadtime,"
                    // 生产前、后准备时间
                    + "preprocessingtime," + "postprocessingtime,"
                    + "changebatch", new QFilter[] {qFilter});
            if (planInfo != null) {
                return planInfo;
            }
        }
        return null;
    }

    /**
     * 拆分比例值变化
     */
    private void propertyChangeSplitratio(ChangeData cd) {
        // The flag is set so that the splitqty, splitratio and other writes below do not run their
        // own handlers. Both exit paths reset it.
        getPageCache().put("isIgnoreChangeListener", "true");
        int index = cd.getRowIndex();
        BigDecimal newValue = (BigDecimal)cd.getNewValue();
        BigDecimal oldValue = (BigDecimal) cd.getOldValue();
        // （传入用）拆分行--生产工单行
        long srcEntryIdInSplitEntry = (Long) getModel().getValue("splitmftorderentryid", index);
        // Rows not linked to an order line (ID 0) are ignored apart from the flag reset.
        if (0L != srcEntryIdInSplitEntry) {
            // （待保存）生产工单行
            DynamicObject mftorderEntry = matchOrderEntryBySrcEntryId(srcEntryIdInSplitEntry);
            // 是否合理
            boolean valFlag = true;
            // 获取拆分单位精度、精度处理策略，拆分数量赋值
            int precision = 2;
            // When the row has no unit, the fallback is 2 decimals and the precision strategy
            // coded "1" in PrecisionAccountEnum.
            String precisionaccount = "1";
            DynamicObject unit = (DynamicObject)getModel().getValue("splitunit", index);
            if (null != unit) {
                precision = unit.getInt("precision");
                precisionaccount = unit.getString("precisionaccount");
            }
            if (null == mftorderEntry) { // 如果为null，则丢弃更新操作
                getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
            // 生产数量
            BigDecimal qty = mftorderEntry.getBigDecimal("qty");
            // 拆分数量
            BigDecimal splitqty = newValue.multiply(qty).divide(new BigDecimal(100), precision,
                PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionaccount)));
            // 拆分数量变化前的值
            BigDecimal splitqtyOld = (BigDecimal)getModel().getValue("splitqty", index);
            // 为拆分数量赋值
            getModel().setValue("splitqty", splitqty, index);
            // The split quantity above is ratio × production qty / 100, rounded with the unit's
            // precision. Ratio 25 on qty 200 at precision 2 gives 50.00. It is written before
            // validation, and a failed check below restores splitqtyOld and the old ratio. The
            // base quantity is then converted from it using the row's material and units.
            DynamicObject material = (DynamicObject)getModel().getValue("splitproduct", index);
            DynamicObject splitbaseunit = (DynamicObject)getModel().getValue("splitbaseunit", index);
            BigDecimal splitbaseqty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, splitqty, splitbaseunit);
            // 逐个校验影响的行
            BigDecimal aseparableqty = mftorderEntry.getBigDecimal("separableqty");
            // 订单数量
            BigDecimal orderqty = mftorderEntry.getBigDecimal("qty");
            // Projected total, with nothing written because both flags are false: the order line's
            // stored total plus the change in this row's quantity. For example, a stored total of
            // 80 with this row moving from 50 to 70 projects 100.
            BigDecimal totalseparableqty = recalTotalseparableqty(index, splitqty.subtract(splitqtyOld), false, false);
            // When the separable quantity is above zero, the projected total may not exceed it,
            // and reaching the full production quantity is allowed only if the line has inbound
            // base quantity or reported output. When separable is zero, the total must stay below
            // production quantity. Each failure shows a tip and restores the previous values.
            if (aseparableqty.compareTo(BigDecimal.ZERO) > 0) {
                if (totalseparableqty.compareTo(aseparableqty) > 0) { // 合计拆分数量 > 可拆分数量
                    getView().showTipNotification(
                        String.format(
                            ResManager.loadKDString(
                                "生产工单表体第%1$s行存在可拆分数量时，合计拆分数量不能超过可拆分数量，请修改拆分比例。",
                                "MftOrderSplitEditTpl_15", "bd-mpdm-formplugin", new Object[0]),
                            mftorderEntry.getString("seq")));
                    getModel().setValue("splitqty", splitqtyOld, index);
                    getModel().setValue("splitratio", oldValue, index);
                    valFlag = false;
                }
                if (totalseparableqty.compareTo(orderqty) == 0) { // 合计拆分数量 = 生产数量
                    // （生产工单行）累计入库数量
                    BigDecimal inwarbaseqty = mftorderEntry.getBigDecimal("inwarbaseqty");
                    // 累计产出数量
                    BigDecimal rptqty = mftorderEntry.getBigDecimal("rptqty");
                    if (inwarbaseqty.compareTo(BigDecimal.ZERO) <= 0 && rptqty.compareTo(BigDecimal.ZERO) <= 0) {
                        String errorInfo = String.format(ResManager.loadKDString("生产工单表体第%1$s行不允许全部拆分，请修改拆分比例。",
                            "MftOrderSplitEditTpl_30", "bd-mpdm-formplugin", new Object[0]),
                            mftorderEntry.getString("seq"));
                        getView().showTipNotification(errorInfo);
                        getModel().setValue("splitqty", splitqtyOld, index);
                        getModel().setValue("splitratio", oldValue, index);
                        valFlag = false;
                    }
                }
            } else { // = 0
                if (totalseparableqty.compareTo(qty) >= 0) { // 合计拆分数量 >= 生产数量
                    getView().showTipNotification(
                        String.format(ResManager.loadKDString("生产工单表体第%1$s行不存在可拆分数量时，合计拆分数量不能超过生产数量，请修改拆分比例。",
                            "MftOrderSplitEditTpl_16", "bd-mpdm-formplugin", new Object[0]),
                            mftorderEntry.getString("seq")));
                    getModel().setValue("splitqty", oldValue, index);
                    getModel().setValue("splitqty", splitqtyOld, index);
                    getModel().setValue("splitratio", oldValue, index);
                    valFlag = false;
                }
            }

            // Only a valid change writes the base quantity, the order line totals (through
            // recalTotalseparableqty with calBasQtyFlag true), and the auxiliary quantity derived
            // from the new base quantity.
            if (valFlag) {
                // 拆分基本数量
                getModel().setValue("splitbaseqty", splitbaseqty, index);
                // 设置值
                recalTotalseparableqty(index, splitqty.subtract(splitqtyOld), false, true);// 设置辅助数量
                DynamicObject entry = (DynamicObject)getModel().getEntryRowEntity("spittreeentryentity", index);
                DynamicObject auxptyUnit = (DynamicObject)getModel().getValue("splitauxptyunit", index);
                // changeUntAndQty reads splitbaseqty and splitbaseunit from the row entity and
                // converts the amount into the auxiliary unit. A null result leaves the auxiliary
                // quantity unchanged.
                BigDecimal splitauxptyqty = AuxQtyAndUnitHelper.changeUntAndQty(entry, material, auxptyUnit,
                    "splitbaseqty", "splitbaseunit", "splitauxptyunit");
                // 拆分辅助数量赋值
                if (null != splitauxptyqty) {
                    getModel().setValue("splitauxptyqty", splitauxptyqty, index);
                }
            }
        }
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * 拆分类型变化
     *
     * @param cd
     */
    private void propertyChangeSplitType(ChangeData cd) {
        // Split type "P" copies the order line's bill, business and transaction types and clears
        // purchase org and supplier. Type "O" first refuses the change when the line's process
        // plan already has downstream bills; otherwise it fills default types and a purchase org.
        // Any other value changes nothing beyond the field itself.
        if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        getPageCache().put("isIgnoreChangeListener", "true");
        int rowIndex = cd.getRowIndex();
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        if (newValue != null) {
            if ("P".equals(newValue.toString())) {
                // 工单行ID
                Long splitmftorderentryid = (Long)getModel().getValue("splitmftorderentryid", rowIndex);
                // 根据splitmftorderentryid->treeentryentity.mftorderentryid->treeentryentity.单据类型
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("treeentryentity");

                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    Long srcEntryId = dynamicObject.getLong("mftorderentryid");
                    if (srcEntryId.equals(splitmftorderentryid)) {
                        DynamicObject billtype = dynamicObject.getDynamicObject("billtype");
                        getModel().setValue("splitbilltype", billtype, rowIndex);
                        DynamicObject bizType = dynamicObject.getDynamicObject("biztype");
                        getModel().setValue("splitbiztype", bizType, rowIndex);
                        DynamicObject transactiontype = dynamicObject.getDynamicObject("transactiontype");
                        getModel().setValue("splittransactiontype", transactiontype, rowIndex);
                        // 清空拆分单“采购组织”和“供应商”字段的值
                        getModel().setValue("splitpurorg", null, rowIndex);
                        getModel().setValue("splitsupplier", null, rowIndex);
                    }
                }
            } else if ("O".equals(newValue.toString())) {
                Boolean flag = true;
                // 工单行ID
                Long mftorderEntryId = (Long)getModel().getValue("splitmftorderentryid", rowIndex);
                // 工单号
                Object splitorderno = getModel().getValue("splitorderno", rowIndex);
                // 工单行号
                DynamicObject splitorderseq = (DynamicObject)getModel().getValue("splitorderseq", rowIndex);

                // Process plans pushed from this order line are looked up, and only the first is
                // checked for downstream bills through the BOTP tracker. The check uses the
                // process-plan entity that corresponds to mftorderEntityKey.
                List<DynamicObject> manftechInfos =
                        OrderSplitValidateService.queryPushedManftechInfos(mftorderEntityKey,
                                Sets.newHashSet(mftorderEntryId));
                // 工序计划标识
                String manftechEntityKey = MftManftechIdentityEnum.getBillIdentityByEntityKey(mftorderEntityKey);
                if (CollectionUtils.isNotEmpty(manftechInfos)) {
                    boolean isPush = BFTrackerServiceHelper.isPush(manftechEntityKey,
                            manftechInfos.get(0).getLong("id"));
                    if (isPush) {
                        getView().showTipNotification(String
                                .format(ResManager.loadKDString(
                                        "%1$s：第%2$s行分录不能拆分成委外工单，原因：工序计划存在下游单据。",
                                        "MftOrderSplitEditTpl_33", "bd-mpdm-formplugin", new Object[0]),
                                        splitorderno,
                                        splitorderseq == null ? 0 : splitorderseq.get("entryseq")));
                        // The old split type is restored while the flag is "true", so this handler
                        // does not run again.
                        getModel().setValue("splittype", oldValue, rowIndex);
                        flag = false;
                    }
                }
                if (flag) {
                    // 查询对应的单据类型
                    QFilter qFilter = new QFilter("billformid", QCP.equals, "om_mftorder");
                    qFilter.and(new QFilter("isdefault", QCP.equals, Boolean.valueOf(true)));
                    qFilter.and(new QFilter("status", QCP.equals, "C"));
                    qFilter.and(new QFilter("enable", QCP.equals, "1"));
                    DynamicObject billtype =
                        BusinessDataServiceHelper.loadSingleFromCache("bos_billtype", qFilter.toArray());
                    getModel().setValue("splitbilltype", billtype, rowIndex);
                    // 根据单据类型带出业务类型，并赋默认值
                    setBizType(billtype, rowIndex);
                    DynamicObject bizType = (DynamicObject) getModel().getValue("splitbiztype", rowIndex);
                    if (null != bizType) {
                        setDefaultTrans(bizType, rowIndex);
                    }

                    // 拆分单“采购组织”字段带出-- 根据生产工单组织找业务引用的采购组织，如果当前组织就是的话直接带出
                    DynamicObject mftOrg = (DynamicObject)getModel().getValue("org");
                    // Purchase org selection: among the orgs reached from the header org through
                    // relation "02", the header org itself is used when it is listed, otherwise
                    // the first listed org. When none are reached, the first org returned by
                    // getAllOrg for "02" is used.
                    List<Long> allToOrg =
                        OrgUnitServiceHelper.getAllToOrg("", "02", Long.valueOf(mftOrg.getLong("id")), true);
                    Long id = 0L;
                    // 如果allToOrg不为空就从中取值，如果allToOrg为空就从所有采购组织中取第一个
                    if (CollectionUtils.isNotEmpty(allToOrg)) {
                        // 如果当前组织也在其中，就直接带出
                        if (allToOrg.contains(mftOrg.getLong("id"))) {
                            id = mftOrg.getLong("id");
                        } else {
                            id = allToOrg.get(0);
                        }
                    } else {
                        List<Long> orgIds = OrgUnitServiceHelper.getAllOrg("02");
                        id = orgIds.get(0);
                    }
                    getModel().setValue("splitpurorg", id, rowIndex);

                }
            }
        }
        // The flag is reset whether or not a new value was given.
        getPageCache().put("isIgnoreChangeListener", "false");

    }

    /**
     * 拆分批次规则值变化
     *
     * @param cd
     */
    private void propertyChangeSplitBatchMode(ChangeData cd) {
        // Mode "A" copies the order line's batch number into the split row, or an empty string
        // when the order row is not found. Any other mode clears the batch number. Rows with line
        // ID 0 keep their batch number under mode "A".
        getPageCache().put("isIgnoreChangeListener", "true");
        int index = cd.getRowIndex();
        String newValue = (String)cd.getNewValue();
        // 默认生产批号
        if (StringUtils.equals("A", newValue)) {
            // （传入用）拆分行--生产工单行
            long srcEntryIdInSplitEntry = (Long) getModel().getValue("splitmftorderentryid", index);
            if (0L != srcEntryIdInSplitEntry) {
                // （待保存）生产工单行
                DynamicObject mftorderEntry = matchOrderEntryBySrcEntryId(srcEntryIdInSplitEntry);
                getModel().setValue("splitbatchno",
                    null == mftorderEntry ? "" : mftorderEntry.getString("batchno"), index);
            }
        } else {
            getModel().setValue("splitbatchno", "", index);
        }
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    private void propertyChangeSplitqty(ChangeData cd) {
        // Rows without an order line are skipped. For the matching order row, the new quantity is
        // checked with the same rules as the ratio handler. Then the ratio, base quantity, line
        // totals and, when an auxiliary unit is set, the auxiliary quantity are recalculated.
        if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        getPageCache().put("isIgnoreChangeListener", "true");
        int index = cd.getRowIndex();
        BigDecimal newValue = (BigDecimal)cd.getNewValue();
        BigDecimal oldValue = (BigDecimal)cd.getOldValue();
        Long srcEntryIdInSplitEntry = (Long)getModel().getValue("splitmftorderentryid", index);
        if (0L == srcEntryIdInSplitEntry.longValue()) {
            getPageCache().put("isIgnoreChangeListener", "false");
            return;
        }
        DynamicObjectCollection mftorderEntryDynCol = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject mftorderEntry : mftorderEntryDynCol) {
            Long srcEntryId = mftorderEntry.getLong("mftorderentryid");
            if (!srcEntryIdInSplitEntry.equals(srcEntryId)) {
                continue;
            }
            // 是否合理
            boolean valFlag = true;
            // 逐个校验影响的行
            BigDecimal aseparableqty = mftorderEntry.getBigDecimal("separableqty");
            // 订单数量
            BigDecimal orderqty = mftorderEntry.getBigDecimal("qty");
            // A null old value counts as 0, so the first quantity typed into a row adds its full
            // amount to the projected total.
            BigDecimal totalseparableqty = recalTotalseparableqty(index,
                newValue.subtract(null == oldValue ? BigDecimal.ZERO : oldValue), false, false);
            // 生产数量
            BigDecimal qty = mftorderEntry.getBigDecimal("qty");
            // 拆分比例
            BigDecimal splitratio = (newValue.multiply(new BigDecimal(100))).divide(qty, 2, BigDecimal.ROUND_HALF_UP);
            // 拆分基本数量计算
            DynamicObject material = (DynamicObject)getModel().getValue("splitproduct", index);
            // The ratio above is qty × 100 / production qty, rounded half-up to 2 decimals: 50 of
            // 200 gives 25.00, and 1 of 3 gives 33.33. The ratio and base quantity are computed
            // before validation but are written only when the change is valid.
            DynamicObject unit = (DynamicObject)getModel().getValue("splitunit", index);
            DynamicObject splitbaseunit = (DynamicObject)getModel().getValue("splitbaseunit", index);
            BigDecimal splitbaseqty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, newValue, splitbaseunit);

            if (aseparableqty.compareTo(BigDecimal.ZERO) > 0) {
                if (totalseparableqty.compareTo(aseparableqty) > 0) { // 合计拆分数量 > 可拆分数量
                    getView().showTipNotification(
                        String.format(ResManager.loadKDString("生产工单表体第%1$s行存在可拆分数量时，合计拆分数量不能超过可拆分数量，请修改拆分数量。",
                            "MftOrderSplitEditTpl_17", "bd-mpdm-formplugin", new Object[0]),
                            mftorderEntry.getString("seq")));
                    // Only the quantity is restored here, because the ratio and base quantity were
                    // never written for the rejected value.
                    getModel().setValue("splitqty", oldValue, index);
                    valFlag = false;
                }
                if (totalseparableqty.compareTo(orderqty) == 0) { // 合计拆分数量 = 生产数量
                    // （生产工单行）累计入库数量
                    BigDecimal inwarbaseqty = mftorderEntry.getBigDecimal("inwarbaseqty");
                    // 累计产出数量
                    BigDecimal rptqty = mftorderEntry.getBigDecimal("rptqty");
                    if (inwarbaseqty.compareTo(BigDecimal.ZERO) <= 0 && rptqty.compareTo(BigDecimal.ZERO) <= 0) {
                        String errorInfo = String.format(ResManager.loadKDString("生产工单表体第%1$s行不允许全部拆分，请修改拆分数量。",
                            "MftOrderSplitEditTpl_31", "bd-mpdm-formplugin", new Object[0]),
                            mftorderEntry.getString("seq"));
                        getView().showTipNotification(errorInfo);
                        getModel().setValue("splitqty", oldValue, index);
                        valFlag = false;
                    }
                }
            } else { // = 0
                if (totalseparableqty.compareTo(qty) >= 0) { // 合计拆分数量 >= 生产数量
                    getView().showTipNotification(
                        String.format(ResManager.loadKDString("生产工单表体第%1$s行不存在可拆分数量时，合计拆分数量不能超过生产数量，请修改拆分数量。",
                            "MftOrderSplitEditTpl_18", "bd-mpdm-formplugin", new Object[0]),
                            mftorderEntry.getString("seq")));
                    getModel().setValue("splitqty", oldValue, index);
                    valFlag = false;
                }
            }

            if (valFlag) {
                // 拆分比例
                getModel().setValue("splitratio", splitratio, index);
                // 拆分基本数量计算
                getModel().setValue("splitbaseqty", splitbaseqty, index);
                // 设置值
                recalTotalseparableqty(index, newValue.subtract(null == oldValue ? BigDecimal.ZERO : oldValue), false,
                    true);// 设置辅助数量
                DynamicObject entry = (DynamicObject)getModel().getEntryRowEntity("spittreeentryentity", index);
                if (getModel().getValue("splitauxptyunit", index) != null) {
                    DynamicObject auxptyUnit = (DynamicObject)getModel().getValue("splitauxptyunit", index);
                    BigDecimal splitauxptyqty = AuxQtyAndUnitHelper.changeUntAndQty(entry, material, auxptyUnit,
                        "splitbaseqty", "splitbaseunit", "splitauxptyunit");
                    // 拆分辅助数量赋值
                    if (null != splitauxptyqty) {
                        getModel().setValue("splitauxptyqty", splitauxptyqty, index);
                    }
                }
            }
            // The loop stops at the first order row whose line ID matches.
            break;
        }

        // 拆分数量改变时重新计算计划完成时间
        calPlanEndTime(index);
        // The reset comes after the plan end time is recalculated. That recalculation runs for
        // every linked row whether or not the new quantity passed, because lead-time type "B"
        // depends on the split quantity.
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * 拆分辅助数量改变
     *
     * @param cd
     */
    private void propertyChangeSplitAuxptyqty(ChangeData cd) {
        // The reverse calculation from the auxiliary quantity runs only when the material's
        // conversion direction is U2ND_UINV or UINVANDU2ND. For other directions the new auxiliary
        // value stays and the quantities are not touched.
        if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        getPageCache().put("isIgnoreChangeListener", "true");
        int index = cd.getRowIndex();
        BigDecimal newValue = (BigDecimal)cd.getNewValue();
        BigDecimal oldValue = (BigDecimal)cd.getOldValue();
        // （传入用）拆分行--生产工单行
        long srcEntryIdInSplitEntry = (Long) getModel().getValue("splitmftorderentryid", index);
        // 物料
        DynamicObject material = (DynamicObject)getModel().getValue("splitproduct", index);
        DynamicObject splitOrderEntry = (DynamicObject)getModel().getEntryRowEntity("spittreeentryentity", index);
        // （待保存）生产工单行
        DynamicObject mftorderEntry = matchOrderEntryBySrcEntryId(srcEntryIdInSplitEntry);
        if (0L != srcEntryIdInSplitEntry && null != mftorderEntry) {
            // 加载物料的辅助单位和单位转换方向
            String selectProperties = "auxptyunit,unitconvertdir";
            // The material is reloaded from cache with only its auxiliary unit and conversion
            // direction. This reloaded object is what the unit conversions below receive.
            material = BusinessDataServiceHelper.loadSingleFromCache(material.getPkValue(), "bd_material",
                selectProperties);
            // 获取物料转换方向
            String unitConvertDir = material.getString("unitconvertdir");
            // 当物料转换方向为U2ND_UINV和UINVANDU2ND的时候，根据辅助单位的值反写计算基本数量和订单单位数量
            boolean isConvert = UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
                || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);
            if (isConvert) {
                // 拆分单位
                DynamicObject splitunit = splitOrderEntry.getDynamicObject("splitunit");
                DynamicObject splitauxptyunit = splitOrderEntry.getDynamicObject("splitauxptyunit");
                // 生产数量
                BigDecimal qty = mftorderEntry.getBigDecimal("qty");
                // 是否合理
                boolean valFlag = true;
                // 拆分数量变化前的值
                BigDecimal splitqtyOld = (BigDecimal) getModel().getValue("splitqty", index);
                // 算拆分基本数量
                DynamicObject splitbaseunit = (DynamicObject)getModel().getValue("splitbaseunit", index);
                // Conversion happens in two steps: auxiliary quantity to the base unit, then base
                // to the split unit. The split ratio later follows from the split quantity, as in
                // the quantity handler.
                BigDecimal splitbaseqty = BillUnitAndQtytHelper.getDesQtyConv(material, splitauxptyunit, newValue, splitbaseunit);
                // 算拆分数量
                BigDecimal splitqty = BillUnitAndQtytHelper.getDesQtyConv(material, splitbaseunit, splitbaseqty, splitunit);
                // 逐个校验影响的行
                BigDecimal aseparableqty = mftorderEntry.getBigDecimal("separableqty");
                BigDecimal orderqty = mftorderEntry.getBigDecimal("qty");
                // The same projected-total rules apply as in the other handlers. A failure
                // restores only the auxiliary quantity, since no other field has been written yet.
                BigDecimal totalseparableqty = recalTotalseparableqty(index, splitqty.subtract(splitqtyOld), false, false);
                if (aseparableqty.compareTo(BigDecimal.ZERO) > 0) {
                    if (totalseparableqty.compareTo(aseparableqty) > 0) { // 合计拆分数量 > 可拆分数量
                        getView()
                            .showTipNotification(String.format(ResManager.loadKDString(
                                "生产工单表体第%1$s行存在可拆分数量时，合计拆分数量不能超过可拆分数量，请修改拆分比例。", "MftOrderSplitEditTpl_15",
                                "bd-mpdm-formplugin", new Object[0]), mftorderEntry.getString("seq")));
                        getModel().setValue("splitauxptyqty", oldValue, index);
                        valFlag = false;
                    }
                    if (totalseparableqty.compareTo(orderqty) == 0) { // 合计拆分数量 = 生产数量
                        // （生产工单行）累计入库数量
                        BigDecimal inwarbaseqty = mftorderEntry.getBigDecimal("inwarbaseqty");
                        // 累计产出数量
                        BigDecimal rptqty = mftorderEntry.getBigDecimal("rptqty");
                        if (inwarbaseqty.compareTo(BigDecimal.ZERO) <= 0 && rptqty.compareTo(BigDecimal.ZERO) <= 0) {
                            String errorInfo = String.format(
                                ResManager.loadKDString("生产工单表体第%1$s行不允许全部拆分，请修改拆分比例。",
                                    "MftOrderSplitEditTpl_30", "bd-mpdm-formplugin", new Object[0]),
                                mftorderEntry.getString("seq"));
                            getView().showTipNotification(errorInfo);
                            getModel().setValue("splitauxptyqty", oldValue, index);
                            valFlag = false;
                        }
                    }
                } else {
                    if (totalseparableqty.compareTo(qty) >= 0) { // 合计拆分数量 >= 生产数量
                        getView()
                            .showTipNotification(String.format(ResManager.loadKDString(
                                "生产工单表体第%1$s行不存在可拆分数量时，合计拆分数量不能超过生产数量，请修改拆分比例。", "MftOrderSplitEditTpl_16",
                                "bd-mpdm-formplugin", new Object[0]), mftorderEntry.getString("seq")));
                        getModel().setValue("splitauxptyqty", oldValue, index);
                        valFlag = false;
                    }
                }
                if (valFlag) { // 数量校验都通过后反写数量字段
                    // 拆分比例赋值
                    BigDecimal splitratio = (splitqty.multiply(new BigDecimal(100))).divide(qty, 2, BigDecimal.ROUND_HALF_UP);
                    getModel().setValue("splitqty", splitqty, index);
                    getModel().setValue("splitratio", splitratio, index);
                    getModel().setValue("splitbaseqty", splitbaseqty, index);
                    // 设置值
                    recalTotalseparableqty(index, splitqty.subtract(splitqtyOld), false, true);
                }
            }
        }
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * 设置(拆分行相关的)生产工单，重复计算合计拆分数量以及百分比等
     *
     * @param index
     *            拆分行索引
     * @param difference
     *            合计拆分数量差异值
     */
    private BigDecimal recalTotalseparableqty(int index, BigDecimal difference, boolean showTipFlag,
        boolean calBasQtyFlag) {

        // Returns the order line's stored total plus difference. With showTipFlag it validates
        // that total and returns -1 on failure; afterDoOperation treats a negative result as
        // rejected. With calBasQtyFlag it writes the total, ratio and base total to the order row.
        // With both flags false it is a pure projection. Returns 0 when the split row's order line
        // is not in the grid.
        BigDecimal totalseparableqty = new BigDecimal(0);
        // （传入用）拆分行对应的生产工单行ID
        long srcEntryId = (Long) getModel().getValue("splitmftorderentryid", index);
        // （待保存）生产工单行
        DynamicObject orderEntry = matchOrderEntryBySrcEntryId(srcEntryId);
        if (null != orderEntry) {
            // The order grid index is seq minus 1, which relies on 1-based consecutive seq values.
            // The same mapping is used by recalOrderEntry, countEntryQty, needDeleteRows and
            // opSplitDelete.
            int orderEntryIndex = orderEntry.getInt("seq") - 1;
            BigDecimal qty = orderEntry.getBigDecimal("qty");
            DynamicObject product = orderEntry.getDynamicObject("product");
            DynamicObject unit = orderEntry.getDynamicObject("unit");
            DynamicObject baseunit = orderEntry.getDynamicObject("baseunit");
            BigDecimal rptqty = orderEntry.getBigDecimal("rptqty");
            BigDecimal inwarqty = orderEntry.getBigDecimal("inwarqty");
            // 可拆分数量
            BigDecimal separableqty = orderEntry.getBigDecimal("separableqty");
            int seqInOrderEntry = orderEntry.getInt("seq");

            totalseparableqty = orderEntry.getBigDecimal("totalseparableqty");
            totalseparableqty = totalseparableqty.add(difference);
            if (showTipFlag) {
                // This check compares against the separable quantity even when it is 0, so any
                // positive total fails in that case.
                if (totalseparableqty.compareTo(separableqty) > 0) { // 合计拆分数量 > 可拆分数量
                    getView()
                        .showTipNotification(String.format(ResManager.loadKDString(
                            "生产工单表体第%1$s行存在可拆分数量时，合计拆分数量不能超过可拆分数量，请修改拆分数量。", "MftOrderSplitEditTpl_17",
                            "bd-mpdm-formplugin", new Object[0]), seqInOrderEntry));
                    return new BigDecimal(-1);
                } else if (totalseparableqty.compareTo(qty) == 0) { // 合计拆分数量 = 生产数量
                    // （生产工单行）累计入库数量
                    BigDecimal inwarbaseqty = orderEntry.getBigDecimal("inwarbaseqty");
                    if (inwarbaseqty.compareTo(BigDecimal.ZERO) <= 0 && rptqty.compareTo(BigDecimal.ZERO) <= 0) {
                        String errorInfo = String.format(ResManager.loadKDString("生产工单表体第%1$s行不允许全部拆分，请修改拆分数量。",
                            "MftOrderSplitEditTpl_31", "bd-mpdm-formplugin", new Object[0]), seqInOrderEntry);
                        getView().showTipNotification(errorInfo);
                        return new BigDecimal(-1);
                    }
                }
            }

            // The ratio is skipped when production qty is 0, so no division by zero occurs. For
            // example, a total of 60 on qty 200 writes 30.00.
            if (calBasQtyFlag) {
                // 为totalseparableqty字段赋值
                if (qty.compareTo(BigDecimal.ZERO) != 0) {
                    // 总体拆分比例
                    BigDecimal totalseparableratio =
                        (totalseparableqty.multiply(new BigDecimal(100))).divide(qty, 2, BigDecimal.ROUND_HALF_UP);
                    getModel().setValue("totalseparableratio", totalseparableratio, orderEntryIndex);
                }
                BigDecimal totalseparablebaseqty =
                    BillUnitAndQtytHelper.getDesQtyConv(product, unit, totalseparableqty, baseunit);
                getModel().setValue("totalseparablebaseqty", totalseparablebaseqty, orderEntryIndex);
                // 总体可拆分数量
                getModel().setValue("totalseparableqty", totalseparableqty, orderEntryIndex);
            }
        }

        return totalseparableqty;
    }

    /**
     * 选择生产工单
     */
    private void chooseMftorder() {
        // 1 弹出生产工单列表界面
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("pom_mftorder", false);
        // 2 生成默认过滤条件
        genShowFilters(showParameter);
        // 3 打开形态
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 4 设置多选模式
        showParameter.setMultiSelect(Boolean.TRUE);
        // 5 设置回调类MftOrderSplitEditTpl以及标识
        CloseCallBack closeCallBack = new CloseCallBack(this, "choose");
        // Closing the modal, multi-select order list returns its selected rows to closedCallBack
        // under action ID "choose".
        showParameter.setCloseCallBack(closeCallBack);
        // 6 切换至下一个界面
        getView().showForm(showParameter);

    }

    /**
     * 选单默认过滤条件：组织、生产部门、物品类型=C、单据状态为A/B/C、任务状态为A/B/D、业务状态=A正常。
     */
    private void genShowFilters(ListShowParameter showParameter) {
        // 构造过滤条件
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();

        // Orders are limited to the header org, the header production department when set, lines
        // with product type "C", bill status A/B/C, task status A/B/D and business status A. These
        // filters are appended to the list parameter's existing filter list.
        DynamicObject orgInfo = (DynamicObject)this.getModel().getValue("org");
        filters.add(new QFilter("org", QCP.equals, orgInfo.get("id")));
        // 生产部门
        DynamicObject producedept = (DynamicObject)this.getModel().getValue("producedept");
        if (null != producedept) {
            filters.add(new QFilter("treeentryentity.producedept", QCP.equals, producedept.get("id")));
        }
        // 订单行.物品类型=“完工产品”
        filters.add(new QFilter("treeentryentity.producttype", QCP.equals, "C"));
        // 单据状态
        Set<String> orderStatusList = Sets.newHashSet("A", "B", "C");
        filters.add(new QFilter("billstatus", QCP.in, orderStatusList));
        // 生产工单行.任务状态
        Set taskstatusList = Sets.newHashSet("A", "B", "D");
        filters.add(new QFilter("treeentryentity.taskstatus", QCP.in, taskstatusList));
        // 生产工单行.业务状态=正常
        filters.add(new QFilter("treeentryentity.bizstatus", QCP.equals, "A"));
    }

    /**
     * 已选择过的生产工单行ID集合
     *
     */
    private Set<Long> getSelectedMftorderEntrysIds() {
        // Line IDs already in the order grid, including 0 for a default row. getMftBillEntry uses
        // them to skip lines that are chosen again.
        Set<Long> selectedMftorderEntrysIds = new HashSet(16);
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            // 是否存在工单行
            long srcEntryId = dynamicObject.getLong("mftorderentryid");
            selectedMftorderEntrysIds.add(srcEntryId);
        }
        return selectedMftorderEntrysIds;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Three child forms report back here, told apart by action ID: the order list ("choose"),
        // the split progress form ("progressbarap") and the batch-split form ("pomBatchSplit").
        super.closedCallBack(closedCallBackEvent);
        // 获取actionId
        String actionKey = closedCallBackEvent.getActionId();
        // 生产工单选单回调
        if ("choose".equals(actionKey)) {
            // 获取选择行
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // 处理选择结果填充单据
            if (rows != null && !rows.isEmpty()) {
                // 获取工单行ID
                Set<Long> mftorderEntryIds = new HashSet(16);
                // Only entry-level primary keys count, and selected rows without one are dropped.
                for (ListSelectedRow listSelectedRow : rows) {
                    Object pkValue = listSelectedRow.getEntryPrimaryKeyValue();
                    if (null != pkValue) {
                        mftorderEntryIds.add(Long.parseLong(pkValue.toString()));
                    }
                }
                String appId = this.getView().getFormShowParameter().getAppId();
                StringBuilder sb = new StringBuilder();
                // For the "om" application the later loads and the seq lookup use the om order entity.
                if (StringUtils.equals("om", appId)) {
                    mftorderEntityKey = "om_mftorder";
                }
                // 已下推工序计划的工单行
                Set<Long> mftentryPkvalues =
                        OrderSplitValidateService.queryPushedManftechMftentryPkvalus(mftorderEntityKey, mftorderEntryIds);
                // 查询存在未审核工单变更单的工单行
                Set<Long> orderEntryIdsInUnAuditXmftorderBill =
                        OrderSplitValidateService.queryUnAuditXmftorderBill(new ArrayList<>(mftorderEntryIds));
                // 查询存在未审核组件清单变更单的工单行
                Set<Long> orderEntryIdsInUnAuditXmftstockBill =
                        OrderSplitValidateService.queryUnAuditXmftstockBill(new ArrayList<>(mftorderEntryIds));
                // 工单行行号
                Map<Long, Map<String, Object>> orderEntryInfoMap = new HashMap(16);
                // Line seq numbers are queried once so the messages below can name each row. A
                // line missing from the query is shown as row 0.
                String selectFields = "treeentryentity.seq,treeentryentity.id";
                QFilter qFilter = new QFilter("treeentryentity.id", QCP.in, mftorderEntryIds);
                try (DataSet ds = QueryServiceHelper.queryDataSet("split_choose_queryorderinfo", mftorderEntityKey,
                    selectFields, new QFilter[] {qFilter}, null)) {
                    for (Row row : ds) {
                        Map<String, Object> temp = new HashMap(16);
                        temp.put("seq", row.getInteger("treeentryentity.seq"));
                        orderEntryInfoMap.put(row.getLong("treeentryentity.id"), temp);
                    }
                }
                // Each failing line adds a message built from its bill number and seq. The bill
                // number comes from the matching selected row and is empty if no row matches. All
                // messages collect in sb and are shown together.
                for (long mftentryPkvalue : mftentryPkvalues) {
                    String billNo = "";
                    int seq = 0;
                    // 已下推工序计划的工单行
                    for (ListSelectedRow listSelectedRow : rows) {
                        if (listSelectedRow.getEntryPrimaryKeyValue() == null) {
                            continue;
                        }
                        long entryIdInRow = Long.parseLong(listSelectedRow.getEntryPrimaryKeyValue().toString());
                        if (mftentryPkvalue == entryIdInRow) {
                            billNo = listSelectedRow.getBillNo();
                            Map<String, Object> temp = orderEntryInfoMap.get(entryIdInRow);
                            if (null != temp) {
                                // The seq comes from the queried order line, as in the two loops
                                // below.
                                seq = (Integer)temp.get("seq");
                            }
                        }
                    }
                    sb.append(String.format(
                        ResManager.loadKDString(
                            "%1$s：第%2$s行分录拆分工单处理选单失败，不满足条件：工序计划.工序状态=创建or计划or计划确认or下达or开工并且工序计划.分录.作废=否。",
                            "MftOrderSplitEditTpl_22", "bd-mpdm-formplugin", new Object[0]),
                        billNo, seq));
                }
                // Lines that have an unaudited order change bill are reported the same way.
                for (long mftentryPkvalue : orderEntryIdsInUnAuditXmftorderBill) {
                    String billNo = "";
                    int seq = 0;
                    // 存在未审核工单变更单的工单行
                    for (ListSelectedRow listSelectedRow : rows) {
                        if (listSelectedRow.getEntryPrimaryKeyValue() == null) {
                            continue;
                        }
                        long entryIdInRow = Long.parseLong(listSelectedRow.getEntryPrimaryKeyValue().toString());
                        if (mftentryPkvalue == entryIdInRow) {
                            billNo = listSelectedRow.getBillNo();
                            seq = orderEntryInfoMap.containsKey(entryIdInRow) ? (Integer) orderEntryInfoMap.get(entryIdInRow).get("seq") : 0;
                        }
                    }
                    sb.append(String.format(ResManager.loadKDString("%1$s：第%2$s行分录拆分工单处理选单失败，原因：存在未审核的工单变更单。",
                        "MftOrderSplitEditTpl_5", "bd-mpdm-formplugin", new Object[0]), billNo, seq));
                }
                // Lines that have an unaudited component-list change bill are reported the same
                // way.
                for (long mftentryPkvalue : orderEntryIdsInUnAuditXmftstockBill) {
                    String billNo = "";
                    int seq = 0;
                    // 存在未审核组件清单变更单的工单行
                    for (ListSelectedRow listSelectedRow : rows) {
                        if (listSelectedRow.getEntryPrimaryKeyValue() == null) {
                            continue;
                        }
                        long entryIdInRow = Long.parseLong(listSelectedRow.getEntryPrimaryKeyValue().toString());
                        if (mftentryPkvalue == entryIdInRow) {
                            billNo = listSelectedRow.getBillNo();
                            seq = orderEntryInfoMap.containsKey(entryIdInRow) ? (Integer) orderEntryInfoMap.get(entryIdInRow).get("seq") : 0;
                        }
                    }
                    sb.append(String.format(ResManager.loadKDString("%1$s：第%2$s行分录拆分工单处理选单失败，原因：存在未审核的组件清单变更单。",
                        "MftOrderSplitEditTpl_37", "bd-mpdm-formplugin", new Object[0]), billNo, seq));
                }

                // 订单单据
                List<QFilter> orderQf = new ArrayList<>(8);
                orderQf.add(new QFilter("treeentryentity.id", QCP.in, mftorderEntryIds));
                DynamicObject[] orderBillcol = BusinessDataServiceHelper.load(mftorderEntityKey, getMftOrderSelects(),
                        orderQf.toArray(new QFilter[orderQf.size()]));
                // 查询转换数量
                Map<Long, BigDecimal> transferMap = OrderSpliteService.queryTransferQtyMap(mftorderEntryIds);
                // 查询工序计划
                DynamicObject[] techBillcol = OrderSpliteService.queryTechBillcol(mftorderEntryIds);
                // 检查数量信息的合法性
                for (DynamicObject orderBill : orderBillcol) {
                    // Loaded orders contain all their lines, so only selected lines are checked.
                    // checkOrderEntryQtyNew returns a non-blank message for a failing line, which
                    // is prefixed here with the bill number.
                    DynamicObjectCollection orderEntrys = orderBill.getDynamicObjectCollection("treeentryentity");
                    for (DynamicObject orderEntry : orderEntrys) {
                        if (null == orderEntry) {
                            continue;
                        }
                        long orderEntryId = orderEntry.getLong("id");
                        if (mftorderEntryIds.contains(orderEntryId)) {
                            DynamicObject techBill = OrderSpliteService.matchTechBill(techBillcol, orderEntryId);
                            String opName = ResManager.loadKDString("选单", "MftOrderSplitEditTpl_32",
                                "bd-mpdm-formplugin", new Object[0]);
                            String checkOrderEntryQty = OrderSplitValidateService.checkOrderEntryQtyNew(orderEntry,
                                orderBill, transferMap, techBill, opName);
                            if (org.apache.commons.lang3.StringUtils.isNotBlank(checkOrderEntryQty)) {
                                String info = orderBill.getString("billno") + checkOrderEntryQty;
                                sb.append(info);
                            }
                        }
                    }
                }
                // Any message rejects the whole selection: nothing is added to the grids and
                // clearPurOrg is skipped, so the user must choose again without the failing lines.
                if (StringUtils.isNotBlank(sb)) {
                    this.getView().showErrorNotification(sb.toString());
                    return;
                }
                // 填充单据
                getMftBillEntry(orderBillcol, mftorderEntryIds, transferMap);
                // 统计物料的可拆分数量和已拆分数量
                countEntryQty();
            }
            // 选单后，清空普通拆分行的采购组织
            clearPurOrg();
        }
        // 进度条回调
        if (StringUtils.equalsIgnoreCase("progressbarap", actionKey)) {
            // With no opexception recorded in the page cache, the log list form opens in a new
            // tab, and generated rows are locked, rolled into their lines and removed.
            String opexception = this.getView().getPageCache().get("opexception");
            // 未记录操作失败信息（opexception）时，弹出拆分日志列表
            if (StringUtils.isBlank(opexception)) {
                Map<String, Object> para = new HashMap<>(16);
                para.put("formId", "pom_ordersplitlog");
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 生成成功的行及PageCache中的日志key集合
                List<Integer> deleteRowSeqs = new ArrayList<>(10);
                // Keys of all selected rows are collected, not only the generated ones.
                List<String> logKeyList = new ArrayList<>(10);
                EntryGrid entryGrid = this.getView().getControl("spittreeentryentity");
                int[] selectRows = entryGrid.getSelectRows();
                for (int i = 0; i < selectRows.length; i++) {
                    DynamicObject entry = this.getView().getModel().getEntryRowEntity("spittreeentryentity", selectRows[i]);
                    String key = "SOR:" + entry.getString("splitmftorderentryid") + "@seq:" + entry.getInt("seq");
                    String splitResult = this.getPageCache().get(key);
                    if (StringUtils.isNotBlank(splitResult) && splitResult
                        .indexOf(ResManager.loadKDString("生成成功", "MftOrderSplitEditTpl_6", "bd-mpdm-formplugin", new Object[0])) != -1) {
                        // A generated row is locked, its quantity is added to the line's separated
                        // quantity by recalOrderEntry, and its 0-based index is queued for
                        // deletion after the log form opens.
                        int[] index = new int[] {selectRows[i]};
                        entryGrid.setRowLock(true, index);
                        recalOrderEntry(entry);
                        deleteRowSeqs.add(entry.getInt("seq") - 1);
                    }
                    logKeyList.add(key);
                }
                // The keys reach the log form as a JSON string custom parameter.
                showParameter.getCustomParams().put("logKeyList", SerializationUtils.toJsonString(logKeyList));
                this.getView().showForm(showParameter);
                // 删除成功行
                this.getModel().deleteEntryRows("spittreeentryentity",
                    deleteRowSeqs.stream().mapToInt(i -> i).toArray());
            }
        }

        // 批量拆分返回
        if (StringUtils.equalsIgnoreCase("pomBatchSplit", actionKey)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // The map values are cast directly: splitnumber to int, isaverage to Boolean,
                // splitorderseq and both units to DynamicObject, and splitqty to BigDecimal.
                Map<String, Object> map = (Map)returnData;
                logger.info("批量拆分返回的returndata：：：：：" + map);
                // 拆分份数
                int splitnumber = (int)map.get("splitnumber");
                Boolean isaverage = (Boolean)map.get("isaverage");
                DynamicObject splitOrderSeq = (DynamicObject)map.get("splitorderseq");
                BigDecimal splitQty = (BigDecimal)map.get("splitqty");
                DynamicObject splitUnit = (DynamicObject)map.get("splitunit");
                DynamicObject splitAuxptyUnit = (DynamicObject)map.get("splitauxptyunit");
                // 每份数量
                BigDecimal bigDecimal =
                    splitQty.divide(new BigDecimal(splitnumber), splitUnit.getInt("precision"),
                            UnitPrecisionUtils.getPrecisionDeal(splitUnit.getString("precisionaccount")));
                // Each share is splitqty / splitnumber, rounded to the split unit's precision with
                // its precision strategy. Example: 10 into 3, rounding to 3.33 at precision 2,
                // gives v = 3 and a first share of 10 − 3.33 × 2 = 3.34, so the rows become 3.34,
                // 3.33 and 3.33.
                EntryGrid entryGrid = (EntryGrid)this.getView().getControl("spittreeentryentity");
                // 平均拆分可填满的行数
                int v = (int)(splitQty.doubleValue() / (bigDecimal.doubleValue()));
                // 首行数量：总数减去其余各份
                BigDecimal subtract = splitQty.subtract(bigDecimal.multiply(new BigDecimal(splitnumber - 1)));

                // 复制拆分行
                for (int i = 0; i < splitnumber - 1; i++) {
                    // The selected row is copied splitnumber − 1 times, so the line gets
                    // splitnumber rows. With splitnumber 1 nothing is copied.
                    getModel().copyEntryRow("spittreeentryentity", entryGrid.getSelectRows(), false);
                }
                // 清空同一工单行的拆分数量和辅助单位
                int entryRowCount = getModel().getEntryRowCount("spittreeentryentity");
                // Every row of the same order line is zeroed, not just the copies. These writes
                // are not guarded by the flag, so propertyChangeSplitqty runs for each one and
                // lowers the line total, which is then set to zero below.
                for (int i = 0; i < entryRowCount; i++) {
                    // 获取当前行的splitOrderSeq的PkValue值
                    DynamicObject orderSeq = (DynamicObject)getModel().getValue("splitorderseq", i);
                    if (Objects.equals(splitOrderSeq.getPkValue(), orderSeq.getPkValue())) {
                        getModel().setValue("splitqty", BigDecimal.ZERO, i);
                        getModel().setValue("splitauxptyunit", null, i);
                    }
                }
                // 合计拆分数量清零
                long srcEntryId = (Long) getModel().getValue("splitmftorderentryid", entryGrid.getSelectRows()[0]);
                DynamicObject orderEntry = matchOrderEntryBySrcEntryId(srcEntryId);
                if (orderEntry != null) {
                    int orderEntryIndex = orderEntry.getInt("seq") - 1;
                    getModel().setValue("totalseparableratio", BigDecimal.ZERO, orderEntryIndex);
                    getModel().setValue("totalseparablebaseqty", BigDecimal.ZERO, orderEntryIndex);
                    getModel().setValue("totalseparableqty", BigDecimal.ZERO, orderEntryIndex);
                }
                // j counts the rows of this order line in grid order. When averaging, the first
                // row gets the remainder share if it is positive, else the plain share. Later rows
                // get the share while j < v or while the remainder is positive. For 9 into 4 with
                // rounding up to 3, the remainder is 0 and v = 3, giving 3, 3, 3 and a fourth row
                // left at 0. Without averaging, the first row takes the whole quantity.
                int j = 0;
                for (int i = 0; i < entryRowCount; i++) {
                    // 获取当前行的splitOrderSeq的PkValue值
                    DynamicObject orderSeq = (DynamicObject)getModel().getValue("splitorderseq", i);
                    if (Objects.equals(splitOrderSeq.getPkValue(), orderSeq.getPkValue())) {
                        if (splitAuxptyUnit != null) {
                            getModel().setValue("splitauxptyunit", splitAuxptyUnit, i);
                        }
                        if (isaverage) {
                            if (j == 0) {
                                if (BigDecimal.ZERO.compareTo(subtract) >= 0) {
                                    getModel().setValue("splitqty", bigDecimal, i);
                                } else {
                                    getModel().setValue("splitqty", subtract, i);
                                }
                            }
                            if (j > 0 && (j < v || BigDecimal.ZERO.compareTo(subtract) < 0)) {
                                getModel().setValue("splitqty", bigDecimal, i);
                            }
                        } else {
                            if (j == 0) {
                                getModel().setValue("splitqty", splitQty, i);
                            }
                        }
                        j++;
                    }
                }
            }
        }
    }

    /**
     * 清空采购组织
     */
    private void clearPurOrg() {
        // 获取页面表体
        DynamicObjectCollection entryRowEntity = (DynamicObjectCollection)getModel().getEntryEntity("spittreeentryentity");
        // 拆分类型为P的行，采购组织字段赋值为空
        for (int i = 0; i < entryRowEntity.size(); i++) {
            // 获取拆分类型
            String splitType = (String) this.getModel().getValue("splittype", i);
            // Rows of split type "P" lose their purchase org, and all other rows keep theirs.
            if ("P".equals(splitType)) {
                getModel().setValue("splitpurorg", null, i);
            }
        }
    }

    /**
     * 根据成功行反写订单
     *
     * @param splitEntry
     *            拆分行
     */
    private void recalOrderEntry(DynamicObject splitEntry) {
        // Adds a generated split row's quantity to its order line's separated quantity, then
        // recomputes the separated ratio and base quantity. For example, separated 40 plus a split
        // of 30 on qty 200 gives 70 and 35.00. Only the first matching order row is updated.
        if (null == splitEntry || 0L == splitEntry.getLong("splitmftorderentryid")) {
            return;
        }
        BigDecimal splitqty = splitEntry.getBigDecimal("splitqty");
        Long srcEntryId = splitEntry.getLong("splitmftorderentryid");
        DynamicObjectCollection orderEntrys = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject orderEntry : orderEntrys) {

            Long srcEntryIdTemp = orderEntry.getLong("mftorderentryid");
            if (srcEntryId.equals(srcEntryIdTemp)) {
                int index = orderEntry.getInt("seq") - 1;
                DynamicObject product = orderEntry.getDynamicObject("product");
                DynamicObject unit = orderEntry.getDynamicObject("unit");
                DynamicObject baseunit = orderEntry.getDynamicObject("baseunit");

                BigDecimal qty = orderEntry.getBigDecimal("qty");
                // 已拆分数量
                BigDecimal separatedqty = orderEntry.getBigDecimal("separatedqty");
                // 已拆分数量=订单行的已拆分数量+该操作变化的拆分数量
                BigDecimal separatedqtyNew = separatedqty.add(splitqty);
                this.getModel().setValue("separatedqty", separatedqtyNew, index);
                // 已拆分比例
                BigDecimal separatedratio =
                    (separatedqtyNew.multiply(new BigDecimal(100))).divide(qty, 2, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("separatedratio", separatedratio, index);
                // 已拆分基本数量
                BigDecimal separatedqtyBaseQty =
                    BillUnitAndQtytHelper.getDesQtyConv(product, unit, separatedqtyNew, baseunit);
                this.getModel().setValue("separatedbaseqty", separatedqtyBaseQty, index);
                break;
            }
        }
    }

    /**
     * 为表体物料相关的内容赋值，目前的内容有： <br/>
     * 1 合计拆分数量：即为拆分表体行中拆分数量的总和加已拆分数量<br/>
     * 。
     */
    private void countEntryQty() {
        // Rebuilds each order row's totals from scratch as the sum of its split rows' quantities
        // plus its separated quantity. For example, split rows of 30 and 20 with 10 separated on
        // qty 200 give a total of 60 and a ratio of 30.00.
        DynamicObjectCollection mftorderEntryDynCol = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject mftorderEntryDyn : mftorderEntryDynCol) {
            int seq = mftorderEntryDyn.getInt("seq");
            long srcEntryIdInMftorderEntryDyn = mftorderEntryDyn.getLong("mftorderentryid");
            BigDecimal separatedqty = mftorderEntryDyn.getBigDecimal("separatedqty");
            // 合计拆分数量
            BigDecimal totalseparableqty = countTotalseparableqty(srcEntryIdInMftorderEntryDyn).add(separatedqty);
            this.getModel().setValue("totalseparableqty", totalseparableqty, seq - 1);
            // 总体拆分比例=合计拆分数量/生产数量*100
            BigDecimal qty = mftorderEntryDyn.getBigDecimal("qty");
            BigDecimal totalseparableratio =
                (totalseparableqty.multiply(new BigDecimal(100))).divide(qty, 2, BigDecimal.ROUND_HALF_UP);
            this.getModel().setValue("totalseparableratio", totalseparableratio, seq - 1);
            // 总体拆分基本数量
            DynamicObject material = mftorderEntryDyn.getDynamicObject("product");
            DynamicObject unit = mftorderEntryDyn.getDynamicObject("unit");
            DynamicObject baseunit = mftorderEntryDyn.getDynamicObject("baseunit");
            BigDecimal totalseparablebaseqty =
                BillUnitAndQtytHelper.getDesQtyConv(material, unit, totalseparableqty, baseunit);
            this.getModel().setValue("totalseparablebaseqty", totalseparablebaseqty, seq - 1);
        }
    }

    /**
     * 统计某行生产工单的合计拆分数量 <br/>
     *
     */
    private BigDecimal countTotalseparableqty(Long srcEntryId) {
        // Line ID 0 returns 0 instead of summing the default rows.
        BigDecimal totalseparableqty = BigDecimal.ZERO;
        if (0L != srcEntryId) {
            DynamicObjectCollection splitEntryDynCol = this.getModel().getEntryEntity("spittreeentryentity");
            for (DynamicObject splitEntryDyn : splitEntryDynCol) {
                Long srcEntryIdInSplitEntryDyn = splitEntryDyn.getLong("splitmftorderentryid");
                if (srcEntryId.equals(srcEntryIdInSplitEntryDyn)) {
                    BigDecimal qtyInSplitEntry = splitEntryDyn.getBigDecimal("splitqty");
                    totalseparableqty = totalseparableqty.add(qtyInSplitEntry);
                }
            }
        }
        return totalseparableqty;
    }

    /**
     * <p>
     * 获取并填充生产单据表体数据<BR/>
     * 
     *
     * @param orderBillcol
     *            订单单据集合
     * @param mftorderEntryIds
     *            生产工单行ID集合
     *
     */
    private void getMftBillEntry(DynamicObject[] orderBillcol, Set<Long> mftorderEntryIds,
            Map<Long, BigDecimal> transferMap) {
        // 1.获取页面表体已有的生产工单行ID，用于过滤重复选择的行
        if (null != orderBillcol) {
            // Existing line IDs are read before the default rows are removed. A chosen line
            // already in the grid is skipped and listed in the duplicate tip instead of being
            // added twice.
            Set<Long> filterEntryIdsList = getSelectedMftorderEntrysIds();
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            Set<Long> srcEntryIds = new HashSet<>(16);
            // 删除工单行ID为0的默认行
            srcEntryIds.add(0L);
            // treeentryentity
            int[] seqArr = needDeleteRows("treeentryentity", "mftorderentryid", srcEntryIds);
            if (null != seqArr && seqArr.length > 0) {
                model.deleteEntryRows("treeentryentity", seqArr);
            }
            // spittreeentryentity
            int[] splitSeqArr = needDeleteRows("spittreeentryentity", "splitmftorderentryid", srcEntryIds);
            if (null != splitSeqArr && splitSeqArr.length > 0) {
                model.deleteEntryRows("spittreeentryentity", splitSeqArr);
            }
            // 2.填充生产工单行和拆分行
            model.beginInit();
            // Rows are collected in TableValueSetters between beginInit and endInit and created in
            // one batch per grid. The field lists fix the column order that addRow must follow.
            TableValueSetter mftOrderTablevs = new TableValueSetter();
            List<String> fields = getMftOrderTableSetterFields();
            for (String field : fields) {
                mftOrderTablevs.addField(field);
            }
            TableValueSetter splitTablevs = new TableValueSetter();
            List<String> splitFields = getsplitTableSetterFields();
            for (String field : splitFields) {
                splitTablevs.addField(field);
            }
            // 查询生产工单拆分工序计划,库存量
            DynamicObject[] techBillcol = OrderSpliteService.queryTechBillcol(mftorderEntryIds);
            // Process plans and stock data are loaded once for all chosen lines and matched per
            // line inside the loop.
            DynamicObject[] stockBillcol = StockCulUtils.queryStocks(mftorderEntryIds);
            // 当次选单,已存在的重复分录行提示信息
            List<String> repeatEntryInfos = new ArrayList<>(10);
            for (DynamicObject mftorderDyn : orderBillcol) {
                if (null == mftorderDyn) {
                    continue;
                }
                // 生产工单行
                DynamicObjectCollection mftOrderEntrys = mftorderDyn.getDynamicObjectCollection("treeentryentity");
                if (null != mftOrderEntrys) {
                    for (DynamicObject mftOrderEntry : mftOrderEntrys) {
                        // Loaded orders include unselected lines, which the contains checks skip.
                        Long entryId = Long.parseLong(mftOrderEntry.getPkValue().toString());
                        // 存在已选单,且重复的
                        if (filterEntryIdsList.contains(entryId) && mftorderEntryIds.contains(entryId)) {

                            String repeatInfo = String.format(
                                ResManager.loadKDString("%1$s第%2$s行", "MftOrderSplitEditTpl_7",
                                    "bd-mpdm-formplugin", new Object[0]),
                                mftorderDyn.getString("billno"), mftOrderEntry.getString("seq"));
                            repeatEntryInfos.add(repeatInfo);
                            continue;
                        }
                        if (mftorderEntryIds.contains(entryId)) {
                            DynamicObject techBill = OrderSpliteService.matchTechBill(techBillcol, entryId);
                            DynamicObject stockBill = StockCulUtils.matchStockBill(stockBillcol, entryId);
                            // 填充临时VO-table
                            fillTableFromRow(mftOrderTablevs, splitTablevs, mftorderDyn, // 订单 --
                                mftOrderEntry,// 订单行
                                techBill, stockBill, transferMap); // 转换数量集合
                        }
                    }
                }

            }
            // The order grid is filled before the split grid, and each view is refreshed after its
            // own batch.
            model.batchCreateNewEntryRow("treeentryentity", mftOrderTablevs);
            this.getView().updateView("treeentryentity");
            model.batchCreateNewEntryRow("spittreeentryentity", splitTablevs);
            this.getView().updateView("spittreeentryentity");
            model.endInit();
            // 锁定组织
            this.getView().setEnable(Boolean.FALSE, new String[] {"org"});
            // 锁定生产部门
            this.getView().setEnable(Boolean.FALSE, new String[] {"producedept"});
            // 3.重复选单的数据提示
            if (repeatEntryInfos.size() > 0) {
                // Each duplicate entry names a bill number and row, and the entries are joined
                // with commas into one tip.
                String info = Joiner.on(",").join(repeatEntryInfos);
                getView()
                    .showTipNotification(String.format(
                        ResManager.loadKDString("重复选择的生产工单行数据不再重复添加：%1$s。", "MftOrderSplitEditTpl_19",
                            "bd-mpdm-formplugin", new Object[0]),
                        info));
            }
        }
    }

    /**
     *
     * 需要删除的行,一定要用行数组来删除不确定的行<br/>
     *
     * @param entryEntity
     *            表体标识
     * @param srcEntryIdEntity
     *            表体数据ID来源的来源标识
     * @param entryIds
     *            表体数据ID来源，为要删除的行对应的表体数据ID
     * @return
     */
    private int[] needDeleteRows(String entryEntity, String srcEntryIdEntity, Set<Long> entryIds) {
        // Collects the 0-based indexes (seq − 1) of rows whose source-ID field holds any of the
        // given IDs, using a set so no index repeats. Returns null rather than an empty array when
        // nothing matches, so callers null-check before deleting.
        Set<Integer> set = new HashSet<>(16);
        if (null != entryIds) {
            for (Long entryId : entryIds) {
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(entryEntity);
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    Long srcEntryId = dynamicObject.getLong(srcEntryIdEntity);
                    if (entryId.equals(srcEntryId)) {
                        // 需要删除的行
                        set.add(dynamicObject.getInt("seq") - 1);
                    }
                }
            }
        }
        if (null != set && !set.isEmpty()) {
            return set.stream().mapToInt(Integer::intValue).toArray();
        } else {
            return null;
        }
    }

    /**
     * <p>
     * 将生产工单行信息填充至相应的表体行
     * 
     *
     * @param mftorderBill
     *            生产工单
     * @param mftorderEntry
     *            生产工单行
     * @param techBill
     *            工序计划
     * @param transferMap
     *            订单数量转换值
     */
    private void fillTableFromRow(TableValueSetter mftorderTablevs, TableValueSetter splitTablevs,
        DynamicObject mftorderBill, DynamicObject mftorderEntry, DynamicObject techBill, DynamicObject stockBill,
        Map<Long, BigDecimal> transferMap) {
        // Builds one order-grid row and one split-grid row for an order line. The split row starts
        // as type "P" with batch mode "A" and proposes the whole separable quantity, its ratio and
        // its base quantity.
        String billNo = mftorderBill.getString("billno");
        // 获取单据行信息
        // 单据类型
        DynamicObject billtype = mftorderBill.getDynamicObject("billtype");
        // 生产组织
        DynamicObject org = mftorderBill.getDynamicObject("org");
        DynamicObject transactiontype = mftorderBill.getDynamicObject("transactiontype");
        // The business type is read from the transaction type's own transactiontype property.
        DynamicObject bizType = transactiontype.getDynamicObject("transactiontype");
        // 生产工单行
        long mftorderentryid = mftorderEntry.getLong("id");
        // The product written to both rows is the line material's masterid object.
        DynamicObject material = mftorderEntry.getDynamicObject("material").getDynamicObject("masterid");
        DynamicObject producedept = mftorderEntry.getDynamicObject("producedept");
        DynamicObject unit = mftorderEntry.getDynamicObject("unit");
        BigDecimal qty = mftorderEntry.getBigDecimal("qty");
        DynamicObject baseunit = mftorderEntry.getDynamicObject("baseunit");
        BigDecimal baseqty = mftorderEntry.getBigDecimal("baseqty");
        DynamicObject manuversion = mftorderEntry.getDynamicObject("manuversion");
        DynamicObject bomid = mftorderEntry.getDynamicObject("bomid");
        Date expendbomtime = mftorderEntry.getDate("expendbomtime");
        Date planpreparetime = mftorderEntry.getDate("planpreparetime");
        Date planbegintime = mftorderEntry.getDate("planbegintime");
        Date planendtime = mftorderEntry.getDate("planendtime");
        DynamicObject processroute = mftorderEntry.getDynamicObject("processroute");
        DynamicObject routereplace = mftorderEntry.getDynamicObject("routereplace");
        String planstatus = mftorderEntry.getString("planstatus");
        String taskstatus = mftorderEntry.getString("taskstatus");
        String bizstatus = mftorderEntry.getString("bizstatus");
        DynamicObject workcenter = mftorderEntry.getDynamicObject("workcenter");
        DynamicObject inwardept = mftorderEntry.getDynamicObject("inwardept");
        DynamicObject warehouse = mftorderEntry.getDynamicObject("warehouse");
        DynamicObject location = mftorderEntry.getDynamicObject("location");
        DynamicObject auxptyunit = mftorderEntry.getDynamicObject("auxptyunit");
        BigDecimal auxptyqty = mftorderEntry.getBigDecimal("auxptyqty");
        String batchno = mftorderEntry.getString("batchno");
        // 拆分批次
        String splitbatchmode = "A";
        String splitbatchno = batchno;
        // 物料清单
        DynamicObject splitmaterielinv = mftorderEntry.getDynamicObject("materielinv");
        // 累计产出数量:
        BigDecimal rptqty = mftorderEntry.getBigDecimal("rptqty");
        // stockqty serves as the inbound base quantity, and the inbound quantity in the order unit
        // is converted from it. The output base quantity is converted from rptqty.
        BigDecimal inwarbaseqty = mftorderEntry.getBigDecimal("stockqty");
        // 产出基本数量
        BigDecimal rptbaseqty = BillUnitAndQtytHelper.getDesQtyConv(material, unit, rptqty, baseunit);
        // 累计入库数量:
        BigDecimal inwarqty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunit, inwarbaseqty, unit);

        BigDecimal separableqty = BigDecimal.ZERO;
        BigDecimal separableratio = BigDecimal.ZERO;
        // 可拆分基本数量
        BigDecimal separablebaseqty =
                OrderSplitValidateService.calSeparableBaseQty(transactiontype, mftorderEntry, transferMap, techBill);
        // A negative separable base quantity is clamped to 0, and the separable quantity is
        // converted from it. For example, separable 50 of qty 200 gives a ratio of 25.00, while
        // qty 0 leaves the ratio at 0.
        separablebaseqty = separablebaseqty.compareTo(BigDecimal.ZERO) > 0 ? separablebaseqty : BigDecimal.ZERO;
        // 可拆分数量由可拆分基本数量换算
        separableqty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunit, separablebaseqty, unit);
        // 可拆分比例=可拆分数量*100/生产数量
        if (qty.compareTo(BigDecimal.ZERO) != 0) {
            separableratio = (separableqty.multiply(new BigDecimal(100))).divide(qty, 2, BigDecimal.ROUND_HALF_UP);
        }
        // 临时以可拆分基本数量计算拆分辅助数量，计算后还原
        mftorderEntry.set("baseqty", separablebaseqty);
        // changeUntAndQty reads the base quantity from the named property. So the loaded line's
        // baseqty is set to the separable base quantity for this call and restored right after,
        // because the original baseqty is written into the order row below.
        BigDecimal auxptyqtyInSplit =
            AuxQtyAndUnitHelper.changeUntAndQty(mftorderEntry, material, auxptyunit, "baseqty", "baseunit", "auxptyunit");
        mftorderEntry.set("baseqty", baseqty);
        // Values follow getMftOrderTableSetterFields by position, and missing references are
        // written as 0 rather than null.
        mftorderTablevs.addRow(billNo, mftorderentryid, mftorderentryid, billtype == null ? 0L : billtype.getPkValue(),
            bizType == null ? 0L : bizType.getPkValue(), transactiontype == null ? 0L : transactiontype.getPkValue(),
            material == null ? 0L : material.getPkValue(), batchno,
            producedept == null ? 0L : producedept.getPkValue(), unit == null ? 0L : unit.getPkValue(), qty,
            baseunit == null ? 0L : baseunit.getPkValue(), baseqty, auxptyunit == null ? 0L : auxptyunit.getPkValue(),
            auxptyqty, manuversion == null ? 0L : manuversion.getPkValue(),
            bomid == null ? 0 : bomid.getPkValue(),
            expendbomtime, planpreparetime, planbegintime, planendtime,
            processroute == null ? 0L : processroute.getPkValue(),
            routereplace == null ? 0L : routereplace.getPkValue(), planstatus,
            taskstatus, bizstatus, workcenter == null ? 0L : workcenter.getPkValue(), rptqty, rptbaseqty, inwarqty,
            inwarbaseqty, separableqty, separableratio, separablebaseqty);

        // Values follow getsplitTableSetterFields by position: splitreason 0, the bill number, the
        // line ID twice, type "P", the header org, then the line's data with the separable
        // quantities as the split quantities.
        splitTablevs.addRow(0L, billNo, mftorderentryid, mftorderentryid, "P",
            org == null ? 0L : org.getPkValue(),
            billtype == null ? 0L : billtype.getPkValue(),
            bizType == null ? 0L : bizType.getPkValue(),
            transactiontype == null ? 0L : transactiontype.getPkValue(),
            material == null ? 0L : material.getPkValue(),
            splitmaterielinv == null ? 0L : splitmaterielinv.getPkValue(),
            splitbatchmode, splitbatchno,
            producedept == null ? 0L : producedept.getPkValue(),
            unit == null ? 0L : unit.getPkValue(),
            separableqty,
            separableratio,
            baseunit == null ? 0L : baseunit.getPkValue(),
            separablebaseqty,
            manuversion == null ? 0L : manuversion.getPkValue(),
            bomid == null ? 0 : bomid.getPkValue(), expendbomtime, planpreparetime,
            planbegintime, planendtime,
            processroute == null ? 0L : processroute.getPkValue(),
            routereplace == null ? 0L : routereplace.getPkValue(),
            workcenter == null ? 0l : workcenter.getPkValue(),
            inwardept == null ? 0L : inwardept.getPkValue(),
            warehouse == null ? 0L : warehouse.getPkValue(),
            location == null ? 0L : location.getPkValue(),
            auxptyunit == null ? 0L : auxptyunit.getPkValue(), separableqty == null?null : auxptyqtyInSplit);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Runs before each operation. createorderbill, splitcopy and splitbatch can cancel through
        // e. choose opens the order list. splitdelete adjusts totals from the selected rows while
        // they still exist.
        FormOperate operate = (FormOperate)e.getSource();
        String opKey = operate.getOperateKey();
        if (StringUtils.equalsIgnoreCase("choose", opKey)) {
            chooseMftorder();
        }
        // 生成拆分工单前校验
        if (StringUtils.equalsIgnoreCase(opKey, "createorderbill")) {
            createOrderBill(operate, e);
        }
        // 复制只能单选行才能执行
        if (StringUtils.equalsIgnoreCase(opKey, "splitcopy")) {
            opSplitCopy(e);
        }
        // 【删除】执行后对合计拆分数量和拆分比例等相关栏位反写
        if (StringUtils.equalsIgnoreCase(opKey, "splitdelete")) {
            opSplitDelete(operate);
        }
        // 批量拆分
        if (StringUtils.equalsIgnoreCase(opKey, "splitbatch")) {
            opSplitBatch(e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        kd.bos.form.operate.FormOperate operate = (kd.bos.form.operate.FormOperate)e.getSource();
        String key = e.getOperateKey();
        // 删除订单行
        if (StringUtils.equalsIgnoreCase(key, "orderdelete")) {
            // 删除订单行及源自该行的拆分明细行
            opOrderDelete();
        }
        // 执行后对合计拆分数量和拆分比例等相关栏位反写
        if (StringUtils.equalsIgnoreCase(key, "splitcopy")) {
            // After a copy, the first selected split row's quantity is added to its order line
            // total with validation. A -1 result clears that row's quantity, ratio and auxiliary
            // quantity while listeners are suppressed.
            EntryGrid entryGrid = this.getView().getControl("spittreeentryentity");
            int index = entryGrid.getSelectRows()[0];
            DynamicObject entryRowEntity = (DynamicObject)this.getModel().getEntryRowEntity("spittreeentryentity", index);
            BigDecimal splitqty = entryRowEntity.getBigDecimal("splitqty");
            BigDecimal totalseparableqty = recalTotalseparableqty(index, splitqty, true, true);
            if (totalseparableqty.compareTo(BigDecimal.ZERO) < 0) {
                getPageCache().put("isIgnoreChangeListener", "true");
                this.getModel().setValue("splitqty", null, index);
                this.getModel().setValue("splitratio", null, index);
                this.getModel().setValue("splitauxptyqty", null, index);
                getPageCache().put("isIgnoreChangeListener", "false");
            }
        }
        // 生成拆分工单
        if (StringUtils.equalsIgnoreCase(key, "createorderbill")) {
            // The progress form opens only when the operation result reports success.
            boolean isSuccess = e.getOperationResult().isSuccess();
            if (isSuccess) {
                createOrderBillAfterOpt(operate);
            }
        }
        // 批量拆分操作执行后
        if (StringUtils.equalsIgnoreCase(key, "splitbatch")) {
            afterSplitBatch(e);
        }
    }

    /**
     * <p>生成拆分工单前校验</p>
     *
     * @param operate 操作
     * 
     * @param e 操作前事件对象
     */
    private void createOrderBill(kd.bos.form.operate.FormOperate operate, BeforeDoOperationEventArgs e) {
        // 获取所有【拆分明细行】
        EntryGrid entryGrid = this.getView().getControl("spittreeentryentity");
        // Checks run in this order: at least one selected split row, then the selection size
        // against the header splitlimit, then every selected row having a split quantity above
        // zero. The first failing check cancels the operation with a tip.
        int[] selectRows = entryGrid.getSelectRows();
        // 至少选择一行才能执行
        if (selectRows.length == 0) {
            getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "MftOrderSplitEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(Boolean.TRUE);
            return;
        }
        // 未填写拆分数量的拆分明细行行号集合
        List<String> seqList = new ArrayList<>(10);
        for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
            int index = entryGrid.getSelectRows()[i];
            DynamicObject splitEntryDym = (DynamicObject)this.getModel().getEntryRowEntity("spittreeentryentity", index);
            if (null == splitEntryDym) {
                continue;
            }
            // 生产工单行
            DynamicObject orderEntryDym = matchOrderEntryBySrcEntryId(splitEntryDym.getLong("splitmftorderentryid"));
            // 可拆分数量
            BigDecimal separableqty = (null == orderEntryDym) ? BigDecimal.ZERO
                : orderEntryDym.getBigDecimal("separableqty");
            // 拆分数量
            BigDecimal splitqty = splitEntryDym.getBigDecimal("splitqty");
            if (splitqty.compareTo(BigDecimal.ZERO) <= 0) {
                seqList.add(splitEntryDym.getString("seq"));
            }
        }
        // 允许操作的最大行数
        int splitlimit = (Integer) getModel().getValue("splitlimit");
        if (entryGrid.getSelectRows().length > splitlimit) {
            getView().showTipNotification(
                String.format(ResManager.loadKDString("累计选择行数超过允许操作数量[%1$s]，请重新选择。",
                    "MftOrderSplitEditTpl_20", "bd-mpdm-formplugin", new Object[0]), splitlimit));
            e.setCancel(Boolean.TRUE);
            return;
        }
        if (seqList.size() > 0) {
            String seqs = Joiner.on(",").join(seqList);
            getView().showTipNotification(String.format(
                ResManager.loadKDString("选择的拆分明细行第%1$s行没有填写拆分数量，请检查。", "MftOrderSplitEditTpl_21",
                    "bd-mpdm-formplugin", new Object[0]),
                seqs));
            e.setCancel(Boolean.TRUE);
            return;
        }
        // When all checks pass, this page's ID is handed to the operation as the variable
        // opProgressCache.
        operate.getOption().setVariableValue("opProgressCache", this.getView().getPageId());
    }

    /**
     * 生成拆分工单后弹出进度条
     *
     * @param operate
     */
    private void createOrderBillAfterOpt(kd.bos.form.operate.FormOperate operate) {
        startOpProgress(operate.getOperateKey());
    }

    /**
     * <p>
     * Description: 弹出进度条<BR/>
     *
     * @param operateKey
     *            <BR/>
     */
    private void startOpProgress(String operateKey) {
        // Opens the modal split progress form with the operation key. Its close returns to
        // closedCallBack as "progressbarap", where generated rows are locked and removed.
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", "pom_ordersplitprogress");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack closeCallBack = new CloseCallBack(this, "progressbarap");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("operateKey", operateKey);
        this.getView().showForm(showParameter);
    }

    /**
     * 【删除】执行后对合计拆分数量和拆分比例等相关栏位反写
     * 
     * @param operate
     */
    private void opSplitDelete(kd.bos.form.operate.FormOperate operate) {
        // 删除的拆分明细行中，针对每一个源自同一生产工单行的拆分明细行，将其
        // 累计数量值存入Map
        Map<Long, BigDecimal> splitQtyDeleteMap = new HashMap<>(16);
        // Runs before the delete, while the selected rows still exist. Their split quantities are
        // summed per order line and subtracted from each line's total. For example, deleting rows
        // of 20 and 10 from a line with total 90 on qty 200 leaves 60 and 30.00. Lines without
        // deleted rows are rewritten with unchanged values.
        EntryGrid entryGrid = this.getView().getControl("spittreeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // （1）为支持多选和复选-增加判断
        if (selectRows.length >= 1) {
            for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                int index = entryGrid.getSelectRows()[i];
                DynamicObject splitEntryDym =
                    (DynamicObject)this.getModel().getEntryRowEntity("spittreeentryentity", index);
                if (null != splitEntryDym) {
                    long srcEntryIdInSplitEntry = splitEntryDym.getLong("splitmftorderentryid");
                    BigDecimal splitQty = splitEntryDym.getBigDecimal("splitqty");
                    BigDecimal splitQtyInMap = splitQtyDeleteMap.get(Long.valueOf(srcEntryIdInSplitEntry));
                    // 更新
                    if (null == splitQtyInMap) {
                        splitQtyInMap = BigDecimal.ZERO;
                    }
                    splitQtyDeleteMap.put(srcEntryIdInSplitEntry, splitQtyInMap.add(splitQty));
                }
            }
        }

        // （2）对于拆分删除的行，将拆分明细中删除行涉及的生产工单行的合计拆分数量等字段重新赋值
        DynamicObjectCollection orderEntrys =
            (DynamicObjectCollection)this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject orderEntry : orderEntrys) {
            int index = orderEntry.getInt("seq") - 1;
            long orderEntryId = orderEntry.getLong("mftorderentryid");
            BigDecimal splitQtyInMap = (BigDecimal)splitQtyDeleteMap.get(Long.valueOf(orderEntryId));
            if (null == splitQtyInMap) {
                splitQtyInMap = BigDecimal.ZERO;
            }
            BigDecimal totalseparableqty = orderEntry.getBigDecimal("totalseparableqty").subtract(splitQtyInMap);
            this.getModel().setValue("totalseparableqty", totalseparableqty, index);
            BigDecimal qty = orderEntry.getBigDecimal("qty");
            if (qty.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal totalseparableratio =
                    (totalseparableqty.multiply(new BigDecimal(100))).divide(qty, 2, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("totalseparableratio", totalseparableratio, index);
            }

            DynamicObject product = orderEntry.getDynamicObject("product");
            DynamicObject unit = orderEntry.getDynamicObject("unit");
            DynamicObject baseunit = orderEntry.getDynamicObject("baseunit");
            BigDecimal totalseparablebaseqty =
                BillUnitAndQtytHelper.getDesQtyConv(product, unit, totalseparableqty, baseunit);
            this.getModel().setValue("totalseparablebaseqty", totalseparablebaseqty, index);

            // 总体可拆分数量
            this.getModel().setValue("totalseparableqty", totalseparableqty, index);
        }

    }

    /**
     * 复制动作执行前 <br>
     * 
     *
     * @param e
     */
    private void opSplitCopy(BeforeDoOperationEventArgs e) {
        // Selecting more than one split row cancels the copy with a tip.
        EntryGrid entryGrid = this.getView().getControl("spittreeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length > 1) {
            getView().showTipNotification(
                ResManager.loadKDString("不支持批量复制，请重新选择数据。", "MftOrderSplitEditTpl_12", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(Boolean.TRUE);
            return;
        }
    }

    /**
     * 删除订单行
     * <p>
     * 1 删除所选订单行；<br/>
     * 2 将源自被删行的拆分行找出并删除<br/>
     */
    private void opOrderDelete() {
        // 获取生产工单行,确保是已选择行
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        // Runs after the order delete operation. The line IDs of the selected order rows are
        // collected, and every order row and split row carrying those IDs is removed through
        // needDeleteRows.
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length > 0) {
            Set<Long> srcEntryIds = new HashSet<>(selectRows.length);
            for (int i = 0; i < entryGrid.getSelectRows().length; i++) {// 单选是一行，多选是多行
                int index = entryGrid.getSelectRows()[i];
                DynamicObject orderEntryDym =
                    (DynamicObject)this.getModel().getEntryRowEntity("treeentryentity", index);
                if (null != orderEntryDym) {
                    long srcEntryIdInOrderEntry = orderEntryDym.getLong("mftorderentryid");
                    srcEntryIds.add(srcEntryIdInOrderEntry);
                }
            }
            // 删除treeentryentity分录行数据
            int[] seqArr = needDeleteRows("treeentryentity", "mftorderentryid", srcEntryIds);
            if (null != seqArr && seqArr.length > 0) {
                this.getModel().deleteEntryRows("treeentryentity", seqArr);
            }
            // 删除拆分明细
            int[] splitSeqArr = needDeleteRows("spittreeentryentity", "splitmftorderentryid", srcEntryIds);
            if (null != splitSeqArr && splitSeqArr.length > 0) {
                this.getModel().deleteEntryRows("spittreeentryentity", splitSeqArr);
            }
            return;
        } else {
            getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "MftOrderSplitEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Production department lookups list the workshop orgs set up, audited and enabled for the
        // header org when any exist. Otherwise they list the orgs reached from it by relation
        // "15"/"01". With no header org, the org ID used is 0.
        Control con = (Control)evt.getSource();
        String source = con.getKey();
        if ("producedept".equals(source) || "splitproducedept".equals(source)) {
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            Long orgId = 0L;
            if (org != null) {
                orgId = (Long)org.getPkValue();
            }
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
            qFilter.and(new QFilter("status", QCP.equals, "C"));
            qFilter.and(new QFilter("enable", QCP.equals, "1"));
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            DynamicObjectCollection col =
                QueryServiceHelper.query("mpdm_workshopsetup", "workshoporg", new QFilter[] {qFilter});
            if (!col.isEmpty()) {
                Set<Long> idSet = new HashSet<Long>(col.size());
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject obj = (DynamicObject)col.get(i);
                    idSet.add(Long.valueOf(obj.getString("workshoporg")));
                }
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, idSet));
            } else {
                List<Long> toOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", orgId);
                if (!toOrg.isEmpty()) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, toOrg));
                }
            }
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
        }
        if ("org".equals(source)) {
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        }
        // 以下字段需在拆分明细中选中行
        EntryGrid entryGrid = this.getView().getControl("spittreeentryentity");
        // The fields below read the first selected split row, so with no selection their lookups
        // open without these filters.
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }

        int rowIndex = entryGrid.getSelectRows()[0];
        // 仓位
        if ("location".equals(source)) {
            // The location lookup is limited to the locations on the chosen warehouse's entries.
            // Without a warehouse, the in-filter receives an empty list.
            List<Object> locationList = new ArrayList<Object>(10);
            DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehouse", rowIndex);
            if (warehouse != null) {
                warehouse =
                    (DynamicObject)BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
                DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < col.size(); i++) {
                    DynamicObject obj = (DynamicObject)col.get(i);
                    DynamicObject location = (DynamicObject)obj.get("location");
                    if (location != null) {
                        locationList.add(location.getPkValue());
                    }
                }
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            QFilter qfilter = new QFilter("id", QCP.in, locationList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }

        // The warehouse lookup requires the row's inbound org and is cancelled otherwise. When
        // that org has no warehouses, the filter id = 0 is added in place of the ID list.
        if ("warehouse".equals(source)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("inwardept", rowIndex);
            if (org == null) {
                getView().showTipNotification(
                    ResManager.loadKDString("请先录入入库组织", "MftOrderSplitEditTpl_13", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Long[] warehouseids =
                WarehouseHelper.getAllWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
            List<Long> ids = new ArrayList<Long>(10);
            for (Long warehouseid : warehouseids) {
                if (warehouseid != null) {
                    ids.add(warehouseid);
                }
            }
            if (!ids.isEmpty()) {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", QCP.in, ids);
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            } else {
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", QCP.equals, Long.valueOf("0"));
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }
        }

        // 入库组织
        if ("inwardept".equals(source)) {
            // The inbound org lookup requires a split material. The list is limited by
            // getInwareOrgFilter for the split org whenever that returns any IDs.
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("splitproduct", rowIndex);
            if (mftmaterial == null || "0".equals(mftmaterial.getPkValue().toString())) {
                getView()
                    .showTipNotification(ResManager.loadKDString("请先录入物料", "MftOrderSplitEditTpl_14", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            DynamicObject org = (DynamicObject) this.getModel().getValue("splitorg", rowIndex);
            if (org != null) {
                List<Long> inwareOrgFilter = getInwareOrgFilter((Long)org.getPkValue());
                if (!inwareOrgFilter.isEmpty()) {
                    listShowParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", QCP.in, inwareOrgFilter));
                }
            }
        }

        // 业务类型
        if ("splitbiztype".equals(source)) {
            // The business type lookup requires a bill type and offers only the types
            // BizTypeHelper returns for it.
            DynamicObject splitbilltype = (DynamicObject) this.getModel().getValue("splitbilltype", rowIndex);
            if (splitbilltype == null || "0".equals(splitbilltype.getPkValue().toString())) {
                getView()
                    .showTipNotification(ResManager.loadKDString("请先录入单据类型。", "MftOrderSplitEditTpl_34", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            List<Long> bizTypeIds =
                BizTypeHelper.getAllBizTypes("om_mftorder", splitbilltype.getLong("id"), "bd_billtypeparameter");
            QFilter idfilter = new QFilter("id", QCP.in, bizTypeIds);
            listShowParameter.getListFilterParameter().getQFilters()
                .add(idfilter);
        }
        // 事务类型
        if ("splittransactiontype".equals(source)) {
            // The transaction type lookup requires a business type and offers only the transaction
            // types linked to it, one at a time.
            DynamicObject bizType = (DynamicObject)this.getModel().getValue("splitbiztype", rowIndex);
            if (null == bizType || "0".equals(bizType.getPkValue().toString())) {
                getView()
                    .showTipNotification(ResManager.loadKDString("请先录入业务类型。", "MftOrderSplitEditTpl_35", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("transactiontype", QCP.equals, bizType.getPkValue()));
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
        }

        // 供应商
        if ("splitsupplier".equals(source)) {
            // The supplier lookup is cancelled until a purchase org is set; otherwise no filter is
            // added.
            DynamicObject splitpurorg = (DynamicObject)this.getModel().getValue("splitpurorg", rowIndex);
            if (splitpurorg == null || "0".equals(splitpurorg.getPkValue().toString())) {
                getView()
                    .showTipNotification(ResManager.loadKDString("请先录入采购组织", "MftOrderSplitEditTpl_36", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 判断是否为核算组织
     * 
     * @param orgid
     * @return
     */
    private boolean checkOrgIsAccount(Long orgid) {
        // Any exception from the lookup, or no cached org, counts as not an accounting org.
        DynamicObject dyOrg = null;
        try {
            dyOrg = OrgQueryHelper.getDataCacheByID(orgid);
        } catch (Exception e) {
        }
        return null == dyOrg ? false : dyOrg.getBoolean("fisaccounting");
    }

    /**
     * 如果当前组织是核算组织,则取该组织下的库存组织;如果不是核算组织,<br>
     * 取其上级核算组织下的库存组织,没有上级核算组织时取该组织所属公司下的库存组织<br>
     */
    private List<Long> getInwareOrgFilter(Long mftOrg) {
        // 最终的库存组织集合
        List<Long> filterList = new ArrayList<>(10);
        // For an accounting org, returns the orgs under it by relation "10"/"05". Otherwise it
        // uses the first upper org by "04"/"10", or the org's company when there is none (0 when
        // not found), and returns the orgs under that. The list is empty when nothing is found.
        if (checkOrgIsAccount(mftOrg)) {
            // 如果组织属于核算组织，取其下级库存组织
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            // 核算组织下的库存组织
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            // 如果当前组织不是核算组织，取上级
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                // 取该组织所属公司
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, false, true);
                Object fromOrg = (map == null || map.isEmpty()) ? 0L : map.get("id");
                Long longFromOrg = (Long)fromOrg;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                Long fromOrg = fromOrgs.get(0);
                // 核算组织下的库存组织
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        }

        return filterList;
    }

    /**
     * 根据拆分单上的生产工单ID，在生产工单表体上进行匹配并获取行对象
     */
    private DynamicObject matchOrderEntryBySrcEntryId(long srcEntryId) {
        // Scans the whole order grid and returns the last row with this line ID, or null when none
        // matches.
        DynamicObject result = null;
        DynamicObjectCollection orderEntrys = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject orderEntry : orderEntrys) {
            long srcEntryIdInOrderEntry = orderEntry.getLong("mftorderentryid");
            if (srcEntryId == srcEntryIdInOrderEntry) {
                result = orderEntry;
            }
        }
        return result;
    }

    /**
     * 批量拆分校验执行前方法
     *
     * @param e
     */
    private void opSplitBatch(BeforeDoOperationEventArgs e) {
        // Batch split requires exactly one selected split row; zero rows or several rows cancel
        // the operation with a tip.
        EntryGrid entryGrid = this.getView().getControl("spittreeentryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // 只能单选
        if (selectRows.length == 0) {
            // 未选择行
            getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "MftOrderSplitEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(Boolean.TRUE);
            return;
        }
        if (selectRows.length > 1) {
            // 不支持多选
            getView().showTipNotification(
                ResManager.loadKDString("不支持多行批量拆分，请重新选择数据。", "MftOrderSplitEditTpl_38", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(Boolean.TRUE);
            return;
        }
    }

    /**
     * 批量拆分执行后方法
     *
     * @param e
     */
    private void afterSplitBatch(AfterDoOperationEventArgs e) {
        // Opens the modal batch-split form with the selected row's data. It closes into
        // closedCallBack as "pomBatchSplit".
        EntryGrid entryGrid = this.getView().getControl("spittreeentryentity");
        // 获取所选拆分明细行数据
        DynamicObject entryRowEntity =
            (DynamicObject) this.getModel().getEntryRowEntity("spittreeentryentity", entryGrid.getSelectRows()[0]);

        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", "pom_batchsplit");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        CloseCallBack closeCallBack = new CloseCallBack(this, "pomBatchSplit");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("data", buildBatchSplitData(entryRowEntity));
        this.getView().showForm(showParameter);
    }

    private Map<String, Object> buildBatchSplitData(DynamicObject dynamicObject) {
        // References are passed as primary keys, and absent ones are left out of the map.
        // Quantities, the ratio and the header splitlimit are passed as stored.
        Map<String, Object> data = new HashMap<>(16);
        // 工单号
        data.put("splitorderno", dynamicObject.get("splitorderno"));
        // 工单行号
        if (dynamicObject.getDynamicObject("splitorderseq") != null) {
            data.put("splitorderseq", dynamicObject.getDynamicObject("splitorderseq").getPkValue());
        }
        // 拆分单位
        if (dynamicObject.getDynamicObject("splitunit") != null) {
            data.put("splitunit", dynamicObject.getDynamicObject("splitunit").getPkValue());
        }
        // 拆分数量
        data.put("splitqty", dynamicObject.get("splitqty"));
        // 拆分基本单位
        if (dynamicObject.getDynamicObject("splitbaseunit") != null) {
            data.put("splitbaseunit", dynamicObject.getDynamicObject("splitbaseunit").getPkValue());
        }
        // 拆分基本数量
        data.put("splitbaseqty", dynamicObject.get("splitbaseqty"));
        // 拆分辅助单位
        if (dynamicObject.getDynamicObject("splitauxptyunit") != null) {
            data.put("splitauxptyunit", dynamicObject.getDynamicObject("splitauxptyunit").getPkValue());
        }
        // 拆分辅助数量
        data.put("splitauxptyqty", dynamicObject.get("splitauxptyqty"));
        // 拆分比例
        data.put("splitratio", dynamicObject.get("splitratio"));

        // 拆分上限
        data.put("splitlimit", getModel().getValue("splitlimit"));
        return data;
    }
}

package kd.bd.mpdm.formplugin.mftorder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * This is the bill plugin for the order edit form. Most of its work runs after form operations and
 * reads the tree entry "treeentryentity".
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

    private final static Log logger = LogFactory.getLog(MftOrderEditTpl.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate =(FormOperate)e.getSource();
        String key = e.getOperateKey();
        if("viewstock".equals(key)){
            ListShowParameter listShowParameter = new ListShowParameter();
            List<QFilter> filters =listShowParameter.getListFilterParameter().getQFilters();
            String keyEntity = "pom_mftstock";
            // The stock entity depends on the form: om_mftorder uses om_mftstock, and every other
            // entity uses pom_mftstock.
            if (StringUtils.equals("om_mftorder", getView().getEntityId())) {
                keyEntity = "om_mftstock";
            }
            boolean validateOrgPermission = validateOrgPermission(listShowParameter, filters, keyEntity);
            if (!validateOrgPermission) {
                getView().showMessage(ResManager.loadKDString("无\"组件清单\"查看权，请联系管理员。", "MftOrderEditTpl_22", "bd-mpdm-formplugin", new Object[0]));
                return;
            }

            EntryGrid entryGrid = getControl("treeentryentity");
            List<Object> idList = new ArrayList<>();
            // With no selection, every entry row is used whatever its product type. With a
            // selection, only selected rows of MAIN product type are kept, so idList can end up
            // empty.
            if (entryGrid.getSelectRows().length == 0) {
                DynamicObject manuBill = (DynamicObject)this.getModel().getDataEntity();
                DynamicObjectCollection entryCol = manuBill.getDynamicObjectCollection("treeentryentity");
                for(int i =0;i<entryCol.size();i++){
                    DynamicObject entry = entryCol.get(i);
                    idList.add(entry.getPkValue());
                }
            } else {
                for(int i =0;i<entryGrid.getSelectRows().length;i++) {
                    DynamicObject entry = getModel().getEntryRowEntity("treeentryentity",entryGrid.getSelectRows()[i]);
                    String producttype = entry.getString("producttype");
                    if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                        idList.add(entry.getPkValue());
                    }
                }
            }
            List<Long> stockIDList = OrderOpUtils.queryStockIdByOrderEntrys(idList,keyEntity);
            if(stockIDList.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("没有下游组件清单", "MftOrderEditTpl_4", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            // A single downstream bill opens directly as a bill form. Several open as a list
            // filtered by id in the result set.
            if(stockIDList.size()==1){
                BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam(keyEntity,stockIDList.get(0));
                getView().showForm(showParameter);
            }else{
                ArrayList<QFilter> qfilterList = new ArrayList<>();
                QFilter qfilter = new QFilter("id", "in", stockIDList);
                qfilterList.add(qfilter);
                ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam(keyEntity,qfilterList);
                getView().showForm(showParameter);
            }
        }
        //查看工艺单
        if ("viewtechnics".equals(e.getOperateKey())) {
            EntryGrid entryGrid = getControl("treeentryentity");
            List<Object> idList = new ArrayList<>();
            if (entryGrid.getSelectRows().length == 0) {
                DynamicObject manuBill = (DynamicObject)this.getModel().getDataEntity();
                DynamicObjectCollection entryCol = manuBill.getDynamicObjectCollection("treeentryentity");
                for(int i =0;i<entryCol.size();i++){
                    DynamicObject entry = entryCol.get(i);
                    idList.add(entry.getPkValue());
                }
            } else {
                for(int i =0;i<entryGrid.getSelectRows().length;i++) {
                    DynamicObject entry = getModel().getEntryRowEntity("treeentryentity",entryGrid.getSelectRows()[i]);
                    String producttype = entry.getString("producttype");
                    if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                        idList.add(entry.getPkValue());
                    }
                }
            }
            List<Long> technicsIDList = OrderOpUtils.queryManuTechIdByOrderEntrys(idList,"sfc_manftech");
            if(technicsIDList.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("没有下游工序计划", "MftOrderEditTpl_5", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            if(technicsIDList.size()==1){
                BillShowParameter showParameter = ManuFactureTraceUtils.createBillShowParam("sfc_manftech",technicsIDList.get(0));
                getView().showForm(showParameter);
            }else{
                ArrayList<QFilter> qfilterList = new ArrayList<>();
                QFilter qfilter = new QFilter("id", "in", technicsIDList);
                qfilterList.add(qfilter);
                ListShowParameter showParameter = ManuFactureTraceUtils.createShowParam("sfc_manftech",qfilterList);
                getView().showForm(showParameter);
            }
        }
        if ("newentry".equals(e.getOperateKey())) {
            EntryGrid entryGrid = getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            // Only the first selected row is treated as the new row, even when several are
            // selected.
            int rowIndex = entryGrid.getSelectRows()[0];
            if(this.getModel().getValue("org") != null) {
                DynamicObject obj = (DynamicObject) this.getModel().getValue("org");
                if (obj.getBoolean("fisinventory")) {
                    this.getModel().setValue("inwardept", obj, rowIndex);
                }
            }
            DynamicObject entry = getModel().getEntryRowEntity("treeentryentity",rowIndex);
            // Product type is forced to MAIN and locked on the model's current row index, which is
            // read separately from the selected row index.
            int index = this.getModel().getEntryCurrentRowIndex("treeentryentity");
            this.getModel().setValue("producttype",ManuBillProductTypeEnum.MAIN.getValue(), index);
            this.getView().setEnable(Boolean.FALSE, index, new String[] { "producttype" });
            showOtherInfo(entry, rowIndex);
            setSomeControl(entry);
            DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
            fillEntryQualityorg(entry, mftOrg, rowIndex);
        }
        if ("insertentry".equals(e.getOperateKey())) {
            EntryGrid entryGrid = getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject entry = getModel().getEntryRowEntity("treeentryentity",rowIndex);
            showOtherInfo(entry, rowIndex);
            setSomeControl(entry);
            int parentIndex = getParentRowIndex(rowIndex);
            // A parent index of -1 means the row has no parent, so nothing is copied from a parent
            // row.
            if (parentIndex != -1) {
                autoChangeCoproduct(parentIndex, "srcbillno");
                autoChangeCoproduct(parentIndex, "planscope");
                autoChangeCoproduct(parentIndex, "supplyrule");
            }

            DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
            fillEntryQualityorg(entry, mftOrg, rowIndex);

        }
        if ("deleteentry".equals(e.getOperateKey())) {
            EntryGrid entryGrid = getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject entry = getModel().getEntryRowEntity("treeentryentity",rowIndex);
            showOtherInfo(entry, rowIndex);
            setSomeControl(entry);
        }
        // After a successful business operation, passing null and -1 resets the dependent controls
        // before the view and data are refreshed.
        if (isBizOperation(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            showOtherInfo(null, -1);
            setSomeControl(null);
            this.getView().updateView();
            this.getView().invokeOperation("refresh");
            //单据更新后，清除用户自定义订单来源缓存
            refreshOrderF7();
        }

        if (("save".equals(e.getOperateKey())||"submit".equals(e.getOperateKey()))&& e.getOperationResult().isSuccess()) {
            lockMaterialAfterSave();
            //单据更新后，清除用户自定义订单来源缓存
            refreshOrderF7();
            // Only submit makes the refresh button visible. Save just locks the material and
            // clears the cache.
            if("submit".equals(e.getOperateKey())) {
                //设置刷新按钮可见并刷新
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_refresh"});
                this.getView().invokeOperation("refresh");
            }
        }

        if (("audit".equals(e.getOperateKey())|| "unaudit".equals(e.getOperateKey())) && (e.getOperationResult().isSuccess())) {
            //单据更新后，清除用户自定义订单来源缓存
            refreshOrderF7();
            this.getView().invokeOperation("refresh");
        }
        // The split form opens only when the split operation succeeded.
        if ("ordersplit".equals(e.getOperateKey())){
            boolean isSuccess = e.getOperationResult().isSuccess();
            if(isSuccess){
                ordersplitAfterOp(operate);
            }
        }
        if("ordersplitlog".equals(key)){
            TreeEntryGrid orderEntry = getControl("treeentryentity");
            int[] selectRows = orderEntry.getSelectRows();
            if (selectRows.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39",
                        "bd-mpdm-formplugin", new Object[0]));
                return;
            }

            List<Object> entryPkValues = new ArrayList<>(10);
            for (int i = 0; i < selectRows.length; i++) {
                DynamicObject entryRowEntity = getModel().getEntryRowEntity("treeentryentity", selectRows[i]);
                entryPkValues.add(entryRowEntity.getPkValue());
            }
            if (entryPkValues.size() > 0) {
                Set<Long> result = OrderSplitValidateService.querySplitBillInSplitLogs(entryPkValues, null);
                // The split log list opens only if the service finds split records for the
                // selected entries. Its rows are filtered by entry id, and the production org is
                // passed as a custom parameter.
                if (result.size() > 0) {
                    ListShowParameter showParam = new ListShowParameter();
                    showParam.setBillFormId("pom_mftorder_splitlog");
                    ArrayList<QFilter> qfilterList = new ArrayList<>();
                    qfilterList.add(new QFilter("orderentryid", "in", entryPkValues));
                    showParam.getListFilterParameter().setQFilters(qfilterList);
                    showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // 控制生产组织
                    DynamicObject obj = (DynamicObject) this.getModel().getValue("org");
                    List<String> orgPkValues = new ArrayList<>();
                    orgPkValues.add(obj.getPkValue().toString());
                    showParam.setCustomParam("useorgIdFilter", orgPkValues);
                    getView().showForm(showParam);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("选中行无拆分日志。", "MftOrderEditTpl_40",
                            "bd-mpdm-formplugin", new Object[0]));
                }
            }
        }
        
        if (StringUtils.equals("genlotnum", e.getOperateKey())) {
            //生成批号
            DynamicObject dataEntity = getView().getModel().getDataEntity(true);//主表对象
            //判断单据是否已保存
            checkSaveBill(dataEntity);
            //指定单据相关信息
            Map<String, String> paramMap = new HashMap<>();
            paramMap.put("entryfield", "treeentryentity");
            paramMap.put("material", "material");//物料标识
            paramMap.put("lotmap", "batchno");//字段标识
            long begin = System.currentTimeMillis();
            // The returned map is keyed by 1-based row sequence, so seq - 1 is the model row index
            // (seq 3 goes to row 2). A value starting with "ERROR" carries a message after the
            // prefix instead of a lot number.
            Map<Integer, String> map = (Map<Integer, String>) DispatchServiceHelper.invokeBizService("bd", "sbd", "LotCodeRuleService", "getLotCode", new Object[]{dataEntity, paramMap});
            long end = System.currentTimeMillis();
            logger.info("获取批号总时间：" + (end - begin) + "ms");

            String lotKey = paramMap.get("lotmap");//批号字段名称
            //处理错误信息
            StringBuilder sb = new StringBuilder();
            // Rows are written between beginInit and endInit, and only the rows that got a lot
            // number are refreshed afterwards, one by one, through updateView.
            getView().getModel().beginInit();
            List<Integer> index = new ArrayList<>(12);
            for (Map.Entry<Integer, String> entry : map.entrySet()) {
                Integer seq = entry.getKey();
                String value = entry.getValue();
                if (value.startsWith("ERROR")) {
                    sb.append(value.substring("ERROR".length()));
                    sb.append("\n");
                } else {
                    getView().getModel().setValue(lotKey, value, seq - 1);
                    index.add(seq - 1);
                }
            }
            getView().getModel().endInit();

            index.forEach(p -> getView().updateView(lotKey, p));

            // If any row failed, the lot numbers already written stay in the model, but lot master
            // file handling is skipped entirely.
            if (sb.length() > 0) {
                getView().showMessage(ResManager.loadKDString("生成批号异常", "MftOrderEditTpl_43", "bd-mpdm-formplugin", new Object[0]), sb.toString(), MessageTypes.Commit);
                return;
            }

            handleLotMainFile(dataEntity, dataEntity.getDynamicObjectCollection("treeentryentity"), e.getOperateKey(),
                    "treeentryentity.lot",
                    "batchno");
        }
        // These three keys are mutually exclusive, and each follow-up runs only when the operation
        // succeeded.
        if(StringUtils.equals("modclosetime", e.getOperateKey())) {
            boolean isSuccess = e.getOperationResult().isSuccess();
            if(isSuccess){
                modclosetime();
            }
        }else if(StringUtils.equals("modtransmittime", e.getOperateKey())) {
            boolean isSuccess = e.getOperationResult().isSuccess();
            if(isSuccess){
                modtransmittime();
            }
        }else if(StringUtils.equals("modbookdate", e.getOperateKey())) {
            boolean isSuccess = e.getOperationResult().isSuccess();
            if(isSuccess){
                modBookDate();
            }
        }

    }

    /**
     * This cancels the operation when no row is selected. The selected entry ids go into the
     * operation option as JSON so that ordersplitAfterOp can pass them to the split form.
     */
    private void ordersplit(FormOperate operate, BeforeDoOperationEventArgs e) {
        TreeEntryGrid orderEntry = getControl("treeentryentity");
        int[] selectRows = orderEntry.getSelectRows();
        if (selectRows.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39",
                    "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        List<Long> billSelectRowList = new ArrayList<>(10);
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject entry = getModel().getEntryRowEntity("treeentryentity", orderEntry.getSelectRows()[i]);
            billSelectRowList.add((Long) entry.getLong("id"));
        }
        if (billSelectRowList.size() > 0) {
            String jsonString = SerializationUtils.toJsonString(billSelectRowList);
            operate.getOption().setVariableValue("billSelectRowList", jsonString);//选中行ID集合
            operate.getOption().setVariableValue("isFromMftOrderBill", "true");//本表单进行的拆分
        } else {
            e.setCancel(true);
        }
    }

    /**
     * This reads back the JSON id list stored in the operation option before the split. mainOrgId
     * is passed only when the bill has an org.
     */
    private void ordersplitAfterOp(FormOperate operate) {
        FormShowParameter showParameter = OrderSpliteService.splitOrderShowForm(
                ResManager.loadKDString("拆分工单", "MftOrderEditTpl_41", "bd-mpdm-formplugin", new Object[0]), this,
                "ordersplit");
        showParameter.setCustomParam("isFromMftOrderBill", "true");//本表单进行的拆分
        String billSelectRowList = (String) operate.getOption().getVariableValue("billSelectRowList");
        showParameter.setCustomParam("billSelectRowList", billSelectRowList);//选中行ID集合
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        if (null != org) {
            long mainOrgId = org.getLong("id");
            showParameter.setCustomParam("mainOrgId", mainOrgId);//生产组织主键
        }
        getView().showForm(showParameter);
    }

    private void handleLotMainFile(DynamicObject bill,
                                   DynamicObjectCollection entryEntity, String operate,
                                   String lotidField, String lotnumber) {
        Map<Integer, String> result = (Map<Integer, String>) DispatchServiceHelper
                .invokeBizService("mpscmm", "mscommon", "LotMainFileService", "saveLotMainFileByBillOperate",
                        new Object[] {operate, bill, entryEntity, lotidField});

        // 返回结果，存放lotid或错误提示，然后刷新前端
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<Integer, String>> entrySet = result.entrySet();
        // The model key is the last dotted segment, so "treeentryentity.lot" writes to "lot". A
        // name with no dot is used as given.
        String[] paramNodes = lotidField.split("\\.");
        String lotIDKey;
        if (paramNodes.length > 1) {
            lotIDKey = paramNodes[paramNodes.length - 1];
        } else {
            lotIDKey = lotidField;
        }

        for (Map.Entry<Integer, String> entry : entrySet) {
            Integer seq = entry.getKey();
            String msg = entry.getValue();
            if (msg.startsWith("ERROR")) {
                // ERRORLOTNUMBERCLEAR also starts with ERROR, so it must be tested inside the
                // ERROR branch before the plain prefix is stripped. Only this variant clears the
                // row's lot number field.
                if (msg.startsWith("ERRORLOTNUMBERCLEAR")) {
                    // 清空批号
                    sb.append(msg.substring("ERRORLOTNUMBERCLEAR".length())).append('\n');
                    getView().getModel().setValue(lotnumber, "", seq - 1);
                } else {
                    sb.append(msg.substring("ERROR".length())).append('\n');
                }
            } else {
                getView().getModel().setValue(lotIDKey, msg, seq - 1);
            }

        }
        // endInit is called here without a matching beginInit in this method. The whole entry grid
        // is then refreshed by its type name.
        getView().getModel().endInit();
        getView().updateView(entryEntity.getDynamicObjectType().getName());

        if (sb.length() > 0) {
            getView().showMessage(ResManager.loadKDString("生成批号主档异常", "MftOrderEditTpl_44", "bd-mpdm-formplugin",
                    new Object[0]), sb.toString(), MessageTypes.Commit);
        }
    }

    /**
     * The bill counts as saved only if its primary key is non-null, is not the Long value 0, and
     * the entity state says it was loaded from the database. Any other case throws.
     */
    private void checkSaveBill(DynamicObject bill) {
        // DataEntityState中提供了是否来自数据库的信息
        boolean isFromDataBase = bill.getDataEntityState().getFromDatabase();
        Object pkValue = bill.getPkValue();
        if (null != pkValue && !pkValue.equals(0L) && isFromDataBase) {
            return;
        }
        throw new KDBizException(ResManager.loadKDString("当前单据未保存，无法生成批号。", "MftOrderEditTpl_45", "bd-mpdm-formplugin",
                new Object[0]));
    }

    /**
     * This evicts cached data entities of the entry row type so later order lookups reload them.
     * Nothing is done when the entry is empty, because the type is taken from row 0.
     */
    private void refreshOrderF7() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("treeentryentity");
        if (!entryEntity.isEmpty()) {
            IDataEntityType dataEntityType = ((DynamicObject)entryEntity.get(0)).getDataEntityType();
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
        }
    }

    /**
     * For an inventory org, every row's inwardept defaults to that org. Row 0 is set to MAIN
     * directly on the entity and its product type locked. Quality orgs are filled only for
     * pom_mftorder and om_mftorder when an org is set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        lockSomeControls();
        setDefaultTrans();
        if(this.getModel().getValue("org") != null) {
            DynamicObject obj = (DynamicObject) this.getModel().getValue("org");
            if (obj.getBoolean("fisinventory")) {
                for (int i =0;i < this.getModel().getEntryRowCount("treeentryentity");i++) {
                    this.getModel().setValue("inwardept", obj, i);
                }
            }
        }

        //默认第一行是主产品（产品类型不可编辑）
        int rowcount = this.getModel().getEntryRowCount("treeentryentity");
        if(rowcount > 0) {
            int rowIndex = 0;
            DynamicObject entry = getModel().getEntryRowEntity("treeentryentity",rowIndex);
            entry.set("producttype",ManuBillProductTypeEnum.MAIN.getValue());
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] { "producttype" });
        }
        setEnableViseble("A");

        String entityId = getView().getEntityId();
        if ("pom_mftorder".equals(entityId) || "om_mftorder".equals(entityId)) {
            DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
            if (null != mftOrg) {
                DynamicObjectCollection entrys = getModel().getEntryEntity("treeentryentity");
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entryentity =  entrys.get(i);
                    fillEntryQualityorg(entryentity, mftOrg, i);
                }
            }
       }
    }
    /**
     * After a copy, controls are locked again, and for the two order entities each row's prepare
     * time and inspection flag are recomputed.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        lockSomeControls();
        String entityId = getView().getEntityId();
        if ("pom_mftorder".equals(entityId) || "om_mftorder".equals(entityId)) {
            DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
            if (null != mftOrg) {
                DynamicObjectCollection entrys = getModel().getEntryEntity("treeentryentity");
                for (int i = 0; i < entrys.size(); i++) {
                    DynamicObject entryentity = entrys.get(i);
                    DynamicObject qualityorg = entryentity.getDynamicObject("qualityorg");
                    // A row without a quality org passes id 0 to the inspection lookup.
                    long initOrgId = 0;
                    if (null != qualityorg) {
                        initOrgId = qualityorg.getLong("id");
                    }
                    // 复制时，计划预处理时间可能大于计划开工时间-->需特殊处理
                    Date preparetime = (Date) this.getModel().getValue("planpreparetime", i);
                    Date begintime = (Date) this.getModel().getValue("planbegintime", i);
                    if (preparetime.compareTo(begintime) > 0) {
                        this.getModel().setValue("planpreparetime", begintime, i);
                    }
                    boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(entryentity.getDynamicObject("material"), initOrgId);
                    this.getModel().setValue("isinspection", isinspection, i);
                }
            }
        }
    }
}

/*
 * Backs a form that receives work cards from its caller, lets the user pick customers and
 * equipment types, searches audited and enabled standard overhaul schemes, and writes
 * applicability rules back into them. On open, beforeBindData puts the passed work cards into the
 * multi-select field. A search is first checked by validateSearch in beforeDoOperation.
 * afterDoOperation then runs queryData, caches the found scheme ids in the page cache and builds
 * grid rows in fillQueryDataToEntry. The synchronize operation runs syncData, which reloads the
 * cached schemes to update rows that carry an id, and creates, saves, submits and audits schemes
 * for rows without one.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <b> 生成标准检修方案 </b>
 */
public class WorkCardSyncOverhaulPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String CUSTOMERS = "customers"; // 客户
    private static final String MRTYPES = "mrtypes"; // 设备型号
    private static final String WORKCARDS = "workcards"; // 设备工卡
    private static final String APPLICABLERULE = "applicablerule"; // 本模板工卡的适用规则字段
    private static final String ENTRYMRTYPE = "entrymrtype"; // 设备型号字段
    private static final String ENTRYCUSTORMER = "entrycustormer"; // 客户字段
    private static final String OVERHAULSCHEME_ENTITY = "fmm_overhaulscheme"; // 标准检修方案实体
    private static final String MPDM_MROCARDROUTE = "mpdm_mrocardroute"; // 修程工卡实体
    /**
     * The same key names the result grid on this form and the entry of each scheme, which the code
     * reads as the literal "entryentity".
     */
    private static final String ENTITYID_ENTRY = "entryentity"; // 方案分录编码
    private static final String SYNCHRONIZE = "synchronize"; // 同步按钮操作标识
    private static final String SEARCH = "search"; // 查询按钮操作标识


    /**
     * 注册客户F7选择监听
     *
     * @param e 事件参数
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册控件事件
        BasedataEdit customers = this.getView().getControl(CUSTOMERS);
        // The control may be absent from the layout, so the listener is attached only when it is
        // found.
        if (customers != null) {
            customers.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 根据界面参数中的创建组织，设置客户F7的过滤条件
     *
     * @param beforeF7SelectEvent F7选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String filedKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // Only the customers field gets a filter; other F7 fields open unfiltered.
        if (CUSTOMERS.equals(filedKey)) {
            // 获取创建组织
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Without a createorg custom parameter no filter is added, and every customer is
            // listed.
            if (customParams.containsKey("createorg") && null != customParams.get("createorg")) {

                // 创建组织为当前组织，或管控方式为公有
                // 组织
                QFilter qFilter = new QFilter("createorg", "=", Long.parseLong(customParams.get("createorg").toString()));
                // 公有
                QFilter qFilter1 = new QFilter("createorg", "!=", Long.parseLong(customParams.get("createorg").toString()))
                        .and(new QFilter("ctrlstrategy", "=", "5"));

                // Only qFilter is added to the list, so the combined condition depends on or()
                // extending qFilter itself.
                qFilter.or(qFilter1);
                qFilters.add(qFilter);
            }
        }
    }

    /**
     * 在绑定数据前设置值
     *
     * @param e 事件参数
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 获得界面传递的参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller must pass workcardids as JSON array text such as "[101,102]"; the parsed ids
        // feed the "in" filter below.
        List<Object> workcardIds = (List<Object>) JSON.parse(customParams.get("workcardids").toString());

        // Only the listed properties of each card are loaded before the cards are converted into
        // items of the multi-select field.
        DynamicObject[] workcards = BusinessDataServiceHelper.load(MPDM_MROCARDROUTE, "id,baseata,customer,materialtype", new QFilter[]{new QFilter("id", "in", workcardIds)});
        // When no card matches, the field is left as it is.
        if (null != workcards && workcards.length > 0) {
            // 默认带出筛选的工卡
            this.getModel().setValue(WORKCARDS, MulBaseDataUtils.getMulBaseDataDyColl("mpdm_syncoverhaulscheme", workcards, WORKCARDS, MPDM_MROCARDROUTE));
        }
    }

    /**
     * 在操作执行前触发
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The same event fires for every button, so the operate key decides which check runs.
        String key = ((FormOperate) args.getSource()).getOperateKey();
        // 点击查询校验
        if (StringUtils.equals(key, SEARCH)) {
            // 选择的客户，不包含选择工卡的设备工卡
            this.validateSearch(args);
        }
    }

    /**
     * 操作后事件，根据选择的客户、设备型号用一定规则把查询的数据填充到分录
     *
     * @param e 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        FormOperate operate = (FormOperate) e.getSource();
        String opKey = operate.getOperateKey();

        // The grid is cleared first, so a repeated search replaces earlier rows instead of adding
        // to them.
        if (StringUtils.equalsIgnoreCase(SEARCH, opKey)) {
            // 查询前清空
            this.getModel().deleteEntryData(ENTITYID_ENTRY);

            // 数据查询
            DynamicObject[] overhaulcol = queryData();

            // 缓存标准检修方案的id
            List<Object> ids = new ArrayList<>(overhaulcol.length);
            for (DynamicObject obj : overhaulcol) {
                ids.add(obj.getPkValue());
            }
            // syncData runs in a later request and reloads the same schemes from these ids, so
            // they are kept as JSON text and parsed back there.
            this.getPageCache().put("overhaulcolIds", SerializationUtils.toJsonString(ids));

            // 填充查询数据到分录
            fillQueryDataToEntry(overhaulcol);
        }

        // This check is separate from the search branch; each operation key triggers only its own
        // block.
        if (StringUtils.equalsIgnoreCase(opKey, SYNCHRONIZE)) {
            // 数据同步
            syncData();
        }
    }

    /**
     * 数据同步逻辑
     */
    private void syncData() {
        // 已生成过标准检修方案流程的数据
        List<DynamicObject> entrycols = new ArrayList<>(16);
        // 未在标准检修方案生效，需新建流程的数据
        List<DynamicObject> newentrycols = new ArrayList<>(16);

        // 把分录内存分为两部分，已生成过检修方案，需修改；未生成过检修方案，需新建
        DynamicObjectCollection entrycol = this.getModel().getEntryEntity(ENTITYID_ENTRY);
        // A row can land in both lists. A row with rules but no id goes into entrycols, matches no
        // loaded scheme below, and so is handled only by the creation path.
        for (DynamicObject entry : entrycol) {
            if (null != entry.getDynamicObjectCollection(APPLICABLERULE)
                    && entry.getDynamicObjectCollection(APPLICABLERULE).size() > 0) {
                // 选择了适用规则
                entrycols.add(entry);
            }

            // Placeholder rows built by fillQueryDataToEntry were given ' ' as id. Any row whose
            // id reads blank is treated as needing a new scheme.
            if (StringUtils.isBlank(entry.getString("id"))) {
                // 无id
                newentrycols.add(entry);
            }
        }

        Boolean isNeedNewPermission = Boolean.FALSE;
        Boolean isNeedModifyPermission = Boolean.FALSE;

        // 查询已填充的标准检修方案
        if (entrycols.size() > 0 && StringUtils.isNotBlank(getPageCache().get("overhaulcolIds"))) {
            List<Object> ids = (List<Object>) JSON.parse(getPageCache().get("overhaulcolIds"));
            // Schemes are reloaded from storage rather than rebuilt from grid rows, so the later
            // save writes whole scheme objects with their existing entries.
            DynamicObject[] overhaulcol = BusinessDataServiceHelper.load(OVERHAULSCHEME_ENTITY, "id,customers,mrtype,entryentity.entryworkcard,entryentity.entryapplicablerule", new QFilter[]{new QFilter("id", "in", ids)});


            // Every loaded scheme is compared with every rule-bearing row by id, so a scheme found
            // several times in the grid (once per work card) receives each of those rows' rules.
            for (DynamicObject obj : overhaulcol) {
                for (DynamicObject entry : entrycols) {
                    if (obj.getString("id").equals(entry.getString("id"))) {
                        DynamicObjectCollection objentrys = obj.getDynamicObjectCollection("entryentity");
                        Boolean ishaveworkcard = Boolean.FALSE;
                        // 判断是否存在
                        for (DynamicObject objentry : objentrys) {
                            // A scheme entry matches the row by work card id. The row's cardroute
                            // must be set, which every row from fillQueryDataToEntry satisfies.
                            if (null != objentry.getDynamicObject("entryworkcard") && objentry.getDynamicObject("entryworkcard").getString("id").equals(entry.getDynamicObject("cardroute").getString("id"))) {
                                objentry.set("entryapplicablerule", entry.get(APPLICABLERULE));
                                ishaveworkcard = Boolean.TRUE;
                                isNeedModifyPermission = Boolean.TRUE;
                                // Only the first entry with the same work card is updated; any
                                // later duplicates keep their old rule.
                                break;
                            }
                        }

                        // If the row's work card is not yet in the scheme, a new entry is appended
                        // with the card and its rules.
                        if (!ishaveworkcard) {
                            // 不存在则新增一条
                            DynamicObject newentry = objentrys.addNew();
                            newentry.set("entryworkcard", entry.getDynamicObject("cardroute"));
                            newentry.set("entryapplicablerule", entry.get(APPLICABLERULE));
                            isNeedModifyPermission = Boolean.TRUE;
                        }
                    }
                }
            }

            // Permission is checked after the in-memory edits but before saving. On refusal the
            // method returns, so neither these schemes nor any new ones are saved. When no row
            // matched, the flag stays false and the unchanged schemes are still saved.
            if (isNeedModifyPermission && !this.checkPermission("4715a0df000000ac")) {
                // 标准检修方案修改权限认证
                this.getView().showMessage(ResManager.loadKDString("无\"标准检修方案\"修改权限，请联系管理员。",
                        "WorkCardSyncOverhaulPlugin_0", "bd-mpdm-formplugin", new Object[0]));
                return;
            } else {
                // 流程逻辑
                SaveServiceHelper.save(overhaulcol);
            }
        }

        // 未生成过检修方案的数据，按设备型号归并后新建
        if (newentrycols.size() > 0) {
            // New rows are grouped by equipment type. For example, rows A and B of type 1 and row
            // C of type 2 yield two schemes; the first carries entries from A and B but only A's
            // customers.
            List<DynamicObject> newoverhaulschemes = new ArrayList<>(newentrycols.size());
            for (DynamicObject entry : newentrycols) {
                DynamicObjectCollection entrycustormers = entry.getDynamicObjectCollection(ENTRYCUSTORMER);
                DynamicObject entrymrtype = entry.getDynamicObject(ENTRYMRTYPE);

                DynamicObject overhaulscheme = null;
                for (DynamicObject newoverhaulscheme : newoverhaulschemes) {
                    // The row's equipment type must be set, since its id is read without a null
                    // check.
                    if (entrymrtype.getString("id").equals(newoverhaulscheme.getDynamicObject("mrtype").getString("id"))) {
                        overhaulscheme = newoverhaulscheme;
                        break;
                    }
                }

                if (null == overhaulscheme) {
                    // 标准检修方案
                    overhaulscheme = getNewDynamicObject(OVERHAULSCHEME_ENTITY);

                    // 编码规则取值
                    Long orgId = RequestContext.get().getOrgId();
                    // The organization of the current request becomes the org and createorg of
                    // every new scheme, whatever createorg the form was opened with.
                    DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
                    // A blank number means the entity has no usable coding rule for this org.
                    String number = JsonUtils.getAutoNumber(overhaulscheme, orgId.toString(), OVERHAULSCHEME_ENTITY);
                    if (StringUtils.isBlank(number)) {
                        // 无标准检修方案编码规则报错
                        this.getView().showMessage(ResManager.loadKDString("无\"标准检修方案\"编码规则，请启用编码规则后进行操作。",
                                "WorkCardSyncOverhaulPlugin_3", "bd-mpdm-formplugin", new Object[0]));
                        // Returning here skips saving every new scheme, but updates from the first
                        // part have already been saved.
                        return;
                    }

                    overhaulscheme.set("number", number);
                    // The name is set to the generated number, because no other name source exists
                    // here.
                    overhaulscheme.set("name", number);
                    overhaulscheme.set("org", org);
                    overhaulscheme.set("createorg", org);
                    overhaulscheme.set("creator", RequestContext.get().getCurrUserId());
                    // New schemes are saved with status A, and the submit and audit calls below
                    // run on them afterwards.
                    overhaulscheme.set("status", "A");
                    overhaulscheme.set("ctrlstrategy", "5");
                    overhaulscheme.set("enable", "1");

                    // Each customer is wrapped in a new item of the scheme's own customers type
                    // that copies only fbasedataid. The row's items are not reused.
                    DynamicObjectCollection newentrycustormers = overhaulscheme.getDynamicObjectCollection(CUSTOMERS);
                    if (entrycustormers.size() > 0) {
                        for (DynamicObject custormer : entrycustormers) {
                            DynamicObject mulBasedataDy = new DynamicObject(newentrycustormers.getDynamicObjectType());
                            mulBasedataDy.set("fbasedataid", custormer.getDynamicObject("fbasedataid"));
                            newentrycustormers.add(mulBasedataDy);
                        }
                        overhaulscheme.set(CUSTOMERS, newentrycustormers);
                    }
                    // The scheme takes the equipment type of the first row in its group, which is
                    // the value used in the grouping match above.
                    overhaulscheme.set("mrtype", entry.get(ENTRYMRTYPE));

                    newoverhaulschemes.add(overhaulscheme);
                }

                // Rows without rules still create or join a scheme but add no entry, so a scheme
                // can be created with an empty entry list.
                if (null != entry.getDynamicObjectCollection(APPLICABLERULE) && entry.getDynamicObjectCollection(APPLICABLERULE).size() > 0) {
                    DynamicObject newentry = getNewDynamicObject("fmm_overhaulscheme.entryentity");
                    newentry.set("entryworkcard", entry.getDynamicObject("cardroute"));
                    newentry.set("entryapplicablerule", entry.get(APPLICABLERULE));
                    overhaulscheme.getDynamicObjectCollection("entryentity").add(newentry);
                }

                // The flag is set for every new row, so any non-empty newentrycols needs add
                // permission.
                isNeedNewPermission = Boolean.TRUE;
            }

            // As with the update check, a refusal returns before anything new is saved.
            if (isNeedNewPermission && !this.checkPermission("47156aff000000ac")) {
                // 标准检修方案新增权限认证
                this.getView().showMessage(ResManager.loadKDString("无\"标准检修方案\"新增权限，请联系管理员。",
                        "WorkCardSyncOverhaulPlugin_1", "bd-mpdm-formplugin", new Object[0]));
                return;
            }

            // 流程逻辑，此处的流程只处理未生成的数据
            try (TXHandle tx = TX.requiresNew("kd.bd.mpdm.formplugin.workcardinfo.WorkCardSyncOverhaulPlugin.syncData")) {
                try {
                    // 流程需要的状态设置
                    OperateOption saveOption = this.createOperateOption();
                    // The same option set built by createOperateOption is used for the save and
                    // for both later operations.
                    OperationResult saveResult = SaveServiceHelper.saveOperate(OVERHAULSCHEME_ENTITY, newoverhaulschemes.toArray(new DynamicObject[newoverhaulschemes.size()]), saveOption);
                    if (!saveResult.isSuccess()) {
                        throw new KDBizException(String.format(ResManager.loadKDString("新增标准检修方案保存失败：%s",
                                "WorkCardSyncOverhaulPlugin_4", "bd-mpdm-formplugin", new Object[0]),
                                this.getErrDetail(saveResult)));
                    }
                    // Submit and audit run only on the primary keys that the save reported as
                    // successful.
                    OperationResult submitResult = this.operate("submit", saveResult.getSuccessPkIds().toArray());
                    if (!submitResult.isSuccess()) {
                        throw new KDBizException(String.format(ResManager.loadKDString("新增标准检修方案提交失败：%s",
                                "WorkCardSyncOverhaulPlugin_5", "bd-mpdm-formplugin", new Object[0]),
                                this.getErrDetail(submitResult)));
                    }
                    OperationResult auditResult = this.operate("audit", saveResult.getSuccessPkIds().toArray());
                    if (!auditResult.isSuccess()) {
                        throw new KDBizException(String.format(ResManager.loadKDString("新增标准检修方案审核失败：%s",
                                "WorkCardSyncOverhaulPlugin_6", "bd-mpdm-formplugin", new Object[0]),
                                this.getErrDetail(auditResult)));
                    }
                } catch (Exception e1) {
                    tx.markRollback();
                    throw e1;
                }
            }
        }

        // This is also reached when both lists were empty, so a sync with nothing to do still
        // reports success and clears the grid.
        this.getView().showSuccessNotification(ResManager.loadKDString("同步完成", "WorkCardSyncOverhaulPlugin_2", "bd-mpdm-formplugin", new Object[0]));
        this.getModel().deleteEntryData(ENTITYID_ENTRY);
    }

    /**
     * 获取错误/校验信息
     */
    private String getErrDetail(OperationResult optResult) {
        // The result's summary message comes first, followed by one line for each error or
        // validation message.
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage()).append('\n');
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage()).append('\n');
        }
        return errDetail.toString();
    }

    /**
     * 执行OperationServiceHelper原生操作的方法
     */
    private OperationResult operate(String opKey, Object[] ids) {
        // 流程需要的专用状态设置
        OperateOption operateOption = this.createOperateOption();
        // Runs the operation named by opKey on the scheme entity for the given ids, using the
        // shared option set.
        OperationResult result = OperationServiceHelper.executeOperate(opKey, OVERHAULSCHEME_ENTITY,
                ids, operateOption);
        return result;
    }

    /**
     * 流程操作时需要的变量
     */
    private OperateOption createOperateOption() {
        // Each variable is set as the text "true", except WF, which is "false". The save, submit
        // and audit calls in syncData all receive this same set.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        operateOption.setVariableValue("WF", "false");
        return operateOption;
    }

    /**
     * 获取动态表单的实例Object，该Object可用于参数传递（中介传递）
     *
     * @param key 表标识
     */
    private static DynamicObject getNewDynamicObject(String key) {
        // The key may also name an entry, as syncData does with "fmm_overhaulscheme.entryentity",
        // to get a blank entry row.
        ORM orm = ORM.create();
        return (DynamicObject) orm.newDynamicObject(key);
    }

    /**
     * 操作权限判断
     *
     * @param permItem 实体中权限项标识
     * @return 是、否
     */
    private boolean checkPermission(String permItem) {
        Long orgId = RequestContext.get().getOrgId();
        Long userId = RequestContext.get().getCurrUserId();
        String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
        // The check uses the current user, the current request org and the app of this form's show
        // parameter, against the scheme entity.
        int hasPermissin = PermissionServiceHelper.checkPermission(userId, orgId, "04",
                appId, OVERHAULSCHEME_ENTITY, permItem);
        // Only a result of exactly 1 counts as granted; any other value counts as denied.
        if (hasPermissin == 1) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * 数据查询
     *
     * @return 按界面条件查询到的标准检修方案
     */
    private DynamicObject[] queryData() {
        // Status C and enable 1 are always required. Customer, equipment type and org filters are
        // added only when values are present, so an empty selection does not restrict on that
        // field.
        List<QFilter> qFiltersList = new ArrayList<>(16);

        // 客户条件赋值
        DynamicObjectCollection customers = (DynamicObjectCollection) this.getModel().getValue(CUSTOMERS);
        Set<Long> customerPKs = getMulPKSet(customers);

        // 设备型号条件赋值
        DynamicObjectCollection mrtypes = (DynamicObjectCollection) this.getModel().getValue(MRTYPES);
        Set<Long> mrtypesPKs = getMulPKSet(mrtypes);

        //状态为已审核
        QFilter qf = new QFilter("status", "=", "C");
        qFiltersList.add(qf);
        //数据状态为启用
        QFilter qf1 = new QFilter("enable", "=", "1");
        qFiltersList.add(qf1);

        // 客户
        if (null != customerPKs && customerPKs.size() > 0) {
            // A scheme matches if it holds any of the selected customers, not all of them. For
            // example, selecting customers 1 and 2 finds a scheme with only customer 2.
            QFilter qf2 = new QFilter("customers.fbasedataid", "in", customerPKs);
            qFiltersList.add(qf2);
        }

        // 设备型号
        if (null != mrtypesPKs && mrtypesPKs.size() > 0) {
            QFilter qf3 = new QFilter("mrtype", "in", mrtypesPKs);
            qFiltersList.add(qf3);
        }

        // 组织
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("createorg") && null != customParams.get("createorg")) {
            // 组织
            QFilter qf4 = new QFilter("createorg", "=", Long.parseLong(customParams.get("createorg").toString()));
            qFiltersList.add(qf4);

        }

        QFilter[] qFilters = qFiltersList.toArray(new QFilter[qFiltersList.size()]);
        // materiel is loaded because fillQueryDataToEntry writes it into each row.
        DynamicObject[] overhaulcol = BusinessDataServiceHelper.load(OVERHAULSCHEME_ENTITY,
                "id,materiel,customers,mrtype,entryentity.entryworkcard,entryentity.entryapplicablerule",
                qFilters);
        return overhaulcol;
    }

    /**
     * 分录赋值字段
     */
    private static List<String> getTableSetterFields() {
        // The order must match the arrays passed to addRow in fillQueryDataToEntry: id, number,
        // materiel, customers, type, card, rule.
        List<String> fieldsList = new ArrayList<>(10);
        fieldsList.add("id");
        fieldsList.add("number");
        fieldsList.add("materiel");
        fieldsList.add(ENTRYCUSTORMER);
        fieldsList.add(ENTRYMRTYPE);
        fieldsList.add("cardroute");
        fieldsList.add(APPLICABLERULE);
        return fieldsList;
    }

    /**
     * 获取工卡型号层级
     *
     * @param workcardCols 工卡型号
     * @return 工卡型号的L1层级MAP
     */
    private Map<Long, Set<Long>> queryL1Mrtype(DynamicObjectCollection workcardCols) {
        // 工卡中设备型号
        List<Object> materialtypeIds = new ArrayList<>(10);
        // Cards without a material type are skipped, and repeated types are kept as they come.
        for (DynamicObject workcardObj : workcardCols) {
            // Every item must hold a loaded card, since its material type is read without a null
            // check.
            DynamicObject workcard = workcardObj.getDynamicObject("fbasedataid");
            DynamicObject materialtype = workcard.getDynamicObject("materialtype");
            if (null != materialtype) {
                materialtypeIds.add(materialtype.getLong("id"));
            }
        }

        // 获取根据设备型号对应的L1层级集合
        Map<Long, Set<Long>> parentMap = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService("bd", "mpdm",
                "IMrTypeConfigModelService", "getParentIds", new Object[]{materialtypeIds});
        // Callers read the result as a map from material type id to a set of L1 type ids.
        return parentMap;
    }

    /**
     * 工卡与标准检修方案校验，不通过的检修方案仅填充客户、型号、设备工卡
     *
     * @param workcard   工卡
     * @param mrtype     检修型号
     * @param customers  客户
     * @param parentMap  L1层级
     * @return 是否通过
     */
    private Boolean validateMrtype(DynamicObject workcard, DynamicObject mrtype, DynamicObjectCollection customers, Map<Long, Set<Long>> parentMap) {
        // The customer test passes when the card has no customer, the scheme has no customers, or
        // the card's customer is among the scheme's customers.
        Boolean flag = null == workcard.getDynamicObject("customer") || null == customers || customers.size() == 0 || getMulPKSet(customers).contains(workcard.getDynamicObject("customer").getLong("id"));
        if (flag) {
            // The type test passes when the card has no material type, or the scheme's type is in
            // the card type's L1 set. For example, with parentMap {7:{3}}, a card of type 7 passes
            // a scheme of type 3 and fails one of type 4.
            flag = null == workcard.getDynamicObject("materialtype") || (null != mrtype && null != parentMap && parentMap.containsKey(workcard.getDynamicObject("materialtype").getLong("id")) && parentMap.get(workcard.getDynamicObject("materialtype").getLong("id")).contains(mrtype.getLong("id")));
        }
        return flag;
    }

    /**
     * 获取多选基础资料的主键集合
     * @param cols 多选的基础子集合
     * @return 主键集合
     */
    private Set<Long> getMulPKSet(DynamicObjectCollection cols) {
        // cols must not be null. Items with no fbasedataid are skipped, and duplicates collapse
        // into one key.
        Set<Long> objPKs = new HashSet<>(16);
        for (DynamicObject baseData : cols) {
            DynamicObject obj = baseData.getDynamicObject("fbasedataid");
            if (obj == null) {
                continue;
            }
            objPKs.add(obj.getLong("id"));
        }
        return objPKs;
    }

    /**
     * 在查询标准检修方案之前校验本界面的条件是否都包含被选择的设备工卡，否则不允许查询
     *
     * @param args 操作事件参数
     */
    private void validateSearch(BeforeDoOperationEventArgs args) {
        // 客户集合
        DynamicObjectCollection customers = (DynamicObjectCollection) this.getModel().getValue(CUSTOMERS);
        // The form's selections are turned into id sets so each card below is tested by id.
        Set<Long> customerPKs = getMulPKSet(customers);

        // 设备型号集合
        DynamicObjectCollection mrtypes = (DynamicObjectCollection) this.getModel().getValue(MRTYPES);
        Set<Long> mrtypePKs = getMulPKSet(mrtypes);

        //拼接提示信息
        StringBuilder errors = new StringBuilder();

        // 工卡
        DynamicObjectCollection workcards = (DynamicObjectCollection) this.getModel().getValue(WORKCARDS);
        // 工卡型号的L1层级MAP
        Map<Long, Set<Long>> parentMap = queryL1Mrtype(workcards);

        //获取L1层级编码
        Set<Long> workcardL1modelIds = new HashSet<>(16);
        // All L1 ids of all cards are combined so their numbers can be fetched for the messages in
        // one load.
        parentMap.forEach((k, v) -> workcardL1modelIds.addAll(v));
        Map<Long, String> parentNumMap = new HashMap<>(16);
        DynamicObject[] dObj = BusinessDataServiceHelper.load("mpdm_maintenequipmodel", "id,number", new QFilter[]{new QFilter("id", "in", workcardL1modelIds)});
        for (DynamicObject dynamicObject : dObj) {
            parentNumMap.put(dynamicObject.getLong("id"), dynamicObject.getString("number"));
        }

        // 逐个工卡校验客户、设备型号
        for (DynamicObject workcardObj : workcards) {
            DynamicObject workcard = workcardObj.getDynamicObject("fbasedataid");
            // 客户
            DynamicObject customer = workcard.getDynamicObject("customer");
            // With no customers selected the set is empty, so any card that has a customer fails
            // this test.
            if (null != customer && !customerPKs.contains(customer.getLong("id"))) {
                errors.append(String.format(ResManager.loadKDString("当前查询条件“%1$s”：不包含所选工卡“%2$s“的%1$s“%3$s“，请重新选择。\n",
                        "WorkCardSyncOverhaulPlugin_7", "bd-mpdm-formplugin", new Object[0]),
                        getDisplayName("mpdm_syncoverhaulscheme", CUSTOMERS),
                        workcard.getString("number"), customer.getString("name")));
            }

            // 设备型号
            DynamicObject materialtype = workcard.getDynamicObject("materialtype");
            // The card passes only if every L1 id of its type is selected. The message names only
            // one of the missing ids: the first one the set returns.
            if (null != materialtype && parentMap.get(materialtype.getLong("id")).size() > 0 && !mrtypePKs.containsAll(parentMap.get(materialtype.getLong("id")))) {
                Long id = parentMap.get(materialtype.getLong("id")).iterator().next();
                errors.append(String.format(ResManager.loadKDString("当前查询条件“%1$s”：不包含所选工卡“%2$s“的%3$s“%4$s“对应的检修型号L1层级的“%5$s“，请重新选择。\n",
                        "WorkCardSyncOverhaulPlugin_8", "bd-mpdm-formplugin", new Object[0]),
                        getDisplayName("mpdm_syncoverhaulscheme", MRTYPES),
                        workcard.getString("number"),
                        getDisplayName(WorkCardSyncOverhaulPlugin.MPDM_MROCARDROUTE, "materialtype"),
                        materialtype.getString("number"),
                        parentNumMap.get(id)));
            }
        }

        // Any error cancels the search, clears the grid and shows all messages together in one
        // tip.
        if (errors.length() > 0) {
            args.setCancel(Boolean.TRUE);
            // 查询前清空
            this.getModel().deleteEntryData(ENTITYID_ENTRY);
            this.getView().showTipNotification(errors.toString());
        }
    }

    /**
     * 获取实体中指定字段的中文名称
     *
     * @param entityName 实体
     * @param colName    字段
     * @return 中文名
     */
    private String getDisplayName(String entityName, String colName) {
        // The entity must exist in the metadata cache. A missing field returns "", so the message
        // shows an empty label.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicProperty pro = mainEntityType.getProperty(colName);
        return pro == null ? "" : pro.getDisplayName().getLocaleValue();
    }

    /**
     * 填充标准检修方案到界面
     *
     * @param objs 标准检修方案
     */
    private void fillQueryDataToEntry(DynamicObject[] objs) {
        // A null result leaves the grid as it is; otherwise every row is built here in one batch.
        if (null != objs) {
            // 设备工卡
            DynamicObjectCollection workcards = (DynamicObjectCollection) this.getModel().getValue(WORKCARDS);
            List<DynamicObject> workcardList = new ArrayList<>(10);
            for (DynamicObject workcardObj : workcards) {
                workcardList.add(workcardObj.getDynamicObject("fbasedataid"));
            }

            // Cards with a baseata are sorted by its name, and cards without one follow in their
            // original order. For example, cards with names B, none and A come out as A, B, none.
            List<DynamicObject> workcardCols = workcardList.stream().filter(x -> x.getDynamicObject("baseata") != null).sorted(Comparator.comparing(x -> x.getDynamicObject("baseata").getString("name"))).collect(Collectors.toList());
            if (workcardCols.size() != workcardList.size()) {
                workcardCols.addAll(workcardList.stream().filter(x -> x.getDynamicObject("baseata") == null).collect(Collectors.toList()));
            }

            // 赋值
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

            // Rows are collected in the TableValueSetter and created in one batch between
            // beginInit and endInit, and then the grid view is refreshed.
            model.beginInit();
            TableValueSetter tablevs = new TableValueSetter(new String[0]);
            List<String> fields = getTableSetterFields();
            for (String field : fields) {
                tablevs.addField(field, new Object[0]);
            }

            // 根据工卡型号，查询的标准检修方案中设备型号值判断是否可填充进分录
            Map<Long, Set<Long>> parentMap = queryL1Mrtype(workcards);

            // Each card is paired with each found scheme that passes validateMrtype. The row's
            // rule is taken from the scheme's entry for that card, or is null if the scheme has
            // none.
            for (DynamicObject workcard : workcardCols) {
                for (DynamicObject obj : objs) {
                    Object applicablerule = null;
                    DynamicObjectCollection objentrys = obj.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : objentrys) {
                        if (null != entry.getDynamicObject("entryworkcard") && entry.getDynamicObject("entryworkcard").getString("id").equals(workcard.getString("id"))) {
                            applicablerule = entry.get("entryapplicablerule");
                            break;
                        }
                    }
                    if (validateMrtype(workcard, obj.getDynamicObject("mrtype"), obj.getDynamicObjectCollection(CUSTOMERS), parentMap)) {
                        // A missing materiel or equipment type is written as 0L rather than null.
                        tablevs.addRow(new Object[]{obj.get("id"), obj.get("number"), obj.getDynamicObject("materiel") == null ? 0L : obj.getDynamicObject("materiel").getPkValue(), obj.get(CUSTOMERS), obj.getDynamicObject("mrtype") == null ? 0L : obj.getDynamicObject("mrtype").getPkValue(), workcard.getPkValue(), applicablerule});
                    }
                }
            }


            // 按设备型号归集查询结果中的客户集合，用于补充无对应方案的预留行
            Map<Object, List<DynamicObjectCollection>> map = new HashMap<>(16);
            // Customer collections of the found schemes are grouped by equipment type; schemes
            // without a type are left out of the map.
            for (DynamicObject obj : objs) {
                if (null != obj.getDynamicObject("mrtype")) {
                    // 设备型号
                    if (!map.containsKey(obj.getDynamicObject("mrtype").getPkValue())) {
                        List<DynamicObjectCollection> list = new ArrayList<>(1);
                        list.add(obj.getDynamicObjectCollection(CUSTOMERS));
                        map.put(obj.getDynamicObject("mrtype").getPkValue(), list);
                    } else {
                        map.get(obj.getDynamicObject("mrtype").getPkValue()).add(obj.getDynamicObjectCollection(CUSTOMERS));
                    }
                }
            }

            // 界面形态的客户集合
            DynamicObjectCollection customers = (DynamicObjectCollection) this.getModel().getValue(CUSTOMERS);
            Set<Long> customerPKList = getMulPKSet(customers);

            // 界面形态的设备型号集合
            DynamicObjectCollection mrtypes = (DynamicObjectCollection) this.getModel().getValue(MRTYPES);
            // For each selected type, placeholder rows are added unless a found scheme of that
            // type has exactly the selected customers. Types with no found scheme always get
            // placeholders for the cards that pass.
            for (DynamicObject baseDataMrtype : mrtypes) {
                DynamicObject mrtype = baseDataMrtype.getDynamicObject("fbasedataid");
                if (null == mrtype) {
                    continue;
                }
                if (map.containsKey(mrtype.getPkValue())) {
                    // 根据指定的设备型号获取查询结果中的客户
                    Boolean flag = Boolean.TRUE;
                    for (DynamicObjectCollection col : map.get(mrtype.getPkValue())) {
                        // 查询的检修方案中存在与所选客户完全一致的方案
                        if (isCustomersEqual(customerPKList, col)) {
                            flag = Boolean.FALSE;
                            break;
                        }
                    }
                    if (flag) {
                        // 无“根据指定的客户与型号”的补充预留行
                        for (DynamicObject workcard : workcardCols) {
                            if (validateMrtype(workcard, mrtype, customers, parentMap)) {
                                // Placeholder rows carry ' ' as id and number, 0L materiel, the
                                // form's customers and no rule. syncData later treats them as rows
                                // for a new scheme.
                                tablevs.addRow(new Object[]{' ', ' ', 0L, customers, mrtype.getPkValue(), workcard.getPkValue(), null});
                            }
                        }
                    }
                } else {
                    // 无检修方案的预留行(字段为空)
                    for (DynamicObject workcard : workcardCols) {
                        if (validateMrtype(workcard, mrtype, customers, parentMap)) {
                            tablevs.addRow(new Object[]{' ', ' ', 0L, customers, mrtype.getPkValue(), workcard.getPkValue(), null});
                        }
                    }
                }
            }

            // All gathered rows are created in the grid at once, in the order they were added.
            model.batchCreateNewEntryRow(ENTITYID_ENTRY, tablevs);
            model.endInit();
            this.getView().updateView(ENTITYID_ENTRY);
        }
    }

    /**
     * 客户集合相等判断
     */
    private Boolean isCustomersEqual(Set<Long> set, DynamicObjectCollection customers) {
        // 两组客户主键完全一致时为是
        Boolean isCustomersEqual = Boolean.FALSE;
        // Both sides are compared as id sets, so order and duplicates do not matter. For example,
        // {1,2} equals items 2 and 1, while {1,2} does not equal {1}.
        Set<Long> customerPKList = getMulPKSet(customers);
        if (customerPKList.size() == set.size() && set.containsAll(customerPKList)) {
            isCustomersEqual = Boolean.TRUE;
        }
        return isCustomersEqual;
    }
}

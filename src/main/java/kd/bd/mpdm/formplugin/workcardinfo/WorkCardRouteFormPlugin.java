/*
 * Hosts each supplementary-info entity of a work card (materials, risk list, tool demand, defects,
 * experience, skills) as a child form inside a tab of this form. It also relays each tab's save,
 * submit, unsubmit, audit and unaudit buttons to that child form. When a tab is selected,
 * tabSelected finds the card's enabled record, preferring status C, then B, then A. It opens that
 * record through openInfoPage and stores the child page id in the page cache under the tab key.
 * itemClick, handleTabInfo and handleOperate read that page id back, check the permission item
 * against the child's creation org, invoke the operation on the child and reset the tab's buttons
 * with setVisible. setMaterialBizInfoVisibility derives tab visibility from the card type's
 * control record after data binding and after the listed operations succeed.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import com.google.common.collect.Sets;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/*
这个插件用于工艺路线动态表单的各页签的处理，其中各页签的实体中的补充信息字段，是
继承于工卡中的补充信息，这个插件用于处理在各页签显示工卡中的补充信息数据。
*/
public class WorkCardRouteFormPlugin extends AbstractBasePlugIn implements TabSelectListener {
   
    private static Log logger = LogFactory.getLog(WorkCardRouteFormPlugin.class);
    
    public static final String TABPAGEAP = "tabpageap";
    public static final String CREATEORG = "createorg";
    public static final String USEORG = "useorg";
    /**
     * Page cache key where tabSelected records the last selected tab; afterDoOperation reads it to
     * decide whether the child pages must be reset.
     */
    public static final String PGCACHE_CURSELTABKEY = "CurSelTabKey";
    /**
     * 物料
     */
    public static final String TABPAGEAP_CARDMATCOMMAND = "cardmatcommand";
    /**
     * 风险清单
     */
    public static final String TABPAGEAP_CCARDRISKDEF = "ccardriskdef";
    /**
     * 工具需求
     */
    public static final String TABPAGEAP_CARDTOOLDEMAND = "cardtooldemand";
    /**
     * 不良明细
     */
    public static final String TABPAGEAP_CCBREAKER = "cbreaker";
    /**
     * 经验知识
     */
    public static final String TABPAGEAP_CARDIMPEXPERIENCE = "cardimpexperience";
    /**
     * 技能要求
     */
    public static final String TABPAGEAP_CARDSKILLS = "cardskills";
    
    /**
     * 基本信息
     */
    public static final String TABPAGEAP_BASEINFO = "tabpage_baseinfo";
    
    /**
     * Custom parameter key that openInfoPage sets to true on every child form it opens.
     */
    public static final String OPENFROMWORKCARD = "openfromworkcard";
    
    /**
     * Record statuses as this plugin uses them: A gets the save/submit buttons, B gets
     * audit/unsubmit, and C gets only unaudit. When several enabled records exist, tabSelected
     * prefers C, then B, then A.
     */
    public static final String STATUS_A = "A";
    public static final String STATUS_B = "B";
    public static final String STATUS_C = "C";
    
    /**
     * Tab keys that host a child form. itemClick reacts only to these, and afterDoOperation clears
     * their cached page ids. getEntityNumber maps exactly these six keys to entities.
     */
    private static Set<String> tabpageapSet = Sets.newHashSet(TABPAGEAP_CARDMATCOMMAND,
            TABPAGEAP_CCARDRISKDEF,TABPAGEAP_CCBREAKER,TABPAGEAP_CARDIMPEXPERIENCE,
            TABPAGEAP_CARDSKILLS ,TABPAGEAP_CARDTOOLDEMAND
            );
    
    /**
     * Operations whose successful completion triggers a new calculation of tab visibility.
     */
    private static Set<String> opKeySet = Sets.newHashSet("audit","unaudit","disable","enable","save","submit");
    
    /**
     * For each supplementary entity, the field that holds the card id. tabSelected filters its
     * query on this field, and openInfoPage passes it to the child as wordcardfield.
     */
    private static Map<String, String> tabpageFieldMap = new HashMap<>(16);
    /**
     * Supplementary entity number mapped to the form id that is shown inside its tab.
     */
    private static Map<String, String> pageEntityMap = new HashMap<>(16);
    /**
     * Supplementary entity number mapped to its tab key, the reverse of getEntityNumber, used to
     * show or hide tabs.
     */
    private static Map<String, String> pageSelectMap = new HashMap<>(16);
    static {
        pageEntityMap.put("mpdm_cardmatcommand", "mpdm_ccmatcommand");
        pageEntityMap.put("mpdm_cbreaker", "mpdm_ccbreaker");
        pageEntityMap.put("mpdm_cardriskdef", "mpdm_ccardriskdef");
        pageEntityMap.put("mpdm_cardimpexperience", "mpdm_ccimpexperi");
        pageEntityMap.put("mpdm_cardskills", "mpdm_ccskills");
        pageEntityMap.put("mpdm_cardtooldemand", "mpdm_cctooldemand");
        
        pageSelectMap.put("mpdm_cardriskdef", TABPAGEAP_CCARDRISKDEF);
        pageSelectMap.put("mpdm_cardmatcommand", TABPAGEAP_CARDMATCOMMAND);
        pageSelectMap.put("mpdm_cbreaker", TABPAGEAP_CCBREAKER);
        pageSelectMap.put("mpdm_cardimpexperience", TABPAGEAP_CARDIMPEXPERIENCE);
        pageSelectMap.put("mpdm_cardskills", TABPAGEAP_CARDSKILLS);
        pageSelectMap.put("mpdm_cardtooldemand", TABPAGEAP_CARDTOOLDEMAND);
        
        tabpageFieldMap.put("mpdm_cardmatcommand", "workcard");
        tabpageFieldMap.put("mpdm_cardriskdef", "card");
        tabpageFieldMap.put("mpdm_cbreaker", "cardnumber");
        tabpageFieldMap.put("mpdm_cardimpexperience", "cardnum");
        tabpageFieldMap.put("mpdm_cardskills", "cardnumber");
        tabpageFieldMap.put("mpdm_cardtooldemand", "workcard");
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap2"); // tabap2是动态表单的tab页签标识
        // 将插件实现某接口，将自身当做监听器添加到这个容器中
        tab.addTabSelectListener(this);
        // Item clicks are registered on the same container, so its toolbar buttons reach itemClick
        // with the tab key as item key.
        addItemClickListeners(new String[]{"tabap2"});
    }
    
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs adoe) {
        String operateKey = adoe.getOperateKey();
        // After refresh, unaudit or disable, the cached child pages count as stale. If a child tab
        // is showing, the base-info tab of the outer tabap container is activated and every child
        // tab's page id is cleared. The next tabSelected then opens a fresh child form instead of
        // returning early on the cached one.
        if("refresh".equals(operateKey) || "unaudit".equals(operateKey) || "disable".equals(operateKey)) {
            String curSelTabKey = (String)getPageCache().get(PGCACHE_CURSELTABKEY);
            if(tabpageapSet.contains(curSelTabKey)) {
                Tab tab = this.getView().getControl("tabap");
                tab.activeTab(TABPAGEAP_BASEINFO);
                tabpageapSet.forEach(ee -> {
                    this.getPageCache().put(ee, null);
                });
            }
        }
        // 在保存、启用时候进行业务信息页的可见性的设置（这里记录的是工卡类型控制的虚拟物料业务实体）
        if(adoe.getOperationResult() != null && adoe.getOperationResult().isSuccess() && opKeySet.contains(operateKey)) {
            this.setMaterialBizInfoVisibility();
        }
        
        super.afterDoOperation(adoe);
    }
    
    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        String operationKey = evt.getOperationKey();
        
        // The item key is the tab key and the operation key names the button, for example
        // submit_cardskills. Clicks from items outside the six child tabs are ignored. The
        // handling runs inside a trace span that try-with-resources closes.
        if(tabpageapSet.contains(itemKey)) {
            try (TraceSpan span = Tracer.create("WorkCardDataFormPlugin", "handleTabInfo");) {
                handleTabInfo(itemKey, operationKey);
            }
        }
        
    }
    /**
     * 处理页面中关于各种业务的操作逻辑（基于操作key，制定各类业务对象进行操作）
     * @param itemKey页签当前的标识
     * @param operationKey操作标识key
     */
    private void handleTabInfo(String itemKey, String operationKey) {
        // This page id is null until tabSelected has opened a child for this tab; without it,
        // handleOperate checks permission against the request org and then does nothing more.
        String pageId = (String)this.getPageCache().get(itemKey);
        String entityNumber = getEntityNumber(itemKey);
        // 实体为空
        if(StringUtils.isBlank(entityNumber)) {
            // 设置为新增状态等操作
            setVisible(itemKey,STATUS_A,OperationStatus.EDIT);
            return;
        }
        // Each operation family shares one case list across the six tabs. Save passes no target
        // status, so the buttons stay as they are. Submit moves the buttons to B, unsubmit and
        // unaudit move them back to A, and audit moves them to C. Keys with no case, such as
        // new_*, cause no action.
        switch(operationKey) {
            case "save_cardmatcommand":
            case "save_ccardriskdef":
            case "save_cbreaker":
            case "save_cardimpexperience":
            case "save_cardskills":
            case "save_cardtooldemand":
                //新增第一次进入的时候使用的操作权限是新增保存，其他都是编辑权限
                handleOperate("save", "47156aff000000ac", pageId, entityNumber, itemKey,null);
                break;
            case "submit_cardmatcommand":
            case "submit_ccardriskdef":
            case "submit_cbreaker":
            case "submit_cardimpexperience":
            case "submit_cardskills":
            case "submit_cardtooldemand":
                handleOperate("submit", "804f6478000000ac", pageId,entityNumber, itemKey,STATUS_B);
                break;
            case "unsubmit_cardmatcommand":
            case "unsubmit_ccardriskdef":
            case "unsubmit_cbreaker":
            case "unsubmit_cardimpexperience":
            case "unsubmit_cardskills":
            case "unsubmit_cardtooldemand":
                handleOperate("unsubmit", "80513207000000ac", pageId, entityNumber, itemKey,STATUS_A);
                break;
            case "audit_cardmatcommand":
            case "audit_ccardriskdef":
            case "audit_cbreaker":
            case "audit_cardimpexperience":
            case "audit_cardskills":
            case "audit_cardtooldemand":
                handleOperate("audit", "47162f66000000ac", pageId, entityNumber, itemKey,STATUS_C);
                break;
            case "unaudit_cardmatcommand":
            case "unaudit_ccardriskdef":
            case "unaudit_cbreaker":
            case "unaudit_cardimpexperience":
            case "unaudit_cardskills":
            case "unaudit_cardtooldemand":
                handleOperate("unaudit", "47165e8e000000ac", pageId, entityNumber, itemKey,STATUS_A);
                break;
        }
    }
    
    /**
     * 判断操作权限，如果有权限处理操作，无权限弹出无权限提示
     * @param operate 操作标识
     * @param permItem 权限项标识
     * @param pageId 当前页面在缓存中的标识
     * @param entityNumber 支持操作的业务实体的标识
     * @param itemKey 页签标识
     * @param status 操作成功后子页面的状态
     */
    private void handleOperate(String operate, String permItem, String pageId, String entityNumber, String itemKey, String status) {
        //保存操作的权限，需要根据新增保存的时候处理权限，过了第一次编辑状态都是编辑权限
        IFormView tarView = this.getView().getView(pageId);
        // If the child page exists and its record already has a nonzero primary key, save is
        // checked against a different permission item than the one passed in. A record with id 0,
        // or no child page, keeps the passed item.
        if(pageId == null || tarView == null) {
           
        }else {
            DynamicObject data = this.getView().getView(pageId).getModel().getDataEntity();
            Object pkValue = data.getPkValue();
            if("save".equals(operate) && pkValue != null && Long.parseLong(pkValue.toString())!=0) {
                permItem = "4715a0df000000ac";
            }
        }
        // checkPerm shows its own tip when it returns false, so the method simply stops here.
        boolean  checkPermResult = this.checkPerm(operate, permItem, pageId, entityNumber);
        if(! checkPermResult) return;
        
        if(pageId == null || tarView == null) {
            
        }else {
            // The child record must carry a creation org before any operation is relayed to it.
            DynamicObject showcreateorg = tarView.getModel().getDataEntity().getDynamicObject(CREATEORG);
            if(showcreateorg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择创建组织。", "WorkCardRouteFormPlugin_0", "bd-mpdm-formplugin", new Object[0]));
                return ;
            }
        }
        // 将业务逻辑的发送给它的子页面来处理
        if(pageId == null || tarView == null) {
        
        }else {
            // The operation runs inside the child form, and sendFormAction then pushes the child's
            // pending updates out. Buttons change only when the invoke succeeds and a target
            // status was given; for example, a successful audit on cardskills leaves only
            // unaudit_cardskills visible.
            OperationResult invokeOperation = this.getView().getView(pageId).invokeOperation(operate);
            //分页的关系，需要刷新父页面
            this.getView().sendFormAction(this.getView().getView(pageId));
            if(invokeOperation.isSuccess() && StringUtils.isNotBlank(status)) {
                setVisible(itemKey, status, OperationStatus.EDIT);
            }
        }
    }
    
    /**
     * 判断操作权限，如果有权限处理操作，无权限弹出无权限提示
     * @param operate 操作标识
     * @param permItem 权限项标识
     * @param pageId 当前页面在缓存中的标识
     * @param entityNumber 支持操作的业务实体的标识
     * @return 是否有权限
     */
    private boolean checkPerm(String operate, String permItem, String pageId, String entityNumber) {
        boolean result = true;
        IFormView materialBizInfoView = this.getView().getView(pageId);
        long dimObjId = 0l;
        // With no child view, or for the "new" operation, the org dimension is the current
        // request's org. Otherwise it is the child's creation org, and a missing org stops the
        // check with a tip.
        if (materialBizInfoView == null || "new".equals(operate)) {
            dimObjId = RequestContext.get().getOrgId();
        }else {
            DynamicObject createOrg = materialBizInfoView.getModel().getDataEntity().getDynamicObject(CREATEORG);
            if (createOrg == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择创建组织。", "WorkCardRouteFormPlugin_0", "bd-mpdm-formplugin", new Object[0]));
                result = false;
                return result;
            }
            dimObjId = createOrg.getLong("id");
        }

        String appNumber = this.getView().getFormShowParameter().getAppId();
        // Checks the current user against the permission item for the entity, using the org
        // dimension and the parent form's app id. A result of 0 counts as no permission; any other
        // value counts as granted.
        int checkPermissionResult = PermissionServiceHelper.checkPermission(
                RequestContext.get().getCurrUserId(),
                "DIM_ORG",
                dimObjId,
                appNumber,
                entityNumber,
                permItem);
        if (checkPermissionResult == 0) {

            // The tip names the operation through WorkCardDataHelp.getOperteName for the
            // permission item that was checked.
            String operateName = WorkCardDataHelp.getOperteName(permItem);
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("该用户在当前业务组织下没有%s权限。", "WorkCardRouteFormPlugin_1", "bd-mpdm-formplugin", new Object[0]),
                    operateName));
            result = false;
        }

        return result;
    }
    
    @Override
    public void tabSelected(TabSelectEvent evt) {

        String curSelTabKey = evt.getTabKey();// 点击页签的标识
        // 指定的页签不初始化指定子页面
        this.getPageCache().put(PGCACHE_CURSELTABKEY, curSelTabKey);// 记录当前的显示页面签的标识

        // These two tab keys host no child form, so after the selection is recorded above, nothing
        // else is done for them.
        if (("tabprocessinfo".equals(curSelTabKey)) || ("pagehoursinfo".endsWith(curSelTabKey))) {
            return;
        }

        // The card id is this form's own primary key, except on mpdm_workcardroute, where it is
        // read from the cardid field.
        String formid = this.getModel().getDataEntityType().getName();
        Object wordcardid = this.getModel().getDataEntity().getPkValue();
        if(formid.equals("mpdm_workcardroute")) {
            wordcardid = this.getModel().getValue("cardid");
        }
        
        
        // 获取该过程卡的使用组织和对应的工卡类型
        DynamicObject useOrg = this.getModel().getDataEntity().getDynamicObject(USEORG);
        DynamicObject cardtype = this.getModel().getDataEntity().getDynamicObject("cardtype");
        // When the record has no card type, nothing is opened and the tab stays empty.
        if(cardtype != null) {
            //通过先获得过程卡绑定的工卡类型
            long worktypectrlId = getWorktypectrlId(cardtype);
            // 根据使用组织，基础资料的名称，获取到特定页面需要属于实体的工卡基本信息
            // 然后在根据生效或者失效状态，来打开页面，暂时只显示特定的工卡基本信息
            Long useOrgId = useOrg == null ? 0l : useOrg.getLong("id"); 
            // 获取当前页签，动态维护的实体（基础资） 对应的内容信息
            String entityNumber = getEntityNumber(curSelTabKey);
            // 在页面缓存记录下的已经查询过的记录ID,判断数据，是否查询过
            String pageId = (String)this.getPageCache().get(curSelTabKey);
            // 缓存过，页面中的页签就可以用。
            if (pageId != null && this.getView().getView(pageId) != null) {
                // A live cached child means the tab already shows its page, so no query or reopen
                // happens. A cached id whose view is gone falls through, and the child is opened
                // again.
                return;
            }
            // Tab keys outside the six supplementary tabs have no entity and stop here.
            if(entityNumber == null) {
                return;
            }
            // 根据补充信息的实体标识获取工卡id
            String  field  = tabpageFieldMap.get(entityNumber) ;
            // Filters the supplementary entity on its card field, for example mpdm_cardriskdef on
            // card = card id. The filter is narrowed by the base-data use-org rule when one is
            // returned for the use org (0 when the record has none).
            QFilter filter = new QFilter(field, "=", wordcardid);
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, useOrgId);
            if (baseDataFilter != null)
                // 追加基础资料使用组织检查规则
                filter.and(baseDataFilter);
            // 获取到对应补充信息，启用的数据
            Map<String, Long> enableMap = this.getWorkCardInfo(filter, entityNumber);
            String appNumber = this.getView().getFormShowParameter().getAppId();
            // With no enabled record, the tab opens an empty child in ADDNEW status. Buttons are
            // editable only when both the add permission item and the org creation right are
            // present. Without the org right, an error is shown and no form is opened, although
            // the buttons have already been set to VIEW by then.
            if (enableMap.isEmpty()) {
                // 判断新增权限和组织权限
                Boolean hasNewOperPermission = WorkCardDataHelp.hasOperPermission(useOrgId, appNumber, entityNumber,
                        "47156aff000000ac");
                boolean hasOrgPermission = WorkCardDataHelp.hasOrgPermission(useOrgId, entityNumber);
                OperationStatus operStatus = (hasNewOperPermission && hasOrgPermission) ? OperationStatus.EDIT
                        : OperationStatus.VIEW;
                setVisible(curSelTabKey, STATUS_A, operStatus);

                if (!hasOrgPermission) {
                    LocaleString entityName = EntityMetadataCache.getDataEntityType(entityNumber).getDisplayName();

                    this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                            "组织无%1$s创建权限，请检查基础数据管控策略的控制规则是否配置正确。", "WorkCardRouteFormPlugin_2", "bd-mpdm-formplugin",
                            new Object[0]), entityName.getLocaleValue()));

                    return;
                }

                openInfoPage(wordcardid, entityNumber, curSelTabKey, pageId, null, OperationStatus.ADDNEW,worktypectrlId);
            } else {
                // Picks the record to show by status precedence C, then B, then A. For example,
                // {A:10, C:7} opens record 7 with status C. The edit permission item alone decides
                // between EDIT and VIEW.
                Object bizInfoId = 0L;
                String status = STATUS_C;
                if (enableMap.containsKey(STATUS_C)) {
                    bizInfoId = enableMap.get(STATUS_C);
                } else if (enableMap.containsKey(STATUS_B)) {
                    bizInfoId = enableMap.get(STATUS_B);
                    status = STATUS_B;
                } else {
                    bizInfoId = enableMap.get(STATUS_A);
                    status = STATUS_A;
                }

                Boolean hasEditOperPermission = WorkCardDataHelp.hasOperPermission(useOrgId, appNumber, entityNumber,
                        "4715a0df000000ac");
                OperationStatus operStatus = hasEditOperPermission ? OperationStatus.EDIT : OperationStatus.VIEW;
                setVisible(curSelTabKey, status, operStatus);

                openInfoPage(wordcardid, entityNumber, curSelTabKey, pageId, bizInfoId, operStatus,worktypectrlId);
            }
        }
        

    }
    
    /**
     * 打开补充信息页面
     * @param wordcardid
     * @param entityNumber
     * @param curSelTabKey
     * @param pageId
     * @param dataId
     * @param operationStatus
     * @param worktypectrlId
     */
    private void openInfoPage(Object wordcardid, String entityNumber, String curSelTabKey, String pageId, 
            Object dataId, OperationStatus operationStatus,long worktypectrlId) {
        // A new show parameter generates its own page id. That id replaces the pageId argument and
        // is cached under the tab key before showForm, so itemClick can find this child later.
        BaseShowParameter lsp = new BaseShowParameter();
        pageId = lsp.getPageId();
        // The ADDNEW path passes null here, and the other path passes the chosen record id.
        if(StringUtils.isNotBlank(dataId))
            lsp.setPkId(dataId);
        // 应用标识与主页面一致
        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        lsp.setAppId(baseShowParameter.getAppId());
        // 各页签动态表单的标识
        lsp.setFormId(pageEntityMap.get(entityNumber));
        // 在页签容器中显示
        lsp.getOpenStyle().setTargetKey(curSelTabKey);
        lsp.getOpenStyle().setShowType(ShowType.InContainer);

        // Parameters handed to the child: the card id and its link field (workcard when the entity
        // has no mapping), the type control id, the parent's creation org, material type and use
        // org (0 when empty), and the entity number.
        Map<String, Object> params = new HashMap<String, Object>(6);// 标识该页面从工卡打开
        params.put(OPENFROMWORKCARD, Boolean.TRUE);
        params.put("worktypectrlId", worktypectrlId);
        
        params.put("wordcardid", wordcardid);// 过程卡的主键id
        // 各页签实体分别在同一过程卡中过滤数据使用
        params.put("wordcardfield", tabpageFieldMap.get(entityNumber) == null?
                "workcard":
                    tabpageFieldMap.get(entityNumber));
       
        // Precondition: the parent record has a creation org. Unlike material type and use org,
        // this value has no null fallback.
        params.put("createorg", this.getModel().getDataEntity().getDynamicObject(CREATEORG).getPkValue());
        // 物料类型
        DynamicObject materialtype = this.getModel().getDataEntity().getDynamicObject("materialtype");
        params.put("materialType", materialtype == null? 0l : materialtype .getPkValue());
        // 使用组织
        DynamicObject userorg = this.getModel().getDataEntity().getDynamicObject(USEORG);
        params.put(USEORG,userorg == null? 0l : userorg.getPkValue());
        // 实体标识
        params.put("entityNumber", entityNumber);
        // 自定义参数
        lsp.setCustomParams(params);
        // The parent form id is recorded on the child.
        lsp.setParentFormId(this.getView().getFormShowParameter().getFormId());// 记录父页面
        //生效后，最高就是编辑
        lsp.setStatus(operationStatus);// 新增或编辑状态
        // Caching the new page id is what lets handleTabInfo and the early return in tabSelected
        // find this child later.
        this.getPageCache().put(curSelTabKey, pageId);

        this.getView().showForm(lsp);// 显示子页面
    }       
    
    @Override
    public void afterBindData(EventObject e) {
        //先隐藏所有的按钮，再根据业务逻辑显示 一些操作按钮
        this.getView().setVisible(false, new String[]{
              "new_ccardriskdef","save_ccardriskdef","submit_ccardriskdef","unsubmit_ccardriskdef","audit_ccardriskdef","unaudit_ccardriskdef"
            , "new_cardmatcommand","save_cardmatcommand","submit_cardmatcommand","unsubmit_cardmatcommand","audit_cardmatcommand","unaudit_cardmatcommand"
           , "new_cbreaker","save_cbreaker","submit_cbreaker","unsubmit_cbreaker","audit_cbreaker","unaudit_cbreaker"
            , "new_cardtooldemand","save_cardtooldemand","submit_cardtooldemand","unsubmit_cardtooldemand","audit_cardtooldemand","unaudit_cardtooldemand"
            , "new_cardimpexperience","save_cardimpexperience","submit_cardimpexperience","unsubmit_cardimpexperience","audit_cardimpexperience","unaudit_cardimpexperience"
            , "new_cardskills","save_cardskills","submit_cardskills","unsubmit_cardskills","audit_cardskills","unaudit_cardskills"
        });
        // All child tab buttons start hidden, and tabSelected and handleOperate show the right
        // subset per tab through setVisible. Tab visibility is then derived from the card type.
        this.setMaterialBizInfoVisibility();
        super.afterBindData(e);
    }
 
    /**
     * 设置业务信息页的可见性
     */
    private void setMaterialBizInfoVisibility() {
        DynamicObject workcard = this.getModel().getDataEntity();
        workcard.getString("status");
        workcard.getString("enable");
        DynamicObject cardtype = this.getModel().getDataEntity().getDynamicObject("cardtype");
        
        // Collects the entities listed on the card type's control record. Any mapped tab whose
        // entity is not collected is hidden by the final loop.
        Set<String> visibilitySet = new HashSet<>(16);
        if(cardtype != null) {
            long worktypectrl = getWorktypectrlId(cardtype);
            // Each entry row of the control record yields one entity number in
            // entryentity.basedata, so a control record with three entries returns three rows.
            QFilter filter3 = new QFilter("id", "=", worktypectrl);
            String cardintegrity =this.getModel().getDataEntity().getString("cardintegrity");
            DynamicObjectCollection query3 = QueryServiceHelper.query("mpdm_worktypectrl", "id,entryentity.basedata",  
                    new QFilter[] {filter3});
            for(DynamicObject qdy : query3) {
                String entityNumber = qdy.getString("entryentity.basedata");
                // The risk-list entity is skipped when the card's riskcard flag is false. Every
                // entry is skipped when cardintegrity is A, which leaves all mapped tabs hidden.
                if("mpdm_cardriskdef".equals(entityNumber) && !workcard.getBoolean("riskcard")
                        || "A".equals(cardintegrity) ) {
                    continue;
                }
                visibilitySet.add(entityNumber);
                if(pageSelectMap.containsKey(entityNumber)) {
                    // Each listed, mapped tab is shown or hidden according to
                    // WorkCardDataHelp.isMaterialBizVisible for this card and entity.
                    this.getView().setVisible(WorkCardDataHelp.isMaterialBizVisible(workcard,entityNumber) 
                            ,new String[] {pageSelectMap.get(entityNumber) });
                }
            }
        }
        
        // Hides every mapped tab whose entity was not collected, including all of them when the
        // record has no card type.
        for (Map.Entry<String, String> mentry : pageSelectMap.entrySet()) {
            if (!visibilitySet.contains(mentry.getKey())) {
                this.getView().setVisible(false, new String[] { mentry.getValue() });
            }
        }
        
    }
    /**
     * 根据当前切换到子页面的状态，操作按钮的可见性设置
     * @param tabpageap 子页面的标识
     * @param status  子页面的状态
     * @param operationStatus 父页面的状态，是否是查看状态，查看状态下，操作按钮不可见
     */
    private void setVisible(String tabpageap,String status,OperationStatus operationStatus) {
        String newOp ="new_"+tabpageap;
        String saveOp = "save_"+tabpageap;
        String submitOp="submit_"+tabpageap;
        String unsubmitOp="unsubmit_"+tabpageap;
        String auditOp ="audit_"+tabpageap;
        String unauditOp="unaudit_"+tabpageap;
        // VIEW hides all six buttons whatever the status. Otherwise, A shows save and submit, B
        // shows audit and unsubmit, and C shows only unaudit; any other status changes nothing.
        // For example, setVisible("cardskills", "B", EDIT) shows audit_cardskills and
        // unsubmit_cardskills and hides the other four.
        if(OperationStatus.VIEW.equals(operationStatus)) {
            this.getView().setVisible(false, new String[] {
                    newOp, saveOp,submitOp,unsubmitOp,auditOp,unauditOp
                    });
        }else if(STATUS_A.equals(status)) {
            //新增状态，只有 保存和提交
            this.getView().setVisible(true, new String[] {saveOp,submitOp
            });
            //初始状态，只有保存、提交按钮长显，其余按钮不显示
            this.getView().setVisible(false, new String[] {newOp, unsubmitOp,auditOp,unauditOp
            });
        }else if(STATUS_B.equals(status)) {
            // 提交状态，只有审核，取消提交长显
            this.getView().setVisible(true, new String[] {auditOp,unsubmitOp
            });
            this.getView().setVisible(false, new String[] {newOp,saveOp, submitOp,unauditOp
            });
        }else if(STATUS_C.equals(status)) {
          //已审核，只有反审核长显
            this.getView().setVisible(true, new String[] {unauditOp
            });
            this.getView().setVisible(false,new String[] {newOp,submitOp,saveOp,auditOp,auditOp,unsubmitOp
            });
        }
        // Updates the tab control so that the visibility changes above are applied to it.
        this.getView().updateView(tabpageap);
    }
    
    /**
     * Maps the six tab keys to their supplementary entity numbers; any other key, including null,
     * returns null.
     */
    private String getEntityNumber(String context) {

        if (TABPAGEAP_CARDMATCOMMAND.equals(context)) {
            return "mpdm_cardmatcommand";
        } else if (TABPAGEAP_CCARDRISKDEF.equals(context)) {
            return "mpdm_cardriskdef";
        } else if (TABPAGEAP_CCBREAKER.equals(context)) {
            return "mpdm_cbreaker";
        } else if (TABPAGEAP_CARDIMPEXPERIENCE.equals(context)) {
            return "mpdm_cardimpexperience";
        } else if (TABPAGEAP_CARDTOOLDEMAND.equals(context)) {
            return "mpdm_cardtooldemand";
        } else if (TABPAGEAP_CARDSKILLS.equals(context)) {
            return "mpdm_cardskills";
        }

        return null;
    }
    
    /**
     * 根据过程卡记录的工卡类型，返回当前工卡类型的控制记录id
     * @param cardtype
     * @return
     */
    private long getWorktypectrlId(DynamicObject cardtype) {
        new QFilter("id", "=", cardtype.getPkValue());
        
        // Loads the card type from the cache by its primary key. When nothing is loaded, or the
        // key is not in the map, the result is 0.
        Map<Object, DynamicObject> mpdmTypeMap = BusinessDataServiceHelper.loadFromCache(new Object[] {cardtype.getPkValue()},"mpdm_jobcardtype");
        if(mpdmTypeMap == null || mpdmTypeMap.isEmpty()) {
            return 0l;
        }
        DynamicObject mpdmType = mpdmTypeMap.get(cardtype.getPkValue());
        if(mpdmType == null) {
            return 0l;
        }
        // Precondition: the loaded card type has a worktypectrl reference whose primary key is a
        // Long.
        return (long) mpdmType.getDynamicObject("worktypectrl").getPkValue();
    }
    
    /**
     * 获取启用的补充信息数据，按创建时间倒序，每种状态只取最后录入的一条记录
     * @param filter 查询条件
     * @param entityNum 要查询的实体标识
     * @return map<status, dataId>
     */
    private Map<String, Long> getWorkCardInfo(QFilter filter, String entityNum) {
        Map<String,Long> enableMap = new HashMap<>(16);
        // Only enabled rows are read. The condition is added to the caller's filter object itself.
        filter.and(new QFilter("enable","=",Boolean.TRUE));
        DataSet dataSet  = QueryServiceHelper.queryDataSet( "queryWorkCard",  
                entityNum, 
                "id,status", new QFilter[] {filter},"createtime desc");
        try {
            // Rows arrive newest first, so the first row seen for each status is kept. For
            // example, rows (5, A), (3, A), (4, C) give {A:5, C:4}.
            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                String status = row.getString("status");
                if(!enableMap.containsKey(status))
                    enableMap.put(status, row.getLong("id") );
            }
        }finally {
            // The data set is closed in finally, even when reading a row fails.
            if(dataSet != null)
                dataSet.close();
        }
        
        return enableMap;
    }
   
}

/*
 * Drives a bill edit form for a BOM template, with a header product, a component entry grid
 * ("entry"), a co-product entry grid ("copentry") and two sub-entries under the focused component
 * row: stepped quantities ("qtyentry") and setup locations ("setupentry"). Form lifecycle events
 * call loadData to set field state. Field edits pass through propertyChanged, which drops
 * unchanged values and hands the rest to one handler per field; these handlers validate the value,
 * roll it back or derive dependent fields. beforeF7Select narrows lookup lists to the current
 * material. The page cache and the parent page's cache share a "replace" flag that decides which
 * header fields are locked.
 */
package kd.bd.mpdm.formplugin.bomtemplet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.business.helper.MaterialHelper;
import kd.bd.mpdm.business.helper.PageCacheHelper;
import kd.bd.mpdm.business.mftbom.MFTBomValidateBusiness;
import kd.bd.mpdm.common.enums.BOMEntryQtyTypeEnum;
import kd.bd.mpdm.common.enums.BOMEntryTypeEnum;
import kd.bd.mpdm.common.enums.StatusEnum;
import kd.bd.mpdm.common.query.helper.BomVersionQueryHelper;
import kd.bd.mpdm.common.utils.ControlUtil;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>Title:BOMTplEdit.java</p>
 *
 * <p>Description: BOM模板编辑界面插件</p>
 *
 */
public class BOMTplEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener {
    /**
     * Key of the master-material reference on a material-like record; material ids compared
     * against version, configured-code and exclusion filters are taken from this master record
     * when it exists, and from the record's own primary key otherwise.
     */
    private static final String KEY_MASTERID = "masterid";
    private static final String KEY_MATERIAL = "material";
    private static final String KEY_BASEUNIT = "baseunit";

    /**
     * Gives each newly added stepped-quantity row a default batch range that continues from the
     * highest batch end already present, so that the new rows pass the overlap rule enforced in
     * batchQtyChanged.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs event) {
        super.afterAddRow(event);
        if (event == null) {
            return;
        }
        if (!checkViewNotNull()) {
            return;
        }
        IFormView fv = getView();
        IDataModel dm = getModel();
        EntryProp ep = event.getEntryProp();
        String epName = ep == null ? "" : ep.getName();
        if (DynamicObjDataUtil.isEmptyString(epName)) {
            return;
        }
        RowDataEntity[] rdes = event.getRowDataEntities();
        if (DynamicObjDataUtil.isEmptyArray(rdes)) {
            return;
        }
        // All rows in the event are new, so their count tells how many trailing rows of the
        // sub-entry to skip when looking for the existing maximum.
        int rdesSize = rdes.length;
        // 批量开始赋值：取已有行（不含新增行）的最大批量截止
        int qtyEntryRowCount = dm.getEntryRowCount("qtyentry");
        // The maximum starts at zero, so on an empty sub-entry the first new row gets the range 0
        // to 1.
        BigDecimal maxQtyEntryBatchEndQty = BigDecimal.ZERO;
        for (int qtyRowIndex = 0; qtyRowIndex < qtyEntryRowCount; qtyRowIndex++) {
            // Rows are skipped by position: only indexes below rowCount minus newRowCount are
            // read. Example: 3 existing rows ending at 10, 20 and 15 plus 2 new rows give a count
            // of 5, so indexes 0 to 2 are read and the maximum is 20.
            if (qtyRowIndex < (qtyEntryRowCount - rdesSize)) {
                BigDecimal qtyEntryBatchEndQty = DynamicObjDataUtil.getDataModelBigDecimalData(dm,
                    "qtyentrybatchendqty", qtyRowIndex, BigDecimal.ZERO);
                if (qtyEntryBatchEndQty.compareTo(maxQtyEntryBatchEndQty) > 0) {
                    maxQtyEntryBatchEndQty = qtyEntryBatchEndQty;
                }
            }
        }
        // Rows that are null or have a negative index are skipped. Their range is not assigned,
        // and the running maximum does not move for them.
        for (int index = 0; index < rdesSize; index++) {
            RowDataEntity rde = rdes[index];
            if (rde == null) {
                continue;
            }
            DynamicObject rowDO = rde.getDataEntity();
            int rowIndex = rde.getRowIndex();
            if (rowDO == null || rowIndex < 0) {
                continue;
            }
            // The maximum is computed for every entry, but a new row only receives a range when
            // the added row belongs to the stepped-quantity sub-entry.
            if (epName.equalsIgnoreCase("qtyentry")) {// 新增阶梯用量行的批量区间接续上一区间
                // Values are written in init mode on both the model and the row. The view is then
                // refreshed by hand with updateView after endInit, because writes made in init
                // mode are not pushed to the screen by themselves.
                dm.beginInit();
                rowDO.beginInit();
                // Continuing the example, the first new row gets the range 20 to 21 and the second
                // gets 21 to 22. Each range is exactly one unit wide and starts where the previous
                // one ends.
                BigDecimal newQtyEntryBatchStartQty = maxQtyEntryBatchEndQty.add(BigDecimal.ZERO);
                dm.setValue("qtyentrybatchstartqty", newQtyEntryBatchStartQty, rowIndex);
                BigDecimal newQtyEntryBatchEndQty = newQtyEntryBatchStartQty.add(BigDecimal.ONE);
                dm.setValue("qtyentrybatchendqty", newQtyEntryBatchEndQty, rowIndex);
                // Advancing the running maximum is what chains the new rows together. Without it,
                // every new row in one batch would get the same range and collide with the others
                // in the overlap check.
                maxQtyEntryBatchEndQty = newQtyEntryBatchEndQty;
                rowDO.endInit();
                dm.endInit();
                fv.updateView("qtyentrybatchstartqty", rowIndex);
                fv.updateView("qtyentrybatchendqty", rowIndex);
            }
        }
    }

    /**
     * Runs only after an operation that finished with no error or validation messages. It
     * refreshes child tabs on row navigation and re-applies field locks and the replace flag after
     * status-changing operations.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        if (event == null) {
            return;
        }
        OperationResult or = event.getOperationResult();
        List evInfoList = or == null ? null : or.getAllErrorOrValidateInfo();
        // Any error or validation message stops all post-processing, so a failed save or unaudit
        // leaves field states exactly as they were before.
        if (!DynamicObjDataUtil.isEmptyList(evInfoList)) {
            return;
        }
        String opKey = event.getOperateKey();
        if (DynamicObjDataUtil.isEmptyString(opKey)) {
            return;
        }
        // The entry tab and the component grid are read first, because the next/previous-row
        // operations move the focused component row, and an open child tab must show that row's
        // data.
        Tab entryTab = (Tab)getControl("tab_entry");
        String tabPageKey = entryTab == null ? null : entryTab.getCurrentTab();
        EntryGrid entryGrid = (EntryGrid)getControl("entry");
        AbstractGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
        int entryRowIndex = entryGS == null ? -1 : entryGS.getFocusRow();
        // The child page is refreshed only when a child tab is currently shown and a component row
        // has focus. A negative focus row means no row is selected, and the refresh is skipped.
        if (("tabpage_qtyentry".equalsIgnoreCase(tabPageKey) || "tabpage_setupentry".equalsIgnoreCase(tabPageKey))
            && entryRowIndex >= 0) {
            String pageFlex = null;
            if ("tabpage_qtyentry".equalsIgnoreCase(tabPageKey)) {
                pageFlex = "flex_qtyentry";
            } else if ("tabpage_setupentry".equalsIgnoreCase(tabPageKey)) {
                pageFlex = "flex_setupentry";
            }
            if (opKey.equalsIgnoreCase("nextentry") || opKey.equalsIgnoreCase("preventry")) {
                updateChildPage(pageFlex, true);
            }
        }
        // These operations change the bill's status or mode, so loadData re-evaluates button
        // visibility, auxiliary-property state and version must-input from the reloaded model.
        if (opKey.equalsIgnoreCase("unsubmit") || opKey.equalsIgnoreCase("unaudit")
            || opKey.equalsIgnoreCase("replace")) {
            loadData();
            if (opKey.equalsIgnoreCase("replace")) {
                getView().setEnable(Boolean.TRUE, "replaceno");
                getView().setEnable(Boolean.FALSE, "createorg", "type", "group", "material", "version", "yieldrate",
                    "auxproperty", "iscoproduct");
                // This flag in this page's cache is one of the two sources that replaceLockFields
                // checks. It keeps the header locked through later saves while the form stays
                // open.
                getPageCache().put("replace", "1");
            }
        } else if (opKey.equalsIgnoreCase("save")) {
            // After a save, replaceLockFields runs again so that replace-mode locks survive the
            // rebinding that the save triggers.
            replaceLockFields();
        } else if (opKey.equalsIgnoreCase("delete")) {
            // After a delete, the header fields are unlocked again, and the replace flag is
            // removed from this page's cache and from the parent page's cache. This stops a later
            // open from inheriting replace mode.
            getView().setEnable(Boolean.TRUE, "createorg", "type", "group", "material", "version", "yieldrate",
                "auxproperty", "iscoproduct");
            getPageCache().remove("replace");
            // The parent view comes from the parent page id in this form's show parameters. When
            // no parent page exists, only the local flag is cleared.
            IFormView pView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
            if (pView != null) {
                pView.getPageCache().remove("replace");
            }
        } else if ("newcopentry".equals(opKey) || "deletecopentry".equals(opKey) || "insertentry_cop".equals(opKey)) {
            // Adding, inserting or deleting co-product rows can change whether any co-product has
            // a material, so the iscoproduct flag is recomputed.
            isCopProduct(getModel());
        }
    }

    /**
     * Performs only the base behaviour and the null checks; field state for new data is set later
     * in afterBindData through loadData.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        if (event == null) {
            return;
        }
        if (!checkViewNotNull()) {
            return;
        }
    }

    @Override
    public void afterCopyData(EventObject event) {
        super.afterCopyData(event);
    }

    /**
     * Performs only the base behaviour and the null checks; field state is set in afterBindData,
     * which runs after the data is bound.
     */
    @Override
    public void afterLoadData(EventObject event) {
        super.afterLoadData(event);
        if (event == null) {
            return;
        }
        if (!checkViewNotNull()) {
            return;
        }
    }

    /**
     * Selects the first component row, so that a focus row exists for the child tabs. It then sets
     * all field states through loadData and showConfigCode.
     */
    @Override
    public void afterBindData(EventObject e) {
        EntryGrid grid = (EntryGrid)getView().getControl("entry");
        DynamicObject bom = getModel().getDataEntity();
        DynamicObjectCollection entryCol = bom.getDynamicObjectCollection("entry");
        if (!entryCol.isEmpty()) {
            // With no selection, the focus row would be negative, and both tabSelected and
            // updateChildPage would hide the child panels or return early.
            grid.selectRows(0);
        }
        if (!checkViewNotNull()) {
            return;
        }
        // loadData is called before showConfigCode, so the configured-code requirement is applied
        // last, based on the bound BOM type.
        loadData();
        showConfigCode(getModel());
    }

    /**
     * Before a replace, checks that the bill belongs to the current organization. Before a save or
     * submit, refreshes iscoproduct so the stored flag matches the co-product rows.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if (StringUtils.equalsIgnoreCase(operate.getOperateKey(), "replace")) {
            String userOrg = (String)getView().getFormShowParameter().getCustomParam("useorgId");
            // The use organization comes first from the form's "useorgId" custom parameter. A
            // missing parameter becomes 0L, and then the model's useorg field is tried instead.
            Long useOrgId = userOrg == null ? 0L : Long.parseLong(userOrg);
            if (useOrgId <= 0L) {
                DynamicObject useOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "useorg");
                useOrgId = DynamicObjDataUtil.getDynamicObjectPK(useOrg);
            }
            // Without a positive use-organization id the replace cannot be checked, so the
            // operation is cancelled after a tip.
            if (useOrgId <= 0L) {
                getView().showTipNotification(ResManager.loadKDString("请选择使用组织。", "BOMTplEdit_27",
                    "bd-mpdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            Object createOrg = getModel().getValue("createorg");
            // The create organization may be held as a full record or as a bare Long id; any other
            // type leaves the id at 0, which then fails the comparison below.
            Long createOrgId = 0L;
            if (createOrg instanceof DynamicObject) {
                createOrgId = Long.parseLong(((DynamicObject)createOrg).getPkValue().toString());
            } else if (createOrg instanceof Long) {
                createOrgId = (Long)createOrg;
            }
            // The parent page cache's "createOrg" entry is compared as a string with the
            // create-organization id. An absent cache or entry gives an empty string, which never
            // equals an id.
            Map<String, String> map = PageCacheHelper.getParentPageCache(getView());
            String useOrgListId = "";
            if (map != null) {
                useOrgListId = map.getOrDefault("createOrg", "");
            }
            // Replace is allowed only when the create organization, the use organization and the
            // parent list's createOrg entry all agree. Example: create org 100, use org 100 and
            // parent entry "100" pass; a parent entry of "200" cancels the operation.
            if (!createOrgId.equals(useOrgId) || !StringUtils.equals(useOrgListId, createOrgId.toString())) {
                getView().showErrorNotification(ResManager.loadKDString("不是当前组织创建的数据，无法进行BOM替代。",
                    "BOMTplEdit_47", "bd-mpdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if ("save".equals(operate.getOperateKey()) || "submit".equals(operate.getOperateKey())) {
            isCopProduct(getModel());
        }

    }

    /**
     * 加载界面数据后设置字段状态
     */
    private void loadData() {
        // 关键对象
        IFormView fv = getView();
        // Applies field state in this order: header auxiliary property, status buttons and replace
        // locks, version must-input, the co-product flag, then the auxiliary property of each
        // co-product row and each component row.
        IDataModel dm = getModel();
        // 辅助属性
        DynamicObject typeObj = dm.getValue("type") == null ? null : (DynamicObject)dm.getValue("type");
        DynamicObject createOrgObj =
            dm.getValue("createorg") == null ? null : (DynamicObject)dm.getValue("createorg");
        // The header auxiliary property is enabled and made required according to the product, the
        // BOM type and the create organization. Index -1 addresses the header field rather than an
        // entry row.
        boolean isAuxpEnable =
            MFTBomValidateBusiness.isAuxpEnable((DynamicObject)dm.getValue("material"), typeObj, createOrgObj);
        setAuxpEnble(fv, dm, isAuxpEnable, -1, "auxproperty");
        boolean isAuxpMustInput =
            MFTBomValidateBusiness.isAuxpMustInput((DynamicObject)dm.getValue("material"), typeObj, createOrgObj);
        // The false argument keeps the stored auxiliary property on load; only real field edits
        // clear it.
        setAuxpMustInput(fv, dm, isAuxpMustInput, -1, "auxproperty", false);

        // 状态相关
        String status = DynamicObjDataUtil.getDataModelStringData(dm, "status", StatusEnum.SAVED.value);
        // For submitted or audited bills, the add/delete row buttons of both grids are hidden.
        // Only bills in other statuses get the replace-mode locks from replaceLockFields.
        if (status.equals(StatusEnum.SUBMITED.value) || status.equals(StatusEnum.AUDITED.value)) {
            fv.setVisible(Boolean.FALSE, "acptbi_entry_new", "acptbi_entry_delete", "acptbi_copentry_new",
                "acptbi_copentry_delete");
        } else {
            fv.setVisible(Boolean.TRUE, "acptbi_entry_new", "acptbi_entry_delete", "acptbi_copentry_new",
                "acptbi_copentry_delete");
            replaceLockFields();
        }
        // The product and type are read again through the helper, so a missing value reaches
        // setBOMVersionMustInput as null.
        setBOMVersionMustInput(DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "material"),
            DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "type"));
        isCopProduct(dm);
        TabSelectEvent tseEntry = new TabSelectEvent(getControl("tab_entry"), "tabpage_entry");
        tabSelected(tseEntry);
        // The loop index equals the grid row index, so the per-row enable and must-input calls
        // address the same row the collection item came from.
        DynamicObjectCollection copEntryDOC = dm.getEntryEntity("copentry");
        int copEntryDOCSize = DynamicObjDataUtil.isEmptyList(copEntryDOC) ? 0 : copEntryDOC.size();
        for (int index = 0; index < copEntryDOCSize; index++) {
            DynamicObject copEntryDO = (DynamicObject)copEntryDOC.get(index);
            if (copEntryDO == null) {
                continue;
            }
            DynamicObject copEntryMaterialDO =
                DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copEntryDO, "copentrymaterial");
            isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(copEntryMaterialDO, typeObj, createOrgObj);
            setAuxpEnble(fv, dm, isAuxpEnable, index, "copentryauxproperty");
            isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(copEntryMaterialDO, typeObj, createOrgObj);
            setAuxpMustInput(fv, dm, isAuxpMustInput, index, "copentryauxproperty", false);
        }
        // Component rows get the same per-row auxiliary-property treatment as co-product rows,
        // based on each row's own component material.
        DynamicObjectCollection entryDOC = dm.getEntryEntity("entry");
        int entryDOCSize = DynamicObjDataUtil.isEmptyList(entryDOC) ? 0 : entryDOC.size();
        for (int index = 0; index < entryDOCSize; index++) {
            DynamicObject entryDO = (DynamicObject)entryDOC.get(index);
            if (entryDO == null) {
                continue;
            }
            DynamicObject entryMaterialDO =
                DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryDO, "entrymaterial");
            isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(entryMaterialDO, typeObj, createOrgObj);
            setAuxpEnble(fv, dm, isAuxpEnable, index, "entryauxproperty");
            isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(entryMaterialDO, typeObj, createOrgObj);
            setAuxpMustInput(fv, dm, isAuxpMustInput, index, "entryauxproperty", false);

            DynamicObjectCollection qtyEntryCol = entryDO.getDynamicObjectCollection("qtyentry");
            if (qtyEntryCol != null) {
                for (int i = 0; i < qtyEntryCol.size(); i++) {
                    DynamicObject qtyEntry = (DynamicObject)qtyEntryCol.get(i);
                    if (qtyEntry == null) {
                        continue;
                    }
                    IDataEntityType type = qtyEntry.getDataEntityType();
                    if (type == null) {
                        continue;
                    }
                    String property = type.getProperties().toString();
                    if (StringUtils.isNotBlank(property) && property.contains("qtyentrykey")) {
                    }
                }
            }
            DynamicObjectCollection setupEntryCol = entryDO.getDynamicObjectCollection("setupentry");
            if (setupEntryCol == null) {
                continue;
            }
            for (int i = 0; i < setupEntryCol.size(); i++) {
                DynamicObject setupEntry = (DynamicObject)setupEntryCol.get(i);
                if (setupEntry == null) {
                    continue;
                }
                IDataEntityType type = setupEntry.getDataEntityType();
                if (type == null) {
                    continue;
                }
            }
        }
    }

    /**
     * Replace mode is on when either the parent page cache or this page's cache holds "1" under
     * "replace". In replace mode only "replaceno" stays editable; otherwise "replaceno" is
     * disabled.
     */
    private void replaceLockFields() {
        IFormView fv = getView();
        Map<String, String> map = PageCacheHelper.getParentPageCache(fv);
        String replaceStr = "0";
        if (map != null) {
            // A missing parent cache or a missing key counts as "0", which leaves replace mode to
            // be decided by this page's own flag alone.
            replaceStr = map.getOrDefault("replace", "0");
        }
        String localKey = getPageCache().get("replace");
        if (!("1".equalsIgnoreCase(replaceStr) || StringUtils.equalsIgnoreCase(localKey, "1"))) {
            fv.setEnable(Boolean.FALSE, "replaceno");
        } else {
            fv.setEnable(Boolean.TRUE, "replaceno");
            fv.setEnable(Boolean.FALSE, "createorg", "type", "group", "material", "version", "yieldrate", "auxproperty",
                "iscoproduct");
            // The create-organization control is also disabled at index 0 through its own edit
            // control, in addition to the form-level setEnable call above.
            BasedataEdit createorgEdit = (BasedataEdit)getControl("createorg");
            if (createorgEdit != null) {
                createorgEdit.setEnable("createorg", Boolean.FALSE, 0);
            }
        }
    }

    /**
     * Sets iscoproduct to true as soon as one co-product row has a material. An empty grid, or a
     * grid whose rows all lack a material, sets it to false.
     */
    private void isCopProduct(IDataModel dm) {
        DynamicObjectCollection copEntryCol = dm.getEntryEntity("copentry");
        if (copEntryCol.isEmpty()) {
            dm.setValue("iscoproduct", false);
            return;
        }
        boolean flag = false;
        for (int i = 0; i < copEntryCol.size(); i++) {
            DynamicObject copEntryObj = (DynamicObject)copEntryCol.get(i);
            DynamicObject copEntryMaterial = copEntryObj.getDynamicObject("copentrymaterial");
            if (copEntryMaterial != null) {
                flag = true;
                break;
            }
        }
        if (!flag) {
            dm.setValue("iscoproduct", false);
        } else {
            dm.setValue("iscoproduct", true);
        }
    }

    /**
     * Splits a framework change event into its individual changes and passes on only real changes.
     * Example: old "abc" and new "ABC" compare equal case-insensitively and are dropped.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        if (event == null) {
            return;
        }
        super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (DynamicObjDataUtil.isEmptyString(propertyName)) {
            return;
        }
        ChangeData[] changeDatas = event.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            Object oldObject = changeData.getOldValue();
            Object newObject = changeData.getNewValue();
            // A change with a null on either side is always passed on, because the comparison
            // needs two non-null values before it can skip.
            if ((oldObject != null && newObject != null)
                && (oldObject.toString().equalsIgnoreCase(newObject.toString()))) {
                continue;
            }
            // The ChangeData itself is passed as the value, so the overload can read the row
            // index, the row entity, the old value and the new value from it.
            propertyChanged(propertyName, changeData);
        }
    }

    /**
     *
     * 功能描述： 产品字段改变 <br>
     *
     * @param dm
     */
    private void proMaterialChanged(IFormView fv, IDataModel dm, Long propertyOldValuePK, Long propertyValuePK,
        DynamicObject propertyValueDO) {
        // 设置辅助属性
        DynamicObject createOrgObj = dm.getValue("createorg") == null ? null : (DynamicObject)dm.getValue("createorg");
        // Switching the product re-evaluates the header auxiliary property against the new
        // material. Passing true clears the stored auxiliary value, because it belonged to the
        // previous product.
        boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(propertyValueDO,
            (DynamicObject)dm.getValue("type"), createOrgObj);
        setAuxpEnble(fv, dm, isAuxpEnable, -1, "auxproperty");
        boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(propertyValueDO,
            (DynamicObject)dm.getValue("type"), createOrgObj);
        setAuxpMustInput(fv, dm, isAuxpMustInput, -1, "auxproperty", true);
        // 初始化BOM版本字段
        boolean isVersion =
            setBOMVersionMustInput(propertyValueDO, DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "type"));
        // 仅当启用BOM版本时给BOM版本字段赋默认值
        if (propertyValuePK > 0 && isVersion) {
            // The version filter needs the master material id. The selected record's own id is
            // used only when it has no master record.
            Long materId = propertyValuePK;
            Object masterid = DynamicObjDataUtil.getDynamicObjectData(propertyValueDO, "masterid");
            if (masterid instanceof DynamicObject) {
                materId = (Long)((DynamicObject)masterid).getPkValue();
            }
            Long createOrgID = 0L;
            DynamicObject createorg = DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "createorg");
            if (createorg != null) {
                createOrgID = (Long)createorg.getPkValue();
            }
            // Looks up versions of that material that are in effect now (effect date up to now,
            // invalid date after now), sorted by name descending with at most 5 rows, and takes
            // the first. Example: effective versions "V2" and "V1" yield "V2".
            QFilter qFilterMater = new QFilter("material", "=", materId);
            Date date = new Date();
            QFilter qFilterDate = new QFilter("effectdate", "<=", date);
            qFilterDate.and(new QFilter("invaliddate", ">", date));
            DynamicObjectCollection versions = QueryServiceHelper.query("bd_bomversion", "id,name",
                new QFilter[] {qFilterDate, qFilterMater}, "name desc", 5);
            if (versions != null && !versions.isEmpty()) {
                // The default version is written in init mode, so it does not run through the
                // change handlers as a user edit. It is then shown with an explicit updateView.
                dm.beginInit();
                dm.setValue("version", ((DynamicObject)versions.get(0)).get("id"));
                dm.endInit();
                fv.updateView("version");
            }
        } else {
            // 未启用BOM版本时将【BOM 版本】字段置空
            dm.setValue("version", null);
        }
    }

    /**
     *
     * 功能描述： 联副产品分录联副产品改变 <br>
     *
     * @param dm
     */
    private void copMaterialChanged(IFormView fv, IDataModel dm, Integer rowIndex, Long propertyOldValuePK,
        Long propertyValuePK, DynamicObject propertyValueDO) {
        // Handles a new co-product material: it sets the row unit, re-evaluates the row's
        // auxiliary property and clears the row version when the material changed. A negative row
        // index means no row context, and nothing is done.
        if (rowIndex < 0) {
            return;
        }
        // The unit is taken from the master record's base unit when a master exists, otherwise
        // from the selected record's own base unit.
        DynamicObject materialDO =
            DynamicObjDataUtil.getDynamicObjectDynamicObjectData(propertyValueDO, KEY_MASTERID);
        DynamicObject mftUnitDO = materialDO == null ? DynamicObjDataUtil.getDynamicObjectDynamicObjectData(
            propertyValueDO, KEY_BASEUNIT) : DynamicObjDataUtil.getDynamicObjectDynamicObjectData(materialDO,
                KEY_BASEUNIT);
        String mftUnitIDStr = DynamicObjDataUtil.getDynamicObjectStringData(mftUnitDO, "id");
        // A missing unit id becomes 0, and the unit field is then set to 0 rather than to null.
        Long mftUnitID = DynamicObjDataUtil.isEmptyString(mftUnitIDStr) ? 0 : Long.parseLong(mftUnitIDStr);
        dm.setValue("copentryunit", mftUnitID, rowIndex);

        Object typeObj = dm.getValue("type");
        DynamicObject type = typeObj == null ? null : (DynamicObject)typeObj;
        DynamicObject createOrgObj = dm.getValue("createorg") == null ? null : (DynamicObject)dm.getValue("createorg");
        boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(propertyValueDO, type, createOrgObj);
        setAuxpEnble(fv, dm, isAuxpEnable, rowIndex, "copentryauxproperty");
        boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(propertyValueDO, type, createOrgObj);
        setAuxpMustInput(fv, dm, isAuxpMustInput, rowIndex, "copentryauxproperty", true);

        // Primary keys default to -1 when absent, so clearing a material (new -1, old id 5) also
        // clears the version. Reselecting the same material keeps it.
        if (!propertyValuePK.equals(propertyOldValuePK)) {
            dm.setValue("copentryversion", null, rowIndex);
        }
    }

    /**
     *
     * 功能描述： 联副产品分录生效日期 <br>
     *
     * @param dm
     */
    private void copDataChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName,
        Date propertyValueDate, EntryGrid copEntryGrid, DynamicObject propertyValueCDDE, Object propertyOldValueObj) {
        // The edited bound is taken from the change event and the other bound from the model row,
        // because the model may still hold the old value of the edited field.
        Date copEntryValidDate = propertyName.equalsIgnoreCase("copentryvaliddate") ? (Date)propertyValueDate
            : DynamicObjDataUtil.getDataModelDateData(dm, "copentryvaliddate", rowIndex);
        Date copEntryInvalidDate = propertyName.equalsIgnoreCase("copentryinvaliddate") ? (Date)propertyValueDate
            : DynamicObjDataUtil.getDataModelDateData(dm, "copentryinvaliddate", rowIndex);
        // An empty valid date is refused: the old value is written back, or the current time when
        // there was none. The focus moves to the edited cell.
        if (copEntryValidDate == null) {
            fv.showTipNotification(
                String.format(ResManager.loadKDString("联副产品分录第%1$s行[生效日期]不能为空。", "BOMTplEdit_49",
                    "bd-mpdm-formplugin", new Object[0]), (rowIndex + 1)));
            copEntryGrid.focusCell(rowIndex, propertyName);
            if (propertyOldValueObj != null) {
                ControlUtil.setOldValue(fv, dm, propertyValueCDDE, "copentryvaliddate", propertyOldValueObj, rowIndex);
            } else {
                ControlUtil.setOldValue(fv, dm, propertyValueCDDE, "copentryvaliddate", new Date(), rowIndex);
            }
            return;
        } else {
            // An empty invalid date is refused in the same way; with no old value, a fixed default
            // date parsed from a literal is written instead.
            if (copEntryInvalidDate == null) {
                fv.showTipNotification(String.format(ResManager.loadKDString("联副产品分录第%1$s行[失效日期]不能为空。",
                    "BOMTplEdit_50", "bd-mpdm-formplugin", new Object[0]), (rowIndex + 1)));
                copEntryGrid.focusCell(rowIndex, propertyName);
                if (propertyOldValueObj != null) {
                    ControlUtil.setOldValue(fv, dm, propertyValueCDDE, "copentryinvaliddate", propertyOldValueObj,
                        rowIndex);
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        ControlUtil.setOldValue(fv, dm, propertyValueCDDE, "copentryinvaliddate",
                            simpleDateFormat.parse("2029-01-01"), rowIndex);
                    } catch (ParseException e) {
                        // Parsing a constant literal with a fixed pattern only fails if the
                        // literal and pattern disagree; the parse error is then rethrown as a
                        // business exception.
                        throw new KDBizException(e, new ErrorCode("dateParseException",
                            ResManager.loadKDString("日期转换错误", "BOMTplEdit_48", "bd-mpdm-formplugin", new Object[0])), "");
                    }
                }
                return;
            }
            // Date.after is strict, so equal valid and invalid dates are accepted. Only a valid
            // date later than the invalid date rolls back the edited field.
            if (copEntryValidDate.after(copEntryInvalidDate)) {
                fv.showTipNotification(String.format(ResManager.loadKDString("联副产品分录第%1$s行[失效日期]必须大于[生效日期]。",
                    "BOMTplEdit_51", "bd-mpdm-formplugin", new Object[0]), (rowIndex + 1)));
                copEntryGrid.focusCell(rowIndex, propertyName);
                ControlUtil.setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
                return;
            }
        }
    }

    /**
     *
     * 功能描述： 组件分录组件改变 <br>
     *
     * @param dm
     */
    private void entryMaterialChanged(IFormView fv, IDataModel dm, Integer rowIndex, Long propertyOldValuePK,
        Long propertyValuePK, DynamicObject propertyValueDO) {
        // Handles a new component material: it re-evaluates the row's auxiliary property, sets the
        // unit for storage-type rows and clears a version that no longer matches. Clearing the
        // material (null) returns before any of this.
        if (rowIndex < 0) {
            return;
        }
        if (propertyValueDO == null) {
            return;
        }
        // The unit comes from the master record's base unit when one exists, otherwise from the
        // selected record's own base unit, as for co-products.
        DynamicObject entryMFTInfoMasterDO =
            DynamicObjDataUtil.getDynamicObjectDynamicObjectData(propertyValueDO, KEY_MASTERID);
        DynamicObject mftUnitDO = entryMFTInfoMasterDO == null
            ? DynamicObjDataUtil.getDynamicObjectDynamicObjectData(propertyValueDO, KEY_BASEUNIT)
            : DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryMFTInfoMasterDO, KEY_BASEUNIT);
        String mftUnitIDStr = DynamicObjDataUtil.getDynamicObjectStringData(mftUnitDO, "id");
        Long mftUnitID = DynamicObjDataUtil.isEmptyString(mftUnitIDStr) ? 0 : Long.parseLong(mftUnitIDStr);

        Object entryTypeObject = DynamicObjDataUtil.getDataModelStringData(dm, "entrytype", rowIndex);
        String entryType = entryTypeObject == null ? null : entryTypeObject.toString();
        // 设置辅助属性
        Object typeObj = dm.getValue("type");
        DynamicObject type = typeObj == null ? null : (DynamicObject)typeObj;
        DynamicObject createOrgObj = dm.getValue("createorg") == null ? null : (DynamicObject)dm.getValue("createorg");
        boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(propertyValueDO, type, createOrgObj);
        setAuxpEnble(fv, dm, isAuxpEnable, rowIndex, "entryauxproperty");
        boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(propertyValueDO, type, createOrgObj);
        setAuxpMustInput(fv, dm, isAuxpMustInput, rowIndex, "entryauxproperty", true);

        // Only rows whose entry type matches the storage value get the unit rewritten. A unit id
        // of 0 is written as null here, unlike the co-product handler.
        if (BOMEntryTypeEnum.STORAGE.value.equalsIgnoreCase(entryType)) {
            dm.setValue("entryunit", mftUnitID > 0 ? mftUnitID : null, rowIndex);
        }

        // On a real material change the version is kept only if it belongs to the new material.
        // Example: a version of master material 7 is cleared when the new component's master id is
        // 9.
        if (!propertyValuePK.equals(propertyOldValuePK)) {
            DynamicObject entryversion = DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "entryversion", rowIndex);
            if (entryversion != null) {
                // The version is reloaded through the cached query helper, so its material
                // reference can be read even if the model holds only a partial record.
                entryversion = BomVersionQueryHelper.getDataCacheByID(entryversion.getPkValue());
                DynamicObject mater = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryversion, "material");
                Long vMaterId = DynamicObjDataUtil.getDynamicObjectPK(mater);
                Long entryMasterId = DynamicObjDataUtil.getDynamicObjectPK(entryMFTInfoMasterDO);
                if (!vMaterId.equals(entryMasterId)) {
                    dm.setValue("entryversion", null, rowIndex);
                }
            }
        }
    }

    /**
     *
     * 功能描述： 组件分录生效日期 <br>
     *
     * @param dm
     */
    private void entryDataChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName,
        Date propertyValueDate, EntryGrid entryGrid, DynamicObject propertyValueCDDE, Object propertyOldValueObj) {
        // Uses the same bound-picking and rollback rules as copDataChanged, applied to the
        // component grid's validity dates.
        Date entryValidDate = propertyName.equalsIgnoreCase("entryvaliddate") ? (Date)propertyValueDate
            : DynamicObjDataUtil.getDataModelDateData(dm, "entryvaliddate", rowIndex);
        Date entryInvalidDate = propertyName.equalsIgnoreCase("entryinvaliddate") ? (Date)propertyValueDate
            : DynamicObjDataUtil.getDataModelDateData(dm, "entryinvaliddate", rowIndex);
        // An empty valid date is refused: the old value is written back, or the current time when
        // there was none.
        if (entryValidDate == null) {
            fv.showTipNotification(
                String.format(ResManager.loadKDString("组件分录第%1$s行[生效日期]不能为空。", "BOMTplEdit_52",
                    "bd-mpdm-formplugin", new Object[0]), (rowIndex + 1)));
            entryGrid.focusCell(rowIndex, propertyName);
            if (propertyOldValueObj != null) {
                ControlUtil.setOldValue(fv, dm, propertyValueCDDE, "entryvaliddate", propertyOldValueObj, rowIndex);
            } else {
                ControlUtil.setOldValue(fv, dm, propertyValueCDDE, "entryvaliddate", new Date(), rowIndex);
            }
            return;
        } else {
            // With no old value to restore, an empty invalid date is replaced by the fixed default
            // date parsed below.
            if (entryInvalidDate == null) {
                fv.showTipNotification(String.format(ResManager.loadKDString("组件分录第%1$s行[失效日期]不能为空。",
                    "BOMTplEdit_53", "bd-mpdm-formplugin", new Object[0]), (rowIndex + 1)));
                entryGrid.focusCell(rowIndex, propertyName);
                if (propertyOldValueObj != null) {
                    ControlUtil.setOldValue(fv, dm, propertyValueCDDE, "entryinvaliddate", propertyOldValueObj, rowIndex);
                } else {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        ControlUtil.setOldValue(fv, dm, propertyValueCDDE, "entryinvaliddate",
                            simpleDateFormat.parse("2029-01-01"), rowIndex);
                    } catch (ParseException e) {
                        throw new KDBizException(e, new ErrorCode("dateParseException",
                            ResManager.loadKDString("日期转换错误", "BOMTplEdit_48", "bd-mpdm-formplugin", new Object[0])), "");
                    }
                }
                return;
            }
            // Equal dates are accepted because after is strict; only a valid date later than the
            // invalid date rolls back the edited field.
            if (entryValidDate.after(entryInvalidDate)) {
                fv.showTipNotification(String.format(ResManager.loadKDString("组件分录第%1$s行[失效日期]必须大于[生效日期]。",
                    "BOMTplEdit_54", "bd-mpdm-formplugin", new Object[0]), (rowIndex + 1)));
                entryGrid.focusCell(rowIndex, propertyName);
                ControlUtil.setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
                return;
            }
        }
    }

    /**
     *
     * 功能描述： 组件分录用量类型 <br>
     *
     * @param dm
     */
    private void qtyTypeChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyValueStr) {
        // Keeps the two sub-entries mutually exclusive for one component row. Choosing the step
        // quantity type clears the setup locations, and any other type clears the stepped
        // quantities. This matches what updateChildPage allows to be shown.
        if (rowIndex < 0) {
            return;
        }
        // The sub-entries belong to the edited component row, so they are read from that row's
        // entity rather than from the focused row.
        DynamicObject entry = dm.getEntryRowEntity("entry", rowIndex);
        if (entry == null) {
            return;
        }
        DynamicObjectCollection setupEntryCol = entry.getDynamicObjectCollection("setupentry");
        if (setupEntryCol == null) {
            return;
        }
        DynamicObjectCollection qtyEntryCol = entry.getDynamicObjectCollection("qtyentry");
        if (qtyEntryCol == null) {
            return;
        }
        if (BOMEntryQtyTypeEnum.STEP.value.equalsIgnoreCase(propertyValueStr)) {
            setupEntryCol.clear();
            fv.updateView("setupentry");
        } else {
            qtyEntryCol.clear();
            fv.updateView("qtyentry");
        }
    }

    /**
     *
     * 功能描述： 组件分录用量 <br>
     *
     * @param dm
     */
    private void entryQtyChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName,
        BigDecimal propertyValueBigDecimal) {
        // Derives the component quantity as numerator divided by denominator. A missing or
        // non-positive part gives 0, which also guards against division by zero.
        if (rowIndex < 0) {
            return;
        }
        BigDecimal entryQtyNumerator = propertyName.equalsIgnoreCase("entryqtynumerator") ? propertyValueBigDecimal
            : DynamicObjDataUtil.getDataModelBigDecimalData(dm, "entryqtynumerator", rowIndex, BigDecimal.ZERO);// 新分子
        BigDecimal entryQtyDenominator = propertyName.equalsIgnoreCase("entryqtydenominator") ? propertyValueBigDecimal
            : DynamicObjDataUtil.getDataModelBigDecimalData(dm, "entryqtydenominator", rowIndex, BigDecimal.ZERO);// 新分母
        if (entryQtyNumerator == null || entryQtyDenominator == null
                || !(BigDecimal.ZERO.compareTo(entryQtyNumerator) < 0
                        && BigDecimal.ZERO.compareTo(entryQtyDenominator) < 0)) {
            dm.setValue("entryqty", BigDecimal.ZERO, rowIndex);
        } else {
            // This divide keeps the numerator's scale and rounds away from zero. Example: 2 / 3
            // gives 1, while 2.00 / 3 gives 0.67.
            BigDecimal entryQty = entryQtyNumerator.divide(entryQtyDenominator, RoundingMode.UP);
            dm.setValue("entryqty", entryQty, rowIndex);
        }
    }

    /**
     *
     * 功能描述： 阶梯用量批量开始/批量截止更改 <br>
     *
     * @param dm
     */
    private void batchQtyChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName,
        BigDecimal propertyValueBigDecimal, EntryGrid qtyEntryEG, DynamicObject propertyValueCDDE,
        Object propertyOldValueObj) {
        // The other bound is read from the edited row, as the overlap loop reads per-row values.
        // The value being edited comes from the change event, because the model may not hold it
        // yet.
        BigDecimal qtyEntryBatchStartQty = propertyName.equalsIgnoreCase("qtyentrybatchstartqty")
            ? propertyValueBigDecimal
            : DynamicObjDataUtil.getDataModelBigDecimalData(dm, "qtyentrybatchstartqty", rowIndex, BigDecimal.ZERO);// 批量开始
        // A missing bound in the model reads as zero, so a row whose end was never set fails the
        // "end greater than 0" check.
        BigDecimal qtyEntryBatchEndQty = propertyName.equalsIgnoreCase("qtyentrybatchendqty") ? propertyValueBigDecimal
            : DynamicObjDataUtil.getDataModelBigDecimalData(dm, "qtyentrybatchendqty", rowIndex, BigDecimal.ZERO);// 批量截止
        // The rules are applied in order: start at least 0, end greater than 0, start less than
        // end, then no overlap with other rows. The first rule that fails rolls back the edited
        // field and stops.
        if (qtyEntryBatchStartQty == null || !(BigDecimal.ZERO.compareTo(qtyEntryBatchStartQty) <= 0)) {
            fv.showTipNotification(String.format(
                ResManager.loadKDString("第%1$s行[批量开始]必须大于等于0。", "BOMTplEdit_55",
                    "bd-mpdm-formplugin", new Object[0]), (rowIndex + 1)));
            qtyEntryEG.focusCell(rowIndex, propertyName);
            ControlUtil.setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
            return;
        } else {
            if (qtyEntryBatchEndQty == null || !(BigDecimal.ZERO.compareTo(qtyEntryBatchEndQty) < 0)) {
                fv.showTipNotification(String.format(
                    ResManager.loadKDString("第%1$s行[批量截止]必须大于0。", "BOMTplEdit_56",
                        "bd-mpdm-formplugin", new Object[0]), (rowIndex + 1)));
                qtyEntryEG.focusCell(rowIndex, propertyName);
                ControlUtil.setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
                return;
            } else {
                // An equal start and end is refused. Example: start 10 and end 10 rolls back,
                // while 10 and 11 passes.
                if (qtyEntryBatchStartQty.compareTo(qtyEntryBatchEndQty) >= 0) {
                    fv.showTipNotification(String.format(
                        ResManager.loadKDString("第%1$s行[批量截止]必须大于[批量开始]。", "BOMTplEdit_57",
                            "bd-mpdm-formplugin", new Object[0]), (rowIndex + 1)));
                    qtyEntryEG.focusCell(rowIndex, propertyName);
                    ControlUtil.setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
                    return;
                } else {
                    // 重叠校验
                    int qtyEntryRowCount = dm.getEntryRowCount("qtyentry");
                    // Compares the edited row against every other row of the currently bound
                    // stepped-quantity sub-entry, skipping itself by index.
                    for (int index = 0; index < qtyEntryRowCount; index++) {
                        if (index == rowIndex) {
                            continue;
                        }
                        BigDecimal tmpBatchStartQty = DynamicObjDataUtil.getDataModelBigDecimalData(dm,
                            "qtyentrybatchstartqty", index, BigDecimal.ZERO);
                        BigDecimal tmpBatchEndQty = DynamicObjDataUtil.getDataModelBigDecimalData(dm,
                            "qtyentrybatchendqty", index, BigDecimal.ZERO);
                        if (tmpBatchStartQty == null || tmpBatchEndQty == null) {
                            continue;
                        }
                        // Ranges are treated as half-open intervals, so touching ranges do not
                        // overlap. Example: [0,10) and [10,20) pass, while an edit to [5,15)
                        // against [10,20) is refused because 5 < 20 and 15 > 10.
                        if (qtyEntryBatchStartQty.compareTo(tmpBatchEndQty) < 0
                            && qtyEntryBatchEndQty.compareTo(tmpBatchStartQty) > 0) {
                            fv.showTipNotification(
                                String.format(
                                    ResManager.loadKDString(
                                        "第%1$s行[批量开始]和[批量截止]与第%2$s行重叠。", "BOMTplEdit_58",
                                        "bd-mpdm-formplugin", new Object[0]),
                                    (rowIndex + 1), (index + 1)));
                            // The rollback restores the value from before the edit on the edited
                            // row only; the other row named in the message is left unchanged.
                            qtyEntryEG.focusCell(rowIndex, propertyName);
                            ControlUtil.setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj,
                                rowIndex);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     *
     * 功能描述： 组件分录子分录安装位置更改 <br>
     *
     * @param dm
     */
    private void setupChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName, Object propertyValueObj,
        Object propertyOldValueObj, EntryGrid setupEntryEG, DynamicObject propertyValueCDDE) {
        // Refuses an empty setup location. The new value may arrive either as an ORM locale value
        // or as a collection of locale rows, and either form is turned into a LocaleString to test
        // its current-locale text.
        if (rowIndex < 0) {
            return;
        }
        LocaleString olvLS = DynamicObjDataUtil.OrmLocaleValueToLocaleString(propertyValueObj);
        LocaleString ldocLS = DynamicObjDataUtil.LocaleDynamicObjectCollectionToLocaleString(propertyValueObj,
            propertyName);
        // The ORM locale form wins when present. Otherwise the collection form is used, and an
        // absent or empty result becomes an empty LocaleString whose current-locale value is
        // treated as empty.
        LocaleString ls =
            olvLS == null ? ldocLS == null ? new LocaleString()
                : ldocLS.size() == 0 ? new LocaleString() : ldocLS
                    : olvLS.size() == 0 ? new LocaleString() : olvLS;
        String curLocaleValue = ls.size() == 0 ? null : ls.getLocaleValue();
        if (DynamicObjDataUtil.isEmptyString(curLocaleValue)) {
            fv.showTipNotification(String.format(ResManager
                .loadKDString("第%1$s行[安装位置]不能为空。", "BOMTplEdit_59", "bd-mpdm-formplugin", new Object[0]), (rowIndex + 1)));
            setupEntryEG.focusCell(rowIndex, propertyName);
            // The old location is restored straight onto the row entity in init mode, converted
            // back from the old collection value. The cell is then redrawn with updateView.
            dm.beginInit();
            if (propertyValueCDDE != null) {
                propertyValueCDDE.beginInit();
                LocaleString oldcLS =
                    DynamicObjDataUtil.LocaleDynamicObjectCollectionToLocaleString(propertyOldValueObj, propertyName);
                propertyValueCDDE.set(propertyName, oldcLS);
                propertyValueCDDE.endInit();
            }
            dm.endInit();
            fv.updateView(propertyName, rowIndex);
            return;
        }
    }

    /**
     *
     * 功能描述： 组件分录子分录安装数量更改 <br>
     *
     * @param dm
     */
    private void setUpQtyChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyName,
        Object propertyOldValueObj, BigDecimal propertyValueBigDecimal, EntryGrid setupEntryEG,
        DynamicObject propertyValueCDDE) {
        // Checks that the setup quantities of all location rows add up to no more than the
        // component total shown on the setup tab. The edited row's new value replaces its stored
        // one in the sum.
        if (rowIndex < 0) {
            return;
        }
        // 校验组件数量之和
        BigDecimal entryQty = DynamicObjDataUtil.getDataModelBigDecimalData(dm, "entryqty_set", BigDecimal.ZERO);
        // Example: a total of 10 with other rows at 3 and 4 and an edit to 5 gives 12, so the edit
        // is rolled back. A zero, negative or null new value counts as 0.
        int setupEntryRowCount = dm.getEntryRowCount("setupentry");
        BigDecimal setupEntryQtySum = BigDecimal.ZERO;
        for (int index = 0; index < setupEntryRowCount; index++) {
            if (index == rowIndex) {
                setupEntryQtySum = setupEntryQtySum.add(
                    (propertyValueBigDecimal != null && BigDecimal.ZERO.compareTo(propertyValueBigDecimal) < 0)
                        ? propertyValueBigDecimal
                        : BigDecimal.ZERO);
            } else {
                BigDecimal tmpSetupEntryQty =
                    DynamicObjDataUtil.getDataModelBigDecimalData(dm, "setupentryqty", index, BigDecimal.ZERO);
                setupEntryQtySum = setupEntryQtySum.add(tmpSetupEntryQty);
            }

        }
        // Equality is allowed: the rollback happens only when the sum strictly exceeds the total.
        if (entryQty.compareTo(setupEntryQtySum) < 0) {
            fv.showTipNotification(ResManager.loadKDString("[组件数量]之合不能大于[总数量]。", "BOMTplEdit_42",
                "bd-mpdm-formplugin", new Object[0]));
            setupEntryEG.focusCell(rowIndex, propertyName);
            ControlUtil.setOldValue(fv, dm, propertyValueCDDE, propertyName, propertyOldValueObj, rowIndex);
        }
    }

    /**
     *
     * 功能描述： 值改变触发的动作 <br>
     *
     * @param propertyName
     * @param propertyValue
     */
    @SuppressWarnings("rawtypes")
    protected void propertyChanged(String propertyName, Object propertyValue) {
        // 入参为空或界面对象不存在时，不响应该动作
        if (DynamicObjDataUtil.isEmptyString(propertyName)) {
            return;
        }
        if (!checkViewNotNull()) {
            return;
        }
        // 当忽略值改变事件时，不响应该动作
        if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        // Dispatches one change to a single handler chosen by field name (compared
        // case-insensitively). It is skipped when the page cache sets "isIgnoreChangeListener" to
        // "true", which lets other code write fields without triggering these handlers.
        IFormView fv = getView();
        IDataModel dm = getModel();
        // 基本对象
        ChangeData propertyValueCD = propertyValue instanceof ChangeData ? (ChangeData)propertyValue : null;// 内置值改变参数
        // Without a ChangeData the row index is -1, and every handler that needs a row returns at
        // once.
        int rowIndex = propertyValueCD != null ? propertyValueCD.getRowIndex() : -1; // 行索引
        DynamicObject propertyValueCDDE = propertyValueCD == null ? null : propertyValueCD.getDataEntity();// 动态对象类型参数提取
                                                                                                          // -- 内置值改变参数
        Object propertyOldValueObj = propertyValueCD == null ? null : propertyValueCD.getOldValue();// 原值
        DynamicObject propertyOldValueDO =
            (propertyOldValueObj instanceof DynamicObject) ? (DynamicObject)propertyOldValueObj : null;
        Object propertyOldValuePKObj = propertyOldValueDO == null ? null : propertyOldValueDO.getPkValue();
        // A missing old or new record gives the sentinel key -1, so clearing or filling a
        // reference field still counts as a key change in the handlers.
        Long propertyOldValuePK =
            propertyOldValuePKObj == null ? -1 : Long.parseLong(propertyOldValuePKObj.toString());
        Object propertyValueObj = propertyValueCD == null ? propertyValue : propertyValueCD.getNewValue();// 默认或者新值
        Boolean propertyValueBoolean =
            (propertyValueObj instanceof Boolean) ? (Boolean)propertyValueObj : Boolean.FALSE;
        // A value that is not a BigDecimal, including null, reads as zero, so a cleared quantity
        // field is handled like an entered 0.
        BigDecimal propertyValueBigDecimal =
            (propertyValueObj instanceof BigDecimal) ? (BigDecimal)propertyValueObj : BigDecimal.ZERO;// 值改变后-BigDecimal类型
        DynamicObject propertyValueDO =
            (propertyValueObj instanceof DynamicObject) ? (DynamicObject)propertyValueObj : null;// 动态对象类型参数提取
                                                                                                 // -- 值改变后
        Object propertyValuePKObj = propertyValueDO == null ? null : propertyValueDO.getPkValue();
        Long propertyValuePK =
            propertyValuePKObj == null ? -1 : Long.parseLong(propertyValuePKObj.toString());// 主键参数提取
                                                                                            // -- 值改变后
        String propertyValueStr = propertyValueObj == null ? null : propertyValueObj.toString();// 字符串类型值
                                                                                                // -- 值改变后
        Date propertyValueDate = propertyValueObj instanceof Date ? (Date)propertyValueObj : null;// 日期类型值
                                                                                                  // -- 值改变后
        // 扩展对象
        EntryGrid entryGrid = (EntryGrid)this.getControl("entry"); // 组件分录
        EntryGrid copEntryGrid = (EntryGrid)this.getControl("copentry");// 联副产品分录
        SubEntryGrid qtyEntryEG = (SubEntryGrid)getControl("qtyentry");// 组件分录子分录 - 阶梯用量
        SubEntryGrid setupEntryEG = (SubEntryGrid)getControl("setupentry");// 组件分录子分录 - 组件安装位置

        // 产品
        if (propertyName.equalsIgnoreCase(KEY_MATERIAL)) {
            proMaterialChanged(fv, dm, propertyOldValuePK, propertyValuePK, propertyValueDO);
            dm.setValue("configuredcode", null);
        } else if (propertyName.equalsIgnoreCase("type")) {
            DynamicObject product =
                DynamicObjDataUtil.getDataModelDynamicObjectData(dm, KEY_MATERIAL);
            Object typeObj = dm.getValue("type");
            DynamicObject type = typeObj == null ? null : (DynamicObject)typeObj;
            DynamicObject createOrgObj =
                dm.getValue("createorg") == null ? null : (DynamicObject)dm.getValue("createorg");
            boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(product, type, createOrgObj);
            setAuxpEnble(fv, dm, isAuxpEnable, -1, "auxproperty");
            boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(product, type, createOrgObj);
            setAuxpMustInput(fv, dm, isAuxpMustInput, -1, "auxproperty", true);

            setEntryColAuxpMustImput(fv, dm, "copentry", type, "copentrymaterial", "copentryauxproperty");
            setEntryColAuxpMustImput(fv, dm, "entry", type, "entrymaterial", "entryauxproperty");
            // The new type comes from the change value, not from the model, so the version rule
            // reflects the type just chosen.
            setBOMVersionMustInput(product, propertyValueDO);
            showConfigCode(dm);
        } else if (propertyName.equalsIgnoreCase("copentrymaterial")) {
            copMaterialChanged(fv, dm, rowIndex, propertyOldValuePK, propertyValuePK, propertyValueDO);
            // A co-product material change can turn the iscoproduct flag on or off, so the flag is
            // recomputed after the row has been updated.
            isCopProduct(dm);
        }
        // 联副产品分录 - 生效日期和失效日期
        else if (propertyName.equalsIgnoreCase("copentryvaliddate")
            || propertyName.equalsIgnoreCase("copentryinvaliddate")) {
            copDataChanged(fv, dm, rowIndex, propertyName, propertyValueDate, copEntryGrid, propertyValueCDDE,
                propertyOldValueObj);
        }
        // 组件分录 - 组件
        else if (propertyName.equalsIgnoreCase("entrymaterial")) {
            entryMaterialChanged(fv, dm, rowIndex, propertyOldValuePK, propertyValuePK, propertyValueDO);
            // The row's configured code is cleared because codes are filtered by the component
            // material.
            dm.setValue("entryconfiguredcode", null, rowIndex);
        }
        // 组件分录 - 有效开始日期和有效截止日期
        else if (propertyName.equalsIgnoreCase("entryvaliddate") || propertyName.equalsIgnoreCase("entryinvaliddate")) {
            entryDataChanged(fv, dm, rowIndex, propertyName, propertyValueDate, entryGrid, propertyValueCDDE,
                propertyOldValueObj);
        }
        // 组件分录 - 用量类型
        else if (propertyName.equalsIgnoreCase("entryqtytype")) {
            qtyTypeChanged(fv, dm, rowIndex, propertyValueStr);
        }
        // 组件分录 - 用量
        else if (propertyName.equalsIgnoreCase("entryqtynumerator")
            || propertyName.equalsIgnoreCase("entryqtydenominator")) {
            entryQtyChanged(fv, dm, rowIndex, propertyName, propertyValueBigDecimal);
        }
        // 组件分录子分录 - 阶梯用量- 批量开始和批量截止
        else if (propertyName.equalsIgnoreCase("qtyentrybatchstartqty")
            || propertyName.equalsIgnoreCase("qtyentrybatchendqty")) {
            batchQtyChanged(fv, dm, rowIndex, propertyName, propertyValueBigDecimal, qtyEntryEG, propertyValueCDDE,
                propertyOldValueObj);
        }
        // 组件分录子分录 - 组件 - 安装位置
        else if (propertyName.equalsIgnoreCase("setupentrysetuplocation")) {
            setupChanged(fv, dm, rowIndex, propertyName, propertyValueObj, propertyOldValueObj, setupEntryEG, 
                propertyValueCDDE);
        }
        // 组件分录子分录 - 组件 - 数量
        else if (propertyName.equalsIgnoreCase("setupentryqty")) {
            setUpQtyChanged(fv, dm, rowIndex, propertyName, propertyOldValueObj, propertyValueBigDecimal, setupEntryEG,
                propertyValueCDDE);
        }
    }

    /**
     * 【重写】绑定事件监听-控件
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // 前置参数校验
        if (event == null) {
            return;
        }
        // 页签选择事件
        Tab tab = (Tab)getControl("tab_entry");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }

        // F7过滤事件
        BasedataEdit versionBE = (BasedataEdit)getControl("version");
        if (versionBE != null) {
            versionBE.addBeforeF7SelectListener(this);
        }
        BasedataEdit typeBE = (BasedataEdit)getControl("type");
        if (typeBE != null) {
            typeBE.addBeforeF7SelectListener(this);
        }
        BasedataEdit configuredcodeBE = (BasedataEdit)getControl("configuredcode");
        if (configuredcodeBE != null) {
            configuredcodeBE.addBeforeF7SelectListener(this);
        }
        BasedataEdit entryconfiguredcodeBE = (BasedataEdit)getControl("entryconfiguredcode");
        if (entryconfiguredcodeBE != null) {
            entryconfiguredcodeBE.addBeforeF7SelectListener(this);
        }
        BasedataEdit replaceNoBE = (BasedataEdit)getControl("replaceno");
        if (replaceNoBE != null) {
            replaceNoBE.addBeforeF7SelectListener(this);
        }
        BasedataEdit copEntryMaterialBE = (BasedataEdit)getControl("copentrymaterial");
        if (copEntryMaterialBE != null) {
            copEntryMaterialBE.addBeforeF7SelectListener(this);
        }
        BasedataEdit entryMaterialBE = (BasedataEdit)getControl("entrymaterial");
        if (entryMaterialBE != null) {
            entryMaterialBE.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialBE = (BasedataEdit)getControl("material");
        if (materialBE != null) {
            materialBE.addBeforeF7SelectListener(this);
        }
        BasedataEdit entryVersionBE = (BasedataEdit)getControl("entryversion");
        if (entryVersionBE != null) {
            entryVersionBE.addBeforeF7SelectListener(this);
        }
        BasedataEdit copEntryVersionBE = (BasedataEdit)getControl("copentryversion");
        if (copEntryVersionBE != null) {
            copEntryVersionBE.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 【重写】基础资料F7过滤Listener
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 前置参数校验
        if (event == null) {
            return;
        }
        if (!checkViewNotNull()) {
            return;
        }

        // Adds filters to the lookup list of the field being opened. The filters are applied only
        // when the show parameter is a list with a filter parameter and at least one filter was
        // built.
        IFormView fv = getView();
        IDataModel dm = getModel();
        FormShowParameter fsp = event.getFormShowParameter();
        if (fsp == null) {
            return;
        }
        // Lookups that do not open a list, or that carry no filter parameter, are left unchanged.
        ListShowParameter lsp = (fsp instanceof ListShowParameter) ? (ListShowParameter)fsp : null;
        ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
        if (lfp == null) {
            return;
        }
        int rowIndex = event.getRow();
        IDataEntityProperty srcDEP = event.getProperty();
        String srcDEPName = srcDEP == null ? null : srcDEP.getName();
        if (DynamicObjDataUtil.isEmptyString(srcDEPName)) {
            return;
        }
        // 获取当前用户ID
        RequestContext rc = RequestContext.getOrCreate();
        // A lookup is refused with a tip when no current user id can be read from the request
        // context.
        String curUserID = RequestContext.getOrCreate() == null ? null : rc.getUserId();
        if (DynamicObjDataUtil.isEmptyString(curUserID)) {
            fv.showTipNotification(
                ResManager.loadKDString("获取当前用户ID失败。", "BOMTplEdit_43", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        // F7过滤列表
        List qFilterList = new ArrayList<QFilter>();
        // Header versions are limited to those of the product's master material. With no product
        // chosen, the list stays unfiltered.
        if ("version".equalsIgnoreCase(srcDEPName)) {// BOM版本
            DynamicObject mftInfoDO =
                DynamicObjDataUtil.getDataModelDynamicObjectData(dm, KEY_MATERIAL);
            if (mftInfoDO == null) {
                return;
            }
            DynamicObject materialDO =
                DynamicObjDataUtil.getDynamicObjectDynamicObjectData(mftInfoDO, KEY_MASTERID);
            Object materialIDObj = materialDO == null ? mftInfoDO.getPkValue() : materialDO.getPkValue();
            Long materialID = materialIDObj == null ? 0L : Long.parseLong(materialIDObj.toString());
            qFilterList.add(new QFilter(KEY_MATERIAL, "=", materialID));
        } else if ("entrymaterial".equalsIgnoreCase(srcDEPName) || "material".equalsIgnoreCase(srcDEPName)
            || "copentrymaterial".equalsIgnoreCase(srcDEPName)) {// 产品、组件、联副产品：排除已选物料
            // Component and co-product lookups need a row context; only the header product lookup
            // works without one.
            if (rowIndex < 0 && !"material".equalsIgnoreCase(srcDEPName)) {
                return;
            }
            // The filter is built only when the header product is set. It is built as an exclusion
            // list of master ids already used on the bill, so the same material cannot appear in
            // two roles.
            DynamicObject mftInfoDO =
                DynamicObjDataUtil.getDataModelDynamicObjectData(dm, KEY_MATERIAL);
            if (mftInfoDO == null) {
                return;
            }
            DynamicObject mftInfoMasterDO =
                DynamicObjDataUtil.getDynamicObjectDynamicObjectData(mftInfoDO, KEY_MASTERID);
            String materialIDStr = mftInfoMasterDO == null ? mftInfoDO.getPkValue().toString()
                : mftInfoMasterDO.getPkValue().toString();
            Long materialID = DynamicObjDataUtil.isEmptyString(materialIDStr) ? 0 : Long.parseLong(materialIDStr);
            DynamicObjectCollection entryDOC = dm.getEntryEntity("entry");
            int entryDOCSize = DynamicObjDataUtil.isEmptyList(entryDOC) ? 0 : entryDOC.size();
            List materialIDList = new ArrayList<Long>();
            // The product's own id is excluded from component and co-product lookups, but not from
            // the product lookup itself. The contains check also prevents duplicate ids.
            if (materialID > 0 && !materialIDList.contains(materialID) && !"material".equalsIgnoreCase(srcDEPName)) {
                materialIDList.add(materialID);
            }
            // Component ids are excluded from product and co-product lookups but not from the
            // component lookup. Example: with components 7 and 8 and product 5, the co-product
            // list hides 5, 7 and 8.
            if (!"entrymaterial".equalsIgnoreCase(srcDEPName)) {
                for (int index = 0; index < entryDOCSize; index++) {
                    DynamicObject entryDO = (DynamicObject)entryDOC.get(index);
                    if (entryDO == null) {
                        continue;
                    }
                    DynamicObject entryMFTInfoDO =
                        DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryDO, "entrymaterial");
                    if (entryMFTInfoDO == null) {
                        continue;
                    }
                    DynamicObject entryMFTInfoMasterDO =
                        DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryMFTInfoDO, KEY_MASTERID);
                    String entryMaterialIDStr = entryMFTInfoMasterDO == null
                        ? entryMFTInfoDO.getPkValue().toString()
                        : entryMFTInfoMasterDO.getPkValue().toString();
                    Long entryMaterialID = DynamicObjDataUtil.isEmptyString(entryMaterialIDStr) ? 0
                        : Long.parseLong(entryMaterialIDStr);
                    if (entryMaterialID > 0 && !materialIDList.contains(entryMaterialID)) {
                        materialIDList.add(entryMaterialID);
                    }
                }
            }
            // Co-product materials are excluded from all three lookups, including the co-product
            // lookup itself.
            DynamicObjectCollection copEntryDOC = dm.getEntryEntity("copentry");
            int copEntryDOCSize = DynamicObjDataUtil.isEmptyList(copEntryDOC) ? 0 : copEntryDOC.size();
            for (int index = 0; index < copEntryDOCSize; index++) {
                DynamicObject copEntryDO = (DynamicObject)copEntryDOC.get(index);
                if (copEntryDO == null) {
                    continue;
                }
                DynamicObject copEntryMFTInfoDO =
                    DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copEntryDO, "copentrymaterial");
                if (copEntryMFTInfoDO == null) {
                    continue;
                }
                DynamicObject copEntryMFTInfoMasterDO =
                    DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copEntryMFTInfoDO, KEY_MASTERID);
                String copEntryMaterialIDStr = copEntryMFTInfoMasterDO == null
                    ? copEntryMFTInfoDO.getPkValue().toString()
                    : copEntryMFTInfoMasterDO.getPkValue().toString();
                Long copEntryMaterialID =
                    DynamicObjDataUtil.isEmptyString(copEntryMaterialIDStr) ? 0 : Long.parseLong(copEntryMaterialIDStr);
                if (copEntryMaterialID > 0 && !materialIDList.contains(copEntryMaterialID)) {
                    materialIDList.add(copEntryMaterialID);
                }
            }
            // An empty exclusion list adds no filter, because "not in" with no ids would not
            // narrow the list.
            if (!DynamicObjDataUtil.isEmptyList(materialIDList)) {
                qFilterList.add(new QFilter(KEY_MASTERID, "not in", materialIDList));
            }
        } else if ("entryversion".equalsIgnoreCase(srcDEPName)) {
            // Component versions are limited to the master material of the component on the same
            // row.
            DynamicObject entryMFTInfoDO =
                DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "entrymaterial", rowIndex);
            if (entryMFTInfoDO == null) {
                return;
            }
            DynamicObject entryMaterialDO =
                DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryMFTInfoDO, KEY_MASTERID);
            String entryMaterialIDStr = entryMaterialDO == null ? entryMFTInfoDO.getPkValue().toString()
                : entryMaterialDO.getPkValue().toString();
            Long entryMaterialID =
                DynamicObjDataUtil.isEmptyString(entryMaterialIDStr) ? 0 : Long.parseLong(entryMaterialIDStr);
            qFilterList.add(new QFilter(KEY_MATERIAL, "=", entryMaterialID));
        } else if ("copentryversion".equalsIgnoreCase(srcDEPName)) {
            // Co-product versions are limited to the master material of the co-product on the same
            // row.
            DynamicObject copEntryMFTInfoDO =
                DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "copentrymaterial", rowIndex);
            if (copEntryMFTInfoDO == null) {
                return;
            }
            DynamicObject copEntryMaterialDO =
                DynamicObjDataUtil.getDynamicObjectDynamicObjectData(copEntryMFTInfoDO, KEY_MASTERID);
            String entryMaterialIDStr = copEntryMaterialDO == null ? copEntryMFTInfoDO.getPkValue().toString()
                : copEntryMaterialDO.getPkValue().toString();
            Long entryMaterialID =
                DynamicObjDataUtil.isEmptyString(entryMaterialIDStr) ? 0 : Long.parseLong(entryMaterialIDStr);
            qFilterList.add(new QFilter(KEY_MATERIAL, "=", entryMaterialID));
        } else if ("replaceno".equalsIgnoreCase(srcDEPName)) {

        } else if ("configuredcode".equalsIgnoreCase(srcDEPName)) {
            // The material id depends on the entity type of the selected record: the master's id
            // for the manufacturing-info type, its own id for the plain material type, and -1 for
            // any other type.
            DynamicObject matInfo = DynamicObjDataUtil.getDataModelDynamicObjectData(dm, KEY_MATERIAL);
            if (matInfo == null) {
                return;
            }
            String entityName = matInfo.getDynamicObjectType().getName();
            Long matId = -1L;
            if ("bd_materialmftinfo".equals(entityName)) {
                DynamicObject matObj = matInfo.getDynamicObject(KEY_MASTERID);
                matId = matObj.getLong("id");
            } else if ("bd_material".equals(entityName)) {
                matId = matInfo.getLong("id");
            }
            qFilterList.add(new QFilter(KEY_MATERIAL, "=", matId));
        } else if ("entryconfiguredcode".equalsIgnoreCase(srcDEPName)) {
            // Uses the same entity-type rule to pick the component's material id for the
            // configured-code filter.
            DynamicObject entryMatInfo = DynamicObjDataUtil.getDataModelDynamicObjectData(dm, "entrymaterial");
            if (entryMatInfo == null) {
                return;
            }
            long entryMatId = -1L;
            String entityName = entryMatInfo.getDynamicObjectType().getName();
            if ("bd_materialmftinfo".equals(entityName)) {
                DynamicObject entryMatObj = entryMatInfo.getDynamicObject(KEY_MASTERID);
                entryMatId = entryMatObj.getLong("id");
            } else if ("bd_material".equals(entityName)) {
                entryMatId = entryMatInfo.getLong("id");
            }
            qFilterList.add(new QFilter(KEY_MATERIAL, "=", entryMatId));
        }
        if (!DynamicObjDataUtil.isEmptyList(qFilterList)) {
            // The filters are appended to the list's existing ones, so filters already set on the
            // lookup are kept.
            lfp.getQFilters().addAll(qFilterList);
            if (lsp != null) {
                lsp.setListFilterParameter(lfp);
            }
            event.setFormShowParameter(lsp);
        }
    }

    /**
     * 【重写】页签切换Listener
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        // When the stepped-quantity or setup tab is chosen, the child panels are shown only if a
        // component row has focus, and are then filled from that row. Other tab keys change
        // nothing.
        if (event == null) {
            return;
        }
        if (!checkViewNotNull()) {
            return;
        }
        IFormView fv = getView();

        String tabPageKey = event.getTabKey();
        if (DynamicObjDataUtil.isEmptyString(tabPageKey)) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid)getControl("entry");
        AbstractGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
        int entryRowIndex = entryGS == null ? -1 : entryGS.getFocusRow();
        if (tabPageKey.equalsIgnoreCase("tabpage_qtyentry") || tabPageKey.equalsIgnoreCase("tabpage_setupentry")) {// 阶梯用量
                                                                                                                     // +
                                                                                                                     // 安装位置
            if (entryRowIndex < 0) {
                // Without a focused row, both child panels are hidden and the user is prompted to
                // pick a component row.
                fv.setVisible(Boolean.FALSE, "flex_qtyentry", "flex_setupentry");
                fv.showTipNotification(
                    ResManager.loadKDString("请选择一行组件。", "BOMTplEdit_44", "bd-mpdm-formplugin", new Object[0]));
                return;
            } else {
                fv.setVisible(Boolean.TRUE, "flex_qtyentry", "flex_setupentry");
                String pageFlex = null;
                if (tabPageKey.equalsIgnoreCase("tabpage_qtyentry")) {// 阶梯用量
                    pageFlex = "flex_qtyentry";
                } else if (tabPageKey.equalsIgnoreCase("tabpage_setupentry")) {// 安装位置
                    if (entryGrid == null) {
                        pageFlex = "flex_setupentry";
                        return;
                    }
                    // The focused row's entity is read from the grid's bound data by the focus
                    // index, to look at its quantity type before the setup panel is filled.
                    DynamicObject entryObj = entryGrid.getEntryData().getDataEntitys()[entryRowIndex];
                    if (entryObj == null) {
                        pageFlex = "flex_setupentry";
                        return;
                    }
                    String entryqtytype = entryObj.getString("entryqtytype");
                    // When the row's quantity type equals "C", the setup-location controls
                    // "acpp_setupentry" and "acptb_setupentry" are hidden; for any other value
                    // they are shown.
                    if ("C".equals(entryqtytype)) {
                        fv.setVisible(Boolean.FALSE, "acpp_setupentry", "acptb_setupentry");
                    } else {
                        fv.setVisible(Boolean.TRUE, "acpp_setupentry", "acptb_setupentry");
                    }
                    pageFlex = "flex_setupentry";
                }
                // The child page is filled with true to refresh sub-entry data. updateChildPage
                // may still hide the panel if the row's quantity type does not suit that tab.
                updateChildPage(pageFlex, true);
            }
        }
    }

    /**
     * 按当前组件分录行更新阶梯用量/安装位置页签的字段值
     */
    private void updateChildPage(String pageFlex, boolean isUpdateSubEntry) {
        // 校验界面对象
        if (!checkViewNotNull()) {
            return;
        }
        // Copies the focused component row's sequence, material and unit into header fields
        // carrying a tab-specific suffix. For the setup tab it also copies the derived total
        // quantity. The tab is shown only when the row's quantity type suits it.
        IFormView fv = getView();
        IDataModel dm = getModel();
        IPageCache pc = getPageCache();
        if (pc == null) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid)getControl("entry");
        AbstractGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
        int entryRowIndex = entryGS == null ? -1 : entryGS.getFocusRow();
        if (entryRowIndex < 0) {
            return;
        }
        // 组件分录行对象
        DynamicObject entryDO = dm.getEntryRowEntity("entry", entryRowIndex);
        if (entryDO == null) {
            return;
        }
        String entryQtyType = DynamicObjDataUtil.getDynamicObjectStringData(entryDO, "entryqtytype");// 用量类型
        // The stepped-quantity panel is shown only for step-type rows, and the setup panel only
        // for non-step rows. This mirrors the clearing done in qtyTypeChanged.
        if ("flex_qtyentry".equalsIgnoreCase(pageFlex)) {
            if (!BOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(entryQtyType)) {
                fv.showTipNotification(String.format(ResManager.loadKDString(
                    "第%1$s行组件的“用量类型”≠阶梯，不能设置阶梯用量。", "BOMTplEdit_60", "bd-mpdm-formplugin", new Object[0]),
                    (entryRowIndex + 1)));
                fv.setVisible(Boolean.FALSE, "flex_qtyentry");
                return;
            }
            fv.setVisible(Boolean.TRUE, "flex_qtyentry");
        } else if ("flex_setupentry".equalsIgnoreCase(pageFlex)) {
            if (BOMEntryQtyTypeEnum.STEP.value.equals(entryQtyType)) {
                fv.showTipNotification(String.format(
                    ResManager.loadKDString("第%1$s行组件的\"用量类型\"为阶梯，不允许设置[安装位置]。",
                        "BOMTplEdit_61", "bd-mpdm-formplugin", new Object[0]),
                    (entryRowIndex + 1)));
                fv.setVisible(Boolean.FALSE, "flex_setupentry");
                return;
            }
            fv.setVisible(Boolean.TRUE, "flex_setupentry");
        }
        // A null panel key matches neither check above and reaches this point, so it is stopped
        // here before the suffix is chosen.
        if (pageFlex == null) {
            return;
        }
        String suffix = null;
        // The suffix maps each panel to its own set of header fields. Example: focus on row index
        // 2 with the setup panel writes 3 into "entryseq_set".
        if (pageFlex.equalsIgnoreCase("flex_qtyentry")) {// 阶梯用量
            suffix = "_qty";
        } else if (pageFlex.equalsIgnoreCase("flex_setupentry")) {// 安装位置
            suffix = "_set";
        } else {
            return;
        }
        dm.setValue("entryseq" + suffix, (entryRowIndex + 1));
        // 组件
        DynamicObject entryMFTInfoDO =
            DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryDO, "entrymaterial");
        Object entryMFTInfoPKObj = entryMFTInfoDO == null ? null : entryMFTInfoDO.getPkValue();
        Long entryMFTInfoPK = entryMFTInfoPKObj == null ? 0 : Long.parseLong(entryMFTInfoPKObj.toString());
        // Key values of 0 or less, from a missing material or unit, are written as null so the
        // field shows empty.
        dm.setValue("entrymaterial" + suffix, entryMFTInfoPK > 0 ? entryMFTInfoPK : null);
        // 单位
        DynamicObject entryMFTUnitDO =
            DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryDO, "entryunit");
        Object entryMFTUnitPKObj = entryMFTUnitDO == null ? null : entryMFTUnitDO.getPkValue();
        Long entryMFTUnitPK = entryMFTUnitPKObj == null ? 0 : Long.parseLong(entryMFTUnitPKObj.toString());
        dm.setValue("entryunit" + suffix, entryMFTUnitPK > 0 ? entryMFTUnitPK : null);
        // 数量
        if (pageFlex.equalsIgnoreCase("flex_setupentry")) {
            BigDecimal entryQtyNumerator = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entryDO,
                "entryqtynumerator", BigDecimal.ZERO);// 用量 - 分子
            BigDecimal entryQtyDenominator = DynamicObjDataUtil.getDynamicObjectBigDecimalData(entryDO,
                "entryqtydenominator", BigDecimal.ZERO);// 用量 - 分母
            // A missing or non-positive numerator or denominator gives a total of 0, which makes
            // every positive setup quantity fail the sum check.
            if (!(entryQtyNumerator != null && entryQtyDenominator != null
                && (BigDecimal.ZERO.compareTo(entryQtyNumerator) < 0
                && BigDecimal.ZERO.compareTo(entryQtyDenominator) < 0))) {
                dm.setValue("entryqty" + suffix, BigDecimal.ZERO);
            } else {
                // The unit's rounding setting picks the mode: "2" rounds down, "3" rounds up,
                // anything else (default "1") rounds half up. The scale is the unit's precision,
                // defaulting to 10. Example: 1 / 3 at precision 2 gives 0.33 rounding down and
                // 0.34 rounding up.
                String precisionaccount = DynamicObjDataUtil.getDynamicObjectStringData(entryMFTUnitDO,
                    "precisionaccount", "1");// 计算精度
                Integer precision =
                    DynamicObjDataUtil.getDynamicObjectIntegerData(entryMFTUnitDO, "precision", 10);// 精度位
                RoundingMode roundingMode = RoundingMode.HALF_UP;// 四舍五入模式
                if (precisionaccount.equalsIgnoreCase("2")) {
                    roundingMode = RoundingMode.FLOOR;// 向下模式
                } else if (precisionaccount.equalsIgnoreCase("3")) {
                    roundingMode = RoundingMode.CEILING;// 向上模式
                }
                BigDecimal entryQty = entryQtyNumerator.divide(entryQtyDenominator, precision, roundingMode);
                dm.setValue("entryqty" + suffix, entryQty);
            }
        }
    }

    /**
     * 关闭事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Asks the framework to check for unsaved changes on close only when the bill status is
        // "A"; for every other status the form closes without that check.
        super.beforeClosed(e);
        if (!checkViewNotNull()) {
            return;
        }
        IDataModel dm = this.getModel();
        String billStatus = DynamicObjDataUtil.getDataModelStringData(dm, "status");
        if (StringUtils.equals(billStatus, "A")) {
            // 暂存：关闭时检查数据变更
            e.setCheckDataChange(true);
        } else {
            // 其余：不检查数据变更
            e.setCheckDataChange(false);
        }
    }

    /**
     * Description: 设置BOM版本必录。
     *
     * @param product
     * @param bomType
     * @return 是否必录
     */
    private boolean setBOMVersionMustInput(DynamicObject product, DynamicObject bomType) {
        // Version becomes required when either the BOM type or the product's material enables
        // versions. The return value tells callers whether a default version should be assigned.
        if (!checkViewNotNull()) {
            return false;
        }
        IFormView fv = getView();
        // 物料是否启用BOM版本
        Boolean isenablematerialversion = MaterialHelper.isEnableMaterialVersion(product);
        // The type is reloaded from the cache with only "isversion", because the record held by
        // the model may not carry that property.
        if (bomType != null) {
            // 从缓存重新加载BOM类型的是否启用BOM版本属性
            bomType = BusinessDataServiceHelper.loadSingleFromCache(bomType.getPkValue(),
                bomType.getDataEntityType().getName(), "isversion");
        }
        Boolean isVersion = DynamicObjDataUtil.getDynamicObjectBooleanData(bomType, "isversion");
        // Both flags must be off for the field to become optional, and its required message is
        // then blank.
        if (!isVersion && !isenablematerialversion) {
            ControlUtil.setControlMustInput(fv, "version", "", false);
            return false;
        } else {
            ControlUtil.setControlMustInput(fv, "version",
                ResManager.loadKDString("请选择BOM版本", "BOMTplEdit_20",
                    "bd-mpdm-formplugin", new Object[0]),
                true);
            return true;
        }
    }

    /**
     * 通用方法，设置辅助属性是否必录
     *
     * @param isAuxpMustInput
     */
    private void setAuxpMustInput(IFormView fv, IDataModel dm, boolean isAuxpMustInput, int rowIndex,
        String fieldName, boolean isResetVal) {
        // Sets the required state of a header field (negative row) or of one entry-row cell. When
        // isResetVal is true it also clears the stored value; loadData passes false and
        // field-change handlers pass true.
        if (!isAuxpMustInput) {
            if (rowIndex >= 0) {
                ControlUtil.setControlMustInput(fv, fieldName, "", false, rowIndex);
                if (isResetVal) {
                    dm.setValue(fieldName, null, rowIndex);
                }
                // Row cells are redrawn with updateView after the change; header fields are not
                // redrawn here.
                fv.updateView(fieldName, rowIndex);
            } else {
                ControlUtil.setControlMustInput(fv, fieldName, "", false);
                if (isResetVal) {
                    dm.setValue(fieldName, null);
                }
            }
        } else {
            if (rowIndex >= 0) {
                // The required message is the same for rows and the header; only the addressing by
                // row index differs.
                ControlUtil.setControlMustInput(fv, fieldName, ResManager
                    .loadKDString("请填写辅助属性。", "BOMTplEdit_29", "bd-mpdm-formplugin",
                        new Object[0]),
                    true, rowIndex);
                if (isResetVal) {
                    dm.setValue(fieldName, null, rowIndex);
                }
                fv.updateView(fieldName, rowIndex);
            } else {
                ControlUtil.setControlMustInput(fv, fieldName, ResManager
                    .loadKDString("请填写辅助属性。", "BOMTplEdit_29", "bd-mpdm-formplugin",
                        new Object[0]),
                    true);
                if (isResetVal) {
                    dm.setValue(fieldName, null);
                }
            }
        }
    }

    /**
     * 通用方法，设置辅助属性是否起用或隐藏
     */
    private void setAuxpEnble(IFormView fv, IDataModel dm, boolean isAuxpEnable, int rowIndex, String fieldName) {
        // A disabled header field is also hidden, while a disabled row cell stays visible and
        // becomes read-only. This is because visibility applies to a whole column, not to a single
        // cell.
        if (!isAuxpEnable) {
            if (rowIndex >= 0) {
                // 处理分录字段是否只读
                fv.setEnable(Boolean.FALSE, rowIndex, fieldName);
                fv.updateView(fieldName, rowIndex);
            } else {
                fv.setEnable(Boolean.FALSE, fieldName);
                fv.setVisible(Boolean.FALSE, fieldName);
            }
        } else {
            if (rowIndex >= 0) {
                // 处理分录字段是否只读
                fv.setEnable(Boolean.TRUE, rowIndex, fieldName);
                fv.updateView(fieldName, rowIndex);
            } else {
                fv.setEnable(Boolean.TRUE, fieldName);
                fv.setVisible(Boolean.TRUE, fieldName);
            }
        }
    }

    /**
     * 功能描述 设置所有分录辅助属性是否必录
     */
    private void setEntryColAuxpMustImput(IFormView fv, IDataModel dm, String entryName, DynamicObject typeObj,
        String matfieldName, String fieldName) {
        // Re-evaluates the auxiliary property of every row in one grid against a given BOM type,
        // clearing stored values. An empty grid is left alone.
        DynamicObjectCollection entryCol = dm.getEntryEntity(entryName);
        if (entryCol.isEmpty()) {
            return;
        }
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObj = (DynamicObject)entryCol.get(i);
            DynamicObject entryMatObj = entryObj.getDynamicObject(matfieldName);
            // The create organization is read inside the loop, so every row is judged against the
            // organization currently in the model.
            DynamicObject createOrgObj =
                dm.getValue("createorg") == null ? null : (DynamicObject)dm.getValue("createorg");
            boolean isAuxpEnable = MFTBomValidateBusiness.isAuxpEnable(entryMatObj, typeObj, createOrgObj);
            setAuxpEnble(fv, dm, isAuxpEnable, i, fieldName);
            boolean isAuxpMustInput = MFTBomValidateBusiness.isAuxpMustInput(entryMatObj, typeObj, createOrgObj);
            setAuxpMustInput(fv, dm, isAuxpMustInput, i, fieldName, true);
        }
    }

    /**
     * 基本条件校验
     *
     * @return true 通过：不为null
     */
    private boolean checkViewNotNull() {
        // Guards every handler that touches the form. A plugin without a bound view or model makes
        // those handlers return without doing anything.
        IFormView fv = getView();
        IDataModel dm = getModel();
        if (fv == null || dm == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Makes the configured code required only when the BOM type's purpose equals "C". For any
     * other purpose, the code is made optional and its value is cleared. Without a type nothing
     * changes.
     */
    public void showConfigCode(IDataModel dm) {
        BasedataEdit configcodeEdit = (BasedataEdit)getControl("configuredcode");
        DynamicObject typeObj = (DynamicObject)dm.getValue("type");
        if (typeObj == null) {
            return;
        }
        String purpose = typeObj.getString("purpose");
        if ("C".equals(purpose)) {
            configcodeEdit.setMustInput(true);
        } else {
            configcodeEdit.setMustInput(false);
            dm.setValue("configuredcode", null);
        }
    }
}

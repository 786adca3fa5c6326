/*
 * Edits a tool substitute subgroup whose entry grid holds materials, units, quantities, owners and
 * material types. Changing a material copies its base unit into the row's unit, and changing a
 * unit or quantity recomputes the row's base quantity from the material's multi-measure-unit
 * ratios. The page-cache flag "modifycg" marks an edit session that the modifytool operation
 * opens. Within a session, beforeDoOperation compares stored and current entries to bump the group
 * version and set "modifyFlag". After a successful save, afterDoOperation sets status C, saves
 * again and may ask whether to push change bills for card tool demands that reference this
 * subgroup. F7 lookups for unit and entry owner are narrowed to the material's units and to data
 * visible to the create org.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.QueryMaterialUnit;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 替代工具子组
 * 
 */
public class ToolSubGroupEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,
    RowClickEventListener, EntryGridBindDataListener,ClickListener {

    /**
     * Key of the entry grid; isModifyData compares this collection in the stored record with the
     * one on the form.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    private static final String OPR_NEWENTRY = "newentry";

    private static final String OPR_INSERTENTRY = "insertentry";

    private static final String MRTYPE = "mrtype";

    /**
     * 数据绑定
     * 
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // "modifycg" is "1" while a modifytool edit session is open, and it survives the refresh
        // that modifytool triggers. A session forces status A and hides the delete, baritemap and
        // submit buttons.
        String modifycg = getPageCache().get("modifycg");
        if (StringUtils.equals(modifycg, "1")) {
            getModel().setValue("status", "A");
            getView().setVisible(Boolean.FALSE, new String[]{"bar_delete", "baritemap", "bar_submit"});
        }
        String status = (String)getModel().getValue("status");
        // Once a save has ended the session ("0"), the buttons come back if the record is still
        // status A. A missing cache value matches neither branch, so the buttons keep their
        // default visibility.
        if (StringUtils.equals(modifycg, "0") && StringUtils.equals("A", status)) {
            getView().setVisible(Boolean.TRUE, new String[]{"bar_delete", "baritemap", "bar_submit"});
        }
        super.afterBindData(e);
        // A primary key of 0 means the record has not been saved yet. Only then is a first group
        // version generated, with null passed as the previous version.
        long pkValue = (long)getModel().getDataEntity().getPkValue();
        if (pkValue == 0) {
            // 新增时生成组版本号
            getModel().setValue("groupversion", SelectCardPhotoMain.createToolGroupVersion(null));
        }
    }

    /**
     * 值改变事件
     * 
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();

        // A material change defaults the row's unit. A unit or quantity change recomputes that
        // row's base quantity.
        if ("material".equals(proName)) {
            materialChanged(changeSet);
        }
        else if ("unit".equals(proName) || "qty".equals(proName)) {
            setEntryBaseqty(changeSet);
        }
    }

    /**
     * Only the first entry of the change set is used. Base quantity is recomputed only when that
     * row has both a unit and a quantity, since setBaseQty multiplies and rounds the quantity.
     */
    private void setEntryBaseqty(ChangeData[] changeSet) {

        IDataModel model = getModel();
        if (changeSet == null) {
            return;
        }
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObject unit = (DynamicObject)model.getValue("unit", rowIndex);
        BigDecimal entryQty = (BigDecimal)model.getValue("qty", rowIndex);
        if (null != unit && null != entryQty) {

            setBaseQty(rowIndex);

        }
    }

    /**
     * Copies the new material's baseunit into the unit of the same row. Clearing the material
     * (null new value) leaves the existing unit untouched.
     */
    private void materialChanged(ChangeData[] changeSet) {

        if (changeSet == null) {
            return;
        }
        Object newValue = changeSet[0].getNewValue();
        if (null != newValue) {
            int rowIndex = changeSet[0].getRowIndex();
            Object baseunit = ((DynamicObject)newValue).get("baseunit");
            getModel().setValue("unit", baseunit, rowIndex);
        }
    }

    /**
     * Registers this plugin as the F7 listener for the unit and entryowner fields, so
     * beforeF7Select can add filters to their lookups. The null checks skip controls the view does
     * not contain.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        UnitEdit unit = (UnitEdit)this.getView().getControl("unit");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }
        BasedataEdit entryowner = (BasedataEdit)this.getView().getControl("entryowner");
        if (entryowner != null) {
            entryowner.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 单据操作
     * 
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        long pkValue = (long)getModel().getDataEntity().getPkValue();
        switch (operateKey) {
            // Opens an edit session. Status returns to A, the buttons are hidden, and the cache
            // flag is set before the refresh so afterBindData reapplies the same state when the
            // form rebinds.
            case "modifytool":
                getModel().setValue("status", "A");
                getView().setVisible(false, new String[]{"bar_delete", "baritemap", "bar_submit"});
                getPageCache().put("modifycg", "1");
                getView().invokeOperation("refresh");
                break;
            case "save":
                // Only a successful save does anything here. Inside a session, status C is set on
                // the model and the entity is saved again directly, so the stored record carries
                // C.
                if (args.getOperationResult().isSuccess()) {
                    String modifycg = getPageCache().get("modifycg");
                    if (StringUtils.equals(modifycg, "1")) {
                        String modifyFlag = getPageCache().get("modifyFlag");
                        getModel().setValue("status", "C");
                        DynamicObject newdataEntity = getModel().getDataEntity();
                        SaveServiceHelper.save(new DynamicObject[] {newdataEntity});
                        // The push prompt appears only when beforeDoOperation found entry changes
                        // during this session and set modifyFlag to "1". The answer arrives later
                        // in confirmCallBack under the id "modifyCardTool".
                        if (StringUtils.equals("1", modifyFlag)) {
                            // 询问是否同步生成变更单，更新工卡工具需求
                            ConfirmCallBackListener confirmCallBackListener =
                                new ConfirmCallBackListener("modifyCardTool", this);
                            getView().showConfirm(ResManager.loadKDString("是否同步生成变更单，更新工卡工具需求？",
                                "ToolSubGroupEditPlugin_5", "mmc-fmm-formplugin", new Object[] {}),
                                MessageBoxOptions.YesNo, confirmCallBackListener);
                        }
                    }
                    // Every successful save ends the session, whether or not it was inside one.
                    // modifyFlag is reset separately in confirmCallBack.
                    getPageCache().put("modifycg", "0");
                    this.getView().invokeOperation("refresh");

                }
                break;
            // updatectd runs the same change-bill push as a Yes answer, but without asking first.
            case "updatectd":
                queryCardToolDemandsPush(pkValue);
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * 消息确认框回调
     * 
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only the confirm raised after a session save is handled. Whatever the answer, both
        // session flags go back to "0" so the next save starts clean.
        if (StringUtils.equals("modifyCardTool", callBackId)) {

            if ((null != result) && (result == MessageBoxResult.Yes)) {
                // 确认后生成变更单
                long pkValue = (long)getModel().getDataEntity().getPkValue();
                queryCardToolDemandsPush(pkValue);
            }

            getPageCache().put("modifycg", "0");
            getPageCache().put("modifyFlag", "0");
        }
    }

    /**
     * 查询引用该组别替代子组的工卡工具需求，生成变更单
     * 
     * @param pkValue
     */
    public void queryCardToolDemandsPush(long pkValue) {
        // 更新工卡工具需求
        QFilter cardToolDataFilter = new QFilter("status", "=", "C");
        // Selects only the ids of card tool demands with status "C" and enable "1" that have an
        // entry row whose toolsubgroup is this record's primary key.
        cardToolDataFilter.and(new QFilter("enable", "=", "1"));
        cardToolDataFilter
            .and(new QFilter("entryentity.toolsubgroup", "=", Long.valueOf(pkValue)));
        DynamicObjectCollection cardToolDemands = QueryServiceHelper.query("mpdm_cardtooldemand",
            "id", cardToolDataFilter.toArray());
        // 生成变更单
        if ((null != cardToolDemands && cardToolDemands.size() > 0)) {
            // 工卡工具需求的组版本都一致时，弹出提示信息，不生成变更单
            boolean isSameCardToolVersion =
                SelectCardPhotoMain.isSameCardToolVersion(cardToolDemands);
            if (!isSameCardToolVersion) {
                SelectCardPhotoMain.createToCardToolDemand("mpdm_ctoolchange", cardToolDemands, this.getView());
            }
            else {
                getView().showTipNotification(ResManager.loadKDString("不存在引用该工具替代组版本不一致的工卡工具需求。",
                    "ToolSubGroupEditPlugin_2", "bd-mpdm-formplugin", new Object[] {}));
            }
        }
        else {
            getView().showTipNotification(ResManager.loadKDString("不存在引用该工具替代组的工卡工具需求。",
                "ToolSubGroupEditPlugin_1", "bd-mpdm-formplugin", new Object[] {}));
        }

    }

    /**
     * 操作前事件
     * 
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // modifytool is cancelled when enable is not "1" and also when the use org differs from
        // the create org. Both checks run, so both tips can appear for one attempt.
        if ("modifytool".equals(operateKey)) {
            // 禁用数据不允许修改
            String enable = (String)getModel().getValue("enable");
            if (!"1".equals(enable)) {
                getView().showTipNotification(ResManager.loadKDString("禁用数据不允许修改。",
                    "ToolSubGroupEditPlugin_0", "bd-mpdm-formplugin", new Object[] {}));
                args.setCancel(true);
            }
            DynamicObject useorg = (DynamicObject)getModel().getValue("useorg");
            if (useorg != null) {
                long useorgid = (long)useorg.getPkValue();
                DynamicObject createorg = (DynamicObject)getModel().getValue("createorg");
                long createorgid = (long)createorg.getPkValue();
                if (useorgid != createorgid) {
                    getView().showTipNotification(
                        ResManager.loadKDString("当前组织不是基础数据的创建组织,修改失败。",
                            "ToolSubGroupEditPlugin_3", "bd-mpdm-formplugin", new Object[] {}));
                    args.setCancel(true);
                }
            }
        }
        // Read before the save branch so a detected entry change can be tied to an open edit
        // session.
        String modifycg = getPageCache().get("modifycg");
        if ("save".equals(operateKey)) {
            long pkValue = (long)getModel().getDataEntity().getPkValue();
            // For a record that already exists, the stored copy is loaded and its entries are
            // compared with the form's. A difference replaces the group version with one derived
            // from the current value, before the save runs, so this same save persists the new
            // version.
            if (pkValue != 0) {
                // 比较分录是否变化，变化时更新组版本
                DynamicObject mpdm_toolsubgroup =
                    BusinessDataServiceHelper.loadSingle(pkValue, "mpdm_toolsubgroup");
                if (null != mpdm_toolsubgroup) {
                    boolean modifyFlag =
                        isModifyData(mpdm_toolsubgroup.getDynamicObjectCollection(ENTRY_ENTITY),
                            getModel().getEntryEntity(ENTRY_ENTITY));
                    // Inside a session, a change is remembered as modifyFlag "1" for
                    // afterDoOperation. No change sets it to "0".
                    if (modifyFlag) {
                        // 组版本
                        getModel().setValue("groupversion", SelectCardPhotoMain
                            .createToolGroupVersion(getModel().getValue("groupversion").toString()));
                        if (StringUtils.equals("1", modifycg)) {
                            getPageCache().put("modifyFlag", "1");
                        }
                    }
                    else {
                        getPageCache().put("modifyFlag", "0");
                    }
                }
            }
        }

    }

    /**
     * 判断两组别值是否不同
     * 
     * @param oldEntryentity
     * @param newEntryentity
     * @return
     */
    public boolean isModifyData(DynamicObjectCollection oldEntryentity,
        DynamicObjectCollection newEntryentity) {

        // Returns true at the first difference found and false only after every new row has been
        // checked. A null collection or a different row count counts as a change at once.
        if (null == oldEntryentity || null == newEntryentity) {
            return true;
        }
        if (oldEntryentity.size() != newEntryentity.size()) {
            return true;
        }
        // Each current row is matched to stored rows by primary key. A row with no primary key
        // counts as a change.
        for (DynamicObject newEntry : newEntryentity) {
            Object pkValue = newEntry.getPkValue();
            if (null == pkValue) {
                return true;
            }
            long materialId = (long)newEntry.getDynamicObject("material").getPkValue();
            long unitId = (long)newEntry.getDynamicObject("unit").getPkValue();
            int qty = newEntry.getInt("qty");
            String entryownertype = newEntry.getString("entryownertype");
            DynamicObject entryowner = newEntry.getDynamicObject("entryowner");
            DynamicObjectCollection entrymaterialtype =
                newEntry.getDynamicObjectCollection("entrymaterialtype");
            // Scans every stored row for the one with the same id. On a match, material, unit,
            // integer quantity and owner type are compared first, then the owner and the material
            // types.
            for (int i = 0; i < oldEntryentity.size(); i++) {
                DynamicObject oldEntry = (DynamicObject)oldEntryentity.get(i);
                long oldEntryId = (long)oldEntry.getPkValue();
                long newEntryId = (long)pkValue;
                if (oldEntryId == newEntryId) {
                    long oldMaterial = (long)oldEntry.getDynamicObject("material").getPkValue();
                    int oldQty = oldEntry.getInt("qty");
                    long oldUnitId = (long)oldEntry.getDynamicObject("unit").getPkValue();
                    String entryownertype1 = oldEntry.getString("entryownertype");
                    if (materialId != oldMaterial || oldQty != qty || oldUnitId != unitId
                        || !StringUtils.equals(entryownertype, entryownertype1)) {
                        return true;
                    }
                    else {
                        DynamicObject entryowner1 = oldEntry.getDynamicObject("entryowner");
                        DynamicObjectCollection entrymaterialtype1 =
                            oldEntry.getDynamicObjectCollection("entrymaterialtype");
                        // An owner or a material type list present on one side but null on the
                        // other counts as a change.
                        if ((null == entryowner && null != entryowner1)
                            || (null != entryowner && null == entryowner1)
                            || (null == entrymaterialtype && null != entrymaterialtype1)
                            || (null != entrymaterialtype && null == entrymaterialtype1)) {
                            return true;
                        }
                        // When both rows have an owner, the owners are compared by primary key
                        // only.
                        if (null != entryowner1 && null != entryowner) {
                            long entryownerPk1 = (long)entryowner1.getPkValue();
                            long entryownerPk = (long)entryowner.getPkValue();
                            if (entryownerPk1 != entryownerPk) {
                                return true;
                            }
                        }
                        // Material types are compared as sets of fbasedataid_id, so order and
                        // repeats are ignored. For example, ids {5,7} and {7,5,5} are equal, while
                        // {5,7} and {5,8} differ.
                        if (null != entrymaterialtype && null != entrymaterialtype1) {
                            Set<Long> entrymaterialtypeIdSet = new HashSet<>(16);
                            for (DynamicObject dynamicObject : entrymaterialtype) {
                                long pkValue1 = dynamicObject.getLong("fbasedataid_id");
                                entrymaterialtypeIdSet.add(pkValue1);
                            }
                            Set<Long> entrymaterialtype1IdSet = new HashSet<>(16);
                            for (DynamicObject dynamicObject : entrymaterialtype1) {
                                long pkValue1 = dynamicObject.getLong("fbasedataid_id");
                                entrymaterialtype1IdSet.add(pkValue1);
                            }
                            if (entrymaterialtypeIdSet.size() != entrymaterialtype1IdSet.size()
                                || !entrymaterialtypeIdSet.containsAll(entrymaterialtype1IdSet)) {
                                return true;
                            }
                        }

                    }
                }
                else if (newEntryId == 0) {
                    return true;
                }
            }

        }
        return false;

    }

    /**
     * f7过滤
     * 
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Filters are appended to the list's existing QFilters, so they narrow the lookup rather
        // than replace it.
        String filedKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        // 获取过滤条件
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // Unit choices are limited to the units in the current material's multi-measure-unit list.
        if ("unit".equals(filedKey)) {
            QFilter qFilter = getUnitQFilter();
            qFilters.add(qFilter);
        }
        if ("entryowner".equals(filedKey)) {
            getSupplyer(qFilters);
        }
    }

    /**
     * 按创建组织过滤供应商或客户
     */
    private void getSupplyer(List<QFilter> qFilters) {
        // The owner type chooses the base data: bd_supplier or bd_customer. Any other value adds
        // no filter.
        String ownerType = (String)getModel().getValue("entryownertype");
        DynamicObject createOrg = (DynamicObject)getModel().getValue("createorg");
        // The org id stays 0 when no create org is set, and 0 is passed on to getBaseDataFilter as
        // it is.
        long id = 0;
        if (null != createOrg) {
            id = createOrg.getLong("id");
        }

        if ("bd_supplier".equals(ownerType)) {
            // 供应商
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", id);
            qFilters.add(filter);
        }
        if ("bd_customer".equals(ownerType)) {
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_customer", id);
            qFilters.add(filter);
        }
    }

    public QFilter getUnitQFilter() {
        QFilter resultQFilter = null;
        Object materialInfo = getModel().getValue("material");
        // pkValue stays null when no material is selected, and it is still passed to
        // getMaterialMultiUnit.
        Object pkValue = null;
        if (materialInfo instanceof DynamicObject) {
            DynamicObject material = ((DynamicObject)materialInfo);
            pkValue = material.getPkValue();
        }

        // 查询物料的多计量信息
        List unitList = QueryMaterialUnit.getMaterialMultiUnit(pkValue);
        // An empty unit list yields a filter on id 0 rather than an empty in-list, so the lookup
        // is still restricted.
        if (unitList.size() == 0) {
            resultQFilter = new QFilter("id", "in", 0L);
        }
        else {
            resultQFilter = new QFilter("id", "in", unitList);
        }

        return resultQFilter;
    }

    /**
     * 基础单位数量 = 物料的数量 * 物料主数据的基本计量单位与单据上选择的计量单位的比率
     */
    public void setBaseQty(int rowIndex) {
        BigDecimal basqty = new BigDecimal(0);
        IDataModel model = getModel();
        DynamicObject entrymaterial = (DynamicObject)model.getValue("material", rowIndex);
        if (entrymaterial == null) {
            return;
        }
        BigDecimal entryQty = (BigDecimal)model.getValue("qty", rowIndex);

        // basicUnit is the material's own base unit. Its precision and precisionaccount decide how
        // the result is rounded.
        DynamicObject basicUnit = entrymaterial.getDynamicObject("baseunit");
        DynamicObject entryunit = (DynamicObject)model.getValue("unit", rowIndex);
        // Written as 00, which is just 0 in Java. It stays 0 without an entry unit, and the
        // explicit non-zero check below stops it from matching any row.
        long entryUnitId = 00;
        if (entryunit != null) {
            entryUnitId = entryunit.getLong("id");
        }

        // Both rates stay zero when no multi-unit row matches the entry unit. The conversion
        // branch then leaves baseqty unchanged.
        BigDecimal basicRate = BigDecimal.ZERO;
        BigDecimal souceRate = BigDecimal.ZERO;

        long matId = entrymaterial.getLong("id");
        QFilter matFilter = new QFilter("materialid", "=", matId);
        // Loads the material's bd_multimeasureunit rows from cache. The row whose measure unit
        // equals the entry unit supplies numerator as basicRate and denominator as souceRate; if
        // several match, the last one iterated wins.
        Map<Object, DynamicObject> unitMap =
            BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit", new QFilter[] {matFilter});
        Set<Map.Entry<Object, DynamicObject>> set = unitMap.entrySet();
        for (Map.Entry<Object, DynamicObject> entry : set) {
            DynamicObject mulUnit = entry.getValue();
            DynamicObject unit = mulUnit.getDynamicObject("measureunitid");
            long unitId = unit.getLong("id");

            BigDecimal numerator = mulUnit.getBigDecimal("numerator");
            BigDecimal denominator = mulUnit.getBigDecimal("denominator");

            if (entryUnitId != 0L && entryUnitId == unitId) {
                basicRate = numerator;
                souceRate = denominator;
            }
        }

        // precisionaccount "1", "2" and "3" select HALF_UP, DOWN and UP. Any other value keeps
        // HALF_UP.
        RoundingMode roundModel = RoundingMode.HALF_UP;// 四舍五入

        String precisionaccount = basicUnit.getString("precisionaccount");
        BigDecimal precision = basicUnit.getBigDecimal("precision");

        if ("1".equals(precisionaccount)) {
            roundModel = RoundingMode.HALF_UP;
        }
        else if ("2".equals(precisionaccount)) {
            roundModel = RoundingMode.DOWN;
        }
        else if ("3".equals(precisionaccount)) {
            roundModel = RoundingMode.UP;
        }

        // When the entry unit is the base unit, the quantity is only rounded to the base unit's
        // precision. For example, 2.345 at precision 2 with HALF_UP gives 2.35.
        if (entryunit != null && basicUnit != null
            && basicUnit.getLong("id") == entryunit.getLong("id")) {

            model.setValue("baseqty", entryQty.setScale(precision.intValue(), roundModel), rowIndex);
        }
        else {
            // Otherwise the base quantity is qty × numerator ÷ denominator, rounded to the base
            // unit's precision. For example, qty 3 with ratio 12/1 at precision 0 gives 36, and
            // qty 5 with ratio 1/3 at precision 2 with HALF_UP gives 1.67.
            if (souceRate.compareTo(BigDecimal.ZERO) > 0) {

                BigDecimal retbasicQty =
                    entryQty.multiply(basicRate)
                        .divide(souceRate, precision.intValue(), roundModel);
                model.setValue("baseqty", retbasicQty, rowIndex);
            }
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }
}

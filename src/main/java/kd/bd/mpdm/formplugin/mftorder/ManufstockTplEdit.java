/*
 * Drives the editor of a component-list bill whose rows live in the tree grid "stockentry", with a
 * detail panel of "...field" controls that mirrors the selected row. A row click or a row
 * operation refills the panel through showEntryDetial. propertyChanged copies a panel edit back to
 * the selected row through setEntryDownFieldValue, then recalculates the dependent row values. The
 * page-cache flag "isIgnoreChangeMftstock" is shared state: it is set to "true" before
 * programmatic setValue calls so that nested propertyChanged calls return early, and reset to
 * "false" afterwards. Around this, the plugin filters F7 lists, validates delete, save, submit and
 * change operations, handles lot selection through a popup, and locks rows that are jump-level or
 * have downstream documents.
 */
package kd.bd.mpdm.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.lotmain.MftOrderSelectLotMain;
import kd.bd.mpdm.common.enums.OrderStatusEnum;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.MetaDataHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.DyObjUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ManufstockTplEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {
    /**
     * One static logger for all instances; it only traces panel loading and the locking of rows
     * that have downstream documents.
     */
    private static Log logger = LogFactory.getLog(ManufstockTplEdit.class);

    /**
     * Control keys that registerListener hooks to beforeF7Select. Each key must name a
     * BasedataEdit control on the form, or the generic getControl assignment fails. A key with no
     * case in beforeF7Select, such as materialunitid, is registered but opens its list without an
     * added filter.
     */
    protected static final String[] f7Keys = {"materialunitid", "outwarehousefield", "outlocationfield", "warehousefield", "locationfield",
            "org", "supplyorgfield", "supplierfield", "bomreversion", "entryconfiguredcode"};

    @Override
    public void registerListener(EventObject e) {
        // Runs the base registration first, then wires the plugin's own listeners onto controls
        // that already exist in the view.
        super.registerListener(e);
        EntryGrid entryGrid = getView().getControl("stockentry");
        // Row clicks refill the detail panel in entryRowClick; without this listener the panel
        // would keep showing the previously loaded row.
        entryGrid.addRowClickListener(this);
        for (String f7Key : f7Keys) {
            BasedataEdit basedataEdit = getView().getControl(f7Key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
        // A click on batchno goes to click(), which opens the lot list; closedCallBack later
        // writes the chosen lot back when the action id is mpdm_selectlot.
        this.addClickListeners(new String[]{"batchno"});
    }

    /**
     * F7选择前按字段设置过滤条件
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {

        // Dispatches on the property name of the field being opened. Each helper either adds a
        // QFilter to the list show parameter or shows a tip and cancels the event when the field
        // it depends on is still empty.
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "outwarehousefield":
                // 调出仓库
                this.outwareHouseFieldBeforeF7Select(e);
                break;
            case "outlocationfield":
                // 调出仓位
                outlocationFieldBeforeF7Select(e);
                break;
            case "warehousefield":
                // 供货仓库
                warehouseFieldBeforeF7Select(e);
                break;
            case "locationfield":
                // 供货仓位
                locationFieldBeforeF7Select(e);
                break;
            case "supplyorgfield":
                // 供货库存组织
                supplyOrgFieldBeforeF7Select(e);
                break;
            case "supplierfield":
                // 货主
                supplierFieldBeforeF7Select(e);
                break;
            case "bomreversion":
                // 版本
                bomReVersionBeforeF7Select(e);
                break;
            case "org":
                // 添加显示下级默认值
                e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
                break;
            // The configured code list is restricted by the same rule as the BOM version: to
            // entries of the current component's master material.
            case "entryconfiguredcode":
                bomReVersionBeforeF7Select(e);
                break;
            default:
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // For a bill in any status other than A, every change clears the model's changed mark, so
        // recalculations done while an existing bill is shown do not leave it marked as modified.
        if (!"A".equals(getModel().getValue("billstatus"))) {
            this.getView().getModel().setDataChanged(false);
        }
        String key = e.getProperty().getName();
        // Reentrancy guard. While the flag is "true", only unissueqty and supplyorgid get through,
        // because other handlers write those two keys and still need their follow-up work:
        // clearLimitQty writes unissueqty, and setDefault writes supplyorgid. For every key that
        // gets through, the flag is raised before any further setValue.
        if ("true".equals(this.getPageCache().get("isIgnoreChangeMftstock")) && !"unissueqty".equals(key) && !"supplyorgid".equals(key)) {
            return;
        } else {
            this.getPageCache().put("isIgnoreChangeMftstock", "true");
        }

        // Only the first change-set entry is read, so a change that touches several rows at once
        // is handled as a change to that one row.
        Object newObj = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        int changeIndex = e.getChangeSet()[0].getRowIndex();
        // changeIndex is the row that owns the changed field; currentSelectIndex is the grid's
        // first selected row, or -1 when nothing is selected.
        int currentSelectIndex = this.getSelectEntryRowIndex();

        // With a selected row, a panel value is copied down into that row's own field. Without
        // one, the panel is cleared and the changed row stands in as the selected row. A change
        // with neither a row nor a selection has nothing to update, so it resets the guard and
        // stops.
        if (currentSelectIndex > -1) {
            this.setEntryDownFieldValue(key, newObj, currentSelectIndex);
        } else {
            // showEntryDetial ends by writing "false" to the guard. From here on, nested writes
            // are suppressed only where a branch below raises the flag again.
            showEntryDetial(null);
            currentSelectIndex = changeIndex;
            if (changeIndex == -1) {
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
                return;
            }
        }
        // isShow is true only when the changed row is also the selected row. For example, editing
        // row 2 while row 2 is selected gives true; editing row 2 while row 0 is selected gives
        // false, so the panel copies are not touched.
        boolean isShow = getIsShow(changeIndex);
        switch (key) {
            case "backflushfield":
                // Backflush handling for the selected row is left to
                // MPDMMftGenStocksUtils.setbackflush, with panel refresh enabled.
                MPDMMftGenStocksUtils.setbackflush(newObj, currentSelectIndex, getModel(), this.getView(), true);
                break;
            case "materialid":
                // 验证组件清单不为空
                String name = this.getModel().getDataEntityType().getName();
                // On stock-change bills a material may only be entered after the row's component
                // list number. Otherwise the tip is shown, the material is cleared again and the
                // rest of this case is skipped.
                if (EntityNameUtils.getAllStockChangeName().contains(name)) {
                    String stockno = (String) this.getModel().getValue("stockno", changeIndex);
                    if (newObj != null && (null == stockno || "".equals(stockno))) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("请先录入组件清单编号。",
                                        "ManufstockTplEdit_0", "bd-mpdm-formplugin"));
                        this.getModel().setValue("materialid", null, changeIndex);
                        break;
                    }
                }
                // The order of steps matters. The unit is reset first, then the production
                // attributes and limits (which read demandqty), then the defaults (warehouse,
                // supply org and owner), then the locks. Last, the quantity chain is re-run with
                // the row's current numerator, as if qtynumerator had just been typed.
                change4material(newObj, "materialunitid", true, changeIndex, currentSelectIndex);
                change4material(newObj, changeIndex, currentSelectIndex);
                setDefault(changeIndex, currentSelectIndex, newObj);
                setAuxpropLock(newObj, changeIndex, currentSelectIndex);
                // The guard is raised again before the quantity recalculation, because the
                // defaults above may have reset it through a nested unissueqty or supplyorgid
                // change. The many fields change4qtyRes writes must not each rerun their own case.
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.change4qtyRes("qtynumerator", (BigDecimal) this.getModel().getValue("qtynumerator", changeIndex), getModel(), changeIndex, currentSelectIndex, getView());
                break;
            case "supplymodefield":
                // The owner type may not be blanked. The old value is written back to both the
                // panel and the row field, and only the owner requirement is re-evaluated. Moving
                // from one non-blank type to another also refreshes the default owner; moving from
                // blank to a value does nothing more.
                if (StringUtils.isBlank(newObj)) {
                    this.getView().showTipNotification(ResManager.loadKDString("货主类型不允许清空。", "ManufstockTplEdit_0", "bd-mpdm-formplugin"));
                    this.getModel().setValue("supplymodefield", oldValue);
                    this.getModel().setValue("supplymode", oldValue);
                    setSupplyorgfield("mustinput", currentSelectIndex);
                } else {
                    if (!StringUtils.isBlank(oldValue)) {
                        setSupplyorgfield("", currentSelectIndex);
                    }
                }
                break;
            case "supplyorgid":
                // A new supply org changes the material's inventory info and invalidates any
                // chosen lot, so the batch number and lot are cleared. This key passes the guard
                // so that setDefault's write of it still gets this follow-up.
                setMaterialInvInfo(changeIndex);
                getModel().setValue("batchno", null, changeIndex);
                getModel().setValue("lot", null, changeIndex);
                break;
            case "supplierfield":
                // The "mustinput" mode only toggles whether an owner is required; it never
                // rewrites the owner value.
                setSupplyorgfield("mustinput", currentSelectIndex);
                break;
            case "supplyorgfield":
                // Picking a supply org in the panel refreshes the default owner. Warehouse and
                // location, in both the panel and the row, are cleared because they belonged to
                // the old org. The location stays disabled until a warehouse is picked again.
                setSupplyorgfield("", currentSelectIndex);
                getModel().setValue("warehousefield", null);
                getModel().setValue("warehouseid", null, currentSelectIndex);
                getModel().setValue("locationfield", null);
                getModel().setValue("location", null, currentSelectIndex);
                getView().setEnable(false, "locationfield");
                break;
            case "isstockallotfield":
                // The selected index is passed as both arguments, so the out-org, out-warehouse
                // and out-location panel fields are always re-enabled or disabled here.
                isstockallotChange(currentSelectIndex, currentSelectIndex);
                break;
            case "outorgunitfield":
                // Out warehouse is editable only while the row has stock allotment on. Out
                // warehouse and out location are cleared because they depend on the out org; the
                // out location stays disabled until lockOutLocationField enables it for a
                // warehouse that uses locations.
                Boolean isstock = (Boolean) getModel().getValue("isstockallot", currentSelectIndex);
                if (!isstock) {
                    getView().setEnable(false, "outwarehousefield");
                } else {
                    getView().setEnable(true, "outwarehousefield");
                }
                getModel().setValue("outwarehousefield", null);
                getModel().setValue("outwarehouseid", null, currentSelectIndex);
                getModel().setValue("outlocationfield", null);
                getModel().setValue("outlocation", null, currentSelectIndex);
                getView().setEnable(false, "outlocationfield");
                break;
            case "useratio":
                // 替代方案使用比例变更，存在用料对象或替代件变更同步替代方案使用比例。
                // 主件使用比例变更，存在替代方案对应的替代件也一起变更
                // 同步请求量
                changeUseratio(changeIndex, currentSelectIndex);
            case "qtynumerator":
            case "qtydenominator":
                if ("qtydenominator".equals(key)) {
                    BigDecimal qtydenominator = (BigDecimal) newObj;
                    // A denominator of zero or below is rejected: the old value is restored and
                    // break skips the recalculation. For example, 0 gives compareTo 0, which is ≥
                    // 0, so it is rejected; 2 gives -1, so it falls through to the recalculation.
                    if (BigDecimal.ZERO.compareTo(qtydenominator) >= 0) {
                        getModel().setValue("qtydenominator", oldValue);
                        break;
                    }
                }
            case "fixscrap":
            case "wastagerateformula":
            case "scraprate":

                // The wastage formula field holds a code, not a BigDecimal, so ONE is passed as
                // its value; every other key passes its new number.
                BigDecimal newDecimal = BigDecimal.ONE;
                if (!key.equals("wastagerateformula")) {
                    newDecimal = (BigDecimal) newObj;
                }
                // checkEntryMust needs a material, a component list id on change bills, a unit and
                // a quantity type. When the unit or the type is missing it also clears the edited
                // field, and no recalculation happens.
                if (checkEntryMust(key.toLowerCase(), changeIndex)) {
                    this.getPageCache().put("isIgnoreChangeMftstock", "true");
                    MPDMMftGenStocksUtils.change4qtyRes(key.toLowerCase().trim(), newDecimal, getModel(), changeIndex, currentSelectIndex, getView());
                }
                break;
            case "overissuecontrlfield":
                // The value is read from the panel field. B recomputes the upper and lower limits;
                // A resets both limit quantities to the demand quantity through clearLimitQty. In
                // every case the issuable quantity is recomputed with panel refresh.
                String overfield = (String) this.getModel().getValue("overissuecontrlfield");
                if ("B".equals(overfield)) {
                    this.getPageCache().put("isIgnoreChangeMftstock", "true");
                    MPDMMftGenStocksUtils.calHighQty(currentSelectIndex, getModel(), getView(), true);
                    MPDMMftGenStocksUtils.calLowQty(currentSelectIndex, getModel(), getView(), true);
                } else if ("A".equals(overfield)) {
                    clearLimitQty(currentSelectIndex, currentSelectIndex, "overissuecontrlfield");
                }
                MPDMMftGenStocksUtils.aculCanSendQty(currentSelectIndex, getModel(), true);
                break;
            case "qtytype":
                // A new quantity type invalidates the usage fraction. The denominator becomes 1
                // and the numerator and every derived quantity become 0, so 3/2 turns into 0/1.
                // The use and WIP panel copies are zeroed only when the row is on display.
                this.getModel().setValue("qtydenominator", BigDecimal.ONE, changeIndex);
                this.getModel().setValue("qtynumerator", BigDecimal.ZERO, changeIndex);
                this.getModel().setValue("standqty", BigDecimal.ZERO, changeIndex);
                this.getModel().setValue("demandqty", BigDecimal.ZERO, changeIndex);
                this.getModel().setValue("unissueqty", BigDecimal.ZERO, changeIndex);
                this.getModel().setValue("useqty", BigDecimal.ZERO, changeIndex);
                this.getModel().setValue("wipqty", BigDecimal.ZERO, changeIndex);
                if (isShow) {
                    this.getModel().setValue("useqtyfield", BigDecimal.ZERO);
                    this.getModel().setValue("wipqtyfield", BigDecimal.ZERO);
                }
                break;
            case "iscannegative":
                // clearLimitQty resets the limits and sets the actual issue quantity from the
                // flag. changeColor then paints demandqty and actissueqty red when the row is
                // marked, black otherwise.
                clearLimitQty(changeIndex, currentSelectIndex, "iscannegative");
                changeColor(changeIndex);
                break;
            case "unissueqty":
                // One of the two keys that pass the guard, so a write of unissueqty made inside
                // another handler still recomputes the issuable quantity here.
                MPDMMftGenStocksUtils.aculCanSendQty(changeIndex, getModel(), isShow);
                break;
            case "issinhighlimitfield":
                // The upper-limit panel field is passed to MPDMMftGenStocksUtils for the selected
                // row; the issuable quantity is then recomputed with panel refresh.
                MPDMMftGenStocksUtils.calHighQty(currentSelectIndex, getModel(), getView(), true);
                MPDMMftGenStocksUtils.aculCanSendQty(currentSelectIndex, getModel(), true);
                break;
            case "extraratioqtyfield":
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                // Editing the upper-limit quantity goes through calHighLimit instead, again
                // followed by the issuable recompute. The guard is raised first so that the writes
                // do not bounce back into the rate case above.
                MPDMMftGenStocksUtils.calHighLimit(currentSelectIndex, getModel(), getView());
                MPDMMftGenStocksUtils.aculCanSendQty(currentSelectIndex, getModel(), true);
                break;
            case "extraratioqty":
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                // A row-level write of the upper quantity only recomputes the issuable quantity;
                // panel refresh follows isShow.
                MPDMMftGenStocksUtils.aculCanSendQty(changeIndex, getModel(), isShow);
                break;
            case "issinlowlimitfield":
                // The lower-limit fields, unlike the upper ones, do not recompute the issuable
                // quantity afterwards.
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.calLowQty(currentSelectIndex, getModel(), getView(), true);
                break;
            case "lackraitioqtyfield":
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.calLowLimit(currentSelectIndex, getModel(), getView());
                break;
            case "warehousefield":
                // The panel warehouse is copied to the row. Location is cleared in the panel and
                // the row because locations belong to a warehouse. The location field is enabled
                // only if the new warehouse uses locations and the row is not jump-level.
                this.getModel().setValue("warehouseid", newObj, currentSelectIndex);
                this.getModel().setValue("locationfield", null);
                this.getModel().setValue("location", null, currentSelectIndex);
                lockLocationField(newObj, currentSelectIndex);
                break;
            case "outwarehousefield":
                // Same sequence as the supply warehouse, applied to the out warehouse and out
                // location pair.
                this.getModel().setValue("outwarehouseid", newObj, currentSelectIndex);
                this.getModel().setValue("outlocationfield", null);
                this.getModel().setValue("outlocation", null, currentSelectIndex);
                lockOutLocationField(newObj, currentSelectIndex);
                break;
            case "batchno":
                // 批号
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                DynamicObject dynamicObject = (DynamicObject) getModel().getEntryRowEntity("stockentry", changeIndex);
                String lotnumber = dynamicObject.getString("batchno");
                if (lotnumber != null) {
                    lotnumber = lotnumber.replaceAll("\u3000", " ").trim();
                    this.getModel().setValue("batchno", lotnumber, changeIndex);
                }
                this.getModel().setValue("lot", null, changeIndex);
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
                break;
            default:
                break;
        }
        // Reset so that the next user edit is handled again; nested calls that reached their own
        // end have already written the same value.
        this.getPageCache().put("isIgnoreChangeMftstock", "false");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The row to show is taken from the grid's current selection, not from the event's row.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("stockentry", entryGrid.getKey())) {
            DynamicObject entryentity = (DynamicObject) this.getModel().getEntryRowEntity("stockentry", this.getSelectEntryRowIndex());
            // The one-argument call fills the panel and sets the general enablement. The
            // two-argument call runs second on purpose: it then disables the non-X fields for a
            // row with downstream documents, overriding the enablement just set.
            this.showEntryDetial(entryentity);
            this.showEntryDetial(entryentity, this.getSelectEntryRowIndex());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // After binding: the source order's status is shown, the panel starts locked, empty rows
        // are removed and jump-level rows are locked. The material and downstream-document locks
        // below are applied only to bills in status A, because any other status returns before
        // them.
        super.afterBindData(e);
        DynamicObject orderEntry = (DynamicObject) this.getModel().getValue("orderentryid");
        // Order status is shown only for ordinary bills that reference an order entry;
        // stock-change bills skip this lookup.
        if (orderEntry != null && !EntityNameUtils.getAllStockChangeName().contains(this.getModel().getDataEntityType().getName())) {
            String stockName = this.getModel().getDataEntityType().getName();
            if (StringUtils.equals(stockName, "om_componentlist")) {
                // 委外
                QFilter closestatus = new QFilter("billentry.id", "=", orderEntry.getPkValue());
                DynamicObject manuorder = BusinessDataServiceHelper.loadSingle("pm_om_purorderbill", "id,name,billno,billstatus", new QFilter[]{closestatus});
                if (manuorder != null) {
                    String billstatus = manuorder.get("billstatus") == null ? "" : manuorder.getString("billstatus");
                    this.getModel().setValue("orderstatus", OrderStatusEnum.getName(billstatus));
                    // Writing orderstatus is display work, so the changed mark is cleared to keep
                    // a freshly opened bill clean.
                    this.getView().getModel().setDataChanged(false);
                }
            } else if (StringUtils.equals(stockName, "om_mftstockplan")) {
                // 采购
                QFilter purApplybillid = new QFilter("id", "=", orderEntry.getPkValue());
                // For om_mftstock plan bills, the purchase apply bill is matched on its header id;
                // if several rows came back, the last one's status wins. try-with-resources closes
                // the DataSet even when the status lookup throws.
                try (DataSet ds = QueryServiceHelper.queryDataSet(ManufstockTplEdit.class.getName(), "pm_purapplybill", "id,billno,billstatus", purApplybillid.toArray(), null)) {
                    String billstatus = null;
                    for (Row row : ds) {
                        billstatus = row.get("billstatus") == null ? "" : row.getString("billstatus");
                    }
                    this.getModel().setValue("orderstatus", OrderStatusEnum.getName(billstatus));
                    this.getView().getModel().setDataChanged(false);
                }

            } else {
                // 生产订单
                MPDMMftGenStocksUtils.setOrderStatus(getModel(), this.getView());
            }
        }

        // Every panel field is disabled until a row is selected; showEntryDetial enables them
        // again for editable rows.
        this.setControlState(false);
        this.getModel().clearNoDataRow();
        this.getModel().forceClearNoDataRow();
        // Ratio enablement is applied for every status, before the status check below.
        MPDMMftGenStocksUtils.setUseratioEnable(this.getModel(), this.getView());
        lockJumpLevelRowData();
        String billstatus = this.getModel().getValue("billstatus").toString();
        if (!"A".equals(billstatus)) {
            return;
        }
        // Only draft-status bills get here; lockPushEntryRow then disables the locked fields on
        // rows that already have downstream documents.
        MPDMMftGenStocksUtils.setMaterialEnable(this.getModel(), this.getView());
        logger.info("控制存在下游单据可修改字段");
        this.lockPushEntryRow();

    }

    /**
     * 手工添加且无下游单据的分录才允许删除；保存、提交、变更前校验
     *
     * @param e
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Guards three groups of operations. deleteentry on ordinary bills rejects rows that came
        // from BOM expansion or have downstream documents. save, submit and updatesave get the
        // field checks in saveaddva. change and omchange get the checks in changeaddva.
        FormOperate op = (FormOperate) e.getSource();
        String name = this.getModel().getDataEntityType().getName();
        // The delete check needs a selection and is skipped on stock-change bills.
        if (this.getSelectEntryRowIndex() != -1 && StringUtils.equals("deleteentry", op.getOperateKey()) && !EntityNameUtils.getAllStockChangeName().contains(name)) {
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            int[] selectRows = entryGrid.getSelectRows();
            List<Integer> errBOMList = new ArrayList<>(selectRows.length);
            List<Integer> errPushList = new ArrayList<>(selectRows.length);
            // Row numbers are reported 1-based. A BOM-expanded row is listed only as BOM even if
            // it is also pushed. The downstream lookup runs for every selected row either way.
            for (int i : selectRows) {
                Boolean isbomextend = (Boolean) this.getModel().getValue("isbomextend", i);
                DynamicObject stockEntry = (DynamicObject) this.getModel().getEntryRowEntity("stockentry", i);
                // 校验下游状态
                boolean isPush = BFTrackerServiceHelper.isPush(name, "stockentry"
                        , Long.parseLong(stockEntry.getPkValue().toString()));
                if (isbomextend) {
                    errBOMList.add(i + 1);
                } else if (isPush) {
                    errPushList.add(i + 1);
                }
            }
            // BOM errors are reported before downstream ones, so a selection with both kinds only
            // shows the BOM message; either one cancels the delete.
            if (!errBOMList.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录不是手工新增。", "ManufstockTplEdit_40", "bd-mpdm-formplugin"), errBOMList.toString()));
                e.setCancel(true);
                return;
            }
            if (!errPushList.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录存在下游单据。", "ManufstockTplEdit_41", "bd-mpdm-formplugin"), errPushList.toString()));
                e.setCancel(true);
                return;
            }
        }
        int rowcount = this.getModel().getEntryRowCount("stockentry");
        // Keys other than save, submit, updatesave, change and omchange pass through without
        // checks.
        if (!StringUtils.equals("save", op.getOperateKey()) && !StringUtils.equals("submit", op.getOperateKey()) && !"updatesave".equals(op.getOperateKey())) {
            if (StringUtils.equals("change", op.getOperateKey()) || StringUtils.equals("omchange", op.getOperateKey())) {
                // 变更申请
                changeaddva(e);
            }
        } else {
            saveaddva(rowcount, e, op.getOperateKey());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The callback id equals the operation key, because saveaddva builds its
        // ConfirmCallBackListener with that key.
        if (StringUtils.equals("save", messageBoxClosedEvent.getCallBackId()) || StringUtils.equals("submit", messageBoxClosedEvent.getCallBackId())
                || StringUtils.equals("updatesave", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // On Yes, the same operation is invoked again with afterconfirm set, which makes
                // saveaddva return at once instead of asking again.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation(messageBoxClosedEvent.getCallBackId(), operateOption);
            } else {
                // On No, every demand date that differs from the date CalendarUtils returns for it
                // is moved to the order's planned start, and the operation stays cancelled.
                updateDemandDate();
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // After any operation, the ORM cache kept for the entry's data type is cleared, provided
        // the grid has at least one row to take the type from.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        if (!entryEntity.isEmpty()) {
            IDataEntityType dataEntityType = entryEntity.get(0).getDataEntityType();
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
        }
        if ("updatestock".equals(e.getOperateKey())) {
            // updatestock changes stored data, so the whole form is reloaded.
            this.getView().invokeOperation("refresh");
        }
        // After a row delete the panel follows the new selection, or is cleared when nothing is
        // selected.
        if (StringUtils.equals("deleteentry", e.getOperateKey())) {
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            if(entryGrid.getSelectRows().length == 0){
                this.showEntryDetial(null);
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject entry = (DynamicObject) this.getModel().getEntryRowEntity("stockentry", rowIndex);
            this.showEntryDetial(entry);
        }
        // A new row on pom_mftstock gets the order entry's planned start time as its demand date
        // before it is shown in the panel.
        if (StringUtils.equals("newentry", e.getOperateKey())) {
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            if(entryGrid.getSelectRows().length == 0){
                this.showEntryDetial(null);
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            String entityName = this.getModel().getDataEntityType().getName();
            DynamicObject orderEntry = (DynamicObject) this.getModel().getValue("orderentryid");
            if (StringUtils.equals(entityName, "pom_mftstock")) {
                if (orderEntry != null) {
                    this.getModel().setValue("demanddate", orderEntry.get("planbegintime"), rowIndex);
                }
            }
            DynamicObject entry = (DynamicObject) this.getModel().getEntryRowEntity("stockentry", rowIndex);
            this.showEntryDetial(entry);
        }
        if ("trackorder".equals(e.getOperateKey())) {
            // orderid must hold a numeric string, or parseLong throws. The form id and the entity
            // that is loaded both come from EntityNameUtils.getEntityName on this bill's entity
            // name.
            String orderid = (String) this.getModel().getValue("orderid");
            BillShowParameter showParameter = new BillShowParameter();
            QFilter[] searchFilterList = new QFilter[]{new QFilter("id", "=", Long.parseLong(orderid))};
            DynamicObject ds = null;
            String name = this.getModel().getDataEntityType().getName();
            showParameter.setFormId(EntityNameUtils.getEntityName(1, 0, name));
            ds = BusinessDataServiceHelper.loadSingle(EntityNameUtils.getEntityName(1, 0, name), "id", searchFilterList);
            // When no order is found, the form still opens, without a primary key; ds.get(0) is
            // the id, the only selected property.
            if (ds != null) {
                showParameter.setPkId(ds.get(0));
            }
            // The order opens read-only in a new main tab.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("draw", e.getOperateKey())) {
        	EntryGrid entryGrid = this.getView().getControl("stockentry");
            if(entryGrid.getSelectRows().length == 0){
                this.showEntryDetial(null);
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
        	DynamicObject entry = (DynamicObject) this.getModel().getEntryRowEntity("stockentry", rowIndex);
        	this.showEntryDetial(entry);
        }
        // After unaudit or unsubmit the bill is editable again, so the material enablement and the
        // downstream-document row locks are re-applied.
        if ("unaudit".equals(e.getOperateKey()) || "unsubmit".equals(e.getOperateKey())) {
            MPDMMftGenStocksUtils.setMaterialEnable(this.getModel(), this.getView());
            this.lockPushEntryRow();
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // A freshly loaded bill starts with the guard off, so the first user edit is processed.
        this.getPageCache().put("isIgnoreChangeMftstock", "false");
        FieldEdit fe = this.getView().getControl("wastagerateformula");
        DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontypeid");
        // The wastage formula panel field is required exactly when the transaction type considers
        // loss; with no transaction type, the field's current setting is kept.
        if (null != tran) {
            boolean considerLoss = tran.getBoolean("isconsiderloss");
            if (considerLoss) {
                fe.setMustInput(true);
            } else {
                fe.setMustInput(false);
            }
        }
        TreeEntryGrid grid = getView().getControl("stockentry");
        // 展开全部分录
        grid.setCollapse(false);
        DynamicObjectCollection stockentry = (DynamicObjectCollection) this.getModel().getValue("stockentry");
        // 负数标红
        if (!stockentry.isEmpty()) {
            // Rows marked iscannegative get demandqty and actissueqty in red (#ff0000); all other
            // rows are written black (#000000), so colours left by earlier edits are reset as
            // well.
            for (int i = 0; i < stockentry.size(); i++) {
                Boolean iscancel = (Boolean) (stockentry.get(i)).get("iscannegative");
                String redColor = "#000000";
                if (iscancel) {
                    redColor = "#ff0000";
                }
                setColumsColor(redColor, getView(), "demandqty", i);
                setColumsColor(redColor, getView(), "actissueqty", i);
            }
        }

    }

    private void showEntryDetial(DynamicObject stockEntry, int i) {

        // The fields to lock are every non-entry property of the bill minus
        // ManufstockTplHelper.xentryfields; they are computed before the null check, so a null row
        // still pays for this lookup.
        IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
        String[] billEntry2 = MetaDataHelper.getAllPropertyNameNoEntry(dt);
        String[] billEntry4 = getDifferentFromString(billEntry2, ManufstockTplHelper.xentryfields);
        if (stockEntry == null) {
            return;
        }
        // Ratio and material enablement are re-applied first; the downstream lookup below then
        // disables the computed fields for a row that has been pushed.
        MPDMMftGenStocksUtils.setUseratioEnable(this.getModel(), this.getView());
        MPDMMftGenStocksUtils.setMaterialEnable(this.getModel(), this.getView());
        boolean isPush = BFTrackerServiceHelper.isPush(this.getModel().getDataEntityType().getName(), "stockentry"
                , Long.parseLong(stockEntry.getPkValue().toString()));
        if (isPush) {
            this.getView().setEnable(Boolean.FALSE, billEntry4);
        }

    }

    private String[] getDifferentFromString(String[] s1, String[] s2) {
        // Set difference s1 minus s2 through HashSets: duplicates collapse and order is lost. For
        // example, {a, b, c} minus {b} gives a and c, in any order.
        HashSet<String> hs1 = new HashSet<String>(Arrays.asList(s1));
        HashSet<String> hs2 = new HashSet<String>(Arrays.asList(s2));
        hs1.removeAll(hs2);
        return hs1.toArray(new String[0]);
    }

    /**
     * 控制存在下游单据可修改字段
     */
    private void lockPushEntryRow() {
        // Only saved bills are checked; new bills, bills with no primary key and stock-change
        // bills return before any lookup.
        if (!this.getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            return;
        }
        logger.info("组件清单非新建");
        if (this.getModel().getDataEntity().getPkValue() == null) {
            return;
        }
        if (EntityNameUtils.getAllStockChangeName().contains(this.getModel().getDataEntityType().getName())) {
            return;
        }
        // The bill's primary key must be a Long for this cast.
        Long pkId = (Long) this.getModel().getDataEntity().getPkValue();
        logger.info("组件清单控制字段锁定" + pkId);
        // One lookup loads the downstream link nodes for all rows of this bill.
        List<BFRowLinkDownNode> linkDownNodes =
                BFTrackerServiceHelper.loadLinkDownNodes(this.getModel().getDataEntityType().getName(), new Long[]{pkId}, OperateOption.create());
        // 无下游单据直接返回
        if (linkDownNodes == null || linkDownNodes.isEmpty()) {
            return;
        }
        logger.info("组件清单非新建");
        Set<Long> entryIdsExistLink = new HashSet<>(linkDownNodes.size());
        for (BFRowLinkDownNode node : linkDownNodes) {
            // Only nodes whose source bill is this bill contribute entry ids; links that belong to
            // other bills are ignored.
            if (Long.compare(pkId, node.getRowId().getBillId()) == 0) {
                entryIdsExistLink.add(node.getRowId().getEntryId());
            }
        }
        //组件清单明细
        DynamicObjectCollection stockDymcol = (DynamicObjectCollection) this.getModel().getValue("stockentry");
        for (int i = 0; i < stockDymcol.size(); i++) {
            DynamicObject stockEntry = (DynamicObject) stockDymcol.get(i);
            // A row is locked when its primary key is among the collected entry ids; the other
            // rows keep the enablement they already have.
            boolean isPush = entryIdsExistLink.contains(stockEntry.getPkValue());
            if (isPush) {
                logger.info("组件清单有下游单据" + i);
                this.getView().setEnable(false, i, ManufstockTplHelper.entryLockfields);
            }
        }
    }

    /**
     * 设置组件清单分录单元格颜色
     *
     * @param redColor
     * @param view
     */
    private void setColumsColor(String redColor, IFormView view, String redColumn, int index) {
        // Styles exactly one cell per call: the row index plus the field key. setStyles() is
        // called before the style is handed to the grid.
        EntryGrid grid = view.getControl("stockentry");
        List<CellStyle> rowStyle = new ArrayList<>();
        CellStyle val = new CellStyle();
        val.setForeColor(redColor);
        val.setFieldKey(redColumn);
        val.setRow(index);
        val.setStyles();
        rowStyle.add(val);
        grid.setCellStyle(rowStyle);
    }

    private void changeColor(int currentRow) {
        int index = currentRow;
        // A null flag counts as not negative, so the row is painted black.
        Boolean value = (Boolean) getModel().getValue("iscannegative", currentRow);
        String redColor = "#000000";
        if (value != null) {
            if (value) {
                redColor = "#ff0000";
            }
        }
        setColumsColor(redColor, this.getView(), "demandqty", index);
        setColumsColor(redColor, this.getView(), "actissueqty", index);
    }

    /**
     * 更新需求日期
     */
    private void updateDemandDate() {
        // 需求日期不在工作日内时重置为计划开工时间
        int rowcount = this.getModel().getEntryRowCount("stockentry");
        IDataModel model = this.getModel();
        for (int index = 0; index < rowcount; index++) {
            Date demanddate = (Date) model.getValue("demanddate", index);
            DynamicObject orderdym = (DynamicObject) model.getValue("orderentryid");
            if (EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName())) {
                orderdym = (DynamicObject) model.getValue("entryorderentryid", index);
            }
            Date planbegintime = orderdym.getDate("planbegintime");
            DynamicObject org = (DynamicObject) model.getValue("org");
            Date workDate = CalendarUtils.getRecentleWorkDate(org, demanddate);
            if (!demanddate.equals(workDate)) {
                this.getModel().setValue("demanddate", planbegintime, index);
                // Keeps the panel's demand date in step when the rewritten row is the one on
                // display.
                updateDemandDateView();
            }
        }
    }

    /**
     * 生产组件清单 变更申请前校验
     *
     * @param e
     */
    private void changeaddva(BeforeDoOperationEventArgs e) {
        // Every failed check adds its message to one buffer; a single tip lists them all and
        // cancels the operation.
        StringBuilder err = new StringBuilder();
        DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontypeid");
        // The transaction type must be present; when its isstockchange flag is off, the message
        // names outsourcing or production depending on the type's entity and the bill's entity.
        boolean stockChange = tran.getBoolean("isstockchange");
        if (!stockChange) {
            if (StringUtils.equals("mpdm_transactout", tran.getDataEntityType().getName())) {
                err.append(ResManager.loadKDString("事务类型未启用委外组件清单变更。", "ManufstockTplEdit_3", "bd-mpdm-formplugin"));
            } else if (StringUtils.equals("om_mftstock", getModel().getDataEntityType().getName())) {
                err.append(ResManager.loadKDString("事务类型未启用委外组件清单变更。", "ManufstockTplEdit_3", "bd-mpdm-formplugin"));
            } else {
                err.append(ResManager.loadKDString("事务类型未启用生产组件清单变更。", "ManufstockTplEdit_4", "bd-mpdm-formplugin"));
            }
        }

        // Only pom_mftstock also checks the work order entry's plan status and business status.
        if (StringUtils.equals(this.getModel().getDataEntityType().getName(), "pom_mftstock")) {
            // 判断生产工单计划状态不是下达、生产订单生命周期状态不是正常时，组件清单禁止变更
            DynamicObject orderentryid = (DynamicObject) this.getModel().getValue("orderentryid");
            QFilter closestatus = new QFilter("treeentryentity.id", "=", orderentryid.getPkValue());
            // The entry is re-read from pom_mftorder with the statuses selected explicitly; if no
            // order is found, the referenced orderentryid object is used as it is.
            DynamicObject manuorder = BusinessDataServiceHelper
                    .loadSingle("pom_mftorder",
                            "id,name,billno,treeentryentity,treeentryentity.bizstatus,treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.pickstatus", new QFilter[]{closestatus});
            if (null != manuorder) {
                // 取生产工单中对应的分录行
                orderentryid = MPDMMftGenStocksUtils.getManuEntryByEntryID(manuorder, orderentryid.getPkValue().toString());
            }

            String planstatus = orderentryid.getString("planstatus");
            // A plan status other than C is reported as "not released".
            if (!"C".equals(planstatus)) {
                // 生产工单计划状态不是下达
                err.append(ResManager.loadKDString("生产工单计划状态不是下达。", "ManufstockTplEdit_5", "bd-mpdm-formplugin"));
            }
            String bizstatus = orderentryid.getString("bizstatus");
            // A business status other than A is reported as "not normal".
            if (!"A".equals(bizstatus)) {
                // 生产订单生命周期状态不是正常
                err.append(ResManager.loadKDString("生产工单业务状态不是正常。", "ManufstockTplEdit_6", "bd-mpdm-formplugin"));
            }
        }
        // 组件清单是否审核
        String billstatus = (String) this.getModel().getValue("billstatus");
        // The bill itself must be in status C ("audited") before a change request.
        if (!"C".equals(billstatus)) {
            err.append(ResManager.loadKDString("单据未审核。", "ManufstockTplEdit_7", "bd-mpdm-formplugin"));
        }
        if (err.length() > 0) {
            this.getView().showTipNotification(err.toString());
            e.setCancel(true);
        }

    }

    /**
     * 生产组件清单 保存、提交时校验
     *
     * @param rowcount
     * @param e
     * @param saveorsubmit
     */
    private void saveaddva(int rowcount, BeforeDoOperationEventArgs e, String saveorsubmit) {
        IDataModel model = this.getModel();
        // Checks every row in one pass and collects 1-based row numbers per rule. Hard errors are
        // shown together and cancel the operation. If there are none but some demand dates fall
        // off the calendar, a Yes/No confirm is raised and the operation is cancelled, and
        // confirmCallBack re-runs it. Demand dates are also normalised during the scan.
        FormOperate op = (FormOperate) e.getSource();
        // 已经弹出提示后第二次操作时，不再重复提示
        RefObject<String> afterConfirm = new RefObject<>();
        // A re-run started from the Yes answer carries afterconfirm, so all checks are skipped
        // that time.
        if (op.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
            return;
        }

        // 录入物料
        List<Integer> materialList = new ArrayList<>();
        // 始终倒冲，供货仓库为空
        List<Integer> warehouseList = new ArrayList<>();
        // 始终倒冲，供货仓库启用仓位，供货仓位为空
        List<Integer> locationList = new ArrayList<>();
        // 始终倒冲，倒冲时机为空
        List<Integer> backflushtimeList = new ArrayList<>();
        // 超发控制为空
        List<Integer> overissuecontrlList = new ArrayList<>();
        // 需求日期不在工作日内 （提示后可继续保存、提交）
        List<Integer> demanddateList = new ArrayList<>();
        // 调拨领料，调出业务单元为空
        List<Integer> outorgunit = new ArrayList<>();
        // 启用损耗计算,损耗计算为空
        List<Integer> wastagerateList = new ArrayList<>();
        // 货主类型为业务单元，货主为空
        List<Integer> supplierList = new ArrayList<>();
        // 供货库存组织为空
        List<Integer> supplyorgList = new ArrayList<>();
        // 是否倒冲为空
        List<Integer> isbackflushList = new ArrayList<>();
        // 领用方式为空
        List<Integer> issuemodeList = new ArrayList<>();
        // 替代方案
        List<Integer> replaceList = new ArrayList<>();
        // 主件物料等于产品物料
        List<Integer> equalsMainList = new ArrayList<>();

        String stockName = model.getDataEntityType().getName();
        // The replacement-ratio sum check runs only on ordinary bills.
        if (!EntityNameUtils.getAllStockChangeName().contains(stockName)) {
            replaceList = getReplaceList();
        }
        // 领料，使用最新的“用料要求”进行校验是否允许产品物料与组件物料相同，如果不允许，则进行校验：校验错误 第xx行分录对应的组件编码(含变更申请单)等于产品编码
        DynamicObject transactionType = (DynamicObject) model.getValue("transactiontypeid");
        String bizBomType = "";
        boolean checkMain = false;
        // Whether a component may equal the product depends on the transaction type. Outsourcing
        // types check unless feedtype is E; production types check unless stockmaterials is B or
        // the type is a rework type. Any other type, or no type, skips the check.
        if (transactionType != null) {
            if ("mpdm_transactout".equals(transactionType.getDataEntityType().getName())) {
                // 委外
                bizBomType = transactionType.getString("feedtype");
                checkMain = !"E".equals(bizBomType);
            } else if ("mpdm_transactproduct".equals(transactionType.getDataEntityType().getName())) {
                // 生产
                bizBomType = transactionType.getString("stockmaterials");
                checkMain = !"B".equals(bizBomType);
                // BOM子项 若事务类型属于返修业务，用料对象允许与产品或母体相同
                if (TransactionTypeQueryHelper.isReworkTransType(transactionType)) {
                    checkMain = false;
                }
            }
        }
        if (checkMain) {
            equalsMainList = getEqualsMainList(model.getDataEntityType().getName());
        }

        // Most rules below apply only to rows whose issue mode is A or B, so a row in mode C is
        // exempt from the warehouse, location, backflush time, over-issue, out org, owner and
        // supply org rules.
        for (int index = 0; index < rowcount; index++) {
            // 必须录入组件
            DynamicObject materialMft = (DynamicObject) model.getValue("materialid", index);
            if (materialMft == null) {
                materialList.add(index + 1);
            }
            String isbackflush = (String) model.getValue("isbackflush", index);
            // The backflush value must be one of A, B or C; null or blank lists the row.
            if (!"A".equals(isbackflush) && !"B".equals(isbackflush) && !"C".equals(isbackflush)) {
                isbackflushList.add(index + 1);
            }
            String issuemode = (String) model.getValue("issuemode", index);
            DynamicObject warehouse = (DynamicObject) model.getValue("warehouseid", index);
            if (warehouse == null) {
                // Warehouse is required for a B-backflush row in issue mode A or B. For example, a
                // third row with backflush B, mode A and no warehouse adds 3 to warehouseList.
                if ("B".equals(isbackflush) && ("A".equals(issuemode) || "B".equals(issuemode))) {
                    warehouseList.add(index + 1);
                }
            }
            if ("B".equals(isbackflush) && ("A".equals(issuemode) || "B".equals(issuemode))) {
                String backflushtime = (String) model.getValue("backflushtime", index);
                if (!"A".equals(backflushtime) && !"B".equals(backflushtime)) {
                    backflushtimeList.add(index + 1);
                }
            }
            String overissuecontrl = (String) model.getValue("overissuecontrl", index);
            if (!"A".equals(overissuecontrl) && !"B".equals(overissuecontrl)) {
                if (("A".equals(issuemode) || "B".equals(issuemode))) {
                    overissuecontrlList.add(index + 1);
                }
            }
            // Location is required only when the chosen warehouse uses locations, backflush is B
            // and the mode is A or B.
            if (warehouse != null) {
                if ("A".equals(issuemode) || "B".equals(issuemode)) {
                    Boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                    if ("B".equals(isbackflush) && isopenlocation) {
                        if (model.getValue("location", index) == null) {
                            locationList.add(index + 1);
                        }
                    }
                }
            }
            Boolean isstockallot = (Boolean) model.getValue("isstockallot", index);
            // Out org is required only on om_mftstock rows with stock allotment on.
            if (isstockallot && StringUtils.equals("om_mftstock", stockName)) {
                Object outorg = model.getValue("outorgunitid", index);
                if (outorg == null) {
                    if ("A".equals(issuemode) || "B".equals(issuemode)) {
                        outorgunit.add(index + 1);
                    }
                }
            }
            // 启用损耗计算
            DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontypeid");
            // The transaction type is re-read for every row; when it considers loss, the wastage
            // formula must be A or B.
            boolean considerLoss = tran != null && tran.getBoolean("isconsiderloss");
            if (considerLoss) {
                String wastagerate = (String) this.getModel().getValue("wastagerateformula", index);
                if (!"A".equals(wastagerate) && !"B".equals(wastagerate)) {
                    wastagerateList.add(index + 1);
                }
            }
            String supplyfield = (String) this.getModel().getValue("supplymode", index);
            DynamicObject supply = (DynamicObject) this.getModel().getValue("supplierid", index);
            // Owner type bos_org needs an owner for issue modes A and B.
            if ("bos_org".equals(supplyfield)) {
                if (supply == null) {
                    if (("A".equals(issuemode) || "B".equals(issuemode))) {
                        supplierList.add(index + 1);
                    }
                }
            }
            DynamicObject supplyorg = (DynamicObject) model.getValue("supplyorgid", index);
            if (supplyorg == null) {
                if ("A".equals(issuemode) || "B".equals(issuemode)) {
                    supplyorgList.add(index + 1);
                }
            }
            if (!"A".equals(issuemode) && !"B".equals(issuemode) && !"C".equals(issuemode)) {
                issuemodeList.add(index + 1);
            }
            Date demanddate = (Date) model.getValue("demanddate", index);
            DynamicObject orderdym = (DynamicObject) model.getValue("orderentryid");
            // Demand dates are normalised everywhere except om_componentlist and
            // om_xxcomponentlist. A missing date takes the planned start, and a date after the
            // planned end is clamped to it. For example, a date two days past the planned end
            // becomes the planned end; if that day is not a working day, the row goes to the
            // confirm list.
            if (!StringUtils.equals(getModel().getDataEntityType().getName(), "om_componentlist")
                    && !StringUtils.equals(getModel().getDataEntityType().getName(), "om_xxcomponentlist")) {
                if (EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName())) {
                    orderdym = (DynamicObject) model.getValue("entryorderentryid", index);
                } else {
                    orderdym = (DynamicObject) model.getValue("orderentryid");
                }
                if (orderdym != null) {
                    Date planendtime = orderdym.getDate("planendtime");
                    Date planbeginime = orderdym.getDate("planbegintime");
                    if (demanddate == null) {
                        demanddate = planbeginime;
                    }
                    if (demanddate.after(planendtime)) {
                        demanddate = planendtime;
                    }
                    DynamicObject org = (DynamicObject) model.getValue("org");
                    Date workDate = CalendarUtils.getRecentleWorkDate(org, demanddate);
                    // Both branches store the possibly adjusted date; only a date that is already
                    // a working day refreshes the panel copy here.
                    if (!demanddate.equals(workDate)) {
                        this.getModel().setValue("demanddate", demanddate, index);
                        demanddateList.add(index + 1);
                    } else {
                        this.getModel().setValue("demanddate", demanddate, index);
                        updateDemandDateView();
                    }
                }
            }
        }
        StringBuilder err = new StringBuilder();
        StringBuilder confirmstr = new StringBuilder();
        if (!equalsMainList.isEmpty()) {
            // Error lists keep their brackets, as in "第[1, 3]行…", while the confirm text below
            // strips them to "1, 3".
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(equalsMainList);
            err.append(ResManager.loadKDString("行分录对应的组件编码等于产品编码。", "ManufstockTplEdit_9", "bd-mpdm-formplugin"));
        }
        if (!replaceList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(replaceList);
            err.append(ResManager.loadKDString("行分录对应的替代方案使用比例之和不等于100%。", "ManufstockTplEdit_10", "bd-mpdm-formplugin"));
        }
        if (!materialList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(materialList);
            err.append(ResManager.loadKDString("行分录组件编码必填。", "ManufstockTplEdit_11", "bd-mpdm-formplugin"));
        }
        if (!warehouseList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(warehouseList);
            err.append(ResManager.loadKDString("行分录倒冲为‘始终倒冲’,供货仓库必填。", "ManufstockTplEdit_35", "bd-mpdm-formplugin"));
        }
        if (!locationList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(locationList);
            err.append(ResManager.loadKDString("行分录倒冲为‘始终倒冲’且供货仓库启用了仓位管理,供货仓位必填。", "ManufstockTplEdit_36", "bd-mpdm-formplugin"));
        }
        if (!backflushtimeList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(backflushtimeList);
            err.append(ResManager.loadKDString("行分录倒冲为‘始终倒冲’,倒冲时机必填。", "ManufstockTplEdit_14", "bd-mpdm-formplugin"));
        }
        if (!overissuecontrlList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(overissuecontrlList);
            err.append(ResManager.loadKDString("行分录超发控制必填。", "ManufstockTplEdit_15", "bd-mpdm-formplugin"));
        }
        if (!outorgunit.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(outorgunit);
            err.append(ResManager.loadKDString("行分录物料启用备料调拨,调出组织必填。", "ManufstockTplEdit_16", "bd-mpdm-formplugin"));
        }
        if (!wastagerateList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(wastagerateList);
            err.append(ResManager.loadKDString("行分录损耗计算公式必填。", "ManufstockTplEdit_17", "bd-mpdm-formplugin"));
        }
        if (!supplierList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(supplierList);
            err.append(ResManager.loadKDString("行分录货主类型为业务单元，货主必填。", "ManufstockTplEdit_18", "bd-mpdm-formplugin"));
        }
        if (!supplyorgList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(supplyorgList);
            err.append(ResManager.loadKDString("行分录供货库存组织必填。", "ManufstockTplEdit_19", "bd-mpdm-formplugin"));
        }
        if (!isbackflushList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(isbackflushList);
            err.append(ResManager.loadKDString("行分录倒冲必填。", "ManufstockTplEdit_20", "bd-mpdm-formplugin"));
        }
        if (!issuemodeList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(issuemodeList);
            err.append(ResManager.loadKDString("行分录领送料方式必填。", "ManufstockTplEdit_21", "bd-mpdm-formplugin"));
        }
        if (!demanddateList.isEmpty()) {
            confirmstr.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            confirmstr.append(StringUtils.strip(demanddateList.toString(), "[]"));
            confirmstr.append(ResManager.loadKDString("行分录需求日期不在工作日内，是否继续？", "ManufstockTplEdit_22", "bd-mpdm-formplugin"));
        }

        // Hard errors win: the confirm is raised only when no hard error was found.
        if (err.length() > 0) {
            this.getView().showTipNotification(err.toString());
            e.setCancel(true);
        } else if (confirmstr.length() > 0) {
            if (!op.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                // 提示询问
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(saveorsubmit, this);
                String confirmTip = confirmstr.toString();
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                // The current run is always cancelled while waiting; the Yes answer starts a fresh
                // run.
                e.setCancel(true);
            }
        }

    }

    /**
     * 主件物料等于产品物料提示
     *
     * @param entityName
     * @return
     */
    private List<Integer> getEqualsMainList(String entityName) {
        // Three comparisons, chosen by entity. Change bills test only rows whose change type is A,
        // comparing the row's own productno key with the material key. om_componentlist compares
        // master material keys. All other bills compare the product and material keys directly.
        // Matches are 1-based row numbers.
        List<Integer> equalsMainList = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        if (EntityNameUtils.getAllStockChangeName().contains(entityName)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                String changeType = entry.getString("entrychangetype");
                if ("A".equals(changeType)) {
                    String productId = "";
                    DynamicObject productDym = entry.getDynamicObject("productno");
                    if (productDym != null) {
                        productId = productDym.getPkValue().toString();
                    }
                    DynamicObject material = entry.getDynamicObject("materialid");
                    String materialId = "";
                    if (material != null) {
                        materialId = material.getPkValue().toString();
                    }
                    if (productId.equals(materialId)) {
                        equalsMainList.add(i + 1);
                    }
                }

            }
        } else if (entityName.equals("om_componentlist")) {
            String productId = "";
            DynamicObject productDym = (DynamicObject) this.getModel().getValue("productid");
            if (productDym != null) {
                productId = productDym.getDynamicObject("masterid").getPkValue().toString();
            }
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                DynamicObject material = entry.getDynamicObject("materialid");
                String materialId = "";
                if (material != null) {
                    materialId = material.getDynamicObject("masterid").getPkValue().toString();
                }
                if (productId.equals(materialId)) {
                    equalsMainList.add(i + 1);
                }
            }
        } else {
            String productId = "";
            DynamicObject productDym = (DynamicObject) this.getModel().getValue("productid");
            if (productDym != null) {
                productId = productDym.getPkValue().toString();
            }
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                DynamicObject material = entry.getDynamicObject("materialid");
                String materialId = "";
                if (material != null) {
                    materialId = material.getPkValue().toString();
                }
                if (productId.equals(materialId)) {
                    equalsMainList.add(i + 1);
                }
            }
        }

        return equalsMainList;
    }

    /**
     * 提交校验 替代方案：对分录按照替代方案编码进行分组，获取主件主分录行（主件行的主替代件标记为“是”）及其相关的所有替代件（子分录行），
     * 对比使用比例之和是否等于100%，返回不等于的主件行号
     */
    private List<Integer> getReplaceList() {
        List<Integer> replaceList = new ArrayList<>();
        List<String> replaceIdList = new ArrayList<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        // First pass: collects the distinct replacement plan ids in first-seen order; rows without
        // a plan are ignored.
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if (replacePlan == null) {
                continue;
            }
            boolean isUsed = false;
            for (int j = 0; j < replaceIdList.size(); j++) {
                if (replaceIdList.get(j).equals(replacePlan.getPkValue().toString())) {
                    isUsed = true;
                }
            }
            if (!isUsed) {
                replaceIdList.add(replacePlan.getPkValue().toString());
            }
        }
        for (int m = 0; m < replaceIdList.size(); m++) {
            int parentIndex = -1;
            // 主件计算
            List<Integer> childList = new ArrayList<>();
            // For each plan, the sum holds the main row's ratio (pid "0" with ismainreplace set)
            // plus one ratio per distinct priority among its child rows. Child rows that share a
            // priority count once.
            BigDecimal childUseratio = BigDecimal.ZERO;
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
                if (replacePlan == null) {
                    continue;
                }
                if (replacePlan.getPkValue().toString().equals(replaceIdList.get(m))
                        && "0".equals(entry.getString("pid")) && entry.getBoolean("ismainreplace")) {
                    parentIndex = i;
                    childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                }
                if (replacePlan.getPkValue().toString().equals(replaceIdList.get(m))
                        && !"0".equals(entry.getString("pid"))) {
                    boolean isUsed = false;
                    Integer childPriority = entry.getInt("priority");
                    for (int j = 0; j < childList.size(); j++) {
                        if (childPriority.equals(childList.get(j))) {
                            isUsed = true;
                        }
                    }
                    if (!isUsed) {
                        childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                        childList.add(childPriority);
                    }
                }
            }
            // compareTo ignores scale, so 100.00 passes. Example: main 60 plus children of
            // priority 1 at 40 (two rows) gives 100, which passes; main 50 plus one child at 40
            // gives 90, and the main row is reported.
            if (childUseratio.compareTo(new BigDecimal(100)) == 0) {
                continue;
            }
            // A plan without a main row is never reported, whatever its sum; with several main
            // rows, all ratios are added and the last one's number is used.
            if (parentIndex == -1) {
                continue;
            }
            replaceList.add(parentIndex + 1);
        }
        return replaceList;
    }

    private void updateDemandDateView() {
        // seqfield holds the 1-based seq of the row on display, so seq - 1 is taken as its grid
        // index; this relies on seq matching row position.
        Object seqf = this.getModel().getValue("seqfield");
        if (seqf != null) {
            int i = (int) seqf;
            // 分录界面需求日期
            Date demand = (Date) this.getModel().getValue("demanddate", i - 1);
            this.getModel().setValue("demanddatefield", demand);
        }
    }

    /**
     * 分录界面控制
     *
     * @param flag
     */
    private void setControlState(boolean flag) {

        // Switches every panel field together. It is false on bind and when no row is selected,
        // and true only for status-A bills whose selected row is not jump-level.
        this.getView().setEnable(Boolean.valueOf(flag), "bomversionfield", "auxpropertyfield", "supplymodefield", "supplierfield",
                "supplyorgfield", "warehousefield", "locationfield", "outorgunitfield", "outwarehousefield", "outlocationfield",
                "issuemodefield", "backflushfield", "backflushtimefield", "iskeypartfield", "overissuecontrlfield", "issinhighlimitfield"
                , "extraratioqtyfield", "issinlowlimitfield", "lackraitioqtyfield", "leadtimefield",
                "demanddatefield", "setuplocationfield", "childremarksfield",
                "rejectedqtyfield", "feedingqtyfield", "scrapqtyfield", "wipqtyfield", "useqtyfield", "cansendqtyfield", "isstockallotfield", "isbulkmaterialfield");

    }

    /**
     * 物料属性变更
     */
    private void change4material(Object newObj, String destObject, boolean isEntry, int changeIndex, int currentSelectIndex) {
        // Keeps the unit in step with the material. A cleared material also clears the unit, the
        // panel unit, batch and lot; the panel batch is cleared only when the row is on display. A
        // material with no base unit, or a non-entry target, leaves things unchanged.
        if (newObj == null) {
            if (isEntry) {
                this.getModel().setValue(destObject, null, changeIndex);
                this.getModel().setValue("materialunitidfield", null);
                this.getModel().setValue("batchno", null, changeIndex);
                this.getModel().setValue("lot", null, changeIndex);
                if (changeIndex == currentSelectIndex) {
                    this.getModel().setValue("batchnofield", null);
                }
            } else {
                this.getModel().setValue(destObject, null);
            }
        } else {
            DynamicObject mateMft = (DynamicObject) newObj;
            DynamicObject material = mateMft.getDynamicObject("masterid");
            // The material's master is re-read from the material cache to get its base unit.
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            DynamicObject baseunit = material.getDynamicObject("baseunit");
            if (baseunit != null) {
                if (isEntry) {
                    // The unit is cleared before being set, so the final write is always a change
                    // from empty even when the unit is the same.
                    this.getModel().setValue(destObject, null, changeIndex);
                    this.getModel().setValue(destObject, baseunit, changeIndex);
                    if (changeIndex == currentSelectIndex) {
                        this.getModel().setValue("materialunitidfield", null);
                        this.getModel().setValue("materialunitidfield", baseunit.get("id"));
                    }
                }
            }
        }
    }

    private void change4material(Object newObj, int changeIndex,
                                 int currentSelectIndex) {
        // 重置状态配置编码值
        this.getModel().setValue("entryconfiguredcode", null, changeIndex);

        // Clearing the material restores backflush A, key part false, over-issue B and all limits
        // 0, in the row and, when it is on display, in the panel.
        if (newObj == null) {
            this.getModel().setValue("isbackflush", "A", changeIndex);
            this.getModel().setValue("iskeypart", false, changeIndex);
            this.getModel().setValue("overissuecontrl", "B", changeIndex);
            this.getModel().setValue("issinhighlimit", BigDecimal.ZERO, changeIndex);
            this.getModel().setValue("extraratioqty", BigDecimal.ZERO, changeIndex);
            this.getModel().setValue("issinlowlimit", BigDecimal.ZERO, changeIndex);
            this.getModel().setValue("lackraitioqty", BigDecimal.ZERO, changeIndex);
            if (changeIndex == currentSelectIndex) {
                this.getModel().setValue("materielfield", null);
                this.getModel().setValue("backflushfield", "A");
                this.getModel().setValue("iskeypartfield", false);
                this.getModel().setValue("overissuecontrlfield", "B");
                this.getModel().setValue("issinhighlimitfield", BigDecimal.ZERO);
                this.getModel().setValue("extraratioqtyfield", BigDecimal.ZERO);
                this.getModel().setValue("issinlowlimitfield", BigDecimal.ZERO);
                this.getModel().setValue("lackraitioqtyfield", BigDecimal.ZERO);
            }

        } else {
            String changetype = "A";
            if (StringUtils.equals(changetype, "A")) {
                DynamicObject mtfmaterial = (DynamicObject) newObj;
                this.getModel().setValue("isbackflush", mtfmaterial.get("isbackflush"), changeIndex);
                this.getModel().setValue("iskeypart", mtfmaterial.get("iskeypart"), changeIndex);
                // Missing rates count as 0. Limit quantities are derived from the row's demand
                // quantity: upper = demand × (1 + rate/100) and lower = demand × (1 − rate/100).
                // The rate is divided to 4 decimals with rounding mode 4 (HALF_UP). For example,
                // demand 200 with an upper rate of 5 gives 200 × 1.0500 = 210.0000, and a lower
                // rate of 10 gives 180.0000.
                BigDecimal issinhighlimit = mtfmaterial.get("issinhighlimit") == null ? BigDecimal.ZERO : mtfmaterial.getBigDecimal("issinhighlimit");
                this.getModel().setValue("issinhighlimit", issinhighlimit, changeIndex);
                // If the demand quantity is null this multiply throws.
                BigDecimal demandQty = (BigDecimal) this.getModel().getValue("demandqty", changeIndex);
                BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.add(issinhighlimit.divide(BigDecimal.valueOf(100), 4, 4)));
                this.getModel().setValue("extraratioqty", extraratioqty, changeIndex);
                BigDecimal issinlowlimit = mtfmaterial.get("issinlowlimit") == null ? BigDecimal.ZERO : mtfmaterial.getBigDecimal("issinlowlimit");
                this.getModel().setValue("issinlowlimit", issinlowlimit, changeIndex);
                BigDecimal lackraitioqty = demandQty.multiply(BigDecimal.ONE.subtract(issinlowlimit.divide(BigDecimal.valueOf(100), 4, 4)));
                this.getModel().setValue("lackraitioqty", lackraitioqty, changeIndex);
                if (changeIndex == currentSelectIndex) {
                    this.getModel().setValue("materielfield", mtfmaterial);
                    this.getModel().setValue("backflushfield", mtfmaterial.get("isbackflush"));
                    this.getModel().setValue("iskeypartfield", mtfmaterial.get("iskeypart"));
                    this.getModel().setValue("issinhighlimitfield", issinhighlimit);
                    this.getModel().setValue("extraratioqtyfield", extraratioqty);
                    this.getModel().setValue("issinlowlimitfield", issinlowlimit);
                    this.getModel().setValue("lackraitioqtyfield", lackraitioqty);
                }
                // The quota flag is read as text: "true" gives over-issue B, anything else, null
                // included, gives A.
                String isquotacontrol = mtfmaterial.get("isquotacontrol") == null ? "" : mtfmaterial.getString("isquotacontrol");
                if (StringUtils.equals(isquotacontrol, "true")) {
                    this.getModel().setValue("overissuecontrl", "B", changeIndex);
                    if (changeIndex == currentSelectIndex) {
                        this.getModel().setValue("overissuecontrlfield", "B");
                    }

                } else {
                    this.getModel().setValue("overissuecontrl", "A", changeIndex);
                    if (changeIndex == currentSelectIndex) {
                        this.getModel().setValue("overissuecontrlfield", "A");
                    }
                }
            }
        }
    }


    /**
     * 判断字段值是否为空，如果为空则返回true；
     *
     * @param fieldname
     * @return
     */
    private boolean checkFieldValueNull(String fieldname) {
        // Treated as empty: null, a DynamicObject whose id is zero or below, and an empty string
        // or "none" in any case. Any other value type counts as filled.
        Object value = this.getModel().getValue(fieldname);
        if (value != null) {
            if (value instanceof DynamicObject) {
                DynamicObject doValue = (DynamicObject) value;
                if (doValue.getLong("id") > 0) {
                    return false;
                } else {
                    return true;
                }
            } else if (value instanceof String) {
                String valuestr = (String) value;
                if (StringUtils.isEmpty(valuestr) || StringUtils.equalsIgnoreCase(valuestr, "none")) {
                    return true;
                }
            } else {
                return false;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * 显示分录
     *
     * @param entryentity
     */
    private void showEntryDetial(DynamicObject entryentity) {
        logger.info("----------------生产组件清单 点击分录开始加载分录-----------------------------");
        // The guard stays raised while the panel is filled, so the many panel writes do not run
        // propertyChanged and get copied back into the row; it is lowered at the end.
        this.getPageCache().put("isIgnoreChangeMftstock", "true");
        IDataModel model = this.getModel();
        String name = this.getModel().getDataEntityType().getName();
        // Without a row or a selection, every panel field is cleared. Quantities are reset to 0
        // rather than null, and the panel is locked.
        if (entryentity == null || this.getSelectEntryRowIndex() == -1) {
            model.setValue("seqfield", null);
            model.setValue("materielfield", null);
            model.setValue("materialunitidfield", null);
            model.setValue("bomversionfield", null);
            model.setValue("auxpropertyfield", null);
            model.setValue("supplymodefield", null);
            model.setValue("supplierfield", null);
            model.setValue("supplyorgfield", null);
            model.setValue("warehousefield", null);
            model.setValue("locationfield", null);
            model.setValue("outorgunitfield", null);
            model.setValue("outwarehousefield", null);
            model.setValue("outlocationfield", null);
            model.setValue("issuemodefield", null);
            model.setValue("backflushfield", null);
            model.setValue("backflushtimefield", null);
            model.setValue("iskeypartfield", false);
            model.setValue("overissuecontrlfield", null);
            model.setValue("issinhighlimitfield", null);
            model.setValue("extraratioqtyfield", null);

            model.setValue("issinlowlimitfield", null);
            model.setValue("lackraitioqtyfield", null);
            model.setValue("leadtimefield", null);
            model.setValue("demanddatefield", null);
            model.setValue("setuplocationfield", null);
            model.setValue("childremarksfield", null);
            model.setValue("seqfield_qty", null);
            model.setValue("materielfield_qty", null);
            model.setValue("materialunitidfield_qty", null);
            model.setValue("standqtyfield_qty", null);
            model.setValue("demandqtyfield", null);
            model.setValue("actissueqtyfield", null);
            model.setValue("allotqtyfield", null);
            model.setValue("rejectedqtyfield", BigDecimal.ZERO);
            model.setValue("feedingqtyfield", BigDecimal.ZERO);
            model.setValue("scrapqtyfield", BigDecimal.ZERO);
            model.setValue("wipqtyfield", BigDecimal.ZERO);
            model.setValue("useqtyfield", BigDecimal.ZERO);
            model.setValue("cansendqtyfield", BigDecimal.ZERO);
            // 开工倒冲字段
            if (StringUtils.equals("pom_mftstock", name) || "pom_xmftstock".equals(name)) {
                model.setValue("beginworkbffield", false);
            }
            this.setControlState(false);

        } else {
            // The panel is editable only for a draft (A) bill whose row is not jump-level.
            if (StringUtils.equals(this.getModel().getValue("billstatus").toString(), "A") && !this.isJumpLevel(entryentity)) {
                this.setControlState(true);
            } else {
                this.setControlState(false);
            }

            DynamicObject material = entryentity.getDynamicObject("materialid");
            DynamicObject baseunit = entryentity.getDynamicObject("materialunitid");
            model.setValue("seqfield", entryentity.get("seq"));
            model.setValue("materielfield", material == null ? null : material.getPkValue());
            // Unit fields are nulled before being set, so writing the same unit again still counts
            // as a change.
            model.setValue("materialunitidfield", null);
            model.setValue("materialunitidfield_qty", null);
            model.setValue("materialunitidfield", baseunit);
            model.setValue("materialunitidfield_qty", baseunit);
            model.setValue("bomversionfield", entryentity.get("childbomversion"));
            DynamicObject auxproperty = (DynamicObject) entryentity.get("childauxpropertyid");
            model.setValue("auxpropertyfield", auxproperty);
            model.setValue("isbulkmaterialfield", entryentity.get("isbulkmaterial"));
            model.setValue("isstockallotfield", entryentity.get("isstockallot"));
            model.setValue("supplymodefield", entryentity.get("supplymode"));
            model.setValue("supplierfield", entryentity.get("supplierid"));
            model.setValue("supplyorgfield", entryentity.getDynamicObject("supplyorgid"));
            model.setValue("warehousefield", entryentity.getDynamicObject("warehouseid"));
            // Location enablement is evaluated right after the warehouse is written; the location
            // value follows.
            lockLocationField(entryentity.getDynamicObject("warehouseid"), this.getSelectEntryRowIndex());
            model.setValue("locationfield", entryentity.getDynamicObject("location"));
            model.setValue("outorgunitfield", entryentity.getDynamicObject("outorgunitid"));
            model.setValue("outwarehousefield", entryentity.getDynamicObject("outwarehouseid"));
            lockOutLocationField(entryentity.getDynamicObject("outwarehouseid"), this.getSelectEntryRowIndex());
            model.setValue("outlocationfield", entryentity.getDynamicObject("outlocation"));
            model.setValue("issuemodefield", entryentity.get("issuemode"));
            model.setValue("backflushfield", entryentity.get("isbackflush"));
            model.setValue("backflushtimefield", entryentity.get("backflushtime"));
            model.setValue("iskeypartfield", entryentity.getBoolean("iskeypart"));
            model.setValue("overissuecontrlfield", entryentity.get("overissuecontrl"));
            model.setValue("issinhighlimitfield", entryentity.get("issinhighlimit"));
            model.setValue("extraratioqtyfield", entryentity.get("extraratioqty"));
            model.setValue("issinlowlimitfield", entryentity.get("issinlowlimit"));
            model.setValue("lackraitioqtyfield", entryentity.get("lackraitioqty"));
            model.setValue("leadtimefield", entryentity.get("leadtime"));
            model.setValue("demanddatefield", entryentity.getDate("demanddate"));
            model.setValue("setuplocationfield", entryentity.get("setuplocation"));
            model.setValue("childremarksfield", entryentity.get("childremarks"));
            model.setValue("seqfield_qty", entryentity.get("seq"));
            model.setValue("materielfield_qty", material == null ? null : material.getPkValue());
            model.setValue("standqtyfield_qty", entryentity.getBigDecimal("standqty"));
            model.setValue("demandqtyfield", entryentity.getBigDecimal("demandqty"));
            model.setValue("actissueqtyfield", entryentity.getBigDecimal("actissueqty"));
            model.setValue("allotqtyfield", entryentity.getBigDecimal("allotqty"));
            model.setValue("rejectedqtyfield", entryentity.getBigDecimal("rejectedqty"));
            model.setValue("feedingqtyfield", entryentity.getBigDecimal("feedingqty"));
            model.setValue("scrapqtyfield", entryentity.getBigDecimal("scrapqty"));
            model.setValue("wipqtyfield", entryentity.getBigDecimal("wipqty"));
            model.setValue("useqtyfield", entryentity.getBigDecimal("useqty"));
            model.setValue("cansendqtyfield", entryentity.getBigDecimal("cansendqty"));
            DynamicObject trandym = (DynamicObject) this.getModel().getValue("transactiontypeid");
            setAuxpropLock(material, this.getSelectEntryRowIndex(), this.getSelectEntryRowIndex());
            // Backflush time is locked for outsourcing transaction types. For other types it is
            // editable only when the row's backflush is B. With no transaction type, the
            // enablement set by setControlState stays.
            if (trandym != null && StringUtils.equals("mpdm_transactout", trandym.getDataEntityType().getName())) {
                this.getView().setEnable(Boolean.FALSE, "backflushtimefield");
            } else if (trandym != null) {
                if ("B".equals(entryentity.get("isbackflush"))) {
                    this.getView().setEnable(Boolean.TRUE, "backflushtimefield");
                } else {
                    this.getView().setEnable(Boolean.FALSE, "backflushtimefield");
                }
            }

            // 开工倒冲字段
            if (StringUtils.equals("pom_mftstock", name) || "pom_xmftstock".equals(name)) {
                model.setValue("beginworkbffield", entryentity.get("beginworkbf"));
            }
        }
        // The owner's required flag is refreshed for the selected row in "mustinput" mode, which
        // does not rewrite the owner.
        if (this.getSelectEntryRowIndex() > -1) {
            setSupplyorgfield("mustinput", this.getSelectEntryRowIndex());
        }
        this.getPageCache().put("isIgnoreChangeMftstock", "false");
        logger.info("----------------生产组件清单 加载分录结束-----------------------------------");
    }

    /**
     * 获取分录当前选中的行
     *
     * @return
     */
    private int getSelectEntryRowIndex() {
        // The first selected row, or -1; with several rows selected, only the first one counts
        // everywhere in this plugin.
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * 单据头属性更新到分录行
     *
     * @param key
     * @param newObj
     */
    private void setEntryDownFieldValue(String key, Object newObj, int currentSelectIndex) {
        // Panel keys are mapped to row fields through ManufstockTplHelper.getEntryFieldName; a key
        // without a mapping, or no selection, copies nothing.
        String entryFieldName = ManufstockTplHelper.getEntryFieldName(key);
        if (StringUtils.isNotEmpty(entryFieldName) && currentSelectIndex >= 0) {
            // A multilingual value arrives as a locale collection. The first locale's value under
            // the same key is copied as plain text, and an empty collection gives "".
            if (newObj instanceof LocaleDynamicObjectCollection) {
                LocaleDynamicObjectCollection locales = (LocaleDynamicObjectCollection) newObj;
                String str = locales.size() > 0 ? locales.get(0).getString(key) : "";
                this.getModel().setValue(entryFieldName, str, currentSelectIndex);
            } else {
                this.getModel().setValue(entryFieldName, newObj, currentSelectIndex);
            }

        }
    }

    private boolean getIsShow(int currentIndex) {
        // True only for a real row that is also the selected one, meaning the panel copies must be
        // updated too.
        if (currentIndex == this.getSelectEntryRowIndex() && currentIndex != -1) {
            return true;
        }
        return false;
    }


    /**
     * 同步请求量
     *
     * @param changeIndex
     * @param currentSelectIndex
     */
    private void changeUseratio(int changeIndex, int currentSelectIndex) {
        // Copies a new ratio to every other row of the same plan, parent pid and priority, and
        // recalculates their quantities. Rows sharing a priority therefore stay equal, which
        // matches getReplaceList counting each priority once. A row without a plan does nothing.
        DynamicObject firstDym = (DynamicObject) getModel().getValue("replaceplan", changeIndex);
        if (firstDym == null) {
            return;
        }
        // pid and priority must be non-null on a row that has a plan, or toString and unboxing
        // throw.
        String pId = getModel().getValue("pid", changeIndex).toString();
        int priority = (int) getModel().getValue("priority", changeIndex);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if (replacePlan == null) {
                continue;
            }
            if (changeIndex != i && replacePlan.getPkValue().equals(firstDym.getPkValue())
                    && pId.equals(entry.getString("pid")) && priority == entry.getInt("priority")) {
                getModel().setValue("useratio", getModel().getValue("useratio", changeIndex), i);
                // The guard is raised only around each recalculation so that its writes do not
                // rerun their own cases.
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, getModel(), i, currentSelectIndex, getView());
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
            }
        }
        // 主件使用比例变更
        changeParentUseratio(changeIndex, currentSelectIndex);
    }

    /**
     * 主件使用比例变更
     *
     * @param changeIndex
     * @param currentSelectIndex
     */
    private void changeParentUseratio(int changeIndex, int currentSelectIndex) {
        // Rebalances the main row after a child ratio changes. The main row is the one whose key
        // equals the child's pid, and rows with pid "0" are main rows themselves, so they return.
        // Siblings of the same plan and pid are summed once per priority.
        DynamicObject firstDym = (DynamicObject) getModel().getValue("replaceplan", changeIndex);
        if (firstDym == null) {
            return;
        }
        String pId = getModel().getValue("pid", changeIndex).toString();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        if (pId.equals("0")) {
            return;
        }
        BigDecimal childUseratio = BigDecimal.ZERO;
        int parentIndex = -1;
        // 主件计算
        List<Integer> childList = new ArrayList<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if (replacePlan == null) {
                continue;
            }
            if (entry.getPkValue().toString().equals(pId)) {
                parentIndex = i;
            }
            if (replacePlan.getPkValue().equals(firstDym.getPkValue())
                    && pId.equals(entry.getString("pid"))) {
                boolean isUsed = false;
                Integer childPriority = entry.getInt("priority");
                for (int j = 0; j < childList.size(); j++) {
                    if (childPriority.equals(childList.get(j))) {
                        isUsed = true;
                    }
                }
                if (!isUsed) {
                    childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                    childList.add(childPriority);
                }
            }
        }
        if (parentIndex == -1) {
            return;
        }
        // The main row gets 100 minus the children's sum, or 0 when the children exceed 100. For
        // example, children at 30 and 20 give the main row 50, while 70 and 40 give 0.
        if (childUseratio.compareTo(new BigDecimal(100)) <= 0) {
            getModel().setValue("useratio", new BigDecimal(100).subtract(childUseratio), parentIndex);
            this.getPageCache().put("isIgnoreChangeMftstock", "true");
            MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, getModel(), parentIndex, changeIndex, getView());

            // 同步请求量
            changeParentUseratioByChild(parentIndex, new BigDecimal(100).subtract(childUseratio));

        } else {
            getModel().setValue("useratio", 0, parentIndex);
            this.getPageCache().put("isIgnoreChangeMftstock", "true");
            MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, getModel(), parentIndex, changeIndex, getView());
            // 同步请求量
            changeParentUseratioByChild(parentIndex, BigDecimal.ZERO);
        }
        this.getPageCache().put("isIgnoreChangeMftstock", "false");
    }

    /**
     * 同步请求量 主件 保证优先级一致
     *
     * @param currentIndex
     * @param childUseratio
     */
    private void changeParentUseratioByChild(int currentIndex, BigDecimal childUseratio) {
        // Writes the given ratio to every other row with the same plan, pid and priority as the
        // row at currentIndex, and recalculates each one.
        DynamicObject firstDym = (DynamicObject) getModel().getValue("replaceplan", currentIndex);
        if (firstDym == null) {
            return;
        }
        String pId = getModel().getValue("pid", currentIndex).toString();
        int priority = (int) getModel().getValue("priority", currentIndex);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if (replacePlan == null) {
                continue;
            }
            if (currentIndex != i && replacePlan.getPkValue().equals(firstDym.getPkValue())
                    && pId.equals(entry.getString("pid")) && priority == entry.getInt("priority")) {
                getModel().setValue("useratio", childUseratio, i);
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, getModel(), i, currentIndex, getView());
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
            }
        }
    }


    private void clearLimitQty(int changeIndex, int currentSelectIndex, String key) {
        // Resets over-issue control: both rates become 0, both limit quantities equal the demand
        // quantity, and the mode becomes A. The panel mode is written even when the row is not on
        // display.
        Object demandqty = getModel().getValue("demandqty", changeIndex);
        //超领上限
        getModel().setValue("issinhighlimit", BigDecimal.ZERO, changeIndex);
        getModel().setValue("extraratioqty", demandqty, changeIndex);
        //超领下限
        getModel().setValue("issinlowlimit", BigDecimal.ZERO, changeIndex);
        getModel().setValue("lackraitioqty", demandqty, changeIndex);
        getModel().setValue("overissuecontrl", "A", changeIndex);
        boolean isShow = false;
        if (changeIndex == currentSelectIndex) {
            isShow = true;
            getModel().setValue("issinhighlimitfield", BigDecimal.ZERO);
            getModel().setValue("extraratioqtyfield", demandqty);
            getModel().setValue("issinlowlimitfield", BigDecimal.ZERO);
            getModel().setValue("lackraitioqtyfield", demandqty);
        }
        getModel().setValue("overissuecontrlfield", "A");
        // Negative rows then get issue mode C and backflush A forced, and their panel fields
        // locked.
        lockLimitQty(changeIndex, currentSelectIndex);
        // Only the negative flag's own change rewrites the actual issue quantity: it equals the
        // demand quantity when set and 0 when cleared.
        if (key.equals("iscannegative")) {
            if ((boolean) getModel().getValue("iscannegative", changeIndex)) {
                getModel().setValue("actissueqty", this.getModel().getValue("demandqty", changeIndex), changeIndex);
                if (changeIndex == currentSelectIndex) {
                    getModel().setValue("actissueqtyfield", this.getModel().getValue("demandqty", changeIndex));
                }
            } else {
                getModel().setValue("actissueqty", BigDecimal.ZERO, changeIndex);
                if (changeIndex == currentSelectIndex) {
                    getModel().setValue("actissueqtyfield", BigDecimal.ZERO);
                }
            }
        }
        MPDMMftGenStocksUtils.aculCanSendQty(changeIndex, getModel(), isShow);
        DynamicObject stockEntry = ((DynamicObject) getModel().getEntryRowEntity("stockentry", changeIndex));
        // 获取对应的生产工单分录
        DynamicObject orderEntry;
        if (EntityNameUtils.getAllStockChangeName().contains(getModel().getDataEntityType().getName())) {
            orderEntry = (DynamicObject) getModel().getValue("entryorderentryid", changeIndex);
        } else {
            orderEntry = (DynamicObject) getModel().getValue("orderentryid");
        }

        // Use and WIP quantities need the order entry (row-level on change bills), so without one
        // the method stops after the issuable recompute.
        if (orderEntry == null) {
            return;
        }
        DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontypeid");


        // 未执行数量
        getModel().setValue("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry), changeIndex);

        String modelName = getModel().getDataEntityType().getName();

        // The order entity used for the use-quantity lookup comes from EntityNameUtils, with a
        // different first argument for change bills.
        String ordername = "";
        if (EntityNameUtils.getAllStockChangeName().contains(modelName)) {
            ordername = EntityNameUtils.getEntityName(3, 0, modelName);
        } else {
            ordername = EntityNameUtils.getEntityName(1, 0, modelName);
        }
        // 领用量
        stockEntry.set("useqty", MPDMMftGenStocksUtils.aculUseQty(stockEntry, orderEntry.getPkValue(), transactiontype, ordername));
        getModel().setValue("useqty", stockEntry.get("useqty"), changeIndex);
        if (changeIndex == currentSelectIndex) {
            getModel().setValue("useqtyfield", stockEntry.get("useqty"));
        }
        // 在制量
        stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));
        getModel().setValue("wipqty", stockEntry.get("wipqty"), changeIndex);
        if (changeIndex == currentSelectIndex) {
            getModel().setValue("wipqtyfield", stockEntry.get("wipqty"));
        }
    }

    /**
     * 供货仓库是否启用仓位
     *
     * @param newObj
     * @param changeIndex
     */
    private void lockLocationField(Object newObj, int changeIndex) {
        // The id is taken through DyObjUtils, so a missing or empty warehouse simply disables the
        // location field.
        Long dyObjId = DyObjUtils.getDyObjId(newObj);
        if (!DyObjUtils.isEmptyId(dyObjId)) {
            long warehouseId = dyObjId;
            DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            // Location is editable only for a warehouse that uses locations and a row that is not
            // jump-level.
            if (isopenlocation && !this.isJumpLevel(changeIndex)) {
                this.getView().setEnable(Boolean.TRUE, "locationfield");
            } else {
                this.getView().setEnable(Boolean.FALSE, "locationfield");
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, "locationfield");
        }
    }

    /**
     * 调出仓库是否启用仓位
     *
     * @param newObj
     * @param changeIndex
     */
    private void lockOutLocationField(Object newObj, int changeIndex) {
        if (newObj != null) {
            // The out warehouse's primary key must be a long, since it is cast directly; the
            // location flag is read from the warehouse cache.
            long warehouseId = (long) ((DynamicObject) newObj).getPkValue();
            DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");
            if (isopenlocation && !this.isJumpLevel(changeIndex)) {
                this.getView().setEnable(Boolean.TRUE, "outlocationfield");
            } else {
                this.getView().setEnable(Boolean.FALSE, "outlocationfield");
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, "outlocationfield");
        }
    }

    /**
     * 校验分录必录项，不满足时提示并清空字段
     *
     * @param field
     * @param currentRow
     * @return
     */

    private boolean checkEntryMust(String field, int currentRow) {
        // Precondition check before a quantity recalculation. A missing material, or a missing
        // component list id on change bills, only shows a tip. A missing unit or quantity type
        // also clears the edited field. The stockid value must be non-null.
        DynamicObject mtfmaterial = (DynamicObject) this.getModel().getValue("materialid", currentRow);
        if (mtfmaterial == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入组件。",
                    "ManufstockTplEdit_23", "bd-mpdm-formplugin"));
            return false;
        }
        String entityName = this.getModel().getDataEntityType().getName();
        if (EntityNameUtils.getAllStockChangeName().contains(entityName)) {
            String stockId = this.getModel().getValue("stockid", currentRow).toString();
            if ("0".equals(stockId) || "".equals(stockId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入组件清单编号。",
                        "ManufstockTplEdit_24", "bd-mpdm-formplugin"));
                return false;
            }

        }
        DynamicObject unit = (DynamicObject) this.getModel().getValue("materialunitid", currentRow);
        if (unit == null) {
            this.getView().showTipNotification(ResManager.loadKDString("分录基本单位为空。",
                    "ManufstockTplEdit_25", "bd-mpdm-formplugin"));
            getModel().setValue(field, null, currentRow);
            return false;
        }
        String qtyType = (String) getModel().getValue("qtytype", currentRow);
        if (StringUtils.isEmpty(qtyType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写用量类型。",
                    "ManufstockTplEdit_26", "bd-mpdm-formplugin"));
            getModel().setValue(field, null, currentRow);
            return false;
        }

        return true;
    }

    /**
     * 辅助属性、备料调拨等字段的锁定控制
     *
     * @param materialMft
     * @param changeIndex
     * @param currentSelectIndex
     */
    private void setAuxpropLock(Object materialMft, int changeIndex, int currentSelectIndex) {
        // Jump-level rows keep the locks set by lockJumpLevelRowData; nothing here may re-enable
        // them.
        if (this.isJumpLevel(changeIndex)) {
            return;
        }
        Boolean isbomextend = (Boolean) getModel().getValue("isbomextend", changeIndex);
        if (changeIndex == currentSelectIndex) {
            // For a manually added row with a material, stock allotment becomes editable and the
            // auxiliary property is editable only when the material uses one. Otherwise both are
            // locked, except that om_mftstock leaves stock allotment as it is.
            if (materialMft != null && !isbomextend) {
                DynamicObject mateMft = (DynamicObject) materialMft;
                DynamicObject material = mateMft.getDynamicObject("masterid");
                material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
                this.getView().setEnable(Boolean.TRUE, "isstockallotfield");
                if (material != null) {
                    boolean isuseauxpty = material.getBoolean("isuseauxpty");
                    if (isuseauxpty) {
                        getView().setEnable(Boolean.TRUE, "auxpropertyfield");
                    } else {
                        getView().setEnable(Boolean.FALSE, "auxpropertyfield");
                    }
                }
            } else {
                getView().setEnable(Boolean.FALSE, "auxpropertyfield");
                // 如果非委外物料清单禁用备料调拨
                if (!StringUtils.equals("om_mftstock", getModel().getDataEntityType().getName())) {
                    getView().setEnable(Boolean.FALSE, "isstockallotfield");
                }
            }

            // 可领量小于0
            BigDecimal canqty = (BigDecimal) getModel().getValue("cansendqty", changeIndex);
            // A negative issuable quantity is shown as 0 in the panel; the row's own value is left
            // as it is.
            if (canqty.compareTo(BigDecimal.ZERO) < 0) {
                getModel().setValue("cansendqtyfield", 0);
            }
        }
        // 备料调拨
        isstockallotChange(changeIndex, currentSelectIndex);
        // 负数时锁定
        lockLimitQty(changeIndex, currentSelectIndex);

    }

    /**
     * 负数禁用控制字段
     *
     * @param changeIndex
     * @param currentSelectIndex
     */
    private void lockLimitQty(int changeIndex, int currentSelectIndex) {
        // A negative row is forced to issue mode C and backflush A. Mode C is what exempts it from
        // the A/B-only checks in saveaddva. Its panel controls are locked only when it is on
        // display.
        if ((boolean) getModel().getValue("iscannegative", changeIndex)) {
            getModel().setValue("issuemode", "C", changeIndex);
            getModel().setValue("isbackflush", "A", changeIndex);
            if (changeIndex == currentSelectIndex) {
                this.getView().setEnable(Boolean.FALSE, "overissuecontrlfield");
                this.getView().setEnable(Boolean.FALSE, "issuemodefield");
                this.getView().setEnable(Boolean.FALSE, "backflushfield");
                getModel().setValue("issuemodefield", "C");
                getModel().setValue("backflushfield", "A");
            }
        } else {
            if (changeIndex == currentSelectIndex) {
                this.getView().setEnable(Boolean.TRUE, "overissuecontrlfield");
                this.getView().setEnable(Boolean.TRUE, "issuemodefield");
                this.getView().setEnable(Boolean.TRUE, "backflushfield");
            }
        }

    }

    /**
     * 备料调拨选中状态 供需组织 供需库存状态启用
     *
     * @param changeIndex
     * @param currentSelectIndex
     */
    private void isstockallotChange(int changeIndex, int currentSelectIndex) {
        // For the displayed row, out org and out warehouse are editable only with stock allotment
        // on. Turning it off also locks the out location.
        Boolean isstockallot = (Boolean) this.getModel().getValue("isstockallot", changeIndex);

        Boolean isbomextend = (Boolean) getModel().getValue("isbomextend", changeIndex);
        if (changeIndex == currentSelectIndex) {
            if (isstockallot) {
                // 调出组织、调出仓库可编辑
                getView().setEnable(true, "outorgunitfield");
                getView().setEnable(true, "outwarehousefield");
            } else {
                // 不可编辑
                getView().setEnable(false, "outorgunitfield");
                getView().setEnable(false, "outwarehousefield");
                getView().setEnable(false, "outlocationfield");
            }
        }

        // With either flag null, no values are cleared.
        if (ObjectUtils.isEmpty(isstockallot) || ObjectUtils.isEmpty(isbomextend)) {
            return;
        }
        // A manually added row without stock allotment loses its out org, out warehouse and out
        // location. BOM-expanded rows keep theirs.
        if (!isbomextend && !isstockallot) {
            getModel().setValue("outorgunitid", null, changeIndex);
            getModel().setValue("outwarehouseid", null, changeIndex);
            getModel().setValue("outlocation", null, changeIndex);
            if (changeIndex == currentSelectIndex) {
                getModel().setValue("outorgunitfield", null);
                getModel().setValue("outwarehousefield", null);
                getModel().setValue("outlocationfield", null);
            }
        }
    }

    private void setDefault(int changeIndex, int currentSelectIndex, Object newObj) {
        if (newObj != null) {
            // Fills a new material's defaults; the master is taken from the production material
            // cache.
            DynamicObject material = (DynamicObject) newObj;
            DynamicObject materialinfo = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
            DynamicObject masterid = materialinfo.getDynamicObject("masterid");
            getModel().setValue("materielmasterid", masterid, changeIndex);

            QFilter filter = new QFilter("masterid", "=", masterid.getPkValue());
            filter.and(new QFilter("status", "=", "C"));
            filter.and(new QFilter("enable", "=", "1"));
            DynamicObject mtfOrg = (DynamicObject) this.getModel().getValue("org");
            // Without a bill org, only the master id is written and every other default is
            // skipped.
            if (mtfOrg == null) {
                return;
            }

            DynamicObject loadSingle = MaterialPlanQueryHelper.getDataCacheByMaterialID(masterid.getLong("id"),
                    mtfOrg.getLong("id"), null);

            String wastagerateformula = "B";
            DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontypeid");
            boolean considerLoss = false;
            if (tran != null) {
                considerLoss = tran.getBoolean("isconsiderloss");
            }
            // The wastage formula comes from the material's plan data for the bill org. With no
            // plan data it becomes "B" when the transaction type considers loss, and "" otherwise.
            if (loadSingle != null) {
                wastagerateformula = loadSingle.getString("wastagerateformula");
            } else {
                if (!considerLoss) {
                    wastagerateformula = "";
                }
            }
            this.getModel().setValue("wastagerateformula", wastagerateformula, changeIndex);
            // The guard is raised before the batch of row writes below, except for supplyorgid and
            // unissueqty, which pass anyway.
            this.getPageCache().put("isIgnoreChangeMftstock", "true");
            getModel().setValue("isbulkmaterial", materialinfo.get("isbulkmaterial"), changeIndex);
            getModel().setValue("isstockallot", materialinfo.get("isstockallot"), changeIndex);
            String modestring = MPDMMftGenStocksUtils.getIssuemode(materialinfo.get("issuemode"));
            getModel().setValue("issuemode", modestring, changeIndex);
            getModel().setValue("batchno", null, changeIndex);
            getModel().setValue("lot", null, changeIndex);
            getModel().setValue("isbackflush", materialinfo.get("isbackflush"), changeIndex);
            // 获取对应的生产工单分录
            String entityName = this.getModel().getDataEntityType().getName();
            DynamicObject orderEntry = null;
            if (!EntityNameUtils.getAllStockChangeName().contains(entityName)) {
                orderEntry = (DynamicObject) getModel().getValue("orderentryid");
            } else {
                orderEntry = (DynamicObject) getModel().getValue("entryorderentryid", changeIndex);
            }

            DynamicObject org = (DynamicObject) getModel().getValue("org");
            DynamicObject stockEntry = ((DynamicObject) getModel().getEntryRowEntity("stockentry", changeIndex));
            // CreateStockUtils fills warehouse and org values into the row object. Each value is
            // then written again through the model so that its change is seen by the grid.
            CreateStockUtils.getStockWareHouse(stockEntry, orderEntry, org, entityName);
            // 供货库存组织
            getModel().setValue("supplyorgid", stockEntry.get("supplyorgid"), changeIndex);
            getModel().setValue("warehouseid", stockEntry.get("warehouseid"), changeIndex);
            getModel().setValue("location", stockEntry.get("location"), changeIndex);

            getModel().setValue("outorgunitid", stockEntry.get("outorgunitid"), changeIndex);
            getModel().setValue("outwarehouseid", stockEntry.get("outwarehouseid"), changeIndex);
            getModel().setValue("outlocation", stockEntry.get("outlocation"), changeIndex);
            // 物料库存属性
            setMaterialInvInfo(changeIndex);
            // 非返修默认值为否

            DynamicObject product = (DynamicObject) getModel().getValue("productid");
            if (EntityNameUtils.getAllStockChangeName().contains(this.getModel().getDataEntityType().getName())) {
                product = (DynamicObject) getModel().getValue("productno", changeIndex);
            }

            // rework defaults to "false" and becomes "true" only when the production material's
            // key equals the product's key.
            getModel().setValue("rework", "false", changeIndex);
            if (material != null && product != null) {
                if (material.getPkValue().equals(product.getPkValue())) {
                    getModel().setValue("rework", "true", changeIndex);
                }
            }

            MPDMMftGenStocksUtils.setbackflush(materialinfo.get("isbackflush"), changeIndex, getModel(), this.getView(), true);

            // Default owner candidates are recalculated for the row's supply org.
            this.setSupplyorgfield("", changeIndex);
            // Panel copies are written only when the row is on display; the guard is raised again
            // first.
            if (changeIndex == currentSelectIndex) {
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                this.getModel().setValue("supplyorgfield", this.getModel().getValue("supplyorgid", changeIndex));
                this.getModel().setValue("isbulkmaterialfield", materialinfo.get("isbulkmaterial"));
                this.getModel().setValue("isstockallotfield", materialinfo.get("isstockallot"));
                this.getModel().setValue("warehousefield", getModel().getValue("warehouseid", changeIndex));
                lockLocationField(getModel().getValue("warehouseid", changeIndex), changeIndex);
                this.getModel().setValue("locationfield", getModel().getValue("location", changeIndex));
                this.getModel().setValue("outorgunitfield", getModel().getValue("outorgunitid", changeIndex));
                this.getModel().setValue("outwarehousefield", getModel().getValue("outwarehouseid", changeIndex));
                lockOutLocationField(getModel().getValue("outwarehouseid", changeIndex), changeIndex);
                this.getModel().setValue("outlocationfield", getModel().getValue("outlocation", changeIndex));
                this.getModel().setValue("issuemodefield", modestring);
                this.getModel().setValue("backflushfield", materialinfo.get("isbackflush"));
            }

        }
    }

    /**
     * 物料库存属性
     *
     * @param changeIndex
     */
    private void setMaterialInvInfo(int changeIndex) {
        // Inventory info is read for the material master in the row's supply org, which may be
        // null; a row without a material is left unchanged.
        DynamicObject mtfOrg = (DynamicObject) getModel().getValue("supplyorgid", changeIndex);
        DynamicObject materialMft = (DynamicObject) getModel().getValue("materialid", changeIndex);
        if (materialMft != null) {
            getModel().setValue("materielinv", MaterialInvInfoHelper.getMaterialInvInfo(mtfOrg, materialMft.getDynamicObject("masterid")), changeIndex);
        }
    }


    /**
     * 货主类型为业务单元时，带出可选的默认货主，无可选值时清空
     *
     * @param string
     * @param currentSelectIndex
     */
    private void setSupplyorgfield(String string, int currentSelectIndex) {
        // mode "mustinput" only toggles whether the owner is required. Any other mode also picks a
        // default owner, but only for owner type bos_org with a supply org: candidates are the
        // org's owners, plus the org itself when it is an accounting org. The first candidate
        // wins; no candidate clears the owner.
        int currentIndex = this.getSelectEntryRowIndex();
        String supplyfield = (String) this.getModel().getValue("supplymode", currentSelectIndex);
        FieldEdit s = this.getView().getControl("supplierfield");
        DynamicObject sypplyorgfield = (DynamicObject) this.getModel().getValue("supplyorgid", currentSelectIndex);
        if ("bos_org".equals(supplyfield)) {
            // The panel is touched only when a grid row is selected; the row at currentSelectIndex
            // is written regardless.
            if (currentIndex != -1) {
                s.setMustInput(true);
            }

            if (!"mustinput".equals(string)) {
                if (sypplyorgfield != null) {
                    ArrayList<Object> array = new ArrayList<Object>();
                    Long orgId = (Long) sypplyorgfield.getPkValue();
                    List<Object> ownerArray = MPDMMftGenStocksUtils.getOwners(orgId);
                    array.addAll(ownerArray);
                    if ((boolean) sypplyorgfield.get("fisaccounting")) {
                        array.add(sypplyorgfield.getPkValue());
                    }
                    if (!array.isEmpty()) {
                        if (currentIndex != -1) {
                            this.getModel().setValue("supplierfield", array.get(0));
                        }
                        this.getModel().setValue("supplierid", array.get(0), currentSelectIndex);
                    } else {
                        if (currentIndex != -1) {
                            this.getModel().setValue("supplierfield", null);
                        }
                        this.getModel().setValue("supplierid", null, currentSelectIndex);
                    }
                }
            }
        } else {
            if (currentIndex != -1) {
                s.setMustInput(false);
            }
        }
    }


    // 版本
    private void bomReVersionBeforeF7Select(BeforeF7SelectEvent e) {
        // The component is read without a row index, from the model's current row. The list is
        // limited to entries whose material id equals that component's master key.
        DynamicObject material = (DynamicObject) getModel().getValue("materialid");
        if (material == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入组件编码。", "ManufstockTplEdit_38", "bd-mpdm-formplugin"));
            e.setCancel(true);
            return;
        }
        String materialstr = material.getDynamicObject("masterid").getPkValue().toString();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters()
                .add(new QFilter("material.id", "=", Long.parseLong(materialstr)));
    }


    /**
     * 货主 供货仓储组织
     *
     * @param e
     */
    private void supplierFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Builds the same candidate list as setSupplyorgfield, from the panel fields, and
        // restricts the owner list to it. Other owner types, or no supply org, leave the list
        // unfiltered.
        String supplyfield = (String) this.getModel().getValue("supplymodefield");
        DynamicObject sypplyorgfield = (DynamicObject) this.getModel().getValue("supplyorgfield");
        if ("bos_org".equals(supplyfield)) {
            if (sypplyorgfield != null) {
                ArrayList<Object> array = new ArrayList<Object>();
                Long orgId = (Long) sypplyorgfield.getPkValue();
                List<Object> ownerArray = MPDMMftGenStocksUtils.getOwners(orgId);
                array.addAll(ownerArray);
                if ((boolean) sypplyorgfield.get("fisaccounting")) {
                    array.add(sypplyorgfield.get("id"));
                }
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "in", array));
            }
        }
    }

    private void supplyOrgFieldBeforeF7Select(BeforeF7SelectEvent e) {
        DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("org");
        if (supplyOrg != null) {
            // Offers the organisations that OrgUnitServiceHelper.getAllToOrg returns for the bill
            // org with the codes shown; without a bill org, the list is unfiltered.
            List<Long> idList = OrgUnitServiceHelper.getAllToOrg(
                    "04",
                    "05", Long.valueOf(supplyOrg.getPkValue().toString()),
                    true);
            // 添加自动过滤包含下级参数
            e.getFormShowParameter().setCustomParam("isIncludeAllSub", true);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", idList));
        }
    }

    /**
     * 仓位供货仓储仓位
     */
    private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Limits locations to the ones listed in the chosen warehouse's entryentity. The warehouse
        // is loaded in full because the panel value may not carry that collection.
        List<Object> locationList = new ArrayList<>();
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehousefield");
        if (warehouse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入供货仓库",
                    "ManufstockTplEdit_37", "bd-mpdm-formplugin"));
            e.setCancel(true);
            return;
        }
        warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < col.size(); i++) {
            DynamicObject obj = col.get(i);
            DynamicObject location = (DynamicObject) obj.get("location");
            if (location != null) {
                locationList.add(location.getPkValue());
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /***
     *
     * 供货仓库
     */
    private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Only warehouses of the supply org that WarehouseHelper returns as having finished
        // initialisation are offered, and null ids are skipped.
        DynamicObject org = (DynamicObject) this.getModel().getValue("supplyorgfield");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入供货库存组织",
                    "ManufstockTplEdit_30", "bd-mpdm-formplugin"));
            e.setCancel(true);
            return;
        }
        // 库存开始才可以查询
        Long[] warehouseids = WarehouseHelper.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
        List<Long> ids = new ArrayList<>();
        for (Long warehouseid : warehouseids) {
            if (warehouseid != null) {
                ids.add(warehouseid);
            }
        }
        if (!ids.isEmpty()) {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", ids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    /**
     * 调出仓位过滤
     */
    private void outlocationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Same rule as the supply location, applied to the out warehouse's location entries.
        List<Object> locationList = new ArrayList<>();
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("outwarehousefield");
        if (warehouse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入调出仓库",
                    "ManufstockTplEdit_31", "bd-mpdm-formplugin"));
            e.setCancel(true);
            return;
        }
        warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < col.size(); i++) {
            DynamicObject obj = col.get(i);
            DynamicObject location = (DynamicObject) obj.get("location");
            if (location != null) {
                locationList.add(location.getPkValue());
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /***
     *
     * 调出仓库
     *
     * @param e
     */
    private void outwareHouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Same rule as the supply warehouse, based on the out org; the empty case uses "=" on id
        // 0.
        DynamicObject org = (DynamicObject) this.getModel().getValue("outorgunitfield");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入调出组织",
                    "ManufstockTplEdit_32", "bd-mpdm-formplugin"));
            e.setCancel(true);
            return;
        }
        // 库存开始才可以查询
        Long[] warehouseids = WarehouseHelper.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
        List<Long> ids = new ArrayList<>();
        for (Long warehouseid : warehouseids) {
            if (warehouseid != null) {
                ids.add(warehouseid);
            }
        }
        if (!ids.isEmpty()) {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", ids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "batchno":
                IDataModel model = this.getModel();
                // Opens the lot list for the stockentry grid; the selection comes back in
                // closedCallBack.
                MftOrderSelectLotMain.showPageLotMainfileList(this, this.getView(), model, "stockentry");
                break;
            default:
                break;
        }
    }

    /**
     * 批号弹窗
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        String actionId = e.getActionId();
        // Only a map returned under action id mpdm_selectlot is applied, to the grid's current
        // row.
        if ("mpdm_selectlot".equals(actionId) && (returnData instanceof Map)) {
            IDataModel model = this.getModel();
            int rowIndex = model.getEntryCurrentRowIndex("stockentry");
            Map<String, Object> lotAttr = (Map<String, Object>) returnData;
            // The popup names which field receives the lot id. batchno is written first because
            // its change case clears lot; writing the lot id afterwards keeps it when that field
            // is lot.
            String lotidfield = (String) lotAttr.get("lotidfield");
            // 批号
            model.setValue("batchno", lotAttr.get("lotnumber"), rowIndex);
            // 批次主档
            model.setValue(lotidfield, lotAttr.get("lotid"), rowIndex);
        }
    }

    /**
     * 跳层
     *
     * @param rowIndex
     * @return
     */
    public boolean isJumpLevel(int rowIndex) {
        // -1 means no row, which never counts as jump-level; otherwise the row's flag must be
        // non-null for the unboxing.
        if (rowIndex == -1) {
            return false;
        }
        return (boolean) getModel().getValue("isjumplevel", rowIndex);
    }

    public boolean isJumpLevel(DynamicObject stockEntry) {
        return stockEntry.getBoolean("isjumplevel");
    }

    public void lockJumpLevelRowData() {
        String entityName = this.getModel().getDataEntityType().getName();
        // Locks every jump-level row. For om_mftstock and pom_mftstock it also sets each row's
        // parentseq to the seq of the row whose key equals pstockentryid.
        boolean setParentSeq = "om_mftstock".equalsIgnoreCase(entityName) || "pom_mftstock".equalsIgnoreCase(entityName);
        DynamicObjectCollection stockDymcol = (DynamicObjectCollection) this.getModel().getValue("stockentry");
        int size = stockDymcol.size();
        Map<Long, Integer> seqMap = new HashMap<>(size);
        boolean needLoop = false;
        Set<Integer> updateSeqSet = new HashSet<>(16);
        DataEntityPropertyCollection treeEntryProperties = stockDymcol.getDynamicObjectType().getProperties();
        IDataEntityProperty property = null;
        if (setParentSeq) {
            property = (IDataEntityProperty) treeEntryProperties.get("parentseq");
        }
        // beginInit/endInit wrap the writes, and the biz-changed bit of parentseq is cleared, so
        // these derived values are not treated as user changes.
        this.getModel().beginInit();
        for (int i = 0; i < size; i++) {
            DynamicObject stockEntry = (DynamicObject) stockDymcol.get(i);
            if (this.isJumpLevel(stockEntry)) {
                getView().setEnable(Boolean.FALSE, i, ManufstockTplHelper.entryLockfields);
                getView().setEnable(Boolean.FALSE, i, ManufstockTplHelper.entryfields);
                getView().setEnable(Boolean.FALSE, i, "batchno");
            }
            if (setParentSeq) {
                // Every row starts at parentseq 0, so a row without a parent keeps 0.
                stockEntry.set("parentseq", 0);
                Long stockId = (Long) stockEntry.getPkValue();
                Long parentStockId = stockEntry.getLong("pstockentryid");
                int seq = stockEntry.getInt("seq");
                seqMap.put(stockId, seq);
                if (parentStockId != null && !parentStockId.equals(0L)) {
                    // A parent above its child is resolved at once. For example, seq 1 with key 11
                    // and seq 2 with parent 11 gives row 2 parentseq 1. A parent further down sets
                    // needLoop.
                    if (seqMap.containsKey(parentStockId)) {
                        getModel().setValue("parentseq", seqMap.get(parentStockId), i);
                        updateSeqSet.add(i);
                        if (property != null) {
                            stockEntry.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                        }
                    } else {
                        needLoop = true;
                    }
                }
            }
        }
        // Second pass, with seqMap now complete. A child at seq 1 whose parent sits at seq 2 gets
        // parentseq 2 here.
        if (needLoop) {

            for (int i = 0; i < size; i++) {
                DynamicObject stockEntry = (DynamicObject) stockDymcol.get(i);
                Long parentStockId = stockEntry.getLong("pstockentryid");
                if (parentStockId != null && !parentStockId.equals(0L)) {
                    // add returns false for rows already set in the first pass, so they are not
                    // written twice.
                    if (updateSeqSet.add(i)) {
                        getModel().setValue("parentseq", seqMap.get(parentStockId), i);
                        if (property != null) {
                            stockEntry.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                        }
                    }
                }
            }
        }
        this.getModel().endInit();
        // Each written parentseq cell is refreshed in the grid after endInit.
        if (!updateSeqSet.isEmpty()) {
            for (int i : updateSeqSet) {
                this.getView().updateView("parentseq", i);
            }
        }
    }

}

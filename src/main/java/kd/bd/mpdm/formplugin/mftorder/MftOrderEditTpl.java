/*
 * Runs the edit form of manufacturing order bills whose products sit in the tree entry
 * "treeentryentity", where main rows can carry co-product and by-product rows beneath them. Field
 * edits arrive in propertyChanged, which copies header "entry*" mirror fields onto the selected
 * row and hands off to the propChange* helpers. Those helpers recompute units, quantities, yields,
 * BOMs and plan dates, and autoChangeCoproduct pushes a main row's values down to its child rows.
 * The page-cache flag "isIgnoreChangeListener" is the state these steps share: code sets it to
 * "true" before writing values itself and back to "false" afterwards, so propertyChanged ignores
 * those writes and cascades do not feed back into it. Operation hooks check or enrich options
 * before an operation runs and open follow-up forms after it; results come back through
 * closedCallBack and confirmCallBack, while the F7 hooks narrow each base-data picker.
 */
package kd.bd.mpdm.formplugin.mftorder;

import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.lotmain.MftOrderSelectLotMain;
import kd.bd.mpdm.business.mftorder.MftOrderModTimeUtils;
import kd.bd.mpdm.business.mftorder.MftOrderSetManuVersionHelper;
import kd.bd.mpdm.common.mftorder.utils.ConfigBomToStockUtils;
import kd.bd.mpdm.common.mftorder.utils.PlanScopeHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.commons.collections.CollectionUtils;
import java.util.ArrayList;
import java.util.HashMap;

import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.business.mftorder.validate.OrderSplitValidateService;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import java.util.HashSet;

import kd.bd.mpdm.business.mftorder.OrderBookDateService;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import com.alibaba.fastjson.JSON;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.query.helper.BomVersionQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bos.dataentity.RefObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import java.util.Arrays;

import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.common.mftorder.entity.ModTimeRowInfo;
import kd.bd.mpdm.common.query.mservice.helper.MsManuVersionQueryHelper;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.ShowFormHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * This is the bill plugin for the order edit form. Most of its work runs after form operations and
 * reads the tree entry "treeentryentity".
 * Bill edit plugin for the tree entry "treeentryentity". It locks fields on load and bind, guards
 * several operations before they run, and narrows the F7 lists for header and entry fields.
 * Edit-form plugin shared by manufacturing order bills. It keeps header "entry*" fields in step
 * with the selected tree entry row and derives BOM filters, units, yields and plan dates.
 * Tree-entry rows of type "C" are parents. Co-product and by-product rows hang under them through
 * pid = parent row id.
 * @Description 生产订单编辑页面插件模板：处理生产版本变更、表体行初始化、
 *              质检组织默认值、时间修改弹窗以及联副产品物料的批量查询。
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(MftOrderEditTpl.class);
	private static final String SUSPEND = "suspend";
	private static final String MASTERID = "masterid";
	/**
	 * Action id that closedCallBack treats as a lot-selection return; when the returned data is a
	 * map, its "lotnumber" and "lotid" entries are written to the entry's current row as batchno
	 * and lot.
	 */
	private static final String SELECTLOT = "mpdm_selectlot";
	/**
	 * Operation keys tested by isBizOperation. After one of them succeeds, afterDoOperation
	 * empties the header mirror, relocks its controls, updates and refreshes the view and clears
	 * the row cache, because the operation changed the bill on the server.
	 */
	private static Set<String> bizOp = Sets.newHashSet(
			new String[] { "keep", "cancel", "multransmit", "hold", "error", "transmit", "untransmit", "beginwork",
					"unbeginwork", "endwork", "unendwork", "hangup", "unhangup", "shut", "unshut", "calmaterial" });
	/**
	 *  头字段: the entry field names isHeadField accepts.
	 */
	private static final String[] HEADFIELDS = {"entryoutputoperation",  "entryauxproperty",  "entryinwardept",
                                             "entrywarehouse",  "entrylocation",  "entryiscontrolqty",
                                             "entryrcvinhighlimit",  "entryrcvinlowlimit",  "entryyieldrate"
	};

	/**
	 * Registers this plugin for row clicks, the batchno click and the F7 hooks. The tree grid,
	 * entrylocation, unit, entrywarehouse, material and processroute controls are used without a
	 * null check, so every form that uses this plugin needs them. The remaining controls are
	 * registered only when the layout has them.
	 */
	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		EntryGrid entryGrid = this.getControl("treeentryentity");
		entryGrid.addRowClickListener(this);
		BasedataEdit otherLocation = this.getControl("entrylocation");
		otherLocation.addBeforeF7SelectListener(this);
		BasedataEdit unit = this.getControl("unit");
		unit.addBeforeF7SelectListener(this);
		// batchno is handled as a clickable field; click() opens the lot list for the current tree
		// row, and the SELECTLOT branch in closedCallBack writes back the lot that was picked.
		addClickListeners(new String[] { "batchno" });//关联批号

		BasedataEdit otherwarehouse = this.getControl("entrywarehouse");
		otherwarehouse.addBeforeF7SelectListener(this);
		BasedataEdit material = this.getControl("material");
		material.addBeforeF7SelectListener(this);
		BasedataEdit processroute = this.getControl("processroute");
		processroute.addBeforeF7SelectListener(this);
		/*添加切换工艺路线*/
		BasedataEdit routereplace = this.getControl("routereplace");
		if (routereplace != null){
			routereplace.addBeforeF7SelectListener(this);
		}

		BasedataEdit manuversion = this.getControl("manuversion");
		if (manuversion != null) {
			manuversion.addBeforeF7SelectListener(this);
		}

		BasedataEdit producedept = this.getControl("producedept");
		if (producedept != null) {
			producedept.addBeforeF7SelectListener(this);
		}

		BasedataEdit org = this.getControl("org");
		if (org != null) {
			org.addBeforeF7SelectListener(this);
		}

		BasedataEdit entryinwardept = this.getControl("entryinwardept");
		if (entryinwardept != null) {
			entryinwardept.addBeforeF7SelectListener(this);
		}

		BasedataEdit entryopration = this.getControl("entryoutputoperation");
		if (entryopration != null) {
			entryopration.addBeforeF7SelectListener(this);
		}

		BasedataEdit configuredcode = this.getControl("configuredcode");
		if (configuredcode != null) {
			configuredcode.addBeforeF7SelectListener(this);
		}

		BasedataEdit tracknumber=this.getControl("tracknumber");
		if (tracknumber!=null) {
			tracknumber.addBeforeF7SelectListener(this);
		}
		BasedataEdit bom =this.getControl("bomid");
		if(bom!=null) {
			bom.addBeforeF7SelectListener(this);
		}
		BasedataEdit qualityorg =this.getControl("qualityorg");
		if(qualityorg!=null) {
			qualityorg.addBeforeF7SelectListener(this);
		}
	}

	/**
	 * Only the batchno key does anything; clicks from any other registered control fall through to
	 * the empty default branch.
	 */
	@Override
	public void click(EventObject evt) {
		// 获取事件源
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
		case "batchno":
			IDataModel model = this.getModel();
  		    // The lot list is given this plugin, the view, the model and the tree entry key, so
  		    // the chosen lot can be applied to a tree row.
  		    MftOrderSelectLotMain.showPageLotMainfileList(this,this.getView(),model,"treeentryentity");
			break;
		default:
			break;
		}

	}

	/**
	 * Handles two kinds of child-form return. A lot selection updates the current row. The three
	 * time dialogs (close time, transmit time, book date) turn the returned map into a time string
	 * and start the matching server operation. That operation also gets the row list cached when
	 * the dialog was opened, so those dialogs only work when this page opened them.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		Object returnData = e.getReturnData();
		String actionId = e.getActionId();
		if (SELECTLOT.equals(actionId)
				&& (returnData instanceof Map)) {

			IDataModel model = this.getModel();
			// Writes to the entry's current row index, not to the grid's first selected row; the
			// two usually agree after the click that opened the list.
			int rowIndex = model.getEntryCurrentRowIndex("treeentryentity");
			Map<String,Object> lotAttr = (Map<String,Object>)returnData;
			model.setValue("batchno", lotAttr.get("lotnumber"), rowIndex);
			model.setItemValueByID("lot", lotAttr.get("lotid"),rowIndex);
		}

		//表头修改日期
		if(null != e.getReturnData() && ("modCloseTime".equals(e.getActionId()) || "modTransmitTime".equals(e.getActionId()) || "modBookDate".equals(e.getActionId()))){
			// The same return map feeds both the time string and, for book dates, the modtype
			// switch below.
			Map<String, Object> returnDataMap = (Map<String, Object>) e.getReturnData();
			String timeStr = MftOrderModTimeUtils.closedCallBackInvokeParams(returnDataMap);
			OperateOption submitOption = OperateOption.create();
			// Row list that modclosetime, modtransmittime or modBookDate put in the page cache
			// before opening the dialog; it goes into the option so the server operation knows
			// which bill rows to change.
			String jsonString = this.getPageCache().get("billAndSelectRowMapList");
			submitOption.setVariableValue("modCloseTimeOp", timeStr);
			submitOption.setVariableValue("billAndSelectRowMapList",jsonString);
			if("modCloseTime".equals(e.getActionId())){
				this.getView().invokeOperation("modCloseTimeOp", submitOption);
			}else if("modTransmitTime".equals(e.getActionId())){
				this.getView().invokeOperation("modTransmitTimeOp", submitOption);
			}else if("modBookDate".equals(e.getActionId())){
				// For the book-date dialog the returned modtype picks the operation: "A" runs
				// modbeginbookdateOp and "B" runs modclosebookdateOp. A missing modtype, or any
				// other value, runs nothing.
				Object  modTypeObj = returnDataMap.get("modtype");
				if(null != modTypeObj){
					String modType = String.valueOf(modTypeObj);
					switch (modType){
						case "A":
							this.getView().invokeOperation("modbeginbookdateOp", submitOption);
							break;
						case "B":
							this.getView().invokeOperation("modclosebookdateOp", submitOption);
							break;
					}
				}
			}
		}
	}

	/**
	 * Gives every tree row whose id is 0 a new id before the data is bound. Ids are generated in
	 * one batch sized to the row count, and row i takes genLongIds[i]. For example, with three
	 * rows where only row 1 has id 0, three ids are generated and row 1 takes the second. Real ids
	 * are needed because autoChangeCoproduct and getParentRowIndex match child rows to main rows
	 * by comparing pid with the main row's id.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		ORM orm = ORM.create();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// 分录对象列表
		DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("treeentryentity");
		String entityName = dataEntity.getDataEntityType().getName();
		long[] genLongIds = orm.genLongIds(entityName + ".treeentryentity", dynamicObjectCollection.size());
		for (int i = 0; i < dynamicObjectCollection.size(); i++) {
			DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(i);
			Long rowid = dynamicObject.getLong("id");
			if (rowid == 0) {
				dynamicObject.set("id", genLongIds[i]);
			}
		}

		// The base class binds only after the ids are set, so the bound rows already carry them.
		super.beforeBindData(e);
	}

	/**
	 * Central change handler. It returns at once while isIgnoreChangeListener is "true", which is
	 * how writes made by this class under that flag stay invisible here. The field checks are
	 * separate ifs rather than else-ifs, so one change can match only its own branch while every
	 * branch runs in the same pass. The last line lowers the flag again, which also resets it for
	 * the branches that raise it to revert a value.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 逻辑修改中
		if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
			return;
		}
		String propertyName = e.getProperty().getName();

		if ("transactiontype".equals(propertyName)) {
			// transactiontype is handled before the selection check, so it reacts even when no
			// tree row is selected; only the first ChangeData of the change set is used.
			propChangeTransactionType(e.getChangeSet()[0]);
		}
		EntryGrid entryGrid = this.getControl("treeentryentity");
		// Every later branch works on a row, so with nothing selected in the grid no other field
		// reacts to the change.
		if (entryGrid.getSelectRows().length == 0) {
			return;
		}

		// For row fields, the row comes from the change itself; header mirror fields replace it
		// with the first selected row below.
		ChangeData cd = e.getChangeSet()[0];
		int rowIndex = cd.getRowIndex();
		if (isHeadField(propertyName)) {
			rowIndex = entryGrid.getSelectRows()[0];
			// 取不到返回
			if (rowIndex == -1) {
				return;
			}
		}

		// Marks the bill as edited. beforeClosed reads this flag to decide whether to ask about
		// unsaved data before the page closes.
		this.getPageCache().put("checkDataChange", "true");
		Object newValue = cd.getNewValue();
		Object oldValue = cd.getOldValue();

		// A new BOM expansion time is first checked against the BOM version and copied to child
		// rows; then MftOrderSetManuVersionHelper.propChangeFieldsSet refreshes the same row, as
		// it also does after qty, material, workcenter and configuredcode changes.
		if ("expendbomtime".equals(propertyName)) {
			propChangeExpandBOMTime(cd);
			MftOrderSetManuVersionHelper propHelper = new MftOrderSetManuVersionHelper();
			propHelper.propChangeFieldsSet(this.getModel(), rowIndex);
		}

		// propChangeQty recomputes bounds, mirrors, yield, child quantities and plan quantity
		// under the listener flag before the version helper runs on the row.
		if ("qty".equals(propertyName)) {

			// 设置关联字段的值
			propChangeQty(cd);
			MftOrderSetManuVersionHelper propHelper = new MftOrderSetManuVersionHelper();
			propHelper.propChangeFieldsSet(this.getModel(), rowIndex);
		}

		if ("baseqty".equals(propertyName)) {

			// 设置关联字段的值
			propChangeBaseQty(cd);
		}

		if ("auxptyqty".equals(propertyName)) {
			// 设置关联字段的值
			propChangeAuxptQty(cd);
		}

		// The header copy of the auxiliary property goes to the row. The BOM is queried again only
		// when both the old and new values exist and their ids differ, so setting it for the first
		// time or clearing it does not start a BOM lookup.
		if ("entryauxproperty".equals(propertyName)) {
			getModel().setValue("auxproperty", newValue, rowIndex);
			// 辅助属性变化时重新查询BOM
			if (null != newValue && null != oldValue && !((DynamicObject) newValue).getString("id").equals(((DynamicObject) oldValue).getString("id"))) {
				queryBomAndSet(rowIndex);

			}

		}

		// A new inbound org on the header is stored on the row, and the header warehouse is
		// cleared, because the entrywarehouse F7 lists only warehouses of that org.
		if ("entryinwardept".equals(propertyName)) {
			getModel().setValue("inwardept", newValue, rowIndex);
			// entrywarehouse is a header field, so no row index is passed.
			getModel().setValue("entrywarehouse", null);

		}

		if ("entrywarehouse".equals(propertyName)) {
			// When plan scope is in use, the header warehouse is not copied to the row and the
			// location field keeps its enable state.
			boolean usePlanscope = PlanScopeHelper.isUsePlanscope();
			if (!usePlanscope) {
				getModel().setValue("warehouse", newValue, rowIndex);
				getModel().setValue("entrylocation", null);
				// 仓库打开仓位时仓位才可编辑
				if (null != newValue) {
					// The cached warehouse record decides whether locations can be picked:
					// entrylocation is enabled only when the warehouse has isopenlocation set.
					// Clearing the warehouse skips this block, so the location enable state stays
					// as it was while the location value itself has already been cleared.
					long warehouseId = (Long) ((DynamicObject) newValue).getPkValue();
					DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
					boolean isopenlocation = warehouse.getBoolean("isopenlocation");
					if (isopenlocation) {
						getView().setEnable(Boolean.TRUE, new String[] { "entrylocation" });
					} else {
						getView().setEnable(Boolean.FALSE, new String[] { "entrylocation" });
					}
				}
			}

		}

		if ("entrylocation".equals(propertyName)) {

			getModel().setValue("location", newValue, rowIndex);

		}

		if ("entryiscontrolqty".equals(propertyName)) {
			// 控制入库数量
			getModel().setValue("iscontrolqty", newValue, rowIndex);
			// Turning control on lets the user edit both percentage limits and fills them, on the
			// row and on the header copy, from the material's manufacturing info.
			if (Boolean.TRUE.equals(newValue)) {

				// 允许编辑
				getView().setEnable(Boolean.TRUE, new String[] { "entryrcvinhighlimit", "entryrcvinlowlimit" });

				// 生产订单物料认证表取认证信息
				DynamicObject material = (DynamicObject) getModel().getValue("material");
				if (material == null) {
					return;
				}
				// The manufacturing-info record of the row material supplies the default maximum
				// and minimum receive percentages.
				DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
				// 取扩展信息“最大入库百分比”
				getModel().setValue("rcvinhighlimit", mftmaterial.get("rcvinhighlimit"), rowIndex);
				getModel().setValue("entryrcvinhighlimit", mftmaterial.get("rcvinhighlimit"));
				// 取扩展信息“最小入库百分比”
				getModel().setValue("rcvinlowlimit", mftmaterial.get("rcvinlowlimit"), rowIndex);
				getModel().setValue("entryrcvinlowlimit", mftmaterial.get("rcvinlowlimit"));

				// 重新根据入库上下限计算
				calHighQty(rowIndex);
				// calHighQty and calLowQty then turn the percentages into inbound quantity bounds
				// on both the header and the row.
				calLowQty(rowIndex);

			} else {
				// 逻辑修改中
				getPageCache().put("isIgnoreChangeListener", "true");
				// 不允许编辑
				getView().setEnable(Boolean.FALSE,
						new String[] { "entryinwarmax", "entryinwarmin", "entryrcvinhighlimit", "entryrcvinlowlimit" });
				// 最大允许入库数量  最小允许入库数量   默认基本入库量
				BigDecimal baseqty = (BigDecimal) getModel().getValue("baseqty", rowIndex);
				getModel().setValue("entryinwarmax", baseqty);
				getModel().setValue("entryinwarmin", baseqty);
				getModel().setValue("entryrcvinhighlimit", null);
				getModel().setValue("entryrcvinlowlimit", null);

				getModel().setValue("inwarmax", baseqty);
				getModel().setValue("inwarmin", baseqty);
				getModel().setValue("rcvinhighlimit", null);
				getModel().setValue("rcvinlowlimit", null);
				// 逻辑修改中
				getPageCache().put("isIgnoreChangeListener", "false");
			}

		}

		if ("entryrcvinhighlimit".equals(propertyName)) {
			// 校验最大入库百分比，不通过则恢复原值
			boolean result = calHighQty(rowIndex);
			if (!result) {
				// the revert is not handled again (the flag is lowered at the end of propertyChanged)
				getPageCache().put("isIgnoreChangeListener", "true");
				getModel().setValue("entryrcvinhighlimit", oldValue);
				getModel().setValue("rcvinhighlimit", oldValue, rowIndex);
			} else {
				getModel().setValue("rcvinhighlimit", newValue, rowIndex);
			}
		}

		if ("entryrcvinlowlimit".equals(propertyName)) {
			// 校验最小入库百分比，不通过则恢复原值
			boolean result = calLowQty(rowIndex);
			if (!result) {
				// the revert is not handled again (the flag is lowered at the end of propertyChanged)
				getPageCache().put("isIgnoreChangeListener", "true");
				getModel().setValue("entryrcvinlowlimit", oldValue);
				getModel().setValue("rcvinlowlimit", oldValue, rowIndex);
			} else {
				getModel().setValue("rcvinlowlimit", newValue, rowIndex);
			}
		}

        // The output operation edited on the header is stored on the selected row.
        if ("entryoutputoperation".equals(propertyName)) {
            getModel().setValue("outputoperation", newValue, rowIndex);

        }

        // The material is cleared first because the material F7 depends on product type. Main rows
        // ("C") take a process route but no output operation; other rows lose the route and may
        // pick an output operation. The route lock is per row, while the output operation lock is
        // on the header field.
        if ("producttype".equals(propertyName)) {
        	//切换类型时清空物料
			getModel().setValue("material", null, rowIndex);
            if ("C".equals(newValue.toString())) {
                getModel().setValue("entryoutputoperation", null);
                getView().setEnable(Boolean.FALSE, new String[]{"entryoutputoperation"});
                getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"processroute"});
            } else {
                getModel().setValue("processroute", null, rowIndex);
                getView().setEnable(Boolean.TRUE, new String[]{"entryoutputoperation"});
                getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"processroute"});
            }
        }

        // propChangeMaterial does most of the defaulting; the version helper runs afterwards so it
        // sees the new unit, route and BOM of the row.
        if ("material".equals(propertyName)) {
        	propChangeMaterial(cd);

        	MftOrderSetManuVersionHelper propHelper = new MftOrderSetManuVersionHelper();
			propHelper.propChangeFieldsSet(this.getModel(), rowIndex);
        }

		// propChangeBOM refreshes auxiliary property, configured code and yield, then rebuilds the
		// row's co-product rows.
		if ("bomid".equals(propertyName)) {
			propChangeBOM(cd);
        }

		if ("unit".equals(propertyName)) {
        	propChangeUnit(cd);
        }

        // Clearing the process route also clears the alternative route, which belongs to a route.
        if (newValue == null && "processroute".equals(propertyName)) {

        	getModel().setValue("routereplace", null, rowIndex);

		}

		// A new plan start is copied to child rows first; calPlanEndTime then writes the row's
		// plan end, and because that write is made with the listener flag down, the planendtime
		// branch below handles it and copies it to the child rows too.
		if ("planbegintime".equals(propertyName)) {
			autoChangeCoproduct(rowIndex,"planbegintime");
			calPlanEndTime(rowIndex);
		}

		//计划范围
		if ("planscope".equals(propertyName)) {
			autoChangeCoproduct(rowIndex,propertyName);
		}

		//供应规则
		if ("supplyrule".equals(propertyName)) {
			autoChangeCoproduct(rowIndex,propertyName);
		}

		// A cleared work center returns here at once; a new one is copied to child rows and the
		// version helper refreshes the fields that depend on it.
		if ("workcenter".equals(propertyName)) {
			if(newValue == null){
				return;
			}
			autoChangeCoproduct(rowIndex,"workcenter");
			MftOrderSetManuVersionHelper propHelper = new MftOrderSetManuVersionHelper();
			propHelper.propChangeFieldsSet(this.getModel(), rowIndex);


			Object mObj=this.getModel().getValue("manuversion", rowIndex);
			Object  cObj=this.getModel().getValue("workcenter", rowIndex);
			Long manuCenterId= (long) 0;
			Long centerId=(long) 0;
			if (mObj!=null) {
				 manuCenterId=(Long) ((DynamicObject)this.getModel().getValue("manuversion", rowIndex)).get("workcenter.id");
			}
			if (cObj!=null) {
				centerId =(Long) ((DynamicObject)this.getModel().getValue("workcenter", rowIndex)).get("id");
			}
		}

		if ("planendtime".equals(propertyName)) {
			autoChangeCoproduct(rowIndex,"planendtime");
		}

		// A chosen route is reloaded from cache to read its alternative-route setting, which then
		// becomes the row's routereplace, or empty when the route has none.
		if ("processroute".equals(propertyName)) {
			autoChangeCoproduct(rowIndex,"processroute");
			if (null!=newValue) {
				DynamicObject route = (DynamicObject) newValue;
				if (route != null) {
					route = MsProcessRouteQueryHelper.getDataCacheByID(route.getPkValue());
				}
				getModel().setValue("routereplace", route.get("routereplace"), rowIndex);
			}
		}
		/*添加切换工艺路线*/
		if ("routereplace".equals(propertyName)) {
			autoChangeCoproduct(rowIndex,"routereplace");
		}

		if ("producedept".equals(propertyName)) {
			autoChangeCoproduct(rowIndex,"producedept");
		}
		//标识号自动维护到子行字段
		if ("tracknumber".equals(propertyName)) {
			autoChangeCoproduct(rowIndex,"tracknumber");
		}

		//默认入库部门自动维护到子行字段
		if ("inwardept".equals(propertyName)) {
			autoChangeCoproduct(rowIndex,"inwardept");

			//设置子行字段值同时获取物料的物料库存信息
			setMaterialInvInfo(rowIndex);
		}

		//客户订单编号自动维护到子行字段
		if ("srcbillno".equals(propertyName)) {
			autoChangeCoproduct(rowIndex,"srcbillno");
		}

		// The yield typed on the header goes to the row. If it is above zero,
		// setOhterEntryYieldrate recomputes estimated scrap from it: a yield of 0.95 on qty 200
		// gives estscrapqty 10.
		if ("entryyieldrate".equals(propertyName)) {

			getModel().setValue("yieldrate", newValue,rowIndex);
			setOhterEntryYieldrate(rowIndex,false);
		}

		if("manuversion".equals(propertyName)) {
			propChangeManuVersion(cd);
		}

		// The version helper refreshes the row first, then propChangeConfigCode may clear a BOM
		// whose configured code no longer matches the new one.
		if ("configuredcode".equals(propertyName)) {
			MftOrderSetManuVersionHelper propHelper = new MftOrderSetManuVersionHelper();
			propHelper.propChangeFieldsSet(this.getModel(), rowIndex);


			Object mObj=this.getModel().getValue("manuversion", rowIndex);
			Object  cObj=this.getModel().getValue("configuredcode", rowIndex);
			Long manuCenterId= (long) 0;
			Long centerId=(long) 0;
			ChangeData[] changeSet = e.getChangeSet();
			if (cObj!=null) {
				centerId =(Long) ((DynamicObject)this.getModel().getValue("configuredcode", rowIndex)).get("id");
			}
			propChangeConfigCode(newValue,rowIndex);

		}


		// Status "D" makes the page read-only with only refresh shown, "A" restores editing; other
		// statuses leave the controls as they are.
		if ("billstatus".equals(propertyName)) {
			setEnableViseble(e.getChangeSet()[0].getNewValue());
		}

		// Typed batch numbers lose full-width spaces (U+3000) and outer blanks, and the linked lot
		// is cleared because a typed number is not tied to a selected lot. These writes run under
		// the flag so they do not come back into this branch.
		if ("batchno".equals(propertyName)) {
			//逻辑修改中
			this.getPageCache().put("isIgnoreChangeListener", "true");
			DynamicObject dynamicObject = getModel().getEntryRowEntity("treeentryentity", rowIndex);
			String lotnumber = dynamicObject.getString("batchno");
			if(lotnumber!=null){
				lotnumber = lotnumber.replaceAll("\u3000", "").trim();
				getModel().setValue("batchno", lotnumber, rowIndex);
			}
			getModel().setValue("lot", null, rowIndex);
			//逻辑修改中
			this.getPageCache().put("isIgnoreChangeListener", "false");
		}
		if ("qualityorg".equals(propertyName)) {
			propChangeQualityorg(cd);
		}
		if ("bdproject".equals(propertyName)) {
			autoChangeCoproduct(rowIndex,"bdproject");
		}
		//逻辑修改中
		this.getPageCache().put("isIgnoreChangeListener", "false");

	}

	/**
	 * Keeps the row BOM consistent with the configured code. A super BOM, as judged by
	 * ConfigBomToStockUtils, is kept whatever code is chosen. An ordinary BOM is cleared when it
	 * has no configured code of its own, or when the new code's id differs from the BOM's code.
	 * Clearing the configured code (newValue null) keeps a BOM that has one.
	 */
	private void propChangeConfigCode(Object newValue, int rowIndex) {
		DynamicObject dynamicObject = getModel().getEntryRowEntity("treeentryentity", rowIndex);
		DynamicObject bom =dynamicObject.getDynamicObject("bomid");
		if(null==bom) {
			return;
		}
		boolean issuperBom=ConfigBomToStockUtils.chkIsSuperBomType(bom);//判断是否超级BOM
		if(issuperBom) {
			return;
		}
		//非超级bom
		DynamicObject configuredcode = bom.getDynamicObject("configuredcode");
		if(null==configuredcode) {//如果配置型号没有赋值
			getModel().setValue("bomid", null,rowIndex);
			return;
		}
		if(null==newValue) {
			return;
		}
		Object newPkvalue=((DynamicObject)newValue).getPkValue();
		// Both ids are compared as Long, for example code 7 on the BOM and new code 8 clear bomid,
		// while 7 and 7 keep it.
		if(!((Long)newPkvalue).equals((Long)configuredcode.getPkValue())) {
			getModel().setValue("bomid", null,rowIndex);
		}

	}


	/**
	 * Switches panels and toolbar buttons by bill status: "D" disables the content and page
	 * panels, hides delete, save and submit and shows refresh, while "A" enables the panels, shows
	 * save and submit and hides refresh. Other values change nothing.
	 */
	private void setEnableViseble(Object val) {
		if("D".equals(val)) {
			getView().setEnable(Boolean.FALSE,new String[]{"contentpanelflex","pagepanel"} );
			getView().setVisible(Boolean.FALSE,new String[]{"bar_del","bar_save","bar_submit"} );
			getView().setVisible(Boolean.TRUE,new String[]{"bar_refresh"});
		}
		if ("A".equals(val)) {
			getView().setEnable(Boolean.TRUE,new String[]{"contentpanelflex","pagepanel"});
			getView().setVisible(Boolean.TRUE,new String[]{"bar_save","bar_submit"});
			getView().setVisible(Boolean.FALSE,new String[]{"bar_refresh"});
		}

	}

    /*
     * 变更生产事务类型
     */
    private void propChangeTransactionType(ChangeData cd) {
        // Writes the name of the linked business type to biztype. It refuses a transaction type
        // whose materials are expanded by BOM ("A") but that lists no BOM types. When the allowed
        // BOM types change, it clears row BOMs of types that are no longer allowed. A cleared
        // transaction type only clears biztype.
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        DynamicObject transactiontype = (DynamicObject) newValue;
        String stockmaterials;
        if (transactiontype != null) {
            long transId = (Long) transactiontype.getPkValue();
            // The transaction type is reloaded from cache by id to read its business type, BOM
            // types, stockmaterials and name.
            transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
            DynamicObject bizType = (DynamicObject) transactiontype.get("transactiontype");
            String bizTypeName = "";
            if (bizType != null) {
                bizTypeName = bizType.getString("name");
            }
            // 赋值到业务类型
            this.getModel().setValue("biztype", bizTypeName);
            DynamicObjectCollection newbomtype = transactiontype.getDynamicObjectCollection("bomtypes");
            stockmaterials = transactiontype.getString("stockmaterials");
            
            // 用料清单按BOM展开时BOM类型不能为空，否则恢复原事务类型并退出
            if (CollectionUtils.isEmpty(newbomtype) && "A".equals(stockmaterials)) {
                this.getView().showTipNotification(
                        String.format(
                                ResManager.loadKDString("生产事务类型 %1$s 的用料清单为按BOM展开，BOM类型不能为空",
                                        "MftOrderEditTpl_57", "bd-mpdm-formplugin", new Object[0]),
                                transactiontype.getString("name")));
                // 恢复生产事务类型
                this.getPageCache().put("isIgnoreChangeListener", "true");
                this.getModel().setValue("transactiontype", oldValue);
                this.getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
            
            // BOMs are checked only when an old type existed and the BOM-type lists differ: one is
            // empty and the other is not, or some old type is missing from the new list. A new
            // list that only adds types keeps the existing BOMs, since compareBomtypes only asks
            // whether old is inside new.
            if (oldValue != null) {
                DynamicObjectCollection oldbomtype = ((DynamicObject) oldValue)
                        .getDynamicObjectCollection("bomtypes");
                if ((CollectionUtils.isEmpty(oldbomtype) && CollectionUtils.isNotEmpty(newbomtype))
                        || (CollectionUtils.isNotEmpty(oldbomtype) && CollectionUtils.isEmpty(newbomtype))
                        || (CollectionUtils.isNotEmpty(oldbomtype)
                        && CollectionUtils.isNotEmpty(newbomtype)
                        && !compareBomtypes(oldbomtype, newbomtype))) {
                    // clearEntryBOM keeps only BOMs whose type is in the new list, so when the new
                    // list is empty every row BOM is cleared.
                    clearEntryBOM(newbomtype);
                }
            }
        } else {
            // 赋值到业务类型
            this.getModel().setValue("biztype", null);
        }
    }

    // 判断原BOM类型是否都包含在新BOM类型中
    private boolean compareBomtypes(DynamicObjectCollection oldbomtypes, DynamicObjectCollection newbomtypes) {
        // The new type ids are read from the multi-select rows, then each old row's fbasedataid_id
        // must be among them. For example, old {1,2} against new {1,2,3} gives true, while old
        // {1,4} gives false when it reaches 4. An empty old list gives true.
        List<Long> newBomtypePks = MulBaseDataUtils.getPkValuesByMulData(newbomtypes);
        for (DynamicObject oldBomType : oldbomtypes) {
            if (!newBomtypePks.contains(oldBomType.getLong("fbasedataid_id"))) {
                return false;
            }
        }
        return true;
    }

    /*
     * 变更展BOM时间
     */
    private void propChangeExpandBOMTime(ChangeData cd) {
        // Checks a new expansion time against the version window of the row BOM: earlier than
        // effectdate, or equal to or after invaliddate, is refused with a tip and oldValue is
        // restored. With no BOM, no new value or no BOM version, the method returns before any
        // check and before child rows are updated.
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        int rowIndex = cd.getRowIndex();
        DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
        if (bom == null || newValue == null) {
            return;
        }
        bom = MsBomQueryHelper.getDataCacheByID(bom.getPkValue());
        DynamicObject bomversion = (DynamicObject) bom.get("version");
        if (bomversion != null) {
            bomversion = BusinessDataServiceHelper.loadSingleFromCache(bomversion.getPkValue(),
                    "bd_bomversion");
        } else {
            return;
        }
        Date effectdate = bomversion.getDate("effectdate");
        Date invaliddate = bomversion.getDate("invaliddate");
        Date expendbomtime = (Date) newValue;

        if (expendbomtime.compareTo(effectdate) < 0 || expendbomtime.compareTo(invaliddate) >= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("展BOM时间修改后不在BOM有效期内，请重新修改",
                    "MftOrderEditTpl_1", "bd-mpdm-formplugin", new Object[0]));
            // The revert is written with the listener flag down, so propertyChanged treats the
            // restored time as a new change of its own.
            this.getModel().setValue("expendbomtime", oldValue, rowIndex);
        }
        // Child rows receive the row's current expansion time, which after a refusal is the
        // restored value.
        autoChangeCoproduct(rowIndex, "expendbomtime");
    }

    /*
     * 变更物料
     */
    private void propChangeMaterial(ChangeData cd) {
        // Returns at once when the header has no transaction type. A material that differs from
        // the old one first resets yield, scrap, manufacturing version, route, unit, configured
        // code and track number. The new material's manufacturing info then fills the unit,
        // department, receive and report limits, inventory info, route, BOM, yield, plan end,
        // inspection flag and quantities. Clearing the material clears the related row and header
        // fields instead.
        Object newValue = cd.getNewValue();
        Object oldValue = cd.getOldValue();
        int rowIndex = cd.getRowIndex();
        Object otransactype = this.getModel().getValue("transactiontype");
        if (otransactype == null)
            return;
        DynamicObject material = (DynamicObject) newValue,
                oldmaterial = (DynamicObject) oldValue;
        if (material != null) {
            if (oldmaterial == null || !material.getPkValue().equals(oldmaterial.getPkValue())) {
                this.getModel().setValue("entryyieldrate", null);
                this.getModel().setValue("yieldrate", Integer.valueOf(0), rowIndex);
                this.getModel().setValue("estscrapqty", Integer.valueOf(0), rowIndex);
                this.getModel().setValue("entryestscrapqty", null);
                this.getModel().setValue("manuversion", null, rowIndex);
                this.getModel().setValue("processroute", null, rowIndex);
                this.getModel().setValue("unit", null, rowIndex);
                this.getModel().setValue("configuredcode", null, rowIndex);
                this.getModel().setValue("tracknumber", null, rowIndex);
            }

            DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
            long deptId = dept == null ? 0L : (Long) dept.getPkValue();
            // The manufacturing-info record, not the selected object, is the source for every
            // default below.
            DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
            this.getModel().setValue("entrymaterial", material);
            // The material variable is reused: first it is the manufacturing record's master,
            // stored as materielmasterid, then the full material record that decides the
            // auxiliary-property lock.
            material = (DynamicObject) mftmaterial.get("masterid");
            this.getModel().setValue("materielmasterid", material, rowIndex);
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            setAuxpropLock(material);

            this.getModel().setValue("unit", mftmaterial.get("mftunit"), rowIndex);
            // 处理生产部门字段
            Object pid = this.getModel().getValue("pid", rowIndex);
            if (pid == null || Long.parseLong(pid.toString()) == 0) {
                this.getModel().setValue("producedept", mftmaterial.get("departmentorgid"), rowIndex);
            } else {
                DynamicObjectCollection entryEntity = this.getModel()
                        .getEntryEntity("treeentryentity");
                for (DynamicObject entryObj : entryEntity) {
                    Long id = entryObj.getLong("id");
                    if (pid.equals(id)) {
                        Object deparOrg = this.getModel().getValue("producedept",
                                entryObj.getInt("seq") - 1);
                        this.getModel().setValue("producedept", deparOrg, rowIndex);
                        break;
                    }
                }
            }
            this.getModel().setValue("iscontrolqty", mftmaterial.get("isstoragelimit"), rowIndex);
            this.getModel().setValue("entryiscontrolqty", mftmaterial.get("isstoragelimit"));
            this.getModel().setValue("rcvinhighlimit", mftmaterial.get("rcvinhighlimit"), rowIndex);
            this.getModel().setValue("entryrcvinhighlimit", mftmaterial.get("rcvinhighlimit"));
            this.getModel().setValue("rcvinlowlimit", mftmaterial.get("rcvinlowlimit"), rowIndex);
            this.getModel().setValue("entryrcvinlowlimit", mftmaterial.get("rcvinlowlimit"));
            this.getModel().setValue("isconreportqty", mftmaterial.get("isreportlimit"));
            this.getModel().setValue("repmaxrate", mftmaterial.get("rpthighlimit"));
            this.getModel().setValue("repminrate", mftmaterial.get("rptlowlimit"));
            // Inventory info depends on the row's inbound org and the master material set just
            // above.
            setMaterialInvInfo(rowIndex);

            // getProcessRoute picks one route of the material for this org; the route is left
            // empty when none is found.
            DynamicObject processroute = this.getProcessRoute(mftmaterial, dept);
            if (processroute != null) {
                this.getModel().setValue("processroute", processroute.getPkValue(), rowIndex);
            }
            // 根据展BOM时间设置ECN版本
            DynamicObject manuversion = (DynamicObject) this.getModel().getValue("manuversion", rowIndex);
            // setECNVersionByExpandDate sets or clears bomid from the row's expansion time,
            // manufacturing version and the allowed BOM types; a BOM it finds is written with the
            // flag down and so passes through propChangeBOM.
            this.setECNVersionByExpandDate(rowIndex, mftmaterial.getDynamicObject("masterid"),
                    manuversion);
            // 更新其他分录的成品率
            setOhterEntryYieldrate(rowIndex, false);
            // 计算计划完工时间
            calPlanEndTime(rowIndex);

            // 获取物料是否需要检验
            DynamicObject qualityorg = (DynamicObject) this.getModel().getValue("qualityorg", rowIndex);
            long qualityorgId = qualityorg == null ? 0L : (Long) qualityorg.getPkValue();
            // Whether the material needs inspection depends on the row's quality org; 0 is passed
            // when the row has none.
            boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(mftmaterial,
                    qualityorgId);
            this.getModel().setValue("isinspection", isinspection, rowIndex);

            // 按当前数量重新计算
            changeQtyOrUnit("qty", this.getModel().getValue("qty", rowIndex), rowIndex);
        } else {
            // Cleared material: row and header fields that only make sense for a material are
            // emptied, and the header auxiliary property is locked.
            this.getModel().setValue("bomid", null, rowIndex);
            this.getModel().setValue("producedept", null, rowIndex);
            this.getModel().setValue("unit", null, rowIndex);
            this.getModel().setValue("processroute", null, rowIndex);
            this.getModel().setValue("entrymaterial", null);
            this.getModel().setValue("entryauxproperty", null);
            this.getView().setEnable(Boolean.FALSE, new String[]{"entryauxproperty"});
            this.getModel().setValue("entryyieldrate", null);
            this.getModel().setValue("yieldrate", Integer.valueOf(0), rowIndex);
            this.getModel().setValue("estscrapqty", Integer.valueOf(0), rowIndex);
            this.getModel().setValue("entryestscrapqty", null);
            this.getModel().setValue("entryinwardept", null);
            this.getModel().setValue("inwardept", null, rowIndex);
            this.getModel().setValue("entrywarehouse", null);
            this.getModel().setValue("warehouse", null, rowIndex);
            this.getModel().setValue("isinspection", null, rowIndex);
            this.getModel().setValue("isconreportqty", null, rowIndex);
            this.getModel().setValue("repmaxrate", null, rowIndex);
            this.getModel().setValue("repminrate", null, rowIndex);
            this.getModel().setValue("configuredcode", null, rowIndex);
            this.getModel().setValue("tracknumber", null, rowIndex);
        }

    }

    /*
     * 变更品质检验组织
     */
    private void propChangeQualityorg(ChangeData cd) {
        // Recomputes the row's inspection flag from its material and the new quality org. When the
        // org is cleared, 0 is passed as the org id; when the row has no material, null is passed
        // as the material.
        Object newValue = cd.getNewValue();
        int rowIndex = cd.getRowIndex();
        long qualityorgId = 0L;
        DynamicObject mftmaterial = null;
        Object mftmaterialObj = this.getModel().getValue("material", rowIndex);
        if (null != mftmaterialObj) {
            mftmaterial = (DynamicObject) mftmaterialObj;
        }

        if (newValue != null) {
            DynamicObject qualityorg = (DynamicObject) newValue;
            qualityorgId = qualityorg == null ? 0L : (Long) qualityorg.getPkValue();
        }
        boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(mftmaterial, qualityorgId);
        this.getModel().setValue("isinspection", isinspection, rowIndex);

    }

    /**
     * 计算入库上限数量
     *
     * @param index 行索引
     * @return 基本单位为空时返回false
     */
    private boolean calHighQty(int index) {
        boolean flag = false;
        // demandQty is the row base quantity and highlimit the header maximum percentage; the
        // row's base unit supplies the scale and the rounding mode.
        BigDecimal demandQty = (BigDecimal) this.getModel().getValue("baseqty", index);
        BigDecimal highlimit = (BigDecimal) this.getModel().getValue("entryrcvinhighlimit");
        DynamicObject baseunit = (DynamicObject) this.getModel().getValue("baseunit", index);
        if (baseunit == null) {
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("请先录入第%1$s行分录基本单位",
                            "MftOrderEditTpl_58", "bd-mpdm-formplugin", new Object[0]), index + 1));
            return flag;
        }
        int baseprecision = baseunit.getInt("precision");
        String baseprecisionaccount = baseunit.getString("precisionaccount");
        int basepresisiondeal = UnitPrecisionUtils.getPrecisionDeal(baseprecisionaccount);

        // Upper bound = baseqty × (1 + limit/100), where the ratio is rounded half-up to 4 places
        // before multiplying. For example baseqty 100 and limit 5 give 100 × 1.0500 = 105.
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE
                .add(highlimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP)));
        // The product is scaled to the base unit's precision using the rounding mode that
        // UnitPrecisionUtils maps from the unit's precisionaccount.
        extraratioqty = extraratioqty.setScale(baseprecision, basepresisiondeal);
        // 写入入库上限
        this.getModel().setValue("entryinwarmax", extraratioqty);
        this.getModel().setValue("inwarmax", extraratioqty, index);
        flag = true;
        return flag;
    }

    /**
     * 计算入库下限数量
     *
     * @param index 行索引
     * @return 基本单位为空时返回false
     */
    private boolean calLowQty(int index) {
        boolean flag = false;
        BigDecimal demandQty = (BigDecimal) this.getModel().getValue("baseqty", index);
        // The variable name says high, but it holds the header minimum percentage
        // entryrcvinlowlimit.
        BigDecimal highlimit = (BigDecimal) this.getModel().getValue("entryrcvinlowlimit");
        DynamicObject baseunit = (DynamicObject) this.getModel().getValue("baseunit", index);
        if (baseunit == null) {
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("请先录入第%1$s行分录基本单位",
                            "MftOrderEditTpl_58", "bd-mpdm-formplugin", new Object[0]), index + 1));
            return flag;
        }
        int baseprecision = baseunit.getInt("precision");
        String baseprecisionaccount = baseunit.getString("precisionaccount");
        int basepresisiondeal = UnitPrecisionUtils.getPrecisionDeal(baseprecisionaccount);

        // Lower bound = baseqty × (1 − limit/100); for example baseqty 100 and limit 3 give 100 ×
        // 0.9700 = 97, then the unit's precision and rounding mode are applied.
        BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE
                .subtract(highlimit.divide(BigDecimal.valueOf(100), 4, BigDecimal.ROUND_HALF_UP)));
        extraratioqty = extraratioqty.setScale(baseprecision, basepresisiondeal);
        // 写入入库下限
        this.getModel().setValue("entryinwarmin", extraratioqty);
        this.getModel().setValue("inwarmin", extraratioqty, index);
        flag = true;
        return flag;
    }

    /**
     * Runs follow-ups once an operation has finished, chosen by operate key: opening downstream
     * component lists or process plans, syncing the header mirror after row add, insert and
     * delete, refreshing after business, save, submit and audit operations, opening the split and
     * split-log forms, generating lot numbers and opening the time dialogs. viewstock,
     * viewtechnics, the entry operations, ordersplitlog and genlotnum act without checking the
     * operation result; the other branches act only on success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        FormOperate operate =(FormOperate)e.getSource();
        String key = e.getOperateKey();
        if("viewstock".equals(key)){
            // This list parameter and its filters are only passed to the permission check.
            ListShowParameter listShowParameter = new ListShowParameter();
            List<QFilter> filters =listShowParameter.getListFilterParameter().getQFilters();
            // Component lists are read from pom_mftstock, or from om_mftstock when this form is
            // om_mftorder; lockMaterialAfterSave makes the same choice.
            String keyEntity = "pom_mftstock";
            if (StringUtils.equals("om_mftorder", getView().getEntityId())) {
                keyEntity = "om_mftstock";
            }
            // Without permission on the component list in the header org, a message is shown and
            // nothing is opened.
            boolean validateOrgPermission = validateOrgPermission(listShowParameter, filters, keyEntity);
            if (!validateOrgPermission) {
                getView().showMessage(ResManager.loadKDString("无\"组件清单\"查看权，请联系管理员。", "MftOrderEditTpl_22", "bd-mpdm-formplugin", new Object[0]));
                return;
            }

            EntryGrid entryGrid = getControl("treeentryentity");
            List<Object> idList = new ArrayList<>();
            // With no selection every row id is collected; with a selection only selected
            // main-product rows count, so selecting only co-product rows gives an empty list and
            // the no-component-list tip.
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
            // One match opens that bill directly; several matches open a list filtered to their
            // ids.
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
            // Rows are chosen exactly as for viewstock; process plans are looked up in
            // sfc_manftech by those row ids.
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
            // One process plan opens as a bill, several as a filtered list.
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
        // After a new row is added, the first selected row gets the header org as its inbound org
        // when the org's fisinventory flag is set. The row at the entry's current index is made a
        // locked main product. The header mirror, control states and quality org then follow the
        // selected row.
        if ("newentry".equals(e.getOperateKey())) {
            EntryGrid entryGrid = getControl("treeentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            if(this.getModel().getValue("org") != null) {
                DynamicObject obj = (DynamicObject) this.getModel().getValue("org");
                if (obj.getBoolean("fisinventory")) {
                    this.getModel().setValue("inwardept", obj, rowIndex);
                }
            }
            DynamicObject entry = getModel().getEntryRowEntity("treeentryentity",rowIndex);
            int index = this.getModel().getEntryCurrentRowIndex("treeentryentity");
            this.getModel().setValue("producttype",ManuBillProductTypeEnum.MAIN.getValue(), index);
            this.getView().setEnable(Boolean.FALSE, index, new String[] { "producttype" });
            showOtherInfo(entry, rowIndex);
            setSomeControl(entry);
            DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
            fillEntryQualityorg(entry, mftOrg, rowIndex);
        }
        // After an insert, the main row of the selected row, when there is one, copies its source
        // bill, plan scope and supply rule down to all its child rows, the new one included.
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
            if (parentIndex != -1) {
                autoChangeCoproduct(parentIndex, "srcbillno");
                autoChangeCoproduct(parentIndex, "planscope");
                autoChangeCoproduct(parentIndex, "supplyrule");
            }

            DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
            fillEntryQualityorg(entry, mftOrg, rowIndex);

        }
        // After a delete, the header mirror and control states follow whichever row is selected
        // now.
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
        // Business operations change the bill on the server, so the header mirror is emptied and
        // relocked before the view is updated and the bill reloaded.
        if (isBizOperation(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            showOtherInfo(null, -1);
            setSomeControl(null);
            this.getView().updateView();
            this.getView().invokeOperation("refresh");
            //单据更新后，清除用户自定义订单来源缓存
            refreshOrderF7();
        }

        // After a successful save or submit, main rows that already have a component list get
        // material and product type locked; submit also shows refresh and reloads the bill.
        if (("save".equals(e.getOperateKey())||"submit".equals(e.getOperateKey()))&& e.getOperationResult().isSuccess()) {
            lockMaterialAfterSave();
            //单据更新后，清除用户自定义订单来源缓存
            refreshOrderF7();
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
        // The split itself happens in the follow-up form; ordersplit in beforeDoOperation stored
        // the selected row ids in the option that ordersplitAfterOp reads back here.
        if ("ordersplit".equals(e.getOperateKey())){
            boolean isSuccess = e.getOperationResult().isSuccess();
            if(isSuccess){
                ordersplitAfterOp(operate);
            }
        }
        // Opens the split log list only when at least one selected row appears in a split log; the
        // list is filtered by all selected row ids and limited to the header org.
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
        
        // Lot-number generation needs a saved bill: checkSaveBill throws otherwise, which ends
        // this branch with its message.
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
            // The lot-code service gets the bill and the map of entry, material and lot field
            // keys, and returns one value per row seq: a lot number, or an "ERROR"-prefixed
            // message.
            Map<Integer, String> map = (Map<Integer, String>) DispatchServiceHelper.invokeBizService("bd", "sbd", "LotCodeRuleService", "getLotCode", new Object[]{dataEntity, paramMap});
            long end = System.currentTimeMillis();
            logger.info("获取批号总时间：" + (end - begin) + "ms");

            String lotKey = paramMap.get("lotmap");//批号字段名称
            //处理错误信息
            StringBuilder sb = new StringBuilder();
            // Values are written between beginInit and endInit, so they are written as initial
            // data rather than as user edits.
            getView().getModel().beginInit();
            List<Integer> index = new ArrayList<>(12);
            for (Map.Entry<Integer, String> entry : map.entrySet()) {
                Integer seq = entry.getKey();
                String value = entry.getValue();
                if (value.startsWith("ERROR")) {
                    sb.append(value.substring("ERROR".length()));
                    sb.append("\n");
                } else {
                    // Keys are row seq numbers, so seq 1 goes to row index 0; each written index
                    // is remembered for the cell refresh.
                    getView().getModel().setValue(lotKey, value, seq - 1);
                    index.add(seq - 1);
                }
            }
            getView().getModel().endInit();

            // The written cells are refreshed one by one after endInit.
            index.forEach(p -> getView().updateView(lotKey, p));

            // Any lot-number error is shown and stops the branch before lot master files are
            // saved.
            if (sb.length() > 0) {
                getView().showMessage(ResManager.loadKDString("生成批号异常", "MftOrderEditTpl_43", "bd-mpdm-formplugin", new Object[0]), sb.toString(), MessageTypes.Commit);
                return;
            }

            // Lot master records are then saved for the rows, and handleLotMainFile writes the
            // returned lot ids back to the rows.
            handleLotMainFile(dataEntity, dataEntity.getDynamicObjectCollection("treeentryentity"), e.getOperateKey(),
                    "treeentryentity.lot",
                    "batchno");
        }
        // These branches open the close-time, transmit-time or book-date dialog after the matching
        // operation succeeds; the dialog result comes back through closedCallBack.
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
     * Called from beforeDoOperation. With no selected tree row it shows a tip and cancels the
     * split. Otherwise it stores the selected row ids as a JSON list in the operation option,
     * together with a flag that marks the split as started from this bill; ordersplitAfterOp reads
     * both back from the same option.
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
            // Each selected index is turned into its row id; for example, selected indexes 0 and 2
            // give the ids of those two rows in selection order.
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
     * Opens the split form and passes on the row-id JSON from the operation option, the origin
     * flag and, only when the header org is set, its id as mainOrgId.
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

    /**
     * Asks the lot master-file service to save lots for the entry rows and applies its
     * seq-to-message map. Plain values are lot ids, written to the last segment of lotidField on
     * row seq − 1, so "treeentryentity.lot" gives "lot". "ERRORLOTNUMBERCLEAR" messages also blank
     * that row's batch number; other "ERROR" messages are only collected.
     */
    private void handleLotMainFile(DynamicObject bill,
                                   DynamicObjectCollection entryEntity, String operate,
                                   String lotidField, String lotnumber) {
        Map<Integer, String> result = (Map<Integer, String>) DispatchServiceHelper
                .invokeBizService("mpscmm", "mscommon", "LotMainFileService", "saveLotMainFileByBillOperate",
                        new Object[] {operate, bill, entryEntity, lotidField});

        // 返回结果，存放lotid或错误提示，然后刷新前端
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<Integer, String>> entrySet = result.entrySet();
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
                // The longer prefix is tested first because it also starts with "ERROR"; only the
                // text after the prefix goes into the message.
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
        getView().getModel().endInit();
        // The whole entry is refreshed by its entity name, then any collected errors are shown in
        // one message.
        getView().updateView(entryEntity.getDynamicObjectType().getName());

        if (sb.length() > 0) {
            getView().showMessage(ResManager.loadKDString("生成批号主档异常", "MftOrderEditTpl_44", "bd-mpdm-formplugin",
                    new Object[0]), sb.toString(), MessageTypes.Commit);
        }
    }

    /**
     * A bill counts as saved only when it came from the database and has a primary key that is
     * neither null nor 0L; otherwise a KDBizException stops lot generation with a message.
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
     * Clears the data-entity cache of the tree row type, which is read from the first row; with no
     * rows there is no type to read, so nothing is cleared.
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
     * New bills get the header mirror locked and a default transaction type. When the org's
     * fisinventory flag is set, every row takes the org as its inbound org. Row 0 becomes a locked
     * main product, the page is set to editable status "A", and for pom_mftorder and om_mftorder
     * each row gets a default quality org and inspection flag.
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
            // entry.set writes the row object directly instead of going through
            // getModel().setValue, so propertyChanged does not see this value.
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
     * Copied bills relock the header mirror. For pom_mftorder and om_mftorder with an org, each
     * row's plan prepare time is pulled back to its plan start when it is later, and inspection is
     * recomputed from the row's own quality org, using 0 when there is none.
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
                    long initOrgId = 0;
                    if (null != qualityorg) {
                        initOrgId = qualityorg.getLong("id");
                    }
                    // 复制时，计划预处理时间可能大于计划开工时间-->需特殊处理
                    Date preparetime = (Date) this.getModel().getValue("planpreparetime", i);
                    Date begintime = (Date) this.getModel().getValue("planbegintime", i);
                    // A prepare time later than the plan start is set equal to the start; an
                    // earlier or equal one is kept.
                    if (preparetime.compareTo(begintime) > 0) {
                        this.getModel().setValue("planpreparetime", begintime, i);
                    }
                    boolean isinspection = OrderQualityOrgService.getMaterialQCInfo(entryentity.getDynamicObject("material"), initOrgId);
                    this.getModel().setValue("isinspection", isinspection, i);
                }
            }
        }
    }

    /**
     * Loaded bills lock the header mirror and lock material and product type on main rows that
     * have a component list; status "D" makes the page read-only, and the tree is shown expanded.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        lockSomeControls();
        lockMaterialAfterSave();
        if ("D".equals(this.getModel().getValue("billstatus"))) {
            this.setEnableViseble("D");
        }
        TreeEntryGrid control = (TreeEntryGrid)this.getControl("treeentryentity");
        control.setCollapse(false);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The header inbound bounds are always read-only; they are only ever computed from
        // percentages and base quantity.
        this.getView().setEnable(false, "entryinwarmax");
        this.getView().setEnable(false, "entryinwarmin");

        //生产类型整行根据分录行id判断，因为是整行控制
        DynamicObjectCollection orderEntrys = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject dynamicObject : orderEntrys) {
            // One source-bill lookup is made per row; a row that came from another bill gets
            // product type locked and is addressed by seq - 1, while other rows are unlocked.
            long orderEntryId = Long.parseLong(dynamicObject.getPkValue().toString());
            Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findSourceBills(this.getView().getEntityId(), new Long[]{orderEntryId});
            //存在源单时锁住该行的生产类型字段
            if(null != map && map.size() > 0){
                //获取分录的索引值
                this.getView().setEnable(false, dynamicObject.getInt("seq")-1, "producttype");
                continue;
            }
            this.getView().setEnable(true, dynamicObject.getInt("seq")-1, "producttype");
        }

        // The modify-book-date button is hidden while book date must equal business date, matching
        // the refusal in beforeDoOperation.
        if(OrderBookDateService.bookDateEqualsBizDate()) {
            getView().setVisible(false, new String[] {"modbookdate"});
        } else {
            getView().setVisible(true, new String[] {"modbookdate"});
        }
    }

    /**
     * The unsaved-data prompt appears only when propertyChanged marked a change and the bill is
     * still in status "A"; in any other status the page closes without asking.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        String checkDataChange = (String) getPageCache().get("checkDataChange");
        if("true".equals(checkDataChange)) {
            e.setCheckDataChange(true);
        } else {
            e.setCheckDataChange(false);
        }
        // 如果单据不是暂存状态
        String billStatus = (String) this.getModel().getValue("billstatus");
        if(!StringUtils.equals("A", billStatus)){
            e.setCheckDataChange(false);
        }
    }

    /**
     * Clicking the tree loads the first selected row into the header mirror and sets control
     * states; a click that leaves nothing selected empties and locks the mirror.
     */
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid =(EntryGrid)evt.getSource();
        if("treeentryentity".equals(entryGrid.getKey())){
            if(entryGrid.getSelectRows().length>0) {
                int rowIndex = entryGrid.getSelectRows()[0];
                DynamicObject entry = (DynamicObject) this.getModel().getEntryRowEntity("treeentryentity", rowIndex);
                showOtherInfo(entry, rowIndex);
                setSomeControl(entry);
            }
            else {
                showOtherInfo(null, -1);
                setSomeControl(null);
            }
        }
    }

    /**
     * Checks operations before they run: submit checks plan dates against the work calendar, copy
     * refuses disabled BOMs, deleteentry refuses rows that appear in split logs, ordersplit packs
     * the selected rows, and modbookdate is refused when book date must equal business date. Every
     * operation that gets past the early returns then gets the option variables operateOption and
     * operatePageId.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        if("submit".equals(key)) {
            checkPlanDate(e);
        }
        // Each row BOM is checked, so several disabled BOMs each show their own error, and any one
        // of them cancels the copy.
        if ("copy".equals(key)) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("treeentryentity");
            for (DynamicObject entryrow : entry) {
                DynamicObject bom = entryrow.getDynamicObject("bomid");
                if (bom == null) {
                    continue;
                }
                // Reloads the BOM with only "number" and "enable" selected, so the current enable
                // state is checked, not the copy held on the row.
                bom = BusinessDataServiceHelper.loadSingleFromCache(bom.getPkValue(), "pdm_mftbom", "number,enable");
                String enable = bom.getString("enable");
                // An enable value of "0" marks a disabled BOM.
                if ("0".equals(enable)) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("BOM %1$s 已禁用，不允许复制","MftOrderEditTpl_60","bd-mpdm-formplugin",new Object[0]), bom.getString("number")));
                    e.setCancel(true);
                }
            }
        }

        // Maps row id to seq for the selected rows so rows with split bills can be named by seq in
        // the tip.
        if("deleteentry".equals(key)) {
            List<Object> entryIds = new ArrayList<>(10);
            Map<Object, String> entryIdAndSeqMap = new HashMap<>(16);
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("treeentryentity");
            for(int i = 0; i < entryGrid.getSelectRows().length; ++i) {
                int index = entryGrid.getSelectRows()[i];
                DynamicObject orderEntryDym = (DynamicObject)this.getModel().getEntryRowEntity("treeentryentity", index);
                if(null != orderEntryDym) {
                    entryIds.add(orderEntryDym.getPkValue());
                    entryIdAndSeqMap.put(orderEntryDym.getPkValue(), orderEntryDym.getString("seq"));
                }
            }

            if(entryIds.size() > 0) {
                Set<Long> result = OrderSplitValidateService.querySplitBillInSplitLogs(entryIds, null);
                StringBuilder seqInfoBuilder = new StringBuilder();
                for(Long pkValue : result) {
                    if(null != pkValue) {
                        seqInfoBuilder.append(entryIdAndSeqMap.get(pkValue));
                        seqInfoBuilder.append(",");
                    }
                }
                // Drops the trailing comma, for example "2,5," becomes "2,5"; when no row was
                // found the text stays empty and the delete goes ahead.
                String seqIn = StringUtils.isBlank(seqInfoBuilder)
                    ? ""
                    : seqInfoBuilder.substring(0, seqInfoBuilder.length() - 1);
                if(StringUtils.isNotBlank(seqIn)) {
                    this.getView()
                        .showTipNotification(String.format(
                            ResManager.loadKDString("删除行失败，第%1$s行分录存在拆分生产工单。", "MftOrderEditTpl_61", "bd-mpdm-formplugin", new Object[0]),
                            seqIn));
                    e.setCancel(true);
                    return;
                }
            }
        }

        FormOperate operate = (FormOperate)e.getSource();
        if ("ordersplit".equals(key)) {
            ordersplit(operate, e);
        }

        if ("modbookdate".equals(key)) {
            // 当[记账日期]等于[业务日期]参数为启用时, 修改记账日期按钮禁用
            if(OrderBookDateService.bookDateEqualsBizDate()) {
                getView().showTipNotification(ResManager.loadKDString("记账日期等于业务日期参数为启用状态，修改记账日期按钮禁用。", "MftOrderEditTpl_55", "bd-mpdm-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }

        StringBuilder sb = new StringBuilder();
        // For operations of type donothing each selected row is added as billno,entryId@@@; for
        // example bill B with rows 11 and 12 gives "B,11@@@B,12@@@". Other operations pass an
        // empty string.
        if ("donothing".equalsIgnoreCase(operate.getType())) {
            IDataModel model = this.getView().getModel();
            String billno = (String)model.getValue("billno");
            EntryGrid entrygrid = (EntryGrid)this.getView().getControl("treeentryentity");
            int[] allSelectRows = entrygrid.getSelectRows();
            for (int rowIndex : allSelectRows) {
                // Selected indexes are read straight from the entry collection, which holds the
                // same rows as the grid.
                Object entryPK = ((DynamicObject)(this.getModel().getEntryEntity("treeentryentity")).get(rowIndex)).getPkValue();
                sb.append(billno).append(',').append(entryPK).append("@@@");
            }
        }

        // Starting work from this form marks the operation with ishandbeginwork = "1".
        if (key.equalsIgnoreCase("beginwork")) {
            operate.getOption().setVariableValue("ishandbeginwork", "1");
        }

        operate.getOption().setVariableValue("operateOption", sb.toString());
        operate.getOption().setVariableValue("operatePageId", getView().getPageId());
    }

    /**
     * Adds list filters to each F7 picker by control key. Several branches need a selected tree
     * row and return without a filter when there is none; missing prerequisites such as material,
     * org, inbound org or transaction type show a tip and cancel the picker.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control)evt.getSource();
        String source = con.getKey();
        // Only locations listed on the header warehouse's location entries are offered; with no
        // warehouse the id list stays empty.
        if ("entrylocation".equals(source)) {
            List<Object> locationList = new ArrayList<>();

            DynamicObject warehouse = (DynamicObject) this.getModel().getValue("entrywarehouse");
            if (warehouse != null) {
                warehouse = BusinessDataServiceHelper
                        .loadSingleFromCache(warehouse.getPkValue(), "bd_warehouse");
                DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < col.size(); ++i) {
                    DynamicObject obj = col.get(i);

                    DynamicObject location = (DynamicObject) obj.get("location");

                    if (location != null) {
                        locationList.add(location.getPkValue());
                    }
                }
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qfilter = new QFilter("id", "in", locationList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
        // Units are limited to the ids returned by BaseDataServiceHelper.getAssistMUListResult for
        // the master material and its base unit, with 0 passed when the material has no base unit.
        if ("unit".equals(source)) {
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("treeentryentity");
            if(entryGrid.getSelectRows().length==0) {
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject mftmaterial = (DynamicObject)this.getModel().getValue("material", rowIndex);
            if (mftmaterial == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
            DynamicObject material = mftmaterial.getDynamicObject("masterid");
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
            DynamicObject baseunitDO = material.getDynamicObject("baseunit");
            Long mid = material.getLong("id");
            Long buid = baseunitDO == null ? 0L : baseunitDO.getLong("id");
            List<Long> fixconunitlist =
                    BaseDataServiceHelper
                            .getAssistMUListResult(mid, buid, "1",
                                    Boolean.FALSE);
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
            listShowParameter.getListFilterParameter().getQFilters().add(fixconFilter);
        }
        if ("bomid".equals(source)) {
            setBOMF7Filter(evt);
        }

        // Warehouses come from WarehouseHelper for the header inbound org, with null ids dropped;
        // when none remain the list is limited to id 0.
        if ("entrywarehouse".equals(source)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("entryinwardept");

            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入入库组织", "MftOrderEditTpl_10", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            Long[] warehouseids = WarehouseHelper.getAllWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
            List<Long> ids = new ArrayList<>();
            for (Long warehouseid : warehouseids) {
                if (warehouseid != null) {
                    ids.add(warehouseid);
                }
            }
            if (!ids.isEmpty()) {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", "in", ids);
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            } else {
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter qfilter = new QFilter("id", "=", Long.valueOf("0"));
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
            }
        }
        if ("material".equals(source)) {
            setMaterialF7Filter(evt);
        }

        // Requires a header org and a row material, both refused when null or id 0; the route
        // filter comes from getProcessRouteFilter.
        if ("processroute".equals(source)) {

            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("treeentryentity");
            if(entryGrid.getSelectRows().length==0) {
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
            if (dept == null || "0".equals(dept.getPkValue().toString())) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入生产组织", "MftOrderEditTpl_11", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if ((mftmaterial == null) || ("0".equals(mftmaterial.getPkValue().toString()))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            QFilter qfilter1 = getProcessRouteFilter(mftmaterial, dept);

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            if (qfilter1 != null) {
                listShowParameter.getListFilterParameter().getQFilters().add(qfilter1);
            }
        }
        // Alternative routes are taken from the pdm_route records of the row's master material.
        // When the route in the processroute field has an alternative, only records with that
        // alternative count; when it has none, the condition "1 != 1" matches nothing. The picker
        // then shows the routereplace ids of the matching records.
        if ("routereplace".equals(source)) {

            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("treeentryentity");
            if(entryGrid.getSelectRows().length==0) {
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if ((mftmaterial == null) || ("0".equals(mftmaterial.getPkValue().toString()))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            DynamicObject material = mftmaterial.getDynamicObject("masterid");
            QFilter qfilter1 = new QFilter("material", "=", material.getPkValue());

            DynamicObject route = (DynamicObject) this.getModel().getValue("processroute");

            if (route != null) {
                DynamicObject routereplace = route.getDynamicObject("routereplace");

                if (routereplace != null) {
                    qfilter1.and(new QFilter("routereplace", "=", routereplace.getPkValue()));
                } else {
                    qfilter1.and(new QFilter("1", "!=", Long.valueOf("1")));
                }
            }

            DynamicObjectCollection col = QueryServiceHelper
                    .query("pdm_route", "id,routereplace.id", new QFilter[]{qfilter1});
            Set<Long> idSet = new HashSet<>(col.size());
            for (int i = 0; i < col.size(); ++i) {
                DynamicObject obj = col.get(i);

                idSet.add(Long.valueOf(obj.getString("routereplace.id")));
            }
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
        }
        if ("manuversion".equals(source)) {
            setManuversionF7Filter(evt);
        }
        // Departments come from audited, enabled workshop setups visible to the header org. When
        // there are none, the org ids returned by OrgUnitServiceHelper.getAllToOrg for this org
        // are used instead. The picker is single-select and includes sub-orgs.
        if ("producedept".equals(source)) {
            // 按生产组织进行过滤
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Long orgId = Long.valueOf(0L);
            if (org != null) {
                orgId = (Long) org.getPkValue();
            }
            List<QFilter> qfs = new ArrayList<>(16);
            QFilter statusQf = new QFilter("status", "=", "C");
            QFilter enableQf = new QFilter("enable", "=", "1");
            qfs.add(statusQf);
            qfs.add(enableQf);
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("mpdm_workshopsetup", orgId);
            if(null!=qFilter) {
                qfs.add(qFilter);
            }

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection col = QueryServiceHelper
                .query("mpdm_workshopsetup", "workshoporg", qfs.toArray(new QFilter[0]));
            if(!col.isEmpty()) {
                Set<Long> idSet = new HashSet<>(col.size());
                for (int i = 0; i < col.size(); ++i) {
                    DynamicObject obj = col.get(i);

                    idSet.add(Long.valueOf(obj.getString("workshoporg")));
                }
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idSet));
            } else {
                List<Long> toOrg = OrgUnitServiceHelper.getAllToOrg("15", "01", orgId);
                if(!toOrg.isEmpty()) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", toOrg));
                }
            }
            // 控制是否显示下级组织
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            listShowParameter.setMultiSelect(false);
        }
        // The production org picker also lists subordinate orgs.
        if ("org".equals(source)) {
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);

        }
        // Inbound orgs offered: those derived from the entrusted department when the form has one,
        // plus those derived from the production org unless the row's supply rule is "C". With
        // both parts empty the filter is id in an empty list.
        if ("entryinwardept".equals(source)) {

            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("treeentryentity");
            if(entryGrid.getSelectRows().length==0) {
                return;
            }

            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
            if ((mftmaterial == null) || ("0".equals(mftmaterial.getPkValue().toString()))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObjectType ObjectType = this.getModel().getDataEntity().getDynamicObjectType();
            DataEntityPropertyCollection properties = ObjectType.getProperties();
            List<Long> inwareOrgFilter = new ArrayList<Long>(16);
            // Not every form has entrustdept or supplyrule, so the property list is checked before
            // either is read.
            if (properties.containsKey("entrustdept")) {
                DynamicObject entrustdept = (DynamicObject) this.getModel().getValue("entrustdept");
                if (entrustdept != null) {
                    inwareOrgFilter.addAll(getInwareOrgFilter((Long) entrustdept.getPkValue()));
                }
            }
            String supplyrule = "";
            if (properties.containsKey("supplyrule")) {
                supplyrule = (String) this.getModel().getValue("supplyrule", rowIndex);
            }
            if (!"C".equals(supplyrule)) {
                if (org != null) {
                    inwareOrgFilter.addAll(getInwareOrgFilter((Long) org.getPkValue()));
                }
            }

            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", inwareOrgFilter));
        }
        // Operations visible to the header org that are audited and enabled; with no org the
        // picker is left without a filter.
        if ("entryoutputoperation".equals(source)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                return;
            }
            QFilter baseDataFilter = BaseDataServiceHelper
                    .getBaseDataFilter("mpdm_workprocedure", Long.valueOf(org.getLong("id")));
            baseDataFilter.and(new QFilter("status", "=", "C"));
            baseDataFilter.and(new QFilter("enable", "=", "1"));
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
        }

        if("configuredcode".equals(source)) {
            configuredCodeBeforeF7Select(evt);
        }

        if ("qualityorg".equals(source)) {
            filterQualityOrg(evt);
        }
    }

    /**
     * Configured codes are limited to the master material of the material value, which is read
     * without a row index; with no material the picker is cancelled with a tip.
     */
    private void configuredCodeBeforeF7Select(BeforeF7SelectEvent e) {
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        if(material == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料编码。", "MftOrderEditTpl_47", "bd-mpdm-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        Long materialId = material.getDynamicObject("masterid").getLong("id");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id", "=", materialId));
    }




    /**
     * True only when the header transaction type lists BOM types and the version BOM's type is one
     * of them. A transaction type with no BOM types rejects every version, as does a BOM with no
     * type. A header transaction type must be set.
     */
    private boolean checkManuVersionBOMType(DynamicObject versionBom) {
        DynamicObject transtype = (DynamicObject) getModel().getValue("transactiontype");
        DynamicObject transtypeload = TransactionTypeQueryHelper.getDataCacheByID(transtype.getPkValue());
        DynamicObjectCollection transbomtypes = transtypeload.getDynamicObjectCollection("bomtypes");
        if (CollectionUtils.isEmpty(transbomtypes)) {
            return false;
        }
        DynamicObject bomload = MsBomQueryHelper.getDataCacheByID(versionBom.getPkValue());
        DynamicObject bomtype = bomload.getDynamicObject("type");
        if (bomtype == null || !MulBaseDataUtils.getPkValuesByMulData(transbomtypes).contains(bomtype.getPkValue())) {
            return false;
        }
        return true;
    }

    /**
     * A version without a route passes; otherwise its route must exist in pdm_route under the
     * route filter built for the row material and org.
     */
    private boolean checkManuVersionRoute(DynamicObject versionRoute, QFilter routeFilter) {
        if (versionRoute == null) {
            return true;
        }
        QFilter qFilter = new QFilter("id", "=", versionRoute.getPkValue());
        return QueryServiceHelper.exists("pdm_route", new QFilter[]{qFilter, routeFilter});
    }

    /**
     * Membership test against bizOp; Boolean.TRUE and Boolean.FALSE are unboxed to the primitive
     * return value.
     */
    public static boolean isBizOperation(String key) {
        if (bizOp.contains(key)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Copies the given row into the header "entry*" mirror fields under the listener flag, so the
     * copies are not handled as user edits. With null it empties the mirror and sets entryseq to
     * -1; otherwise entryseq holds rowIndex. Base unit and quantities are read through the model
     * at rowIndex while the rest comes from the entry object, so rowIndex must be that entry's own
     * index.
     */
    private void showOtherInfo(DynamicObject entry, int rowIndex) {
        getPageCache().put("isIgnoreChangeListener", "true");
        if (entry == null) {
            getModel().setValue("entrymaterial", null);
            getModel().setValue("entryauxproperty", null);
            // With no row, setOhterEntryYieldrate only empties the header yield and scrap copies;
            // the index it gets is not read in that mode.
            setOhterEntryYieldrate(rowIndex, true);
            getModel().setValue("entryinwardept", null);
            getModel().setValue("entrywarehouse", null);
            getModel().setValue("entrylocation", null);
            getModel().setValue("entryiscontrolqty", null);
            getModel().setValue("entryinwarmax", null);
            getModel().setValue("entryinwarmin", null);
            getModel().setValue("entryrcvinhighlimit", null);
            getModel().setValue("entryrcvinlowlimit", null);
            getModel().setValue("entryoutputoperation", null);
            getModel().setValue("entryrptqty", null);
            getModel().setValue("entryreportqty", null);
            getModel().setValue("entryworkwasteqty", null);
            getModel().setValue("entrymtlcostqty", null);
            getModel().setValue("entryqualifiedqty", null);
            getModel().setValue("entryunqualifiedqty", null);
            getModel().setValue("entryscrapqty", null);
            getModel().setValue("entryrepairqty", null);
            getModel().setValue("entryreworkqty", null);
            getModel().setValue("entrypickingpairs", null);
            getModel().setValue("entrystockqty", null);
            getModel().setValue("entryquainwaqty", null);
            getModel().setValue("entryunquainwaqty", null);
            getModel().setValue("entryscrinwaqty", null);
            getModel().setValue("entryrepinwaqty", null);
            getModel().setValue("entryplansuretime", null);
            getModel().setValue("entrytransmittime", null);
            getModel().setValue("entrystartworktime", null);
            getModel().setValue("entryendworktime", null);
            getModel().setValue("entryclosetime", null);
            getModel().setValue("entrycompletime", null);
            getModel().setValue("entrysourcebilltype", null);
            getModel().setValue("entrysourcebillnumber", null);
            getModel().setValue("entrysourceentryseq", null);
            getModel().setValue("entryunit", null);
            getModel().setValue("entryseq", -1);
            getModel().setValue("entrybaseunit", null);
            getModel().setValue("entrybaseqty", null);
            getModel().setValue("entryauxptyunit", null);
            getModel().setValue("entryauxptyqty", null);
            getModel().setValue("entryacceptqty", null);
            getModel().setValue("entrysrcsplitbillnumber", null);
            getModel().setValue("entrysrcsplitbillseq", null);
            return;
        }
        DynamicObject material = (DynamicObject) entry.get("material");
        DynamicObject auxproperty = (DynamicObject) entry.get("auxproperty");
        DynamicObject inwardept = (DynamicObject) entry.get("inwardept");
        DynamicObject unit = (DynamicObject) entry.get("unit");
        DynamicObject warehouse = (DynamicObject) entry.get("warehouse");
        DynamicObject location = (DynamicObject) entry.get("location");
        boolean iscontrolqty = entry.getBoolean("iscontrolqty");
        BigDecimal inwarmax = entry.getBigDecimal("inwarmax");
        BigDecimal inwarmin = entry.getBigDecimal("inwarmin");
        DynamicObject outputoperation = (DynamicObject) entry.get("outputoperation");
        BigDecimal rptqty = entry.getBigDecimal("rptqty");
        BigDecimal reportqty = entry.getBigDecimal("reportqty");
        BigDecimal workwasteqty = entry.getBigDecimal("workwasteqty");
        BigDecimal mtlcostqty = entry.getBigDecimal("mtlcostqty");
        BigDecimal qualifiedqty = entry.getBigDecimal("qualifiedqty");
        BigDecimal unqualifiedqty = entry.getBigDecimal("unqualifiedqty");
        BigDecimal scrapqty = entry.getBigDecimal("scrapqty");
        BigDecimal repairqty = entry.getBigDecimal("repairqty");
        BigDecimal reworkqty = entry.getBigDecimal("reworkqty");
        BigDecimal pickingpairs = entry.getBigDecimal("pickingpairs");
        BigDecimal stockqty = entry.getBigDecimal("stockqty");
        BigDecimal quainwaqty = entry.getBigDecimal("quainwaqty");
        BigDecimal unquainwaqty = entry.getBigDecimal("unquainwaqty");
        BigDecimal scrinwaqty = entry.getBigDecimal("scrinwaqty");
        BigDecimal repinwaqty = entry.getBigDecimal("repinwaqty");
        Date plansuretime = entry.getDate("plansuretime");
        Date transmittime = entry.getDate("transmittime");
        Date startworktime = entry.getDate("startworktime");
        Date endworktime = entry.getDate("endworktime");
        Date closetime = entry.getDate("closetime");
        Date completetime = entry.getDate("completime");
        String sourcebilltype = entry.getString("sourcebilltype");
        String sourcebillnumber = entry.getString("sourcebillnumber");
        String sourceentryseq = entry.getString("sourceentryseq");
        BigDecimal entryrcvinhighlimit = entry.getBigDecimal("rcvinhighlimit");
        BigDecimal entryrcvinlowlimit = entry.getBigDecimal("rcvinlowlimit");
        DynamicObject baseunit = (DynamicObject) getModel().getValue("baseunit", rowIndex);
        BigDecimal baseqty = (BigDecimal) getModel().getValue("baseqty", rowIndex);
        DynamicObject auxunit = (DynamicObject) getModel().getValue("auxptyunit", rowIndex);
        BigDecimal auxqty = (BigDecimal) getModel().getValue("auxptyqty", rowIndex);
        BigDecimal estscrapqty = entry.getBigDecimal("estscrapqty");
        BigDecimal acceptqty = entry.getBigDecimal("acceptqty");
        String srcsplitbillnumber = entry.getString("srcsplitbillnumber");
        DynamicObject srcsplitbillseq = entry.getDynamicObject("srcsplitbillseq");
        // The split-source seq comes from the referenced row's entryseq; when the reference is
        // empty the header field is not written here.
        if (null != srcsplitbillseq) {
            String entrysrcsplitbillseq = srcsplitbillseq.getString("entryseq");
            getModel().setValue("entrysrcsplitbillseq", entrysrcsplitbillseq);
        }
        // Yield is refreshed from the row before the mirror is filled; this may write the row's
        // yield and estimated scrap.
        setOhterEntryYieldrate(rowIndex, false);
        getModel().setValue("entrymaterial", material);
        getModel().setValue("entryunit", unit);
        getModel().setValue("entryauxproperty", auxproperty);
        getModel().setValue("entryinwardept", inwardept);

        getPageCache().put("isIgnoreChangeListener", "true");
        getModel().setValue("entrywarehouse", warehouse);
        getModel().setValue("entrylocation", location);
        getModel().setValue("entryiscontrolqty", Boolean.valueOf(iscontrolqty));
        getModel().setValue("entryinwarmax", inwarmax);
        getModel().setValue("entryinwarmin", inwarmin);
        getModel().setValue("entryoutputoperation", outputoperation);
        getModel().setValue("entryrptqty", rptqty);
        getModel().setValue("entryreportqty", reportqty);
        getModel().setValue("entryworkwasteqty", workwasteqty);
        getModel().setValue("entrymtlcostqty", mtlcostqty);
        getModel().setValue("entryqualifiedqty", qualifiedqty);
        getModel().setValue("entryunqualifiedqty", unqualifiedqty);
        getModel().setValue("entryscrapqty", scrapqty);
        getModel().setValue("entryrepairqty", repairqty);
        getModel().setValue("entryreworkqty", reworkqty);
        getModel().setValue("entrypickingpairs", pickingpairs);
        getModel().setValue("entrystockqty", stockqty);
        getModel().setValue("entryquainwaqty", quainwaqty);
        getModel().setValue("entryunquainwaqty", unquainwaqty);
        getModel().setValue("entryscrinwaqty", scrinwaqty);
        getModel().setValue("entryrepinwaqty", repinwaqty);
        getModel().setValue("entryplansuretime", plansuretime);
        getModel().setValue("entrytransmittime", transmittime);
        getModel().setValue("entrystartworktime", startworktime);
        getModel().setValue("entryendworktime", endworktime);
        getModel().setValue("entryclosetime", closetime);
        getModel().setValue("entrycompletime", completetime);
        getModel().setValue("entrysourcebilltype", sourcebilltype);
        getModel().setValue("entrysourcebillnumber", sourcebillnumber);
        getModel().setValue("entrysourceentryseq", sourceentryseq);
        getModel().setValue("entryseq", Integer.valueOf(rowIndex));
        getModel().setValue("entryrcvinhighlimit", entryrcvinhighlimit);
        getModel().setValue("entryrcvinlowlimit", entryrcvinlowlimit);
        getModel().setValue("entrybaseunit", baseunit);
        getModel().setValue("entrybaseqty", baseqty);
        getModel().setValue("entryauxptyunit", auxunit);
        getModel().setValue("entryauxptyqty", auxqty);
        getModel().setValue("entryestscrapqty", estscrapqty);
        getModel().setValue("entryacceptqty", acceptqty);
        getModel().setValue("entrysrcsplitbillnumber", srcsplitbillnumber);
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Sets header mirror enable states to match a row. With null every mirror control is locked
     * and advconbaritemap2 enabled. Otherwise inbound org, warehouse and the control flag open;
     * location follows the warehouse's isopenlocation; limits follow the row's iscontrolqty; the
     * auxiliary property follows the material's isuseauxpty. Main rows ("C") lock output operation
     * and enable advconbaritemap2; other rows do the opposite.
     */
    private void setSomeControl(DynamicObject entry) {
        getPageCache().put("isIgnoreChangeListener", "true");
        if (entry == null) {
            getView().setEnable(Boolean.FALSE, new String[]{"entryauxproperty"});
            getView().setEnable(Boolean.FALSE, new String[]{"entryinwardept"});
            getView().setEnable(Boolean.FALSE, new String[]{"entrywarehouse"});
            getView().setEnable(Boolean.FALSE, new String[]{"entrylocation"});
            getView().setEnable(Boolean.FALSE, new String[]{"entryiscontrolqty"});
            getView().setEnable(Boolean.FALSE, new String[]{"entryinwarmax"});
            getView().setEnable(Boolean.FALSE, new String[]{"entryinwarmin"});
            getView().setEnable(Boolean.FALSE, new String[]{"entryoutputoperation"});
            getView().setEnable(Boolean.TRUE, new String[]{"advconbaritemap2"});
        } else {
            getView().setEnable(Boolean.TRUE, new String[]{"entryinwardept"});
            getView().setEnable(Boolean.TRUE, new String[]{"entrywarehouse"});
            getView().setEnable(Boolean.TRUE, new String[]{"entryiscontrolqty"});
            // The header warehouse copy is read here, so callers run showOtherInfo first to fill
            // it from the row.
            Object warehouseObj = getModel().getValue("entrywarehouse");
            if (null != warehouseObj) {
                DynamicObject warehouse = (DynamicObject) warehouseObj;
                long warehouseId = warehouse.getLong("id");
                warehouse = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(warehouseId), "bd_warehouse", "isopenlocation");
                boolean isopenlocation = warehouse.getBoolean("isopenlocation");
                if (isopenlocation) {
                    getView().setEnable(Boolean.TRUE, new String[]{"entrylocation"});
                } else {
                    getView().setEnable(Boolean.FALSE, new String[]{"entrylocation"});
                }
            }
            if (entry.getBoolean("iscontrolqty")) {
                getView().setEnable(Boolean.TRUE, new String[]{"entryrcvinhighlimit", "entryrcvinlowlimit"});
            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"entryinwarmax", "entryinwarmin", "entryrcvinhighlimit", "entryrcvinlowlimit"});
            }
            DynamicObject material = (DynamicObject) entry.get("material");
            if (material != null) {
                // These records are loaded with loadSingle rather than through the cache helpers
                // used elsewhere, to reach the master material and its isuseauxpty flag.
                DynamicObject mftmaterial = BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_materialmftinfo");
                material = (DynamicObject) mftmaterial.get("masterid");
                material = BusinessDataServiceHelper.loadSingle(material.getPkValue(), "bd_material");
                setAuxpropLock(material);
            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"entryauxproperty"});
            }
            String producttype = entry.getString("producttype");
            if ("C".equals(producttype)) {
                getView().setEnable(Boolean.FALSE, new String[]{"entryoutputoperation"});
                getView().setEnable(Boolean.TRUE, new String[]{"advconbaritemap2"});
            } else {
                getView().setEnable(Boolean.TRUE, new String[]{"entryoutputoperation"});
                getView().setEnable(Boolean.FALSE, new String[]{"advconbaritemap2"});
            }
        }
        getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * Locks every header mirror field that a selected row would unlock; used on create, copy and
     * load before any row is clicked.
     */
    private void lockSomeControls() {
        getView().setEnable(Boolean.FALSE, new String[]{"entryauxproperty"});
        getView().setEnable(Boolean.FALSE, new String[]{"entryinwardept"});
        getView().setEnable(Boolean.FALSE, new String[]{"entrywarehouse"});
        getView().setEnable(Boolean.FALSE, new String[]{"entrylocation"});
        getView().setEnable(Boolean.FALSE, new String[]{"entryiscontrolqty"});
        getView().setEnable(Boolean.FALSE, new String[]{"entryinwarmax"});
        getView().setEnable(Boolean.FALSE, new String[]{"entryinwarmin"});
        getView().setEnable(Boolean.FALSE, new String[]{"entryoutputoperation"});
    }

    /**
     * Looks up a BOM for the master material, header org, manufacturing version, allowed BOM types
     * and expansion time (now when the row has none) and writes it to bomid. When nothing is
     * found, bomid is cleared under the flag, so propChangeBOM does not run for that clear. The
     * BOM-type set stays null when the transaction type lists no types.
     */
    private void setECNVersionByExpandDate(int rowIndex, DynamicObject pkmaterial, DynamicObject manuversion) {
        Date expendbomtime = (Date) getModel().getValue("expendbomtime", rowIndex);
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
        Set<Long> bomTypeIDSet = null;
        if (transactiontype != null) {
            DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if (CollectionUtils.isNotEmpty(bomtypes)) {
                bomTypeIDSet = new HashSet<>(16);
                for (DynamicObject dyn : bomtypes) {
                    // Multi-select base data rows keep the referenced BOM type id in
                    // fbasedataid_id.
                    bomTypeIDSet.add(Long.valueOf(dyn.getLong("fbasedataid_id")));
                }
            }
        }
        String selectProperties = "number,enable,id,ecn,type,version,yieldrate";
        String orderByStr = "";
        DynamicObject bom = MsBomQueryHelper.getBomFromCache(pkmaterial, Long.valueOf(org.getLong("id")), manuversion, bomTypeIDSet, expendbomtime, selectProperties, orderByStr);
        if (bom != null) {
            getModel().setValue("bomid", bom.getPkValue(), rowIndex);
        } else {
            getPageCache().put("isIgnoreChangeListener", "true");
            getModel().setValue("bomid", null, rowIndex);
            getPageCache().put("isIgnoreChangeListener", "false");
        }
    }

    /**
     * Picks a default transaction type for a new bill of the header org: records flagged isfault =
     * 1, visible to the org, audited and enabled. pom_mroorder adds a domain condition, while
     * pom_mftorder and om_mftorder each add one fixed transaction type id. The first non-null
     * record is set by number; with none, or with no org, the field stays as it was.
     */
    private void setDefaultTrans() {
        DynamicObject dept = (DynamicObject) getModel().getValue("org");
        if (dept == null) {
            return;
        }
        QFilter qFilter = new QFilter("isfault", "=", "1");
        qFilter.and(BaseDataServiceHelper.getBaseDataFilter("mpdm_transactproduct", Long.valueOf(dept.getLong("id"))));
        qFilter.and(new QFilter("isfault", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        String entityId = getView().getEntityId();
        switch (entityId) {
            case "pom_mroorder":
                qFilter.and(new QFilter("transactiontype.domain", "=", "7"));
                break;
            case "pom_mftorder":
                qFilter.and(new QFilter("transactiontype", "=", Long.valueOf("738166303168232448")));
                break;
            case "om_mftorder":
                qFilter.and(new QFilter("transactiontype", "=", Long.valueOf("1213802446967548928")));
                break;
            default:
                break;
        }
        // With several matches, the first one the returned map yields wins.
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct", "number,name", new QFilter[]{qFilter});
        if (null != load) {
            DynamicObject trans = null;
            Iterator iterator = load.entrySet().iterator();
            // take the first non-null transaction type; leave the field unchanged if there is none
            while (true) {
                if (!iterator.hasNext()) {
                    return;
                }
                Map.Entry<Object, DynamicObject> entry = (Map.Entry<Object, DynamicObject>) iterator.next();
                trans = entry.getValue();
                if (null != trans) {
                    break;
                }
            }
            getModel().setItemValueByNumber("transactiontype", trans.getString("number"));
        }
    }

    /**
     * Unlocks the header auxiliary property only for materials that use auxiliary properties; a
     * null material leaves the lock as it was.
     */
    private void setAuxpropLock(DynamicObject material) {
        if (material != null) {
            boolean isuseauxpty = material.getBoolean("isuseauxpty");
            if (isuseauxpty) {
                getView().setEnable(Boolean.TRUE, new String[]{"entryauxproperty"});
            } else {
                getView().setEnable(Boolean.FALSE, new String[]{"entryauxproperty"});
            }
        }
    }

    /**
     * Materials offered depend on the row product type: main rows ("C") need ismainproduct, other
     * rows isjointproduct. The transaction type's shutdowncontrol adds a suspend condition: "2"
     * requires suspend = 1, "3" requires suspend = 0, and "1" or any other value adds nothing.
     */
    private void setMaterialF7Filter(BeforeF7SelectEvent evt) {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        DynamicObject transactiontype = (DynamicObject) getModel().getValue("transactiontype");
        if (transactiontype == null) {
            getView().showTipNotification(ResManager.loadKDString("请先录入“生产事务类型”。", "MftOrderEditTpl_23", "bd-mpdm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // The row comes from the F7 event, while the selection check above only makes sure some
        // row is selected.
        int currentrow = evt.getRow();
        String producttype = (String) getModel().getValue("producttype", currentrow);
        QFilter qFilter1 = null;
        if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
            qFilter1 = new QFilter("ismainproduct", "=", "1");
        } else {
            qFilter1 = new QFilter("isjointproduct", "=", "1");
        }
        QFilter qfilter2 = null;
        if (!"1".equals(transactiontype.get("shutdowncontrol").toString())) {
            if ("2".equals(transactiontype.get("shutdowncontrol").toString())) {
                qfilter2 = new QFilter("suspend", "=", "1");
            } else if ("3".equals(transactiontype.get("shutdowncontrol").toString())) {
                qfilter2 = new QFilter("suspend", "=", "0");
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (qfilter2 == null) {
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter1);
        } else {
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter1.and(qfilter2));
        }
    }

    /**
     * Versions for the row material whose [beginqty, endqty] contains the row qty and whose
     * [begindate, enddate] contains the expansion time; for example qty 50 matches a version for 1
     * to 100. The picker is single-select, and without a material it is cancelled with a tip.
     */
    private void setManuversionF7Filter(BeforeF7SelectEvent evt) {
        EntryGrid entryGrid = (EntryGrid) getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }
        int rowIndex = entryGrid.getSelectRows()[0];
        BigDecimal qty = (BigDecimal) getModel().getValue("qty", rowIndex);
        Date expendbomtime = (Date) getModel().getValue("expendbomtime", rowIndex);
        QFilter qfilter1 = new QFilter("beginqty", "<=", qty).and(new QFilter("endqty", ">=", qty));
        qfilter1.and(new QFilter("begindate", "<=", expendbomtime).and(new QFilter("enddate", ">=", expendbomtime)));
        DynamicObject mftmaterial = (DynamicObject) getModel().getValue("material", rowIndex);
        if (mftmaterial != null) {
            qfilter1.and(new QFilter("material", "=", mftmaterial.getPkValue()));
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
            listShowParameter.setMultiSelect(false);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter1);
            return;
        }
        getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
        evt.setCancel(true);
    }

	/**
	 * BOM的F7过滤：按物料、交易类型的BOM类型和构型过滤；
	 * 物料启用版本或BOM类型启用版本时，只保留预计BOM展开时间在版本效期内的BOM
	 */
	private void setBOMF7Filter(BeforeF7SelectEvent evt) {
		// Without a selected tree row no filter is added; without a row material the picker is
		// cancelled.
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("treeentryentity");
		if (entryGrid.getSelectRows().length == 0) {
			return;
		}
		int rowIndex = entryGrid.getSelectRows()[0];

		DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
		if (mftmaterial == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先录入物料。", "MftOrderEditTpl_9", "bd-mpdm-formplugin", new Object[0]));
			evt.setCancel(true);
			return;
		}

		// 定义物料过滤条件：根据物料masterid查找BOM条件
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		QFilter qfilter = new QFilter("materialid", "=", mftmaterial.getDynamicObject("masterid").getPkValue());

		// 按预订BOM类型过滤:根据交易类型过滤BOM
		DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
		if (transactiontype != null) {
			DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
			if (CollectionUtils.isNotEmpty(bomtypes)) {
				List<Object> pkValues = new ArrayList<Object>();
				for (DynamicObject dyn : bomtypes) {
					pkValues.add(dyn.get("fbasedataid_id"));
				}
				qfilter.and(new QFilter("type", "in", pkValues));
			}
		}

		// 如果构型标识选值，则根据构型过滤BOM
		DynamicObject configuredcode = (DynamicObject) this.getModel().getValue("configuredcode", rowIndex);
		if (null != configuredcode) {
			QFilter qfilterConfig = new QFilter("configuredcode", "=", configuredcode.getPkValue());
			// With a configured code set, a BOM must carry that code or have a type whose purpose
			// is "B".
			qfilterConfig.or(new QFilter("type.purpose", "=", "B"));
			qfilter.and(qfilterConfig);
		}
		listShowParameter.getListFilterParameter().getQFilters().add(qfilter);

		// 查询满足物料+BOM类型+构型的BOM
		Map<Object, DynamicObject> boms = BusinessDataServiceHelper.loadFromCache("pdm_mftbom",
				"id,type,type.isversion,version", new QFilter[] { qfilter });

		// 物料是否启用版本
		DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
		boolean isenablematerialversion = false;
		if (bdmaterial != null) {
			bdmaterial = MaterialQueryHelper.getDataCacheByID(bdmaterial.getPkValue());
			isenablematerialversion = bdmaterial.getBoolean("isenablematerialversion");
		}

		// 启用版本时根据预计BOM展开时间判断BOM版本是否在效期内
		List<Long> pkValues = new ArrayList<Long>();
		// Each BOM is checked on its own. When neither the material nor the BOM type uses
		// versions, the BOM is kept. Otherwise it needs an expansion time and a version whose
		// effectdate < time < invaliddate, both bounds strict, unlike propChangeExpandBOMTime
		// where a time equal to effectdate is valid. The resulting id list is added on top of the
		// first filter.
		for (Map.Entry<Object, DynamicObject> entry : boms.entrySet()) {
			DynamicObject bom = entry.getValue();
			if (null == bom) {
				continue;
			}
			// 物料未启用版本且BOM类型不启用版本
			if (!isenablematerialversion && !bom.getDynamicObject("type").getBoolean("isversion")) {
				pkValues.add(bom.getLong("id"));
				continue;
			}
			// 获取预计BOM展开时间，为空时跳过
			Object exptendtimeObj = this.getModel().getValue("expendbomtime", rowIndex);
			if (null == exptendtimeObj) {
				continue;
			}
			// 时间转换
			Date expendbomtime = (Date) exptendtimeObj;
			if (bom.getDynamicObject("version") == null) {
				continue;
			}
			// 版本效期交集
			DynamicObject bomVersion = BomVersionQueryHelper.getDataCacheByID(bom.getDynamicObject("version").getPkValue());
			Date effectDate = bomVersion.getDate("effectdate");
			Date invalidDate = bomVersion.getDate("invaliddate");
			// For example, a version valid from day 1 to day 10 accepts an expansion time on day 5
			// but not one exactly on day 1 or day 10.
			if (null != effectDate && null != invalidDate && expendbomtime.before(invalidDate)
					&& expendbomtime.after(effectDate)) {
				pkValues.add(bom.getLong("id"));
			}
		}
		QFilter qfilter2 = new QFilter("id", "in", pkValues);
		listShowParameter.getListFilterParameter().getQFilters().add(qfilter2);
	}

	/**
	 * 改变单位
	 */
	private void propChangeUnit(ChangeData cd) {
		// Mirrors the unit to the header and resets the base and auxiliary units from the master
		// material, using the ids of its baseunit and auxptyunit, or 0 when one is missing. A
		// cleared unit sets all four fields to id 0. When a unit is set, the row must have a
		// material.
		Object newValue = cd.getNewValue();
		this.getModel().setValue("entryunit", newValue);
		int rowIndex = cd.getRowIndex();

		// 按物料更新基本单位和辅助单位
		if (newValue != null) {
			DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
			DynamicObject bdmaterial = (DynamicObject) mftmaterial.get("masterid");
			bdmaterial = MaterialQueryHelper.getDataCacheByID(bdmaterial.getPkValue());
			DynamicObject baseunitDO = bdmaterial.getDynamicObject("baseunit");
			DynamicObject auxunitDO = bdmaterial.getDynamicObject("auxptyunit");
			Long desmuid = baseunitDO == null ? 0L : baseunitDO.getLong("id");
			Long auxmuid = auxunitDO == null ? 0L : auxunitDO.getLong("id");
			this.getModel().setItemValueByID("baseunit", desmuid, rowIndex);
			this.getModel().setItemValueByID("entrybaseunit", desmuid);
			this.getModel().setItemValueByID("auxptyunit", auxmuid, rowIndex);
			this.getModel().setItemValueByID("entryauxptyunit", auxmuid);
		} else {
			this.getModel().setItemValueByID("baseunit", 0, rowIndex);
			this.getModel().setItemValueByID("entrybaseunit", 0);
			this.getModel().setItemValueByID("auxptyunit", 0, rowIndex);
			this.getModel().setItemValueByID("entryauxptyunit", 0);
		}
	}

	/**
	 * Runs under the listener flag: recomputes the inbound bounds, mirrors base and auxiliary
	 * quantities, refreshes yield and scrap, recomputes plan end when the material plan's lead
	 * time type is "B", scales the child rows, and finally derives the other quantities and plan
	 * quantity through changeQtyOrUnit.
	 */
	private void propChangeQty(ChangeData cd) {
		// 忽略值改变事件触发
		this.getPageCache().put("isIgnoreChangeListener", "true");

		int rowIndex = cd.getRowIndex();
		this.calHighQty(rowIndex);
		this.calLowQty(rowIndex);

		// 基本数量
		Object baseqty = this.getModel().getValue("baseqty", rowIndex);
		this.getModel().setValue("entrybaseqty", baseqty);
		// 辅助数量
		Object auxqty = this.getModel().getValue("auxptyqty", rowIndex);
		this.getModel().setValue("entryauxptyqty", auxqty);
		// 更新良率和预计废品数量
		this.setOhterEntryYieldrate(rowIndex, false);

		// 变动提前期时重算计划完工时间
		Object materielmaster = this.getModel().getValue("materielmasterid", rowIndex);
		// The master id is taken whether the row holds a DynamicObject or a plain Long.
		Long materialId = MftOrderEditTpl.getDyObjId(materielmaster);
		if (materialId != null) {
			QFilter qFilter = new QFilter("masterid", "=", materialId);
			qFilter.and(new QFilter("enable", "=", "1"));
			qFilter.and(new QFilter("status", "=", "C"));
			String selectProperties = "id,leadtimetype";
			DynamicObject materialPlan = BusinessDataServiceHelper.loadSingle("mpdm_materialplan",
					selectProperties, new QFilter[]{qFilter});
			if (materialPlan != null) {
				String leadTimeType = materialPlan.getString("leadtimetype");
				if ("B".equals(leadTimeType)) {
					// Only lead time type "B" depends on quantity in calPlanEndTime, so other
					// types keep their plan end.
					this.calPlanEndTime(rowIndex);
				}
			}
		}

		// 自动计算联副产品数量
		this.autoChangeCoproduct(rowIndex, "qty");
		// 更新对应的数量和单位
		this.changeQtyOrUnit("qty", cd.getNewValue(), rowIndex);
		this.getPageCache().put("isIgnoreChangeListener", "false");
	}

	/**
	 * Same steps as propChangeQty without the yield and plan-end steps; it returns early when the
	 * row has no base unit.
	 */
	private void propChangeBaseQty(ChangeData cd) {
		// 忽略值改变事件触发
		this.getPageCache().put("isIgnoreChangeListener", "true");

		int rowIndex = cd.getRowIndex();
		Object baseunit = this.getModel().getValue("baseunit", rowIndex);
		// 基本单位不存在，则不触发下面逻辑
		if (baseunit == null) {
			return;
		}
		this.calHighQty(rowIndex);
		this.calLowQty(rowIndex);

		// 基本数量
		Object baseqty = this.getModel().getValue("baseqty", rowIndex);
		this.getModel().setValue("entrybaseqty", baseqty);
		// 辅助数量
		Object auxqty = this.getModel().getValue("auxptyqty", rowIndex);
		this.getModel().setValue("entryauxptyqty", auxqty);

		// 自动计算联副产品数量
		this.autoChangeCoproduct(rowIndex, "baseqty");
		// 更新对应的数量和单位
		this.changeQtyOrUnit("baseqty", cd.getNewValue(), rowIndex);
		this.getPageCache().put("isIgnoreChangeListener", "false");
	}

	private void propChangeAuxptQty(ChangeData cd) {
		// 忽略值改变事件触发
		this.getPageCache().put("isIgnoreChangeListener", "true");
		int rowIndex = cd.getRowIndex();
		// The auxiliary quantity drives base and business quantities through changeQtyOrUnit, and
		// the new base quantity is then mirrored to the header.
		changeQtyOrUnit("auxptyqty", cd.getNewValue(), rowIndex);
		// 基本数量
		Object baseqty = this.getModel().getValue("baseqty", rowIndex);
		this.getModel().setValue("entrybaseqty", baseqty);
		this.getPageCache().put("isIgnoreChangeListener", "false");
	}

	/**
	 * BOM变动：更新辅助属性、构型和良率，并按BOM生成分录
	 *
	 * @param cd 改变值
	 */
	private void propChangeBOM(ChangeData cd) {
		// Maintenance orders (pom_mroorder) skip all BOM follow-ups.
		String typename = this.getModel().getDataEntityType().getName();
		if ("pom_mroorder".equals(typename)) {
			return;
		}

		int rowIndex = cd.getRowIndex();
		Object newValue = cd.getNewValue();
		// 选中数据
		DynamicObject bom = (DynamicObject) newValue;
		// 物料
		DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowIndex);
		// 如果BOM未填写需要强提
		if (bom == null) {
			// A cleared BOM clears and unlocks the auxiliary property, unless the row has a
			// material and a BOM is mandatory for it (a main row whose transaction type expands by
			// BOM), in which case the values stay.
			if (mftmaterial == null || !this.checkBOMMustInput(rowIndex)) {
				this.getModel().setValue("auxproperty", null, rowIndex);
				this.getModel().setValue("entryauxproperty", null);
				this.getView().setEnable(Boolean.TRUE, "entryauxproperty");
			}
		} else {
			// BOM更改特征
			this.getModel().setValue("auxproperty", bom.get("auxproperty"), rowIndex);
			// A super BOM does not set the configured code; an ordinary BOM copies its own code to
			// the row.
			if (!ConfigBomToStockUtils.chkIsSuperBomType(bom)) {
				this.getModel().setValue("configuredcode", bom.get("configuredcode"), rowIndex);
			}
			this.getModel().setValue("entryauxproperty", bom.get("auxproperty"));
			// A BOM with an auxiliary property locks the header copy so it cannot be changed away
			// from the BOM.
			if (bom.get("auxproperty") != null) {
				this.getView().setEnable(Boolean.FALSE, "entryauxproperty");
			}
		}
		// 更新良率和预计废品数量
		this.setOhterEntryYieldrate(rowIndex, false);

		// Child rows are rebuilt after every BOM change, including a cleared BOM, which only
		// removes them.
		this.autoCreateEntryByBOM(rowIndex);
	}

	/**
	 * Sets plan end from the material plan. Type "A" adds fixedleadtime work days to the plan
	 * start; type "B" adds qty × changeleadtime / changebatch work days, rounded up. With no plan
	 * record the end equals the start. The start defaults to now when the row has none. Without a
	 * material, or with a null end date, planendtime is left unchanged.
	 */
	private void calPlanEndTime(int rowindex) {
		Object org = this.getModel().getValue("org");
		Long orgId = MftOrderEditTpl.getDyObjId(org);

		DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowindex);
		if (mftmaterial == null) {
			return;
		}

		Date value = (Date) this.getModel().getValue("planbegintime", rowindex);
		Date begindate = (value == null ? new Date() : value);
		Date planEndDate = null;

		// 查找物料的计划信息
		DynamicObject planInfo = getMaterialPlanInfo(rowindex);
		if (planInfo != null) {
			String leadtimetype = planInfo.getString("leadtimetype");
			int fixedleadtime = planInfo.getInt("fixedleadtime");
			// 变动提前期
			int changeleadtime = planInfo.getInt("changeleadtime");
			// 变动批量
			int changebatch = planInfo.getInt("changebatch");

			if ("A".equals(leadtimetype)) {
				Date endDate = getToWorkDateToDate(fixedleadtime, begindate, orgId);
				planEndDate = endDate;
			} else if ("B".equals(leadtimetype)) {
				BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowindex);
				BigDecimal decChangebatch = new BigDecimal(changebatch);
				BigDecimal decChangeleadtime = new BigDecimal(changeleadtime);
				if (changebatch != 0) {
					// Rounding mode 0 is ROUND_UP: qty 25 with changeleadtime 2 and changebatch 10
					// gives 5 days, and qty 23 gives 4.6, which rounds up to 5; changebatch 0
					// skips the calculation.
					BigDecimal preTime = qty.multiply(decChangeleadtime).divide(decChangebatch, 0, 0);
					int preDays = preTime.setScale(0, 0).intValue();
					Date endDate = getToWorkDateToDate(preDays, begindate, orgId);
					planEndDate = endDate;
				}
			}
		} else {
			// 无计划信息时以计划开工时间为准
			planEndDate = begindate;
		}

		if (planEndDate != null) {
			this.getModel().setValue("planendtime", planEndDate, rowindex);
		}
	}

	// 返回开始日期之后第toDays个工作日（不含当天），toDays为负数则返回之前的工作日
	public static Date getToWorkDateToDate(int toDays, Date startDate, Long orgId) {
		// Queries calendar entries whose datetype is "1" after (or before) startDate, sorted that
		// way and limited to |toDays| rows, and returns the last one; for example toDays 3 gives
		// the third such date after the start. When fewer than toDays rows are found it returns
		// null.
		if (toDays == 0) {
			return startDate;
		}
		String qcp = ">";
		String sort = " asc";
		if (toDays < 0) {
			qcp = "<";
			sort = " desc";
		}

		String calendarIdStr = CalendarUtils.getCalendarId(orgId);
		Long calendarId;
		if ("".equals(calendarIdStr)) {
			calendarId = 0L; // 未取到日历时按0查询，查询结果为空
		} else {
			calendarId = Long.valueOf(calendarIdStr);
		}

		QFilter[] qfilters = new QFilter[3];
		qfilters[0] = new QFilter("id", "=", calendarId);
		qfilters[1] = new QFilter("dateentry.datetype", "=", "1");
		qfilters[2] = new QFilter("dateentry.workdate", qcp, startDate);
		DynamicObjectCollection colByOrg = QueryServiceHelper.query("mpdm_calendar",
				"id,number, dateentry.workdate workdate, dateentry.datetype datetype", qfilters,
				"dateentry.workdate" + sort, Math.abs(toDays));
		if (colByOrg != null && !colByOrg.isEmpty() && colByOrg.size() >= toDays) {
			DynamicObject calendar = (DynamicObject) colByOrg.get(colByOrg.size() - 1);
			return calendar.getDate("workdate");
		}
		return null;
	}

	/**
	 * Id of a DynamicObject through its "id" property, or the value itself when it is already a
	 * Long; null and any other type, Integer included, give null.
	 */
	public static Long getDyObjId(Object dyObj) {
		if (dyObj == null) {
			return null;
		}
		if (dyObj instanceof DynamicObject) {
			return ((DynamicObject) dyObj).getLong("id");
		}
		if (dyObj instanceof Long) {
			return (Long) dyObj;
		}
		return null;
	}

	/**
	 * Before submit, compares each row's plan start and end with
	 * CalendarUtils.getRecentleWorkDate. Rows that differ are listed by 1-based number, for
	 * example "[1, 3]", and the suggested dates are kept in the page cache by 0-based row. Unless
	 * the option carries afterconfirm, submit is cancelled and a yes/no question is shown. Rows
	 * missing either time are skipped, and no calendar means no check.
	 */
	private void checkPlanDate(BeforeDoOperationEventArgs e) {
		DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
		Map<Integer, Date> mapStart = new HashMap<Integer, Date>();
		Map<Integer, Date> mapEnd = new HashMap<Integer, Date>();
		List<Integer> startlist = new ArrayList<>();
		List<Integer> endlist = new ArrayList<>();
		boolean isShowMessage = false;
		String calendarId = CalendarUtils.getCalendarId(dept);

		if (calendarId.isEmpty() || "0".equals(calendarId)) {
			// 为空或者“0”代表没有查到工作日历,默认全部都是工作日所以不用进行校验
			return;
		}

		for (int i = 0; i < this.getModel().getEntryRowCount("treeentryentity"); i++) {
			Date planBeginTime = (Date) this.getModel().getValue("planbegintime", i);
			Date planEndTime = (Date) this.getModel().getValue("planendtime", i);

			if (planBeginTime == null || planEndTime == null) {
				continue;
			}

			// 判断计划开工时间
			Date workDate = CalendarUtils.getRecentleWorkDate(dept, planBeginTime);
			if (!planBeginTime.equals(workDate)) {
				startlist.add(i + 1);
				mapStart.put(i, workDate);
				isShowMessage = true;
			}

			// 判断计划完工时间
			workDate = CalendarUtils.getRecentleWorkDate(dept, planEndTime);
			if (!planEndTime.equals(workDate)) {
				endlist.add(i + 1);
				mapEnd.put(i, workDate);
				isShowMessage = true;
			}
		}

		if (isShowMessage) {
			StringBuilder errMsg = new StringBuilder();
			if (startlist.size() > 0) {
				errMsg.append(String.format(ResManager.loadKDString("第%1$s行分录的计划开工时间不在工作日",
						"MftOrderEditTpl_62", "bd-mpdm-formplugin", new Object[0]), startlist.toString()));
				errMsg.append("\n");
			}

			if (endlist.size() > 0) {
				errMsg.append(String.format(ResManager.loadKDString("第%1$s行分录的计划完工时间不在工作日",
						"MftOrderEditTpl_63", "bd-mpdm-formplugin", new Object[0]), endlist.toString()));
				errMsg.append("\n");
			}

			errMsg.append(ResManager.loadKDString("是否继续提交？", "MftOrderEditTpl_17", "bd-mpdm-formplugin", new Object[0]));

			// fastjson stores the row keys as strings and the dates as epoch milliseconds, which
			// confirmCallBack parses back into rows and Date values.
			this.getPageCache().put("mapStart", JSON.toJSONString(mapStart));
			this.getPageCache().put("mapEnd", JSON.toJSONString(mapEnd));

			FormOperate source = (FormOperate) e.getSource();
			RefObject<String> afterConfirm = new RefObject();
			// The resubmit from confirmCallBack sets afterconfirm, so the second pass goes through
			// without asking again even if the dates still differ.
			if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
				ConfirmCallBackListener listener = new ConfirmCallBackListener("checkPlanDate", this);
				this.getView().showConfirm(errMsg.toString(), MessageBoxOptions.YesNo, listener);
				e.setCancel(true);
			}
		}
	}

	/**
	 * For the plan-date question, answering No writes the suggested work dates onto the listed
	 * rows; with either answer submit is then started again with afterconfirm so checkPlanDate
	 * lets it through.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("checkPlanDate".equals(callBackId)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			if (MessageBoxResult.No.equals(result)) {
				Map<String, Long> mapStart = (Map<String, Long>) JSON.parse(this.getPageCache().get("mapStart"));
				Map<String, Long> mapEnd = (Map<String, Long>) JSON.parse(this.getPageCache().get("mapEnd"));
				for (Map.Entry<String, Long> start : mapStart.entrySet()) {
					Date startDate = new Date(start.getValue());
					int intValue = Integer.parseInt(start.getKey());
					this.getModel().setValue("planbegintime", startDate, intValue);
				}

				for (Map.Entry<String, Long> end : mapEnd.entrySet()) {
					Date endDate = new Date(end.getValue());
					int intValue = Integer.parseInt(end.getKey());
					this.getModel().setValue("planendtime", endDate, intValue);
				}
			}

			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("afterconfirm", "true");
			this.getView().invokeOperation("submit", operateOption);
		}
	}

	/**
	 * 查找物料的计划信息
	 */
	private DynamicObject getMaterialPlanInfo(int rowindex){
		// Plan info is looked up by the master material and the header org; null when the row has
		// no material or no plan record exists.
		DynamicObject mftMaterial = (DynamicObject) this.getModel().getValue("material", rowindex);
		if (mftMaterial != null) {
			// 取主物料
			DynamicObject bdmaterial = mftMaterial.getDynamicObject("masterid");
			DynamicObject mftorg = (DynamicObject)this.getModel().getValue("org");
			DynamicObject planInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(bdmaterial, mftorg);
			if (planInfo != null) {
				return planInfo;
			}
		}
		return null;
	}

	/**
	 * With isSetDefault it only empties the header yield and scrap. Otherwise the yield comes from
	 * the row when it is above zero, else from the BOM, else from the material plan, else 1.
	 * Estimated scrap = qty × (1 − yield), or 0 when qty is 0; for example qty 200 with yield 0.98
	 * gives 4.
	 */
	private void setOhterEntryYieldrate(int rowIndex, boolean isSetDefault){
		if (isSetDefault){
			this.getModel().setValue("entryyieldrate", null);
			this.getModel().setValue("entryestscrapqty", null);
		} else {
			DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
			BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
			BigDecimal yield = (BigDecimal) this.getModel().getValue("yieldrate", rowIndex);
			if(BigDecimal.ZERO.compareTo(yield) < 0){
				// 分录已有良率时直接反填到表头
				this.getModel().setValue("entryyieldrate", yield);
				BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO
						: qty.multiply(BigDecimal.valueOf(1).subtract(yield));
				this.getModel().setValue("estscrapqty", estscrapqty, rowIndex);
				this.getModel().setValue("entryestscrapqty", estscrapqty);
				return;
			}
			// Without a BOM the plan yield is used; a material with no plan gets yield 1 and no
			// scrap.
			if (bom == null) {
				DynamicObject planinfo = getMaterialPlanInfo(rowIndex);
				if (planinfo != null) {
					BigDecimal yieldrate = (BigDecimal) planinfo.get("yield");
					this.getModel().setValue("entryyieldrate", yieldrate);
					this.getModel().setValue("yieldrate", yieldrate, rowIndex);
					BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO
							: qty.multiply(BigDecimal.valueOf(1).subtract(new BigDecimal(yieldrate.toString())));
					this.getModel().setValue("estscrapqty", estscrapqty, rowIndex);
					this.getModel().setValue("entryestscrapqty", estscrapqty);
				} else {
					this.getModel().setValue("entryyieldrate", 1);
					this.getModel().setValue("yieldrate", 1, rowIndex);
					this.getModel().setValue("estscrapqty", 0, rowIndex);
					this.getModel().setValue("entryestscrapqty", 0);
				}
			} else {
				// 取BOM的良率
				BigDecimal yieldrate = (BigDecimal) bom.get("yieldrate");
				this.getModel().setValue("entryyieldrate", bom.get("yieldrate"));
				this.getModel().setValue("yieldrate", bom.get("yieldrate"), rowIndex);
				BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO : qty.multiply(BigDecimal.valueOf(1).subtract(yieldrate));
				this.getModel().setValue("estscrapqty", estscrapqty, rowIndex);
				this.getModel().setValue("entryestscrapqty", estscrapqty);
			}
		}
	}

    /**
     * A BOM is mandatory only for main rows ("C") whose transaction type has stockmaterials "A";
     * the type is reloaded from cache when the header value lacks that property.
     */
    private boolean checkBOMMustInput(int rowIndex) {
        boolean bomMust = false;
        DynamicObject transactiontype = (DynamicObject)this.getModel().getValue("transactiontype");
        if (transactiontype != null) {
            String productType = (String)this.getModel().getValue("producttype", rowIndex);
            if ("C".equals(productType)) {
                long transId = (Long)transactiontype.getPkValue();
                if (!transactiontype.containsProperty("stockmaterials")) {
                    transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
                }

                String stockmaterials = transactiontype.getString("stockmaterials");
                if ("A".equals(stockmaterials)) {
                    bomMust = true;
                }
            }
        }

        return bomMust;
    }

    private void autoCreateEntryByBOM(int rowIndex) {
        // The flag is raised first so that deleting child rows and filling new ones does not run
        // propertyChanged for each write.
        this.getPageCache().put("isIgnoreChangeListener", "true");
        // Every existing child row of this row is deleted before any new rows are built.
        this.autoChangeCoproduct(rowIndex, "deleteentry");
        String productType = this.getModel().getValue("producttype", rowIndex).toString();
        if (!StringUtils.equals("C", productType)) {
            return;
        } else {
            // Only a co-product BOM on a main row creates child rows; one row is added per
            // co-product entry whose material is flagged isjointproduct and whose validity window
            // holds the expansion time, or now when the row has none.
            DynamicObject bom = (DynamicObject)this.getModel().getValue("bomid", rowIndex);
            DynamicObject mftOrg = (DynamicObject)this.getModel().getValue("org");
            if (bom != null && bom.getBoolean("iscoproduct")) {
                BigDecimal mainBaseQty = (BigDecimal)this.getModel().getValue("baseqty", rowIndex);
                DynamicObjectCollection bomentry = bom.getDynamicObjectCollection("copentry");
                for (DynamicObject coproduct : bomentry) {

                    DynamicObject dymftmaterial = (DynamicObject)coproduct.get("copentrymaterial");
                    DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(dymftmaterial.getPkValue());
                    if (!mftmaterial.getBoolean("isjointproduct")) {
                        continue;
                    }

                    Date expendbomtime = (Date)this.getModel().getValue("expendbomtime", rowIndex);
                    if (null == expendbomtime) {
                        expendbomtime = new Date();
                    }

                    // only co-product lines valid at the BOM expansion time are copied
                    Date copentryvaliddate = coproduct.getDate("copentryvaliddate");
                    Date copentryinvaliddate = coproduct.getDate("copentryinvaliddate");
                    // Both window ends count: a co-product valid exactly from the expansion time,
                    // or ending exactly at it, is still copied.
                    if (!expendbomtime.before(copentryvaliddate) && !expendbomtime.after(copentryinvaliddate)) {
                        int insertRowIndex = this.getModel().insertEntryRow("treeentryentity", rowIndex);
                        // A copentrytype of "10720" makes the child type "A"; any other type makes
                        // it "B".
                        this.getModel().setValue("producttype", "10720".equals(coproduct.getString("copentrytype")) ? "A" : "B", insertRowIndex);
                        this.getModel().setValue("material", coproduct.get("copentrymaterial"), insertRowIndex);
                        // The supply-rule copy is wrapped in a separate page-cache key,
                        // isIgnoreChangeListenerPlan.
                        this.getPageCache().put("isIgnoreChangeListenerPlan", "true");
                        this.getModel().setValue("supplyrule", this.getModel().getValue("supplyrule", rowIndex), insertRowIndex);
                        this.getPageCache().put("isIgnoreChangeListenerPlan", "false");
                        DynamicObject material = (DynamicObject)mftmaterial.get("masterid");
                        this.getModel().setValue("materielmasterid", material, insertRowIndex);
                        material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
                        this.setAuxpropLock(material);
                        DynamicObject unitDO = mftmaterial.getDynamicObject("mftunit");
                        this.getModel().setValue("unit", unitDO, insertRowIndex);
                        DynamicObject baseunitDO = material.getDynamicObject("baseunit");
                        DynamicObject auxunitDO = material.getDynamicObject("auxptyunit");
                        int precision = baseunitDO.getInt("precision");
                        String precisionAccount = baseunitDO.getString("precisionaccount");
                        // Child base quantity = co-product entry qty × main base qty, scaled to
                        // the base unit's precision with the rounding mode from
                        // PrecisionAccountEnum; for example 0.5 × 100 gives 50.
                        BigDecimal baseQty = coproduct.getBigDecimal("copentryqty").multiply(mainBaseQty).setScale(precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
                        // That base quantity is converted into the child's manufacturing unit and
                        // used for both qty and planqty.
                        BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, baseQty, unitDO);
                        this.getModel().setValue("baseunit", baseunitDO, insertRowIndex);
                        this.getModel().setValue("auxptyunit", auxunitDO, insertRowIndex);
                        this.getModel().setValue("producedept", this.getModel().getValue("producedept", rowIndex), insertRowIndex);
                        this.getModel().setValue("tracknumber", this.getModel().getValue("tracknumber", rowIndex), insertRowIndex);
                        this.getModel().setValue("qty", qty, insertRowIndex);
                        this.getModel().setValue("planqty", qty, insertRowIndex);
                        this.getModel().setValue("planbegintime", this.getModel().getValue("planbegintime", rowIndex), insertRowIndex);
                        this.getModel().setValue("planendtime", this.getModel().getValue("planendtime", rowIndex), insertRowIndex);
                        this.getModel().setValue("expendbomtime", this.getModel().getValue("expendbomtime", rowIndex), insertRowIndex);
                        this.getModel().setValue("inwardept", this.getModel().getValue("inwardept", rowIndex), insertRowIndex);
                        this.getModel().setValue("processroute", this.getModel().getValue("processroute", rowIndex), insertRowIndex);
                        this.getModel().setValue("routereplace", this.getModel().getValue("routereplace", rowIndex), insertRowIndex);
                        this.getModel().setValue("outputoperation", coproduct.get("copentryoperation"), insertRowIndex);
                        // The child gets the main row's BOM by number, and that field is then
                        // locked on the child row.
                        this.getModel().setItemValueByNumber("bomid", bom.getString("number"), insertRowIndex);
                        this.setMaterialInvInfo(insertRowIndex);
                        this.getView().setEnable(Boolean.FALSE, insertRowIndex, new String[]{"bomid"});
                        String entitytype = this.getModel().getDataEntityType().getName();
                        if ("pom_xmftorder".equals(entitytype)) {
                            this.getView().setEnable(Boolean.FALSE, insertRowIndex, new String[]{"srcbillno"});
                        }
                        DynamicObject entryentity = this.getModel().getEntryRowEntity("treeentryentity", insertRowIndex);
                        this.fillEntryQualityorg(entryentity, mftOrg, insertRowIndex);
                        if (null != entryentity) {
                            // The auxiliary quantity is derived from the new base quantity and
                            // that cell refreshed.
                            AuxQtyAndUnitHelper.changeUntAndQty(entryentity, material, auxunitDO, "baseqty", "baseunit", "auxptyqty");
                            this.getView().updateView("auxptyqty", insertRowIndex);
                        }
                    }
                }

                TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl("treeentryentity");
                // The main row is expanded so the new child rows are visible.
                treeEntryGrid.expand(rowIndex);
            }

            this.getPageCache().put("isIgnoreChangeListener", "false");
        }
    }

    // Propagates a change of the main row to its co-product/by-product child rows
    private void autoChangeCoproduct(int rowIndex, String changekey) {
        // Walks rows from last to first so deleting a child does not shift rows still to be
        // visited. Children are non-"C" rows whose pid equals this row's id. Each changekey copies
        // the main row's field to its children, except deleteentry, which deletes them,
        // qty/baseqty, which recompute the child base quantity from the BOM co-product ratio, and
        // srcbillno, which copies source and status fields only on pom_xmftorder and om_xmftorder.
        long rowid = (Long)this.getModel().getValue("treeentryentity.id", rowIndex);
        int rowCount = this.getModel().getEntryRowCount("treeentryentity");
        Map<String,Map> mMap = this.initBatchQueryMap(this.getModel().getEntryEntity("treeentryentity"));
        Map<Object,DynamicObject> mftMap = mMap == null ? null : mMap.get("mftMap");
        Map<Object, DynamicObject> materialMap = mMap == null ? null : mMap.get("materialMap");
        for(int i = rowCount - 1; i >= 0; --i) {
            String producttype = (String)this.getModel().getValue("producttype", i);
            if (!"C".equals(producttype)) {
                // A null pid counts as 0, which no main row id equals.
                long pid = null == this.getModel().getValue("pid", i) ? 0L : (Long)this.getModel().getValue("pid", i);
                if (rowid != pid) {
                    continue;
                }

                switch(changekey) {
                    case "deleteentry":
                        this.getModel().deleteEntryRow("treeentryentity", i);
                        break;
                    case "qty":
                    case "baseqty":
                        BigDecimal mainBaseQty = (BigDecimal)this.getModel().getValue("baseqty", rowIndex);
                        DynamicObject bom = (DynamicObject)this.getModel().getValue("bomid", rowIndex);
                        DynamicObject copmaterial = (DynamicObject)this.getModel().getValue("material", i);
                        // Children without a material, main rows without a BOM, and child
                        // materials missing from the BOM's co-product entries are skipped.
                        if (copmaterial == null || bom == null) {
                            continue;
                        }

                        QFilter qFilter = new QFilter("id", "=", bom.getLong("id"));
                        qFilter.and(new QFilter("copentry.copentrymaterial", "=", copmaterial.getPkValue()));
                        DynamicObjectCollection coproduct = QueryServiceHelper.query("pdm_mftbom", "copentry.copentryqty", new QFilter[]{qFilter});
                        if (coproduct == null || coproduct.isEmpty()) {
                            continue;
                        }

                        DynamicObject entryentity = this.getModel().getEntryRowEntity("treeentryentity", i);
                        DynamicObject mftmaterial = entryentity.getDynamicObject("material");
                        DynamicObject material = mftmaterial.getDynamicObject("masterid");
                        DynamicObject baseunitDO = entryentity.getDynamicObject("baseunit");
                        DynamicObject unitDO = entryentity.getDynamicObject("unit");
                        int precision = baseunitDO.getInt("precision");
                        String precisionAccount = baseunitDO.getString("precisionaccount");
                        // Child base quantity = BOM co-product qty × main base qty; for example a
                        // ratio of 0.2 with a main base quantity of 300 gives 60 at the child base
                        // unit's precision.
                        mainBaseQty = ((DynamicObject)coproduct.get(0)).getBigDecimal("copentry.copentryqty").multiply(mainBaseQty).setScale(precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
                        this.getModel().setValue("baseqty", mainBaseQty, i);
                        BigDecimal mainQty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, mainBaseQty, unitDO);
                        this.getModel().setValue("qty", mainQty, i);
                        if (null != entryentity) {
                            AuxQtyAndUnitHelper.changeUntAndQty(entryentity, null == entryentity.getDynamicObject("material") ? null : entryentity.getDynamicObject("material").getDynamicObject("masterid"), entryentity.getDynamicObject("auxptyunit"), "baseqty", "baseunit", "auxptyqty");
                            this.getView().updateView("auxptyqty", i);
                        }

                        String entityType = this.getModel().getDataEntityType().getName();
                        // planqty follows on order forms, and on change forms only when the main
                        // row's changetype is "A"; assignPlanQty uses the same rule.
                        if (StringUtils.equals("pom_mftorder", entityType) || StringUtils.equals("om_mftorder", entityType) || StringUtils.equals("pom_xmftorder", entityType) && StringUtils.equals("A", this.getModel().getValue("changetype", rowIndex).toString()) || StringUtils.equals("om_xmftorder", entityType) && StringUtils.equals("A", this.getModel().getValue("changetype", rowIndex).toString())) {
                            this.getModel().setValue("planqty", mainQty, i);
                        }
                        break;
                    case "planbegintime":
                        Object begintime = this.getModel().getValue("planbegintime", rowIndex);
                        this.getModel().setValue("planbegintime", begintime, i);
                        break;
                    case "planendtime":
                        Object endtime = this.getModel().getValue("planendtime", rowIndex);
                        this.getModel().setValue("planendtime", endtime, i);
                        break;
                    case "expendbomtime":
                        Object expandbomtime = this.getModel().getValue("expendbomtime", rowIndex);
                        this.getModel().setValue("expendbomtime", expandbomtime, i);
                        break;
                    case "processroute":
                        Object process = this.getModel().getValue("processroute", rowIndex);
                        this.getModel().setValue("processroute", process, i);
                        // The copied route and alternative route are locked on child rows, so they
                        // can only change through the main row.
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"processroute"});
                        break;
                    case "routereplace":
                        Object routereplace = this.getModel().getValue("routereplace", rowIndex);
                        this.getModel().setValue("routereplace", routereplace, i);
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"routereplace"});
                        break;
                    case "producedept":
                        Object producedetp = this.getModel().getValue("producedept", rowIndex);
                        this.getModel().setValue("producedept", producedetp, i);
                        break;
                    case "inwardept":
                        Object inwardept = this.getModel().getValue("inwardept", rowIndex);
                        this.getModel().setValue("inwardept", inwardept, i);
                        break;
                    case "srcbillno":
                        String entitytype = this.getModel().getDataEntityType().getName();
                        if (!"pom_xmftorder".equals(entitytype) && !StringUtils.equals("om_xmftorder", entitytype)) {
                            break;
                        }

                        Object srcbillno = this.getModel().getValue("srcbillno", rowIndex);
                        this.getModel().setValue("srcbillno", srcbillno, i);
                        Object srcbillid = this.getModel().getValue("srcbillid", rowIndex);
                        this.getModel().setValue("srcbillid", srcbillid, i);
                        Object planstatus = this.getModel().getValue("planstatus", rowIndex);
                        Object plantime = this.getModel().getValue("plansuretime", rowIndex);
                        this.getModel().setValue("planstatus", planstatus, i);
                        this.getModel().setValue("plansuretime", plantime, i);
                        Object taskstatus = this.getModel().getValue("taskstatus", rowIndex);
                        this.getModel().setValue("taskstatus", taskstatus, i);
                        Object transmittime = this.getModel().getValue("transmittime", rowIndex);
                        this.getModel().setValue("transmittime", transmittime, i);
                        Object startworktime = this.getModel().getValue("startworktime", rowIndex);
                        this.getModel().setValue("startworktime", startworktime, i);
                        break;
                    case "workcenter":
                        Object workcenter = this.getModel().getValue("workcenter", rowIndex);
                        this.getModel().setValue("workcenter", workcenter, i);
                        break;
                    case "tracknumber":
                        Object tracknumber = this.getModel().getValue("tracknumber", rowIndex);
                        this.getModel().setValue("tracknumber", tracknumber, i);
                        break;
                    case "bdproject":
                        Object bdProject = this.getModel().getValue("bdproject", rowIndex);
                        this.getModel().setValue("bdproject", bdProject, i);
                        break;
                    case "planscope":
                        Object planscope = this.getModel().getValue("planscope", rowIndex);
                        this.getModel().setValue("planscope", planscope, i);
                        break;
                    case "supplyrule":
                        Object supplyrule = this.getModel().getValue("supplyrule", rowIndex);
                        this.getModel().setValue("supplyrule", supplyrule, i);
                }
            }
        }

    }

    // Main product rows that already have stock records cannot change material or product type
    private void lockMaterialAfterSave() {
        // Collects main-row ids and finds which ones have component-list records in pom_mftstock,
        // or om_mftstock on om_mftorder. Those rows get material and product type locked, and the
        // other main rows get them unlocked; child rows are not touched.
        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        if (entryRowCount > 0) {
            Set<Long> entryidSet = new HashSet<>(16);

            for(int i = 0; i < entryRowCount; ++i) {
                String producttype = (String)this.getModel().getValue("producttype", i);
                if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                    Object entryPK = this.getModel().getValue("treeentryentity.id", i);
                    entryidSet.add((Long)entryPK);
                }
            }

            Map<Long, Long> stockMap = new HashMap<>(16);
            if (!entryidSet.isEmpty()) {
                QFilter qFilter = new QFilter("orderentryid", "in", entryidSet);
                String stockEntity = StringUtils.equals("om_mftorder", getView().getEntityId()) ? "om_mftstock" : "pom_mftstock";
                DataSet dataSet = QueryServiceHelper.queryDataSet("queryStockData", stockEntity, "id,orderentryid", new QFilter[]{qFilter}, "");
                // The try/finally closes the DataSet in every case; when reading failed, a failure
                // while closing is added to the first one as suppressed instead of replacing it.
                Throwable e = null;

                try {
                    while(dataSet.hasNext()) {
                        Row row = dataSet.next();
                        Long id = row.getLong("id");
                        Long orderentryid = row.getLong("orderentryid");
                        stockMap.put(orderentryid, id);
                    }
                } catch (Throwable e1) {
                    e = e1;
                    throw e1;
                } finally {
                    if (dataSet != null) {
                        if (e != null) {
                            try {
                                dataSet.close();
                            } catch (Throwable e1) {
                                e.addSuppressed(e1);
                            }
                        } else {
                            dataSet.close();
                        }
                    }

                }
            }

            for(int i = 0; i < entryRowCount; ++i) {
                String producttype = (String)this.getModel().getValue("producttype", i);
                if (ManuBillProductTypeEnum.MAIN.getValue().equals(producttype)) {
                    Long entryPK = (Long)this.getModel().getValue("treeentryentity.id", i);
                    if (stockMap.containsKey(entryPK)) {
                        this.getView().setEnable(Boolean.FALSE, i, new String[]{"material", "producttype"});
                    } else {
                        this.getView().setEnable(Boolean.TRUE, i, new String[]{"material", "producttype"});
                    }
                }
            }
        }

    }

    private void clearEntryBOM(DynamicObjectCollection newbomtype) {
        List<Long> pkValues = MulBaseDataUtils.getPkValuesByMulData(newbomtype);
        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        if (entryRowCount > 0) {
            for(int i = 0; i < entryRowCount; ++i) {
                DynamicObject bom = (DynamicObject)this.getModel().getValue("bomid", i);
                // Only BOMs whose type id is in the new list stay; the others are cleared under
                // the flag so propChangeBOM does not run for them.
                if (null != bom && !pkValues.contains(bom.getDynamicObject("type").getPkValue())) {
                    this.clearEntryField("bomid", i);
                }
            }
        }

    }

    /**
     * Writes an empty value without running propertyChanged for it.
     */
    private void clearEntryField(String colName, int rowIndex) {
        this.getPageCache().put("isIgnoreChangeListener", "true");
        this.getModel().setValue(colName, null, rowIndex);
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    private int getParentRowIndex(int childIndex) {
        // Returns the index of the main row whose id equals this row's pid, or -1 when no main row
        // has that id, as for top-level rows with pid 0.
        long pid = null == this.getModel().getValue("pid", childIndex) ? 0L : (Long)this.getModel().getValue("pid", childIndex);
        int rowCount = this.getModel().getEntryRowCount("treeentryentity");
        for(int i = rowCount - 1; i >= 0; --i) {
            String producttype = (String)this.getModel().getValue("producttype", i);
            if ("C".equals(producttype)) {
                long rowid = (Long)this.getModel().getValue("treeentryentity.id", i);
                if (rowid == pid) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * An accounting org uses its own related orgs from getAllToOrg. Any other org uses the first
     * org from getFromOrgs, or the company from getCompanyByOrg when there is none, with 0 when no
     * company is found, and takes that org's related orgs instead.
     */
    private List<Long> getInwareOrgFilter(Long mftOrg) {
        List<Long> filterList = new ArrayList<>();
        if (this.checkOrgIsAccount(mftOrg)) {
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", mftOrg);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
            if (fromOrgs.isEmpty()) {
                Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, Boolean.FALSE, Boolean.TRUE);
                Object fromOrg = map != null && !map.isEmpty() ? map.get("id") : Long.valueOf(0L);
                Long longFromOrg = (Long)fromOrg;
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            } else {
                Long fromOrg = fromOrgs.get(0);
                List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg);
                if (!allToOrg.isEmpty()) {
                    filterList.addAll(allToOrg);
                }
            }
        }

        return filterList;
    }

    private boolean checkOrgIsAccount(Long orgid) {
        DynamicObject dyOrg = BusinessDataServiceHelper.loadSingleFromCache(orgid, "bos_org");
        // The org record is loaded from cache and its fisaccounting flag decides which path
        // getInwareOrgFilter takes.
        return dyOrg.getBoolean("fisaccounting");
    }

    // Audited routes of the org that apply to the material itself, to one of its groups, or to all materials
    private QFilter getProcessRouteFilter(DynamicObject mftmaterial, DynamicObject org) {
        // Builds: visible to the org AND audited AND (processtype A for this master material OR B
        // for one of its control groups OR C). The B part is left out when the material has no
        // control groups.
        QFilter orgqFilter = BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long)org.getPkValue());
        QFilter typeA = new QFilter("processtype", "=", "A");
        QFilter typeB = new QFilter("processtype", "=", "B");
        QFilter typeC = new QFilter("processtype", "=", "C");
        mftmaterial = MaterialMftQueryHelper.getDataCacheByID(mftmaterial.getPkValue());
        DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
        QFilter materialFilter = new QFilter("material.id", "=", bdmaterial.getPkValue());
        DynamicObjectCollection materialgroup = mftmaterial.getDynamicObjectCollection("mftcontrolentry");
        List<Long> grouplist = new ArrayList<>();
        for (DynamicObject group : materialgroup) {
            grouplist.add((Long)group.getDynamicObject("materialcontrol").getPkValue());
        }

        QFilter result = orgqFilter.and(new QFilter("status", "=", "C"));
        QFilter statusFilter = typeA.and(materialFilter);
        if (grouplist.size() > 0) {
            statusFilter.or(typeB.and(new QFilter("materialgroup", "in", grouplist)));
        }

        statusFilter.or(typeC);
        result.and(statusFilter);
        return result;
    }

    private DynamicObject getProcessRoute(DynamicObject mftmaterial, DynamicObject org) {
        String selectProperties = "id,version.effectivedate";
        // Routes of the material and org come from cache, and OrderCommonService.filterByorderBy
        // chooses one of them; null when the query returns nothing.
        Object invokeBizService = MsProcessRouteQueryHelper.queryRouteMapFromCache(mftmaterial, org, selectProperties);
        if (invokeBizService != null) {
            Map<Object, DynamicObject> processrouteMap = (Map)invokeBizService;
            OrderCommonService orderCommonService = new OrderCommonService();
            return orderCommonService.filterByorderBy(processrouteMap);
        } else {
            return null;
        }
    }


        /**
         * True when the field is one of HEADFIELDS, the header copies of row values.
         */
        private boolean isHeadField(String fieldname) {
                List<String> headfields = Arrays.asList(HEADFIELDS);
                if (headfields.contains(fieldname)) {
                        return true;
                }
                return false;
        }

        /**
         * @param propName
         *                 变更字段名
         * @param newValue
         *                 新值
         * @param rowIndex
         *                 行号
         *                 说明：变更数量或单位后，重新计算辅计量数量与单位，并同步计划数量
         */
        private void changeQtyOrUnit(String propName, Object newValue, int rowIndex) {
                // A unit change enables qty only when a unit is set.
                if (StringUtils.equals("unit", propName)) {
                        this.getView().setEnable(newValue != null, rowIndex,
                                        new String[] { "qty" });
                }

                IDataModel bill = this.getModel();
                Object material = bill.getValue("material", rowIndex);

                // The flag is lowered before throwing, because callers raise it and the exception
                // skips their own reset.
                if (StringUtils.isBlank(material)) {
                        this.getPageCache().put("isIgnoreChangeListener", "false");
                        throw new KDBizException(
                                        ResManager.loadKDString("请先选择“物料信息”。", "MftOrderEditTpl_37",
                                                        "bd-mpdm-formplugin", new Object[] {}));
                }
                // Derives the row's other quantities and units from the changed one, then syncs
                // planqty from the new qty and refreshes the three quantity cells.
                AuxQtyAndUnitHelper.setAucBizQtyAndUnit(bill, rowIndex, propName, newValue);
                assignPlanQty(this.getView().getModel().getValue("qty", rowIndex), rowIndex);
                this.getView().updateView("qty", rowIndex);
                this.getView().updateView("baseqty", rowIndex);
                this.getView().updateView("auxptyqty", rowIndex);
        }

        /**
         * 生产组织权限校验
         *
         * @param listShowParameter
         * @param filters
         * @param keyEntity
         */
        private boolean validateOrgPermission(ListShowParameter listShowParameter, List<QFilter> filters,
                        String keyEntity) {
                // Checks the current user's permission on the component-list entity within the
                // header org and the form's app; only a result of 1 counts as allowed.
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                Object orgPkValue = org.getPkValue();
                Long userId = RequestContext.get().getCurrUserId();
                String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
                String permItemId = "47150e89000000ac";
                long produceOrgId = Long.parseLong(orgPkValue.toString());
                int checkPermission = PermissionServiceHelper.checkPermission(userId, produceOrgId, appId, keyEntity,
                                permItemId);
                if (checkPermission != 1) {
                        return false;
                }

                return true;
        }

        /**
         * 生产订单、委外订单直接同步计划数量；变更单仅在变更类型为"A"的行上同步计划数量
         *
         * @param newValue
         *                 新值
         * @param rowIndex
         *                 行号
         */
        private void assignPlanQty(Object newValue, int rowIndex) {
                String entityType = this.getModel().getDataEntityType().getName();

                // For example, on a change form a row whose changetype is "B" keeps its planqty
                // while qty changes.
                if (StringUtils.equals("pom_mftorder", entityType) || StringUtils.equals("om_mftorder", entityType)
                                || (StringUtils.equals("pom_xmftorder", entityType)
                                                && StringUtils.equals("A", this.getModel()
                                                                .getValue("changetype", rowIndex)
                                                                .toString()))
                                || (StringUtils.equals("om_xmftorder", entityType)
                                                && StringUtils.equals("A", this.getModel()
                                                                .getValue("changetype", rowIndex)
                                                                .toString()))) {
                        this.getModel().setValue("planqty", newValue, rowIndex);
                }
        }

        private void propChangeManuVersion(ChangeData changeData) {
                // Only a newly set version on a main row ("C") does anything here; clearing it, or
                // setting one on a child row, changes nothing.
                int rowIndex = changeData.getRowIndex();
                Object newValue = changeData.getNewValue();

                if (newValue != null) {
                        String type = (String) this.getModel().getValue("producttype", rowIndex);
                        if (!StringUtils.equals("C", type)) {
                                return;
                        }

                        DynamicObject manuversion = (DynamicObject) newValue;
                        DynamicObject loadSingle = MsManuVersionQueryHelper
                                        .getDataCacheByID(manuversion.getPkValue());
                        DynamicObject versionBom = (DynamicObject) loadSingle.get("bom");
                        DynamicObject versionProcessroute = (DynamicObject) loadSingle.get("processroute");
                        DynamicObject material = (DynamicObject) this.getModel()
                                        .getValue("material", rowIndex);
                        DynamicObject org = (DynamicObject) this.getModel()
                                        .getValue("org");

                        // 校验生产版本中BOM的类型是否与生产事务类型中的BOM类型一致，不一致则清空生产版本
                        if (!checkManuVersionBOMType(versionBom)) {
                                this.getView().showTipNotification(
                                                ResManager.loadKDString("生产版本中BOM的类型与生产事务类型中BOM类型不一致，请重新选择。",
                                                                "MftOrderEditTpl_12", "bd-mpdm-formplugin",
                                                                new Object[] {}));
                                this.getModel().setValue("manuversion", null);
                                this.getModel().setValue("workcenter", null);
                                return;
                        }

                        // 校验生产版本中的工艺路线是否符合物料过滤条件，不符合则清空生产版本
                        QFilter routeQfilter = getProcessRouteFilter(material, org);
                        // The version route must pass the material's route filter; otherwise only
                        // the version is cleared.
                        if (!checkManuVersionRoute(versionProcessroute, routeQfilter)) {
                                this.getView().showTipNotification(
                                                ResManager.loadKDString("生产版本中的工艺路线不符合物料过滤条件，请重新选择。",
                                                                "MftOrderEditTpl_13", "bd-mpdm-formplugin",
                                                                new Object[] {}));
                                this.getModel().setValue("manuversion", null);
                                return;
                        }

                        // An enabled BOM ("1") becomes the row BOM, any other enable value clears
                        // it; an enabled route is set the same way.
                        DynamicObject bom = MsBomQueryHelper.getDataCacheByID(versionBom.getLong("id"));
                        if (null != bom) {
                                String bomEnable = bom.getString("enable");
                                if (StringUtils.equals("1", bomEnable)) {
                                        this.getModel().setValue("bomid", bom.getPkValue(),
                                                        rowIndex);
                                } else {
                                        this.getModel().setValue("bomid", null, rowIndex);
                                }
                        }
                        if (versionProcessroute != null) {
                                DynamicObject processroute = MsProcessRouteQueryHelper
                                                .getDataCacheByID(versionProcessroute.get("id"));
                                if (null != processroute) {
                                        String processrouteEnable = processroute.getString("enable");
                                        if (versionProcessroute != null && StringUtils.equals("1", processrouteEnable)) {
                                                this.getModel().setItemValueByID("processroute",
                                                                versionProcessroute.getPkValue(), rowIndex);
                                        } else {
                                                this.getModel().setValue("processroute", null, rowIndex);
                                        }
                                }
                        }

                        // 1、查询物料信息
                        DynamicObject mftmaterial = MaterialMftQueryHelper
                                        .getDataCacheByID(material.getPkValue());
                        // 2、ECN版本
                        setECNVersionByExpandDate(rowIndex, mftmaterial.getDynamicObject("masterid"), loadSingle);

                        // 3、自动带出BOM明细
                        if (null != bom) {
                                // Child rows are rebuilt from the BOM only when the version's BOM
                                // was found in cache.
                                autoCreateEntryByBOM(rowIndex);
                        }
                }
        }

        /**
         * @param rowIndex
         *                 行号 设置物料库存信息
         */
        private void setMaterialInvInfo(int rowIndex) {
                // 库存组织
                DynamicObject org = (DynamicObject) this.getModel()
                                .getValue("inwardept", rowIndex);
                // 物料主档
                DynamicObject master = (DynamicObject) this.getModel()
                                .getValue("materielmasterid", rowIndex);
                // 查询物料库存信息
                DynamicObject materialInvInfo = MaterialInvInfoHelper.getMaterialInvInfo(org, master);
                // 填写物料库存
                this.getModel().setValue("materielinv", materialInvInfo, rowIndex);
        }

        /**
         * @param entryentity
         *                    表体数据
         * @param mftOrg
         *                    生产组织
         * @param rowIndex
         *                    行号 更新该行的默认质检组织及是否质检
         */
        private void fillEntryQualityorg(DynamicObject entryentity, DynamicObject mftOrg, int rowIndex) {
                // Keeps the row's own quality org, or else asks OrderQualityOrgService for the
                // default of the production org. The id is written back even when the row already
                // had it, and inspection is then recomputed from the row material. Nothing happens
                // without a row or an org.
                if (null != entryentity && null != mftOrg) {
                        // 优先取表体行上质检组织的值
                        DynamicObject qualityorg = entryentity.getDynamicObject("qualityorg");
                        long initOrgId = 0;
                        if (null != qualityorg) {
                                initOrgId = qualityorg.getLong("id");
                        } else {
                                // 如果质检组织为空，那么通过生产组织取默认质检组织
                                long mftOrgId = mftOrg.getLong("id");
                                initOrgId = OrderQualityOrgService.queryFisqcInitOrgId(mftOrgId, "fisqc",
                                                "06");
                        }
                        this.getModel().setValue("qualityorg", initOrgId, rowIndex);

                        // 更新是否质检
                        boolean isinspection = OrderQualityOrgService
                                        .getMaterialQCInfo(entryentity.getDynamicObject("material"), initOrgId);
                        this.getModel().setValue("isinspection", isinspection, rowIndex);
                }
        }

        /**
         * 质检组织F7过滤
         *
         * @param evt
         */
        private void filterQualityOrg(BeforeF7SelectEvent evt) {
                // The picker is single-select and includes sub-orgs in every case; the range
                // filter applies only when a row is selected and the header has an org.
                ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // isIncludeAllSub：true为包含拥有使用权的下级组织
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                listShowParameter.setMultiSelect(false);
                EntryGrid entryGrid = this.getView().getControl("treeentryentity");
                if (entryGrid.getSelectRows().length == 0) {
                        // 说明没有选中行
                        return;
                }
                DynamicObject mftOrderReportBill = this.getModel().getDataEntity();
                DynamicObject mftOrg = (DynamicObject) mftOrderReportBill.get("org");
                if (null == mftOrg) {
                        return;
                }
                // 该生产组织的质检范围的id集合;
                Long mftOrgId = mftOrg.getLong("masterid");
                // The quality range is looked up by the org's masterid, not its id; an empty or
                // null range adds no filter.
                List<Long> rangeList = OrderQualityOrgService.queryFisqcRangeList(mftOrgId, "fisqc",
                                "06");
                if (null != rangeList && rangeList.size() > 0) {
                        QFilter qfilter = new QFilter("id", "in", rangeList);
                        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
                }
        }

        /**
         * Caches the selected rows' info as JSON under billAndSelectRowMapList and opens the time
         * dialog with action id modCloseTime; closedCallBack later passes that cache to
         * modCloseTimeOp.
         */
        private void modclosetime() {
                TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
                int[] selectRows = orderEntry.getSelectRows();

                if (selectRows.length <= 0) {
                        this.getView().showTipNotification(
                                        ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39", "bd-mpdm-formplugin",
                                                        new Object[] {}));
                        return;
                }

                DynamicObject mftOrderBill = this.getModel().getDataEntity();
                List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);

                if (rowInfos.size() > 0) {
                        String formId = "mpdm_ordermodetime";
                        String jsonString = SerializationUtils.toJsonString(rowInfos);
                        this.getPageCache().put("billAndSelectRowMapList", jsonString);
                        FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(
                                        ResManager.loadKDString("修改关闭时间",
                                                        "MftOrderEditTpl_49", "bd-mpdm-formplugin", new Object[] {}),
                                        this,
                                        "modCloseTime", formId);
                        this.getView().showForm(showParameter);
                }
        }

        /**
         * Same flow as modclosetime, with action id modTransmitTime, so closedCallBack runs
         * modTransmitTimeOp.
         */
        private void modtransmittime() {
                TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
                int[] selectRows = orderEntry.getSelectRows();

                if (selectRows.length <= 0) {
                        this.getView().showTipNotification(
                                        ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39", "bd-mpdm-formplugin",
                                                        new Object[] {}));
                        return;
                }

                DynamicObject mftOrderBill = this.getModel().getDataEntity();
                List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);

                if (rowInfos.size() > 0) {
                        String formId = "mpdm_ordermodetime";
                        String jsonString = SerializationUtils.toJsonString(rowInfos);
                        this.getPageCache().put("billAndSelectRowMapList", jsonString);
                        FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(
                                        ResManager.loadKDString("修改下达时间",
                                                        "MftOrderEditTpl_50", "bd-mpdm-formplugin", new Object[] {}),
                                        this,
                                        "modTransmitTime", formId);
                        this.getView().showForm(showParameter);
                }
        }

        /**
         * Same flow with the date form mpdm_ordermodedate and action id modBookDate;
         * closedCallBack then picks the begin or close book-date operation from the returned
         * modtype.
         */
        private void modBookDate() {
                TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
                int[] selectRows = orderEntry.getSelectRows();

                if (selectRows.length <= 0) {
                        this.getView().showTipNotification(
                                        ResManager.loadKDString("没有选中产品信息。", "MftOrderEditTpl_39", "bd-mpdm-formplugin",
                                                        new Object[] {}));
                        return;
                }

                DynamicObject mftOrderBill = this.getModel().getDataEntity();
                List<ModTimeRowInfo> rowInfos = MftOrderModTimeUtils.makeFormRowInfos(mftOrderBill, selectRows);

                if (rowInfos.size() > 0) {
                        String formId = "mpdm_ordermodedate";
                        String jsonString = SerializationUtils.toJsonString(rowInfos);
                        this.getPageCache().put("billAndSelectRowMapList", jsonString);
                        FormShowParameter showParameter = MftOrderModTimeUtils.modTimeShowForm(
                                        ResManager.loadKDString("修改记账日期",
                                                        "MftOrderEditTpl_56", "bd-mpdm-formplugin", new Object[] {}),
                                        this,
                                        "modBookDate", formId);
                        this.getView().showForm(showParameter);
                }
        }

        @Override
        public void afterAddRow(AfterAddRowEventArgs args) {
                super.afterAddRow(args);
                // New tree rows copy producedept, tracknumber and bdproject from the row at
                // args.getParentRow() into the first added row.
                String entityName = args.getEntryProp().getName();
                if (StringUtils.equals("treeentryentity", entityName)) {
                        this.getModel().setValue("producedept",
                                        this.getModel().getValue("producedept", args.getParentRow()),
                                        args.getRowDataEntities()[0].getRowIndex());
                        this.getModel().setValue("tracknumber",
                                        this.getModel().getValue("tracknumber", args.getParentRow()),
                                        args.getRowDataEntities()[0].getRowIndex());
                        this.getModel().setValue("bdproject",
                                        this.getModel().getValue("bdproject", args.getParentRow()),
                                        args.getRowDataEntities()[0].getRowIndex());

                        // 新增行时设置产品类型：无父行为"C"，有父行为"A"
                        RowDataEntity[] rowDataEntities = args.getRowDataEntities();
                        // Product type is chosen for every added row: no parent (pid 0) makes it
                        // "C", any parent makes it "A", and each cell is refreshed.
                        for (RowDataEntity rowDataEntity : rowDataEntities) {
                                int rowIndex = rowDataEntity.getRowIndex();
                                DynamicObject entryDyObj = rowDataEntity.getDataEntity();
                                long pid = entryDyObj.getLong("pid");
                                if (pid == 0) {
                                        this.getModel().setValue("producttype", "C", rowIndex);
                                } else {
                                        this.getModel().setValue("producttype", "A", rowIndex);
                                }
                                this.getView().updateView("producttype", rowIndex);
                        }
                }
        }

        /**
         * 查询BOM并设置
         *
         * @param rowIndex
         *                 行号
         */
        private void queryBomAndSet(int rowIndex) {
                // Works like setECNVersionByExpandDate, but also passes the auxiliary property,
                // read without a row index, so the BOM must match the chosen feature; when nothing
                // matches, bomid is cleared under the flag.
                DynamicObject material = (DynamicObject) this.getModel()
                                .getValue("material", rowIndex);
                DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
                DynamicObject pkmaterial = mftmaterial.getDynamicObject("masterid");
                DynamicObject manuversion = (DynamicObject) this.getModel()
                                .getValue("manuversion", rowIndex);
                Date expendbomtime = (Date) this.getModel()
                                .getValue("expendbomtime", rowIndex);
                if (expendbomtime == null) {
                        expendbomtime = new Date();
                }
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                DynamicObject transactiontype = (DynamicObject) this.getModel()
                                .getValue("transactiontype");
                // 传入BOM分类
                Set<Long> bomTypeIDSet = null;
                if (transactiontype != null) {
                        DynamicObjectCollection bomtypes = transactiontype
                                        .getDynamicObjectCollection("bomtypes");
                        if (CollectionUtils.isNotEmpty(bomtypes)) {
                                bomTypeIDSet = new HashSet<>(16);
                                for (DynamicObject dyn : bomtypes) {
                                        bomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
                                }
                        }
                }
                DynamicObject auxproprtty = (DynamicObject) this.getModel()
                                .getValue("auxproperty");
                String selectProperties = "auxproperty,number,enable,id,ecn,type,version,yieldrate";
                String orderByStr = "";
                DynamicObject bom = MsBomQueryHelper.getBomFromCache(pkmaterial, org.getLong("id"),
                                manuversion,
                                bomTypeIDSet, expendbomtime, selectProperties, orderByStr, auxproprtty);

                if (bom != null) {
                        this.getModel().setValue("bomid", bom.getPkValue(), rowIndex);
                } else {
                        this.getPageCache().put("isIgnoreChangeListener", "true");
                        this.getModel().setValue("bomid", null, rowIndex);
                        this.getPageCache().put("isIgnoreChangeListener", "false");
                }
        }

        /**
         * 批量查询主产品BOM中联副产品的生产信息及物料信息
         *
         * @return 以"materialMap"、"mftMap"为键的查询结果
         */
        private Map<String, Map> initBatchQueryMap(DynamicObjectCollection orderEntryEntitys) {
                // Collects co-product manufacturing ids from the co-product BOM of every main row,
                // loads them in one batch, then loads their master materials in a second batch;
                // both maps go into the returned map under "mftMap" and "materialMap".
                Map<String, Map> returnMap = new HashMap<>(16);
                Set<Object> mftIDSet = new HashSet<>(16);
                Set<Object> mIDSet = new HashSet<>(16);
                for (DynamicObject orderEntry : orderEntryEntitys) {
                        String productType = orderEntry.getString("producttype");
                        if (!StringUtils.equals("C", productType)) {
                                continue;
                        }
                        DynamicObject bom = orderEntry.getDynamicObject("bomid");
                        if (bom != null && bom.getBoolean("iscoproduct")) {
                                DynamicObjectCollection bomentry = bom.getDynamicObjectCollection("copentry");
                                for (DynamicObject coproduct : bomentry) {
                                        DynamicObject dymftmaterial = (DynamicObject) coproduct
                                                        .get("copentrymaterial");
                                        mftIDSet.add(dymftmaterial.getPkValue());
                                }
                        }
                }
                // When the manufacturing batch returns null, the master-id set stays empty and
                // only the material lookup runs with it.
                Map<Object, DynamicObject> mftMap = MaterialMftQueryHelper.getDataCacheBySet(mftIDSet);
                if (null != mftMap) {

                        for (Map.Entry<Object, DynamicObject> entry : mftMap.entrySet()) {
                                DynamicObject mftMaterialInfo = entry.getValue();
                                DynamicObject material = (DynamicObject) mftMaterialInfo.get("masterid");
                                mIDSet.add(material.getPkValue());

                        }
                }
                Map<Object, DynamicObject> materialMap = MaterialQueryHelper.getDataCacheBySet(mIDSet);
                returnMap.put("materialMap", materialMap);
                returnMap.put("mftMap", mftMap);

                return returnMap;
        }
}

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

public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

	private static final Log logger = LogFactory.getLog(MftOrderEditTpl.class);
	private static final String SUSPEND = "suspend";
	private static final String MASTERID = "masterid";
	private static final String SELECTLOT = "mpdm_selectlot";
	private static Set<String> bizOp = Sets.newHashSet(
			new String[] { "keep", "cancel", "multransmit", "hold", "error", "transmit", "untransmit", "beginwork",
					"unbeginwork", "endwork", "unendwork", "hangup", "unhangup", "shut", "unshut", "calmaterial" });
	/**
	 *  头字段
	 */
	private static final String[] HEADFIELDS = {"entryoutputoperation",  "entryauxproperty",  "entryinwardept",
                                             "entrywarehouse",  "entrylocation",  "entryiscontrolqty",
                                             "entryrcvinhighlimit",  "entryrcvinlowlimit",  "entryyieldrate"
	};

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		EntryGrid entryGrid = this.getControl("treeentryentity");
		entryGrid.addRowClickListener(this);
		BasedataEdit otherLocation = this.getControl("entrylocation");
		otherLocation.addBeforeF7SelectListener(this);
		BasedataEdit unit = this.getControl("unit");
		unit.addBeforeF7SelectListener(this);
		addClickListeners(new String[] { "batchno" });//关联批号

		BasedataEdit otherwarehouse = this.getControl("entrywarehouse");
		otherwarehouse.addBeforeF7SelectListener(this);
		BasedataEdit material = this.getControl("material");
		material.addBeforeF7SelectListener(this);
		BasedataEdit processroute = this.getControl("processroute");
		processroute.addBeforeF7SelectListener(this);
		/*添加切换工艺路线*/
		BasedataEdit routereplace = this.getControl("routereplace");
		// These controls are null-checked so the plugin also works on layouts that lack them.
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

	@Override
	public void click(EventObject evt) {
		// 获取事件源
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
		case "batchno":
			IDataModel model = this.getModel();
  		    MftOrderSelectLotMain.showPageLotMainfileList(this,this.getView(),model,"treeentryentity");
			break;
		default:
			break;
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		Object returnData = e.getReturnData();
		String actionId = e.getActionId();
		if (SELECTLOT.equals(actionId)
				&& (returnData instanceof Map)) {

			IDataModel model = this.getModel();
			int rowIndex = model.getEntryCurrentRowIndex("treeentryentity");
			Map<String,Object> lotAttr = (Map<String,Object>)returnData;
			// Set batchno before lot: the batchno change handler clears lot, so the reverse order
			// would lose the chosen lot.
			model.setValue("batchno", lotAttr.get("lotnumber"), rowIndex);
			model.setItemValueByID("lot", lotAttr.get("lotid"),rowIndex);
		}

		//表头修改日期
		if(null != e.getReturnData() && ("modCloseTime".equals(e.getActionId()) || "modTransmitTime".equals(e.getActionId()) || "modBookDate".equals(e.getActionId()))){
			// All three date actions pass the chosen time and the cached selected rows to the
			// operation. For modBookDate, modtype "A" changes the begin book date and "B" the
			// close book date. Any other modtype does nothing.
			Map<String, Object> returnDataMap = (Map<String, Object>) e.getReturnData();
			String timeStr = MftOrderModTimeUtils.closedCallBackInvokeParams(returnDataMap);
			OperateOption submitOption = OperateOption.create();
			String jsonString = this.getPageCache().get("billAndSelectRowMapList");
			submitOption.setVariableValue("modCloseTimeOp", timeStr);
			submitOption.setVariableValue("billAndSelectRowMapList",jsonString);
			if("modCloseTime".equals(e.getActionId())){
				this.getView().invokeOperation("modCloseTimeOp", submitOption);
			}else if("modTransmitTime".equals(e.getActionId())){
				this.getView().invokeOperation("modTransmitTimeOp", submitOption);
			}else if("modBookDate".equals(e.getActionId())){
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

	@Override
	public void beforeBindData(EventObject e) {
		ORM orm = ORM.create();
		DynamicObject dataEntity = this.getModel().getDataEntity();
		// 分录对象列表
		DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("treeentryentity");
		String entityName = dataEntity.getDataEntityType().getName();
		// Ids are generated in one batch sized to the whole collection, but only rows whose id is
		// still 0 take theirs. Rows that already have ids keep them, and the unused generated ids
		// are dropped.
		long[] genLongIds = orm.genLongIds(entityName + ".treeentryentity", dynamicObjectCollection.size());
		for (int i = 0; i < dynamicObjectCollection.size(); i++) {
			DynamicObject dynamicObject = (DynamicObject) dynamicObjectCollection.get(i);
			Long rowid = dynamicObject.getLong("id");
			if (rowid == 0) {
				dynamicObject.set("id", genLongIds[i]);
			}
		}

		// Runs after the ids are filled in, so binding sees every row with an id.
		super.beforeBindData(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 逻辑修改中
		if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
			return;
		}
		String propertyName = e.getProperty().getName();

		if ("transactiontype".equals(propertyName)) {
			// Handled before the selection check, so a transaction type change is processed even
			// when no grid row is selected.
			propChangeTransactionType(e.getChangeSet()[0]);
		}
		EntryGrid entryGrid = this.getControl("treeentryentity");
		// From here on, every handler needs a selected row. With none selected, the change is
		// ignored and nothing is copied to the entry.
		if (entryGrid.getSelectRows().length == 0) {
			return;
		}

		ChangeData cd = e.getChangeSet()[0];
		int rowIndex = cd.getRowIndex();
		// Head fields are edited outside the grid, so the change's own row index does not identify
		// the row. The first selected grid row is used instead.
		if (isHeadField(propertyName)) {
			rowIndex = entryGrid.getSelectRows()[0];
			// 取不到返回
			if (rowIndex == -1) {
				return;
			}
		}

		// Marks the data as changed; this is reached only after the selection and row checks pass.
		this.getPageCache().put("checkDataChange", "true");
		Object newValue = cd.getNewValue();
		Object oldValue = cd.getOldValue();

		if ("expendbomtime".equals(propertyName)) {
			propChangeExpandBOMTime(cd);
			MftOrderSetManuVersionHelper propHelper = new MftOrderSetManuVersionHelper();
			propHelper.propChangeFieldsSet(this.getModel(), rowIndex);
		}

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

		if ("entryauxproperty".equals(propertyName)) {
			getModel().setValue("auxproperty", newValue, rowIndex);
			// 辅助属性变化时重新查询BOM
			if (null != newValue && null != oldValue && !((DynamicObject) newValue).getString("id").equals(((DynamicObject) oldValue).getString("id"))) {
				queryBomAndSet(rowIndex);

			}

		}

		if ("entryinwardept".equals(propertyName)) {
			getModel().setValue("inwardept", newValue, rowIndex);
			// Set without a row index because entrywarehouse is a head field. Any warehouse change
			// resets the warehouse choice.
			getModel().setValue("entrywarehouse", null);

		}

		if ("entrywarehouse".equals(propertyName)) {
			boolean usePlanscope = PlanScopeHelper.isUsePlanscope();
			// When plan scope is in use, the warehouse is not copied to the row and location
			// editability is left unchanged.
			if (!usePlanscope) {
				getModel().setValue("warehouse", newValue, rowIndex);
				getModel().setValue("entrylocation", null);
				// 仓库打开仓位时仓位才可编辑
				if (null != newValue) {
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
			if (Boolean.TRUE.equals(newValue)) {

				// 允许编辑
				getView().setEnable(Boolean.TRUE, new String[] { "entryrcvinhighlimit", "entryrcvinlowlimit" });

				// 生产订单物料认证表取认证信息
				DynamicObject material = (DynamicObject) getModel().getValue("material");
				// Returning here also skips every later handler in this pass, including the final
				// reset of the ignore flag.
				if (material == null) {
					return;
				}
				DynamicObject mftmaterial = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
				// 取扩展信息“最大入库百分比”
				getModel().setValue("rcvinhighlimit", mftmaterial.get("rcvinhighlimit"), rowIndex);
				getModel().setValue("entryrcvinhighlimit", mftmaterial.get("rcvinhighlimit"));
				// 取扩展信息“最小入库百分比”
				getModel().setValue("rcvinlowlimit", mftmaterial.get("rcvinlowlimit"), rowIndex);
				getModel().setValue("entryrcvinlowlimit", mftmaterial.get("rcvinlowlimit"));

				// 重新根据入库上下限计算
				calHighQty(rowIndex);
				calLowQty(rowIndex);

			} else {
				// 逻辑修改中
				getPageCache().put("isIgnoreChangeListener", "true");
				// 不允许编辑
				getView().setEnable(Boolean.FALSE,
						new String[] { "entryinwarmax", "entryinwarmin", "entryrcvinhighlimit", "entryrcvinlowlimit" });
				// 最大允许入库数量  最小允许入库数量   默认基本入库量
				BigDecimal baseqty = (BigDecimal) getModel().getValue("baseqty", rowIndex);
				// With quantity control off, both bounds equal the base quantity. For example,
				// baseqty 100 gives a maximum and minimum of 100.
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
				getModel().setValue("entryrcvinlowlimit", oldValue);
				getModel().setValue("rcvinlowlimit", oldValue, rowIndex);
			} else {
				getModel().setValue("rcvinlowlimit", newValue, rowIndex);
			}
		}

        if ("entryoutputoperation".equals(propertyName)) {
            getModel().setValue("outputoperation", newValue, rowIndex);

        }

        if ("producttype".equals(propertyName)) {
        	//切换类型时清空物料
			getModel().setValue("material", null, rowIndex);
            // Product type "C" takes a per-row process route and no output operation. Any other
            // type takes an output operation and clears the route.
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

        if ("material".equals(propertyName)) {
        	propChangeMaterial(cd);

        	MftOrderSetManuVersionHelper propHelper = new MftOrderSetManuVersionHelper();
			propHelper.propChangeFieldsSet(this.getModel(), rowIndex);
        }

		if ("bomid".equals(propertyName)) {
			propChangeBOM(cd);
        }

		if ("unit".equals(propertyName)) {
        	propChangeUnit(cd);
        }

        // Clearing the process route also clears the replacement route that came from it.
        if (newValue == null && "processroute".equals(propertyName)) {

        	getModel().setValue("routereplace", null, rowIndex);

		}

		if ("planbegintime".equals(propertyName)) {
			calPlanEndTime(rowIndex);
			autoChangeCoproduct(rowIndex,"planbegintime");
		}

		//计划范围
		if ("planscope".equals(propertyName)) {
			autoChangeCoproduct(rowIndex,propertyName);
		}

		//供应规则
		if ("supplyrule".equals(propertyName)) {
			autoChangeCoproduct(rowIndex,propertyName);
		}

		if ("workcenter".equals(propertyName)) {
			// A cleared work center returns early, which also skips every later handler in this
			// pass.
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

		if ("processroute".equals(propertyName)) {
			autoChangeCoproduct(rowIndex,"processroute");
			if (null!=newValue) {
				DynamicObject route = (DynamicObject) newValue;
				if (route != null) {
					route = MsProcessRouteQueryHelper.getDataCacheByID(route.getPkValue());
				}
				// The replacement route comes from the cached full route record, not from the
				// reference held in the field.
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

		if ("entryyieldrate".equals(propertyName)) {

			getModel().setValue("yieldrate", newValue,rowIndex);
			setOhterEntryYieldrate(rowIndex,false);
		}

		if("manuversion".equals(propertyName)) {
			propChangeManuVersion(cd);
		}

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


		if ("billstatus".equals(propertyName)) {
			setEnableViseble(e.getChangeSet()[0].getNewValue());
		}

		if ("batchno".equals(propertyName)) {
			//逻辑修改中
			this.getPageCache().put("isIgnoreChangeListener", "true");
			DynamicObject dynamicObject = getModel().getEntryRowEntity("treeentryentity", rowIndex);
			String lotnumber = dynamicObject.getString("batchno");
			if(lotnumber!=null){
				// Strip ideographic spaces (U+3000) as well as ordinary whitespace. A typed batch
				// number no longer matches a selected lot, so the lot link is cleared. The flag
				// stops the rewrite from re-entering this handler.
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
	 * For a BOM that is not a super BOM, the BOM must carry the row's configured code. The BOM is
	 * cleared when it has no configured code or when its code differs from the new one. Clearing
	 * the configured code leaves a BOM that has a code in place.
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
		if(!((Long)newPkvalue).equals((Long)configuredcode.getPkValue())) {
			getModel().setValue("bomid", null,rowIndex);
		}

	}


	/**
	 * Status "D" locks the panels, hides delete, save and submit, and shows refresh. Status "A"
	 * unlocks the panels, shows save and submit, and hides refresh. Other statuses leave the view
	 * unchanged.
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
}

package kd.bd.mpdm.formplugin.manufacturemodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bd.mpdm.common.utils.MPDMCustFormulaFuntions;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;

public class TechnicsTplEditPlugin extends AbstractBillPlugIn implements TabSelectListener, BeforeF7SelectListener,RowClickEventListener {

	/**
	 * 日志工具
	 */
	private static final Log logger = LogFactory.getLog(TechnicsTplEditPlugin.class);

	/**
	 * 基准批产量变化时，刷新基准用量、计划用量和计划拆分数量
	 */
	private void headQty1Change(ChangeData[] changedatas) {
		// 获取行index
		for (int i = 0; i < changedatas.length; i++) {
			// The operation row comes from the header field "row3", not from the change event, so
			// every change in the batch targets the same row.
			ChangeData changedata = changedatas[i];
			// 获取当前工序分录行
			int row = (Integer) getModel().getValue("row3");
			// -1 means no operation row is selected. The header value is then not copied back, but
			// the quantities below are still read using that row index.
			if (row != -1) {
				getModel().setValue("headqty", changedata.getNewValue(), row);
			}
			// 基本批产量
			BigDecimal newHeadQty = getMaterielUnitRateConvertQty((BigDecimal) getModel().getValue("baseqty"), row);
			// 基准批产量 head
			BigDecimal oldHeadQty = (BigDecimal) changedata.getNewValue();
			// 基准用量
			BigDecimal oldEntryQty = (BigDecimal) getModel().getValue("operationqty", row);
			// 默认参数
			BigDecimal newEntryQty = BigDecimal.ZERO;
			//计划拆分数量
			BigDecimal totalQty = (BigDecimal) getModel().getValue("oprtotalsplitqty",row);
			//计划拆分数量(基准单位)
			BigDecimal splithaedqty = getMaterielUnitRateConvertQty((BigDecimal)getModel().getValue("oprtotalsplitbaseqty",row),row);
			// 防止除0
			if (BigDecimal.ZERO.compareTo(newHeadQty) != 0 && BigDecimal.ZERO.compareTo(oldHeadQty) != 0
					&& BigDecimal.ZERO.compareTo(oldEntryQty) != 0 && getModel().getValue("oprunit", row) != null) {
				// The checks above ensure the three divisors and multipliers are non-zero and that
				// the unit exists before the unit's precision settings are read.
				DynamicObject unitObj = (DynamicObject) getModel().getValue("oprunit", row);
				// 根据单位档案精度设置刷新基准用量
				int precisionAccount = UnitPrecisionUtils.getPrecisionDeal(
						unitObj.getString("precisionaccount"));
				// 基准批量
				newEntryQty = newHeadQty.multiply(oldEntryQty).divide(oldHeadQty, unitObj.getInt("precision"),precisionAccount);
				//(基准批量*总拆分数量)/基准批产
				if (BigDecimal.ZERO.compareTo(totalQty) <0) {
					// The split quantity is rescaled only when it is already positive; zero or
					// negative values are kept as they are. Example: split base qty 50,
					// operationqty 10, headqty 100 gives 5.
					totalQty = splithaedqty.multiply(oldEntryQty).divide(oldHeadQty, unitObj.getInt("precision"),precisionAccount);
				}
				// 设置基准用量
				getModel().setValue("oprstandardqty", newEntryQty, row);
				// 设置计划用量
				getModel().setValue("oprqty", newEntryQty, row);
				getModel().setValue("oprqty5", newEntryQty, row);
				//设置计划拆分数量
				getModel().setValue("oprtotalsplitqty",totalQty,row);
				// Refresh the detail display for the first selected row of oprentryentity1 so it
				// shows the recalculated quantities.
				EntryGrid entryGrid = getView().getControl("oprentryentity1");
				int[] rowarray = entryGrid.getSelectRows();
				if (rowarray.length > 0) {
					showDataTwo(entryGrid.getSelectRows()[0]);
				}
			}
		}
	}

	/**
	 * 同步工序最晚开始时间
	 */
	private void oprlatestbegintime1Change(ChangeData[] changedatas) {
		for (int i = 0; i < changedatas.length; i++) {
			ChangeData changedata = changedatas[i];
			// Row index comes from the header field "row1"; -1 means no operation row is selected,
			// and nothing is synced.
			int row = (Integer) getModel().getValue("row1");
			if (row != -1) {
				getModel().setValue("oprlatestbegintime", changedata.getNewValue(),
						row);
			}
		}
	}

	// 同步工序最早开始时间及计划开始时间
	private void oprearliestbegintime1Change(ChangeData[] changedatas) {
		for (int i = 0; i < changedatas.length; i++) {
			ChangeData changedata = changedatas[i];
			int row = (Integer) getModel().getValue("row1");
			if (row != -1) {
				getModel().setValue("oprearliestbegintime", changedata.getNewValue(),row);
				getModel().setValue("oprplanbegintime",  changedata.getNewValue(),row);
				// The plan start time is mirrored to a second entry at the row held in "row5".
				// Unlike "row1", that index is not checked for -1.
				getModel().setValue("oprplanbegintime4", changedata.getNewValue(),(Integer)getModel().getValue("row5"));
			}
		}
	}
	
	/**
	 * 工序的前序下序关联变化
	 */
	private void processeqChange(ChangeData[] changedatas,String[] seqrelationseqs,String[] seqrelationparseqs,String[] parentnos) {
		List<Integer> rows = new ArrayList<>();
		// The page cache holds comma-joined snapshots of the operation entries. Only the
		// parent-number list is used here, and it replaces the parentnos argument when present.
		String seqrelationseq = (String) getPageCache().get("relSeqString");
		String seqrelationparseq = (String) getPageCache().get("relParString");
		String parentno = (String) getPageCache().get("operationParentString");
		if(seqrelationseq!=null&&!"".equals(seqrelationseq)) {
		}
		if(seqrelationparseq!=null&&!"".equals(seqrelationparseq)) {
		}
		if(parentno!=null&&!"".equals(parentno)) {
			parentnos = parentno.split(",");
		}
		for(int j = 0;j<changedatas.length;j++){
			ChangeData changedata = changedatas[j];
			// A null old or new value ends handling of the whole batch, not just this change.
			if(changedata.getOldValue()==null || changedata.getNewValue()==null){
				return;
			}
			String oldValue = changedata.getOldValue().toString();
			String newValue = changedata.getNewValue().toString();
			int oprentityrowcount=this.getModel().getEntryRowCount("oprentryentity");
			if(oprentityrowcount>0) {
				
				rows.clear();
				// Positions in parentnos are treated as oprentryentity row indices, so the cached
				// list must be in the same order as the entry rows.
				for(int i = 0;i<parentnos.length;i++) {
					if(oldValue.equals(parentnos[i])) {
						rows.add(i);
					}
				}
				for(int i = 0;i<rows.size();i++) {
					// Every operation whose parent matched the old sequence number is re-pointed
					// to the new one.
					getModel().setValue("oprparent", newValue, (Integer)rows.get(i));
				}
			}
		}
		
		
	}

	/**
	 * 工艺路线变化
	 */
	private void processrouteChange(ChangeData[] changedatas) {
		// 生产物料分录源单的工艺路线
		DynamicObject processroute = null;
		// When the source entry already carries a process route, the route is fixed by that source
		// and cannot be changed here.
		DynamicObject mftentryseq = (DynamicObject) getModel().getValue("mftentryseq");
		if (mftentryseq != null) {
			processroute = mftentryseq.getDynamicObject("processroute");
		}
		for (int i = 0; i < changedatas.length; i++) {
			ChangeData changedata = changedatas[i];
			DynamicObject processRouteObj = (DynamicObject) changedata.getNewValue();
			if (processroute!=null && (processRouteObj== null
					|| !processroute.getPkValue().toString().equals(processRouteObj.getPkValue().toString()))) {
				// "flag" is set to "1" around restoring the old value, so code reading "flag" can
				// tell the reset is programmatic rather than a user edit.
				getPageCache().put("flag", "1");
				getModel().setValue("processroute",changedata.getOldValue());
				getPageCache().put("flag", "0");
				getView().showTipNotification(String.format(
						ResManager.loadKDString("来源于%s分录的”工艺路线“不允许修改。",
								"TechnicsTplEditPlugin_96", "bd-mpdm-formplugin", new Object[] {}), getOrderBillName()));
				return;
			}
			// "flag" stays "1" through the rebuild below and is set back to "0" only at the end,
			// except around individual sets that toggle it.
			getPageCache().put("flag", "1");
			// 删除相关联工艺
			getModel().deleteEntryData("proentryentity");
			getModel().deleteEntryData("oprentryentity");
			getModel().deleteEntryData("actsubentryentity");
			getModel().deleteEntryData("repsubentryentity");
			getModel().deleteEntryData("ressubentryentity");
			getModel().deleteEntryData("oprentryentity1");
			// A cleared route with no source route leaves the entries empty and skips the rebuild.
			if (changedata.getNewValue() == null && processroute == null) {
				break;
			}
			processRouteObj = BusinessDataServiceHelper.loadSingleFromCache(processRouteObj.getPkValue(), processRouteObj.getDataEntityType().getName());
			// 工艺序列分录
			DynamicObjectCollection entryEntity = processRouteObj.getDynamicObjectCollection("entryentity");
			// Entries were just cleared, so the new row index equals j and values can be set by
			// that index.
			for (int j = 0; j < entryEntity.size(); j++) {
				DynamicObject obj = (DynamicObject) entryEntity.get(j);
				getModel().createNewEntryRow("proentryentity");
				// 序列编码 名称 类型 备注 引用 关系 产出 投入
				getModel().setValue("processseq", obj.get("processseq"), j);
				getModel().setValue("processseqname", obj.get("processseqname"), j);
				getModel().setValue("processseqtype", obj.get("processseqtype"), j);
				getModel().setValue("processremark", obj.get("processseqremark"), j);
				getModel().setValue("processreference", obj.get("reference"), j);
				getModel().setValue("processrelation", obj.get("relation"), j);
				getModel().setValue("processoutput", obj.get("output"), j);
				getModel().setValue("processinput", obj.get("input"), j);
				// 工序默认计划开工完工时间 为表头字段
				getPageCache().put("flag", "0");
				getModel().setValue("processplanbegintime", getModel().getValue("planstarttime"), j);
				getModel().setValue("processplanendtime", getModel().getValue("planfinishtime"), j);
				getPageCache().put("flag", "1");
				getModel().setValue("sourceseqid", obj.getPkValue(), j);
			}
			DynamicObjectCollection processEntry = processRouteObj.getDynamicObjectCollection("processentry");
			// Accounting orgs are looked up once for all distinct production orgs instead of once
			// per operation row.
			Set<Long> oprOrgIds = processEntry.stream()
					.filter(x -> x.getDynamicObject("productionorg") != null)
					.map(x -> x.getDynamicObject("productionorg").getLong("id")).collect(Collectors.toSet());
			Map<Long, Object> accountingOrgIdByMftOrgId = ManuftechUtil.getAccountingOrgIdByMftOrgId(oprOrgIds);
			for (int j = 0; j < processEntry.size(); j++) {
				DynamicObject entryObj = (DynamicObject) processEntry.get(j);
				getModel().createNewEntryRow("oprentryentity");
				// 上级工序 工序编号 生产组织 工作中心 生产车间 工序描述 工序 作业计划控制策略 工序计划生产
				getModel().setValue("oprparent", entryObj.get("parent"), j);
				getModel().setValue("oprno", entryObj.get("operationno"), j);
				getModel().setValue("oprorg", entryObj.get("productionorg"), j);
				getModel().setValue("oprworkcenter", entryObj.get("workcenter"), j);
				getModel().setValue("oprworkshop", entryObj.get("productionworkshop"), j);
				getModel().setValue("oprdescription", entryObj.get("operationdesc"), j);
				getModel().setValue("oproperation", entryObj.get("operation"), j);
				getModel().setValue("oprctrlstrategy", entryObj.get("oprctrlstrategy"), j);
				getModel().setValue("oprproductionqty", getModel().getValue("qty"), j);
				// 上下浮超产量'上限' '下限'
				getModel().setValue("upperratio", entryObj.get("upperratio"), j);
				getModel().setValue("floorratio", entryObj.get("floorratio"), j);
				// 基准批产量 基准批产量单位
				getModel().setValue("headqty", entryObj.get("headqty"), j);
				getModel().setValue("headunit", entryObj.get("headunit"), j);
				// 工序基准批量 工序基准单位
				getModel().setValue("operationqty", entryObj.get("operationqty"), j);
				getModel().setValue("oprunit", entryObj.get("operationunit"), j);
				// 基准批量
				getModel().setValue("basebatchqty", entryObj.get("basebatchqty"), j);
				// 库存点
				getModel().setValue("storagepoint", entryObj.get("storagepoint"), j);
				// 工位
				getModel().setValue("workstation", entryObj.get("workstation"), j);
				// 工序协同模式
				getModel().setValue("collaborative", entryObj.get("collaborative"), j);
				// 工序检验类型
				getModel().setValue("inspectiontype", entryObj.get("checktype"), j);
				// 仅生产工艺单据设置首检及核算组织
				if ("sfc_manftech".equals(getModel().getDataEntityType().getName())){
				// 是否首检
					getModel().setValue("firstinspection", entryObj.get("firstcheck"), j);
					if(entryObj.getBoolean("firstcheck")){
						getModel().setValue("firstinspectioncontrol","A",j);
					}
					if (entryObj.get("productionorg") != null) {
						getModel().setValue("opraccountingorg", accountingOrgIdByMftOrgId.get(entryObj.getDynamicObject("productionorg").getLong("id")), j);
						// Marks a cross-organisation row when the header accounting org differs
						// from the operation's production org.
						getModel().setValue("opriscrossesacctorg", !Objects.equals(getModel().getValue("accountingorg"), entryObj.get("productionorg")), j);
					}
				}
				// 工序计划开工完工时间 为表头字段值
				getModel().setValue("oprplanbegintime", getModel().getValue("planstarttime"), j);
				getModel().setValue("oprearliestbegintime", getModel().getValue("planstarttime"), j);
				getModel().setValue("oprlatestbegintime",getModel().getValue("planstarttime"), j);
				getModel().setValue("oprplanfinishtime", getModel().getValue("planfinishtime"), j);
				getModel().setValue("oprearliestfinishtime", getModel().getValue("planfinishtime"), j);
				getModel().setValue("oprlatestfinishtime", getModel().getValue("planfinishtime"), j);
				// 计算基准用量
				// 获取新的基准批产量
				BigDecimal newHeadQty = (BigDecimal) getModel().getValue("baseqty");
				Long baseUnitId = getModel().getValue("baseunit") == null ? null
						: ((DynamicObject) getModel().getValue("baseunit")).getLong("id");
				Long material = getModel().getValue("material") == null ? null
						: ((DynamicObject) getModel().getValue("material")).getLong("id");
				Long headUnitId = entryObj.getDynamicObject("headunit") == null ? null
						: entryObj.getDynamicObject("headunit").getLong("id");
				// The header base quantity is converted from the base unit into the operation's
				// head unit before scaling.
				newHeadQty = UnitConvertHelper.calculateNewQty(newHeadQty, headUnitId, baseUnitId, material,new StringBuilder());
				// 基准批产量
				BigDecimal oldHeadQty = entryObj.getBigDecimal("headqty");
				// 工序的默认基准用量
				BigDecimal oldEntryQty = entryObj.getBigDecimal("operationqty");
				// 获取工序的单位档案对象
				DynamicObject unitObj = entryObj.getDynamicObject("operationunit");// 根据单位档案精度设置刷新基准用量
				// The operation unit and a non-zero headqty on the route entry are required here;
				// there is no null or zero guard as there is in headQty1Change.
				int precisionAccount = UnitPrecisionUtils.getPrecisionDeal(unitObj.getString("precisionaccount"));
				// 计算新的基准用量
				BigDecimal newEntryQty = newHeadQty.multiply(oldEntryQty).divide(oldHeadQty, unitObj.getInt("precision"), precisionAccount);
				// 设置基准用量
				getModel().setValue("oprstandardqty", newEntryQty, j);
				// oprqty is set twice, first with "flag" "0" and then with "1", so both handling
				// paths see the value.
				getPageCache().put("flag", "0");
				// 设置计划用量
				getModel().setValue("oprqty", newEntryQty, j);
				getPageCache().put("flag", "1");
				getModel().setValue("oprqty", newEntryQty, j);
				// 工序单位
				getModel().setValue("oprunit", entryObj.get("operationunit"), j);
				// 来源类型-筛选
				getModel().setValue("oprsourcetype", "A", j);
				// 来源分录ID
				getModel().setValue("oprsourceentryid", entryObj.getPkValue(), j);
				// 上限数量 下限数量
				BigDecimal divideUpper = ((BigDecimal) entryObj.get("upperratio")).divide(new BigDecimal("100"));
				// Example: upperratio 10 (percent) and qty 20 give upper qty 1.1 × 20 = 22.
				getModel().setValue("upperqty", BigDecimal.ONE.add(divideUpper).multiply(newEntryQty), j);
				BigDecimal divideFloor = ((BigDecimal) entryObj.get("floorratio")).divide(new BigDecimal("100"));
				// Example: floorratio 5 and qty 20 give floor qty 0.95 × 20 = 19.
				getModel().setValue("floorqty", BigDecimal.ONE.subtract(divideFloor).multiply(newEntryQty), j);
				// 加工类型
				getModel().setValue("machiningtype", entryObj.get("machiningtype"), j);
				// The purchase org is copied only for this machining type. The other purchasing
				// fields are always copied.
				if ("1002".equals(entryObj.getString("machiningtype"))) {
					getModel().setValue("purchaseorg", entryObj.get("purchaseorg"), j);
				}
				getModel().setValue("purchasegroup", entryObj.get("purchasegroup"), j);
				getModel().setValue("purchaseperson", entryObj.get("purchaseperson"), j);
				getModel().setValue("purchaser", entryObj.getDynamicObject("purchaser"), j);
				getModel().setValue("supplier", entryObj.get("supplier"), j);
				getModel().setValue("currencyfield", entryObj.get("currencyfield"), j);
				getModel().setValue("taxrate", entryObj.get("taxrate"), j);
				getModel().setValue("taxprice", entryObj.get("taxprice"), j);
				getModel().setValue("price", entryObj.get("price"), j);
				getModel().setValue("settlementunit", entryObj.get("settlementunit"), j);
				getModel().setValue("settlementcoefficient", entryObj.get("settlementcoefficient"), j);
				getModel().setValue("entrymaterial", entryObj.get("entrymaterial"), j);
				// Making row j current is needed so the activity and resource rows created below
				// attach to this operation; their index k is local to it.
				getModel().setEntryCurrentRowIndex("oprentryentity", j);
				// 获取活动分录
				DynamicObjectCollection actentryEntity = entryObj.getDynamicObjectCollection("actentryentity");
				for (int k = 0; k < actentryEntity.size(); k++) {
					DynamicObject objActivities = (DynamicObject) actentryEntity.get(k);
					getModel().createNewEntryRow("actsubentryentity");
					getModel().setValue("actactivity", objActivities.get("activity"), k);
					getModel().setValue("actresources", objActivities.get("actresource"), k);
					DynamicObject actActivity = objActivities.getDynamicObject("activity");
					// An activity without a unit, or a missing activity, leaves the activity unit
					// empty instead of failing.
					DynamicObject actUnit = actActivity == null?null:actActivity.getDynamicObject("unit") ;
					getModel().setValue("actunit", actUnit, k);
					getModel().setValue("actqty", objActivities.get("baseqty"), k);
					// 活动公式
					getModel().setValue("actstandardformula", objActivities.get("standardformula"), k);
					getModel().setValue("actminformula", objActivities.get("minformula"), k);
					getModel().setValue("actstandardformula1", objActivities.get("standardformula1"), k);
					getModel().setValue("actminformula1", objActivities.get("minformula1"), k);
					// 工序默认计划开工完工时间 为表头字段
					getModel().setValue("actplanbegintime", getModel().getValue("planstarttime"), k);
					getModel().setValue("actplanfinishtime", getModel().getValue("planfinishtime"), k);
					getModel().setValue("biztype", objActivities.get("biztype"), k);
					getModel().setValue("processstage", objActivities.get("processstage"), k);
				}
				// 资源分录
				DynamicObjectCollection subEntryEntity = entryObj.getDynamicObjectCollection("subentryentity");
				for (int k = 0; k < subEntryEntity.size(); k++) {
					DynamicObject objActivities = (DynamicObject) subEntryEntity.get(k);
					getModel().createNewEntryRow("ressubentryentity");
					getModel().setValue("schresource", objActivities.get("resource"), k);
				}
			}
			//设置前后序选择后，重新赋值工序前后序引用列
			ManuftechCreateBillUtil.setPorValue(this.getModel().getDataEntity(true), "processreference");
			this.getView().updateView("proentryentity");
			this.getView().updateView("oprentryentity");
			this.getView().updateView("actsubentryentity");
			this.getView().updateView("ressubentryentity");
		}
		// The cache is refreshed after the rebuild so later sequence changes see the new parent
		// numbers.
		putDatatoPageCache();
		// 随动重新设置计划开工完工时间
		changePlanQty("");
		// "flag" goes back to "0" only after the plan recalculation, so that recalculation still
		// runs as programmatic.
		getPageCache().put("flag", "0");
		selectRow();
		setEntryEnable();
	}

	/**
	 * 产出清空时，同时清空产出描述和计划产出时间
	 */
	private void processOutPutChange(ChangeData[] changedatas) {
		for (int i = 0; i < changedatas.length; i++) {
			ChangeData changedata = changedatas[i];
			int row = changedata.getRowIndex();
			// Only clearing the output triggers this; changing it to another value leaves the
			// description and time untouched.
			if (isNull(changedata.getNewValue())) {
				getModel().setValue("processoutputdesc", null, row);
				getModel().setValue("processplanouttime", null, row);
			}
		}
	}

	/**
	 * 投入清空时，同时清空投入描述和计划投入时间
	 */
	private void processInPutChange(ChangeData[] changedatas) {
		for (int i = 0; i < changedatas.length; i++) {
			ChangeData changedata = changedatas[i];
			int row = changedata.getRowIndex();
			// Only clearing the input triggers this; changing it to another value leaves the
			// description and time untouched.
			if (isNull(changedata.getNewValue())) {
				getModel().setValue("processinputdesc", null, row);
				getModel().setValue("processplanintime", null, row);
			}
		}
	}

	/**---------- 重载父类方法-- **/
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		  // 关闭时不检查数据变更
		  e.setCheckDataChange(false);
	}

	/**
	 * 公式计算
	 * @param actentry 活动分录
	 */
	private boolean runFormula(DynamicObject actentry) {
		// Returns false on a missing formula text or an evaluation error. A null formula reference
		// also returns false, with no message.
		boolean success = false;
		DynamicObject actstandardformula = actentry.getDynamicObject("actstandardformula");
		if(actstandardformula != null) {
			String formulaStr = actstandardformula.getString("formula");
			if(StringUtils.isBlank(formulaStr)){
				getView().showTipNotification(ResManager.loadKDString("请先设置计算公式", "TechnicsTplEditPlugin_13", "bd-mpdm-formplugin", new Object[]{}));
				return success;
			}
			Map<String,Object> varValues = new HashMap<>();
			//活动分录去除其他，单独计算
			DynamicObjectCollection actentrys = new DynamicObjectCollection();
			// The formula runs on a clone of the bill that holds only this operation and this
			// single activity, so aggregate functions see just that activity. The live model is
			// not changed except for the result.
			DynamicObject oprentry = (DynamicObject) OrmUtils.clone((DynamicObject)actentry.getParent(), false,true);
			actentrys.add((DynamicObject) OrmUtils.clone(actentry, false,true));
			oprentry.set("actsubentryentity",actentrys );
			DynamicObject cloneSfcmanuftech = (DynamicObject)OrmUtils.clone(getModel().getDataEntity(),false,true);
			DynamicObjectCollection dynamicObjectCollection = cloneSfcmanuftech.getDynamicObjectCollection("oprentryentity");
			dynamicObjectCollection.clear();
			dynamicObjectCollection.add(oprentry);
			// The bill is exposed to the formula under its entity type name, so formulas must
			// refer to it by that name.
			varValues.put(getModel().getDataEntity().getDataEntityType().getName(), cloneSfcmanuftech );
			try {
				// The custom functions are registered on every run, before evaluation.
				FormulaEngine.registerFunctions(new MPDMCustFormulaFuntions());
				Object result = FormulaEngine.runFormula(formulaStr, varValues);
				actentry.set("actplantotalqty", result);
				success = true;
			} catch (Exception exp) {
				// Errors are logged with the formula and variables and then swallowed. The caller
				// learns of them only through the false return value.
				logger.error(String.format("公式计算时出现异常 - 参数1 %s  参数2 %s ", formulaStr, varValues.toString()), exp);
			}
		}
		return success;
	}
}

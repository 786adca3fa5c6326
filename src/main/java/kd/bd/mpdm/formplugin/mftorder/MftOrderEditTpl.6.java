package kd.bd.mpdm.formplugin.mftorder;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.mftorder.utils.ConfigBomToStockUtils;
import kd.bd.mpdm.common.query.helper.BomVersionQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Edit-form plugin shared by manufacturing order bills. It keeps header "entry*" fields in step
 * with the selected tree entry row and derives BOM filters, units, yields and plan dates.
 */
public class MftOrderEditTpl extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, BeforeF7SelectListener {

	/**
	 * BOM的F7过滤：按物料、交易类型的BOM类型和构型过滤；
	 * 物料启用版本或BOM类型启用版本时，只保留预计BOM展开时间在版本效期内的BOM
	 */
	private void setBOMF7Filter(BeforeF7SelectEvent evt) {
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("treeentryentity");
		// Only the first selected row drives the filter; with no selection the list opens
		// unfiltered.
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
			// BOMs whose type purpose is "B" are kept whatever their configured code.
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
			// Both bounds are exclusive and both dates must be set. A BOM whose effect or invalid
			// date equals the expected BOM explode time is left out.
			if (null != effectDate && null != invalidDate && expendbomtime.before(invalidDate)
					&& expendbomtime.after(effectDate)) {
				pkValues.add(bom.getLong("id"));
			}
		}
		// This narrows the list further to the ids that passed the version check; the earlier
		// material, type and configured-code filter stays in place.
		QFilter qfilter2 = new QFilter("id", "in", pkValues);
		listShowParameter.getListFilterParameter().getQFilters().add(qfilter2);
	}

	/**
	 * 改变单位
	 */
	private void propChangeUnit(ChangeData cd) {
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
			// A missing unit writes id 0, the same value the else branch uses to clear the fields.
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
	 * Recalculates limits, header mirrors, yield, plan end time and co-products after the row
	 * quantity changes.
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
				// Only variable lead time depends on quantity, so a fixed lead time ("A") needs no
				// recalculation when qty changes.
				if ("B".equals(leadTimeType)) {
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

	/**
	 * Converts the other quantities after the aux quantity changes and mirrors the base quantity
	 * to the header.
	 */
	private void propChangeAuxptQty(ChangeData cd) {
		// 忽略值改变事件触发
		this.getPageCache().put("isIgnoreChangeListener", "true");
		int rowIndex = cd.getRowIndex();
		// baseqty is read after this call so the header copy gets the row value as the conversion
		// left it.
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
		String typename = this.getModel().getDataEntityType().getName();
		// MRO orders skip all BOM-change handling.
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
			// The aux property is cleared only when there is no material or the BOM is not
			// mandatory; otherwise the current value stays.
			if (mftmaterial == null || !this.checkBOMMustInput(rowIndex)) {
				this.getModel().setValue("auxproperty", null, rowIndex);
				this.getModel().setValue("entryauxproperty", null);
				this.getView().setEnable(Boolean.TRUE, "entryauxproperty");
			}
		} else {
			// BOM更改特征
			this.getModel().setValue("auxproperty", bom.get("auxproperty"), rowIndex);
			// Super BOM types keep the row's configured code instead of taking the BOM's.
			if (!ConfigBomToStockUtils.chkIsSuperBomType(bom)) {
				this.getModel().setValue("configuredcode", bom.get("configuredcode"), rowIndex);
			}
			this.getModel().setValue("entryauxproperty", bom.get("auxproperty"));
			// When the BOM fixes an aux property, the header field is locked so it cannot drift
			// from the BOM.
			if (bom.get("auxproperty") != null) {
				this.getView().setEnable(Boolean.FALSE, "entryauxproperty");
			}
		}
		// 更新良率和预计废品数量
		this.setOhterEntryYieldrate(rowIndex, false);

		this.autoCreateEntryByBOM(rowIndex);
	}

	/**
	 * Sets the plan end time from the material plan's lead time: fixed lead time counts fixed work
	 * days, and variable lead time scales with quantity.
	 */
	private void calPlanEndTime(int rowindex) {
		Object org = this.getModel().getValue("org");
		Long orgId = MftOrderEditTpl.getDyObjId(org);

		DynamicObject mftmaterial = (DynamicObject) this.getModel().getValue("material", rowindex);
		if (mftmaterial == null) {
			return;
		}

		Date value = (Date) this.getModel().getValue("planbegintime", rowindex);
		// An empty plan begin time counts from the current moment.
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
				// A change batch of 0 would make the division throw. In that case planEndDate
				// stays null and the existing plan end time is left unchanged.
				if (changebatch != 0) {
					// Rounding mode 0 is ROUND_UP, so any fraction adds a whole day. With qty 21,
					// change lead time 2 and change batch 10, 42 / 10 = 4.2 becomes 5 working
					// days.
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
		// Zero days returns the start date as given, even when that date is not a work day.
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
		// Only calendar entries whose datetype is "1" are counted.
		qfilters[1] = new QFilter("dateentry.datetype", "=", "1");
		qfilters[2] = new QFilter("dateentry.workdate", qcp, startDate);
		DynamicObjectCollection colByOrg = QueryServiceHelper.query("mpdm_calendar",
				"id,number, dateentry.workdate workdate, dateentry.datetype datetype", qfilters,
				"dateentry.workdate" + sort, Math.abs(toDays));
		// The query returns at most |toDays| rows, in ascending order after the start date or
		// descending order before it, so the last row is the target work day. If the calendar has
		// fewer rows than toDays, the method returns null.
		if (colByOrg != null && !colByOrg.isEmpty() && colByOrg.size() >= toDays) {
			DynamicObject calendar = (DynamicObject) colByOrg.get(colByOrg.size() - 1);
			return calendar.getDate("workdate");
		}
		return null;
	}

	/**
	 * Accepts either a loaded object or a bare Long id; any other type yields null.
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
	 * Before submit, flags rows whose plan begin or end time is not a work day and asks for
	 * confirmation. Rows missing either date are skipped.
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
				// Row numbers in the message are one-based; the cached map below keeps zero-based
				// indexes.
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

			// fastjson turns the Integer keys into strings and the Dates into epoch milliseconds.
			// confirmCallBack relies on this when it reads them back as Map<String, Long>. The
			// keys are zero-based row indexes.
			this.getPageCache().put("mapStart", JSON.toJSONString(mapStart));
			this.getPageCache().put("mapEnd", JSON.toJSONString(mapEnd));

			FormOperate source = (FormOperate) e.getSource();
			RefObject<String> afterConfirm = new RefObject();
			// The resubmission from confirmCallBack carries "afterconfirm". That lets submit go
			// ahead instead of prompting again in a loop.
			if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
				ConfirmCallBackListener listener = new ConfirmCallBackListener("checkPlanDate", this);
				this.getView().showConfirm(errMsg.toString(), MessageBoxOptions.YesNo, listener);
				e.setCancel(true);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("checkPlanDate".equals(callBackId)) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			// Choosing No moves the flagged dates to the work dates found by the check. Either
			// answer then resubmits.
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
		DynamicObject mftMaterial = (DynamicObject) this.getModel().getValue("material");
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
	 * Updates yield rate and estimated scrap for one row and mirrors them to the header. The yield
	 * comes from the row itself, then the BOM, then material plan info.
	 */
	private void setOhterEntryYieldrate(int rowIndex, boolean isSetDefault){
		if (isSetDefault){
			this.getModel().setValue("entryyieldrate", null);
			this.getModel().setValue("entryestscrapqty", null);
		} else {
			DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
			BigDecimal qty = (BigDecimal) this.getModel().getValue("qty", rowIndex);
			BigDecimal yield = (BigDecimal) this.getModel().getValue("yieldrate", rowIndex);
			// A positive row yield takes priority over the BOM and plan yields. For example, qty
			// 100 with yield 0.95 gives 100 × (1 − 0.95) = 5 estimated scrap.
			if(BigDecimal.ZERO.compareTo(yield) < 0){
				// 分录已有良率时直接反填到表头
				this.getModel().setValue("entryyieldrate", yield);
				// Zero quantity gives exactly zero scrap instead of a scaled zero from the
				// multiplication.
				BigDecimal estscrapqty = BigDecimal.ZERO.compareTo(qty) == 0 ? BigDecimal.ZERO
						: qty.multiply(BigDecimal.valueOf(1).subtract(yield));
				this.getModel().setValue("estscrapqty", estscrapqty, rowIndex);
				this.getModel().setValue("entryestscrapqty", estscrapqty);
				return;
			}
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
					// With neither a BOM nor plan info, yield defaults to 1, so scrap is 0.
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
}

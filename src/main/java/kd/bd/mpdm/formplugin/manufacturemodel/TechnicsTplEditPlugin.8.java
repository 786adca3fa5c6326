package kd.bd.mpdm.formplugin.manufacturemodel;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bd.mpdm.common.manuftech.utils.CheckPlanDateUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;

public class TechnicsTplEditPlugin extends AbstractBillPlugIn implements TabSelectListener, BeforeF7SelectListener, RowClickEventListener {

	/**
	 * 切换时显示详细信息--工序
	 * 
	 * @param dataRowIndex 显示行
	 * @param entryName 分录名称
	 */
	private void showData(int dataRowIndex, String entryName) {
		EntryGrid entryGrid = this.getView().getControl("oprentryentity");
		// 标记正在显示数据
		this.getPageCache().put("flag", "1");
		if (dataRowIndex > -1) {
			// dataRowIndex is a row of the step grid; "row4" maps it back to the source row in
			// "oprentryentity", and every detail field is read from that source row.
			this.getModel().setEntryCurrentRowIndex("oprentryentity", (Integer)this.getModel().getValue("row4", dataRowIndex));
			entryGrid.selectRows((Integer)this.getModel().getValue("row4", dataRowIndex));
			Map<String, String> fieldMaps = this.getFieldMaps();
			for (Map.Entry<String, String> entry : fieldMaps.entrySet()) {
				this.getModel().setValue(entry.getKey(), this.getModel().getValue(entry.getValue(), (Integer)this.getModel().getValue("row4", dataRowIndex)));
			}

			// Some detail panels keep the source row index and others keep the step grid index, so
			// both kinds of row markers are filled.
			this.getModel().setValue("row1", this.getModel().getValue("row4", dataRowIndex));
			this.getModel().setValue("row2", this.getModel().getValue("row4", dataRowIndex));
			this.getModel().setValue("row3", this.getModel().getValue("row4", dataRowIndex));
			this.getModel().setValue("row8", this.getModel().getValue("row4", dataRowIndex));
			this.getModel().setValue("row10", this.getModel().getValue("row4", dataRowIndex));
			this.getModel().setValue("row9", dataRowIndex);
			this.getModel().setValue("row5", dataRowIndex);
			this.getModel().setValue("row6", dataRowIndex);
			this.getModel().setValue("row7", dataRowIndex);
			this.getModel().setValue("row11", dataRowIndex);
		} else {
			Map<String, String> fieldMaps = this.getFieldMaps();
			for (String key : fieldMaps.keySet()) {
				this.getModel().setValue(key, (Object)null);
			}

			// -1 marks that no step is shown, and every detail field is cleared to match.
			this.getModel().setValue("row5", -1);
			this.getModel().setValue("row6", -1);
			this.getModel().setValue("row7", -1);
			this.getModel().setValue("row9", -1);
			this.getModel().setValue("row11", -1);
		}

		this.getView().updateView(entryName);
		if (dataRowIndex != -1) {
			boolean enable = this.getFieldEnable((Integer)this.getModel().getValue("row4", dataRowIndex));
			this.setFlexEnable(!enable);
			// The outsourcing page is made optional for every machining type except "1002"; for
			// "1002" the required setting is left as it was.
			if (!"1002".equals(this.getModel().getValue("machiningtype", (Integer)this.getModel().getValue("row4", dataRowIndex)))) {
				this.setOutSourcingPageMustinput(false);
			}
		} else {
			this.setFlexEnable(false);
		}
		this.getPageCache().put("flag", "0");
	}

	/**
	 * 设置为委外工序的字段是否必录
	 * @param mustInput 是否必录
	 */
	private void setOutSourcingPageMustinput(boolean mustInput) {
		this.setMustInput(mustInput, "purchaseorg6");
	}

	/**
	 * 工步字段填充--点击某工序的时候，填充应该属于该工序下的工步信息
	 * 
	 * @param selectRowIndex 点击工序的行号
	 */
	private void showData(int selectRowIndex) {
		// The step grid is cleared first because it only mirrors the steps of one process at a
		// time; without this, steps of the previously selected process would remain.
		this.getModel().deleteEntryData("oprentryentity1");
		int i = 0;
		int entryRowCount = this.getModel().getEntryRowCount("oprentryentity");
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// Rows are built inside beginInit/endInit and created in one batch, so per-field change
		// events do not fire while the step grid is rebuilt. endInit must run before updateView.
		model.beginInit();
		TableValueSetter setter = new TableValueSetter(new String[0]);
		boolean isXmanftech ;
		List<String> machiningTypeList = getMachiningType();
		isXmanftech =   "sfc_xmanftech".equals(this.getModel().getDataEntityType().getName());
		for (int index = 0; index < entryRowCount; index++) {
			String machiningType = (this.getModel().getValue("machiningtype", index) == null) ? "" : this.getModel().getValue("machiningtype", index).toString();
			boolean isContain = false;
			// An empty list means the parent list view sent no "machiningtype" parameter, so
			// nothing is filtered out.
			if (machiningTypeList != null && machiningTypeList.size() >= 1) {
				if (machiningTypeList.contains(machiningType)) {
					isContain = machiningTypeList.contains(machiningType);
				}
			} else {
				isContain = true;
			}
			if (isXmanftech){
				// In the "sfc_xmanftech" form a row belongs to the selected process when both its
				// parent sequence matches "processseq" and its "oprmanftechid" matches
				// "promanftechid"; the machining-type filter is not applied here. Rows with a null
				// "oprparent" or "oprmanftechid" throw here.
				if (this.getModel().getValue("oprparent", index).equals(this.getModel().getValue("processseq", selectRowIndex)) && this.getModel().getValue("oprmanftechid", index).equals(this.getModel().getValue("promanftechid", selectRowIndex))) {
					setter = this.buildTableValueSetter(setter, index, i);
					i++;
				}
			}else if (this.getModel().getValue("oprparent", index).equals(this.getModel().getValue("processseq", selectRowIndex)) && isContain) {
				setter = this.buildTableValueSetter(setter, index, i);
				i++;
			}
		}
		model.batchCreateNewEntryRow("oprentryentity1", setter);
		model.endInit();
		this.getView().updateView("oprentryentity1");
	}


	/**
	 * Copies row index of "oprentryentity" into position i of the step grid. Reference fields are
	 * stored as their primary keys, and a null reference is stored as null so the column stays
	 * aligned. Returns the same setter it was given.
	 */
	private TableValueSetter buildTableValueSetter(TableValueSetter setter ,int index , int i ){
		// 工序字段信息填充
		setter.set("oprparent4", this.getModel().getValue("oprparent", index), i);
		setter.set("oprno4", this.getModel().getValue("oprno", index), i);
		if (this.getModel().getValue("oprorg", index) != null) {
			setter.set("oprorg4", ((DynamicObject) this.getModel().getValue("oprorg", index)).getPkValue(), i);
		} else {
			setter.set("oprorg4", null, i);
		}

		if (this.getModel().getValue("oprworkcenter", index) != null) {
			setter.set("oprworkcenter4", ((DynamicObject) this.getModel().getValue("oprworkcenter", index)).getPkValue(), i);
		} else {
			setter.set("oprworkcenter4", null, i);
		}

		if (this.getModel().getValue("oprworkshop", index) != null) {
			setter.set("oprworkshop4", ((DynamicObject) this.getModel().getValue("oprworkshop", index)).getPkValue(), i);
		} else {
			setter.set("oprworkshop4", null, i);
		}

		if (this.getModel().getValue("oproperation", index) != null) {
			setter.set("oproperation4", ((DynamicObject) this.getModel().getValue("oproperation", index)).getPkValue(), i);
		} else {
			setter.set("oproperation4", null, i);
		}

		setter.set("oprdescription4", this.getModel().getValue("oprdescription", index), i);
		if (this.getModel().getValue("oprctrlstrategy", index) != null) {
			setter.set("oprctrlstrategy4", ((DynamicObject) this.getModel().getValue("oprctrlstrategy", index)).getPkValue(), i);
		} else {
			setter.set("oprctrlstrategy4", null, i);
		}

		if (this.getModel().getValue("ecostcenter", index) != null) {
			setter.set("ecostcenter4", ((DynamicObject) this.getModel().getValue("ecostcenter", index)).getPkValue(), i);
		} else {
			setter.set("ecostcenter4", null, i);
		}

		setter.set("oprstatus4", this.getModel().getValue("oprstatus", index), i);
		setter.set("oprstandardqty4", this.getModel().getValue("oprstandardqty", index), i);
		setter.set("oprqty4", this.getModel().getValue("oprqty", index), i);
		if (this.getModel().getValue("oprunit", index) != null) {
			setter.set("oprunit4", ((DynamicObject) this.getModel().getValue("oprunit", index)).getPkValue(), i);
		} else {
			setter.set("oprunit4", null, i);
		}

		setter.set("oprsourcetype4", this.getModel().getValue("oprsourcetype", index), i);
		setter.set("oprsourceentryid4", this.getModel().getValue("oprsourceentryid", index), i);
		setter.set("oprinvalid4", this.getModel().getValue("oprinvalid", index), i);
		setter.set("storagepoint4", this.getModel().getValue("storagepoint", index), i);
		setter.set("collaborative4", this.getModel().getValue("collaborative", index), i);
		setter.set("oprqty4", this.getModel().getValue("oprqty", index), i);
		if (this.getModel().getValue("workstation", index) != null) {
			setter.set("workstation4", ((DynamicObject) this.getModel().getValue("workstation", index)).getPkValue(), i);
		} else {
			setter.set("workstation4", null, i);
		}

		setter.set("oprplanbegintime4", this.getModel().getValue("oprplanbegintime", index), i);
		setter.set("oprplanfinishtime4", this.getModel().getValue("oprplanfinishtime", index), i);
		setter.set("oprtotalsplitqty4", this.getModel().getValue("oprtotalsplitqty", index), i);
		setter.set("oprtotalsplitbaseqty4", this.getModel().getValue("oprtotalsplitbaseqty", index), i);
		setter.set("parentoprid4", this.getModel().getValue("parentoprid", index), i);
		// 记录对应的工序分录行号
		setter.set("row4", index, i);
		// 加工类别
		setter.set("machiningtype4", this.getModel().getValue("machiningtype", index), i);
		setter.set("inspectiontype4", this.getModel().getValue("inspectiontype", index), i);
		setter.set("ismilestoneprocess4", this.getModel().getValue("ismilestoneprocess", index), i);
		// "beginworkbf" and "oprchangetype" are copied only when the current form defines them,
		// since this plugin serves several forms.
		if (this.getModel().getDataEntityType().getAllFields().containsKey("beginworkbf")) {
			setter.set("beginworkbf4", this.getModel().getValue("beginworkbf", index), i);
		}

		// sfc_mromanuftech 专有字段
		if("sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName())){

			if(this.getModel().getValue("oprprocessgroup",index) != null){
				setter.set("oprprocessgroup4",((DynamicObject)this.getModel().getValue("oprprocessgroup",index)).getPkValue(),i);
			} else {
				setter.set("oprprocessgroup4", null, i);
			}

			if(this.getModel().getValue("oprprofessiona",index) != null) {
				setter.set("oprprofessiona4",((DynamicObject)this.getModel().getValue("oprprofessiona",index)).getPkValue(),i);
			} else {
				setter.set("oprprofessiona4", null, i);
			}

			if(this.getModel().getValue("oprworkhourunit",index) != null) {
				setter.set("oprworkhourunit4",((DynamicObject)this.getModel().getValue("oprworkhourunit",index)).getPkValue(),i);
			} else {
				setter.set("oprworkhourunit4", null, i);
			}

			setter.set("oprworkhours4",this.getModel().getValue("oprworkhours",index),i);
			setter.set("oprcustomhours4",this.getModel().getValue("oprcustomhours",index),i);
			if(this.getModel().getValue("oprassignor",index) != null) {
				setter.set("oprassignor4",((DynamicObject)this.getModel().getValue("oprassignor",index)).getPkValue(),i);
			} else {
				setter.set("oprassignor4", null, i);
			}

			if(this.getModel().getValue("oprmodifier",index) != null) {
				setter.set("oprmodifier4",((DynamicObject)this.getModel().getValue("oprmodifier",index)).getPkValue(),i);
			} else {
				setter.set("oprmodifier4", null, i);
			}
			// 多选字段
			DynamicObjectCollection mulReceiverCol = (DynamicObjectCollection) this.getModel().getValue("oprmulreceiver", index);
			// An empty multi-select collection is stored as null, the same as a missing one.
			if (null != mulReceiverCol && mulReceiverCol.size() > 0) {
				setter.set("oprmulreceiver4", mulReceiverCol, i);
			} else {
				setter.set("oprmulreceiver4", null, i);
			}

			if(this.getModel().getValue("oprworkgroup",index) != null) {
				setter.set("oprworkgroup4",((DynamicObject)this.getModel().getValue("oprworkgroup",index)).getPkValue(),i);
			} else {
				setter.set("oprworkgroup4", null, i);
			}
			if(this.getModel().getValue("oprchecker",index) != null) {
				setter.set("oprchecker4",((DynamicObject)this.getModel().getValue("oprchecker",index)).getPkValue(),i);
			} else {
				setter.set("oprchecker4", null, i);
			}
			setter.set("oprishandover4",this.getModel().getValue("oprishandover",index),i);
			setter.set("oprstudystatus4",this.getModel().getValue("oprstudystatus",index),i);
			setter.set("oprsumactualhours4",this.getModel().getValue("oprsumactualhours",index),i);
			setter.set("opractualbegintime4",this.getModel().getValue("opractualbegintime",index),i);
			setter.set("opractualendtime4",this.getModel().getValue("opractualendtime",index),i);
			setter.set("oprpageseq4",this.getModel().getValue("oprpageseq",index),i);
			setter.set("oprremark4",this.getModel().getValue("oprremark",index),i);
			setter.set("abnormalstatus4",this.getModel().getValue("abnormalstatus",index),i);
			setter.set("opreffectivehours4",this.getModel().getValue("opreffectivehours",index),i);
			setter.set("remaininghours4",this.getModel().getValue("remaininghours",index),i);
			setter.set("completionrate4",this.getModel().getValue("completionrate",index),i);
			setter.set("oprmodifytime4",this.getModel().getValue("oprmodifytime",index),i);
			setter.set("mroswshours4",this.getModel().getValue("mroswshours",index),i);
			setter.set("planhoursum4",this.getModel().getValue("planhoursum",index),i);
		}
		//工序变更类型
		if(this.getModel().getDataEntityType().getAllFields().containsKey("oprchangetype")) {
			setter.set("oprchangetype4", this.getModel().getValue("oprchangetype", index), i);
		}
		return setter;
	}


	/**
	 * 工步信息显示
	 * 
	 * @param oprbillListRow 要选中的工步行
	 */
	private void showDataTwo(int oprbillListRow) {
		EntryGrid oprControl = this.getView().getControl("oprentryentity1");
		EntryGrid proControl = this.getView().getControl("proentryentity");
		// Assumes a process row is already selected; with none selected, indexing [0] throws.
		int selectRow = proControl.getSelectRows()[0];
		// The step grid is rebuilt for the selected process before the step row is selected,
		// because the rebuild clears the earlier selection.
		this.showData(selectRow);
		oprControl.selectRows(oprbillListRow, false);
	}

	/**
	 * 将分录中的工序号和父级号拼接后放入到页面缓存中
	 */
	private void putDatatoPageCache() {
		StringBuilder  operationString = new StringBuilder();
		StringBuilder  parentString = new StringBuilder();
		String operationNO = "";
		String parentno = "";
		int rowCount = this.getModel().getEntryRowCount("oprentryentity");

		for(int i = 0; i < rowCount; ++i) {
			// Each row adds one value to a comma-separated list, and an empty value is written as
			// "-1" so the positions of both lists line up. For example, rows with parents "", "10"
			// and numbers "10", "20" give "-1,10" and "10,20". A null value throws.
			parentno = this.getModel().getValue("oprparent", i).toString();
			if ("".equals(parentno)) {
				parentno = "-1";
			}

			if (i == rowCount - 1) {
				parentString.append(parentno);
			} else {
				parentString.append(parentno).append(',');
			}

			operationNO = this.getModel().getValue("oprno", i).toString();
			if ("".equals(operationNO)) {
				operationNO = "-1";
			}

			if (i == rowCount - 1) {
				operationString.append(operationNO);
			} else {
				operationString.append(operationNO).append(',');
			}
		}

		this.getPageCache().put("operationNOString", operationString.toString());
		this.getPageCache().put("operationParentString", parentString.toString());
		operationString.setLength(0);
	}


	/**
	 * 校验确认回调
	 * @param messageBoxClosedEvent 消息框关闭事件
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		if("checkPlanDate".equals(messageBoxClosedEvent.getCallBackId())) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			if (MessageBoxResult.Yes.equals(result)) {
				OperateOption operateOption = OperateOption.create();
				// Marks the resubmit as already confirmed so checkPlanDate lets it pass instead of
				// asking again.
				operateOption.setVariableValue("afterconfirm", "true");
				this.getView().invokeOperation("submit", operateOption);
			}
		}
	}



	/**
	 * @Description 判断是否为空
	 * @param obj Object
	 * @return boolean
	 */
	private boolean isNull(Object obj) {
		// Strings that are blank after trimming count as empty; other values are empty only when
		// null.
		if (obj instanceof String) {
			return (obj == null || obj.toString().trim().length() == 0);
		} else {
			return (obj == null);
		}
	}

	/**
	 * 选中工序行（无选中时选第一行）并显示其工步
	 */
	private void selectRow() {
		int rowCount = this.getModel().getEntryRowCount("proentryentity");
		if (rowCount > 0) {
			EntryGrid entryGrid = this.getView().getControl("proentryentity");
			// When no process row is selected yet, the first row is selected so the step grid
			// never shows steps for no process.
			if (entryGrid.getSelectRows().length == 0) {
				this.getModel().setEntryCurrentRowIndex("proentryentity", 0);
				entryGrid.selectRows(0, true);
				this.showData(entryGrid.getSelectRows()[0]);
			} else {
				this.getModel().setEntryCurrentRowIndex("proentryentity", entryGrid.getSelectRows()[0]);
				entryGrid.selectRows(entryGrid.getSelectRows()[0]);
				this.showData(entryGrid.getSelectRows()[0]);
			}
		}
	}

	/**
	 * 校验计划时间
	 * @param e before do operation event args 
	 */
	private void checkPlanDate(BeforeDoOperationEventArgs e) {
		Map<Integer, Date> mapStart = new HashMap<Integer, Date>();
		Map<Integer, Date> mapEnd = new HashMap<Integer, Date>();

		DynamicObjectCollection entryEntityList = this.getModel().getEntryEntity("oprentryentity");

		// The utility fills mapStart and mapEnd keyed by row and returns the message text; an
		// empty text means the dates passed.
		StringBuilder errMsg = CheckPlanDateUtil.checkPlanDate(entryEntityList, mapStart, mapEnd);
		if(errMsg.length() > 0) {
			// The maps are cached as JSON so later handlers can read them after the confirm dialog
			// closes.
			this.getPageCache().put("mapStart", JSON.toJSONString(mapStart));
			this.getPageCache().put("mapEnd", JSON.toJSONString(mapEnd));
			FormOperate op = (FormOperate) e.getSource();
			RefObject<String> msg = new RefObject<>();
			// When "afterconfirm" is missing, this is the user's first submit: the submit is
			// cancelled and a Yes/No prompt is shown. Answering Yes resubmits with "afterconfirm"
			// set to "true" (see confirmCallBack), so the check does not block that second submit.
			if(!op.getOption().tryGetVariableValue("afterconfirm", msg)) {
				ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("checkPlanDate", this);
				this.getView().showConfirm(errMsg.toString(), MessageBoxOptions.YesNo, confirmCallBackListener);
				e.setCancel(true);
			}
		}
	}

	/**
	 * 获取加工类型
	 *
	 * @return 加工类型
	 */
	private List<String> getMachiningType() {
		String machiningType = "";
		// The machining-type filter comes from the "machiningtype" custom parameter of the parent
		// list view, given as comma-separated codes; for example "1001,1002" gives
		// ["1001","1002"].
		if (this.getView().getParentView() != null && (this.getView().getParentView().getFormShowParameter() instanceof ListShowParameter)) {
			ListShowParameter format = (ListShowParameter) this.getView().getParentView().getFormShowParameter();
			machiningType = (String) format.getCustomParam("machiningtype");
		}
		// A missing parent list view or a blank parameter both produce an empty list, which
		// callers treat as no filter.
		if (StringUtils.isBlank(machiningType)) {
			return new ArrayList<String>();
		}
		return Arrays.stream(machiningType.split(",")).collect(Collectors.toList());
	}

}

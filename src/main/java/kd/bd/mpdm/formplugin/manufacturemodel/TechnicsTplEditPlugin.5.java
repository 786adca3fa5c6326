package kd.bd.mpdm.formplugin.manufacturemodel;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import kd.bd.mpdm.common.manuftech.MROManuftechUtil;
import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TechnicsTplEditPlugin extends AbstractBillPlugIn implements TabSelectListener, BeforeF7SelectListener, RowClickEventListener {
	/**
	 * 选择来源
	 * @param args
	 */
	private void validSelectOrder(BeforeDoOperationEventArgs args) {
		// A missing mftentryseq looks up id 0, which matches no order, so the user is told there
		// is no source.
		DynamicObject mftorder = BusinessDataServiceHelper.loadSingle(this.getOrderBillType(), "id", new QFilter[]{new QFilter("treeentryentity.id", "=", this.getModel().getValue("mftentryseq") == null ? 0L : ((DynamicObject)this.getModel().getValue("mftentryseq")).getPkValue())});
		if (mftorder == null) {
			this.getView().showMessage(String.format(ResManager.loadKDString("没有来源%s。", "TechnicsTplEditPlugin_97", "bd-mpdm-formplugin", new Object[0]), this.getOrderBillName()));
			args.setCancel(true);
		} else {
			this.getView().showForm(ManuFactureTraceUtils.createBillShowParam(this.getOrderBillType(), mftorder.getPkValue()));
		}
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		boolean isXmanftech = "sfc_xmanftech".equals(this.getModel().getDataEntityType().getName());
		StringBuilder error = new StringBuilder();
		EntryGrid oprentryentity = ((EntryGrid)this.getView().getControl("oprentryentity"));
		EntryGrid entrygrid = ((EntryGrid)this.getView().getControl("oprentryentity1"));

		// Every operation gets the bill type and name of the source order and the stock bill,
		// whatever its key, so that its server-side logic can read them.
		operate.getOption().setVariableValue("orderBillType", getOrderBillType());
		operate.getOption().setVariableValue("orderBillName", getOrderBillName());
		operate.getOption().setVariableValue("stockBillType", getStockBillType());
		// 处理工序操作
		if ("donothing".equalsIgnoreCase(operate.getType()) && entrygrid.getSelectRows().length > 0) {
			int[] rowindexs = new int[entrygrid.getSelectRows().length];
			for (int i = 0; i < entrygrid.getSelectRows().length; i++) {
				// row4 maps a row of the display grid oprentryentity1 to its row in
				// oprentryentity; the selection is copied over so the passed primary keys match
				// what the user picked.
				rowindexs[i] = (Integer) this.getModel().getValue("row4", entrygrid.getSelectRows()[i]);
				oprentryentity.selectRows((Integer) this.getModel().getValue("row4", entrygrid.getSelectRows()[i]));
			}
			oprentryentity.selectRows(rowindexs, 0);
			int[] allSelectRows = oprentryentity.getSelectRows();
			List<Object> message = new ArrayList<Object>(allSelectRows.length);
			for (int rowIndex : allSelectRows) {
				Object entryPK = this.getModel().getEntryEntity("oprentryentity").get(rowIndex).getPkValue();
				message.add(entryPK);
			}
			// The selected operation-entry primary keys go to the operation as a JSON array in the
			// operateOption variable.
			operate.getOption().setVariableValue("operateOption", JSON.toJSONString(message));
		}

		switch (operateKey) {
			case "selectorder":
				this.validSelectOrder(args);
				break;
			case "insertentry_pro":
				EntryGrid entryGrid = (EntryGrid) this.getView().getControl("proentryentity");
				// Only the first selected row is checked; a sequence of type "A" cannot have a row
				// inserted at it.
				if ("A".equals(this.getModel().getValue("processseqtype", entryGrid.getSelectRows()[0]))) {
					this.showTipNotification(args, ResManager.loadKDString("主序列不能插入行。", "TechnicsTplEditPlugin_63", "bd-mpdm-formplugin", new Object[0]));
					return;
				}
				break;
			case "newentry_pro":
				if (this.getModel().getValue("mftentryseq") == null&&!isXmanftech) {
					this.showTipNotification(args, String.format(ResManager.loadKDString("请关联%s。", "TechnicsTplEditPlugin_98", "bd-mpdm-formplugin", new Object[0]), this.getOrderBillName()));
					return;
				}
				break;
			case "deleteentry_pro":
				entryGrid = (EntryGrid) this.getView().getControl("proentryentity");
				if (entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length > 0) {
					// Sequences copied from a routing carry a sourceseqid and may not be deleted.
					if (this.getModel().getValue("sourceseqid", entryGrid.getSelectRows()[0]) != null && !"".equals(this.getModel().getValue("sourceseqid", entryGrid.getSelectRows()[0]))) {
						this.showTipNotification(args, ResManager.loadKDString("来源于”工艺路线“的”工序序列“不允许删。", "TechnicsTplEditPlugin_19", "bd-mpdm-formplugin", new Object[0]));
						return;
					}
					String operationno = this.getModel().getValue("processseq", entryGrid.getSelectRows()[0]).toString();
					int rowCount = this.getModel().getEntryRowCount("oprentryentity");
					// A sequence that still has operations under it, matched through oprparent,
					// may not be deleted.
					for (int i = 0; i < rowCount; ++i) {
						if (this.getModel().getValue("oprparent", i) != null && operationno.equals(this.getModel().getValue("oprparent", i).toString())) {
							error.append(ResManager.loadKDString("该”工序序列“下存在“工序”,不允许删除。", "TechnicsTplEditPlugin_20", "bd-mpdm-formplugin", new Object[0]));
							break;
						}
					}

					if (error.length() != 0) {
						this.showTipNotification(args, error.toString());
						return;
					}
				}
				break;
			case "previousentry":
				// row5 is the index of the operation currently shown on the detail tabs; -1 means
				// none is shown, and paging then starts at the first row.
				int row = ((Integer) this.getModel().getValue("row5"));
				int rowCount = this.getModel().getEntryRowCount("oprentryentity1");
				if (rowCount != 0) {//执行上一个的条件
				if (row == 0) {
					this.showTipNotification(args, ResManager.loadKDString("当前数据已经是第一行。", "TechnicsTplEditPlugin_21", "bd-mpdm-formplugin", new Object[0]));
						return;
					}
					if (row == -1 && rowCount > 0) {
						showPage(0);
					} else {
						this.showPage(row - 1);
					}
				}
				break;
			case "nextentry":
				row = ((Integer) this.getModel().getValue("row5"));
				rowCount = this.getModel().getEntryRowCount("oprentryentity1");
				if (rowCount != 0) {
					// Stops paging past the last row of oprentryentity1.
					if (row + 1 == rowCount) {
						this.showTipNotification(args, ResManager.loadKDString("当前数据已经是最后一行。", "TechnicsTplEditPlugin_22", "bd-mpdm-formplugin", new Object[0]));
						return;
					}
					if (row == -1 && rowCount > 0) {
						showPage(0);
					} else {
						this.showPage(row + 1);
					}
				}
				break;
			case "save":
				checkOprno(args);
				break;
			case "submit":
				// A bill with primary key 0 has never been saved, so it is saved before the submit
				// checks run.
				if (0L == ((Long) this.getModel().getDataEntity().getPkValue()).longValue()) {
					OperationServiceHelper.executeOperate("save", this.getModel().getDataEntity().getDataEntityType().getName(), new DynamicObject[]{this.getModel().getDataEntity()}, null);
				}
				checkOprno(args);
				checkPlanDate(args);

				break;
			case "newentry_opr":
				entryGrid = (EntryGrid) this.getView().getControl("proentryentity");
				if (entryGrid.getSelectRows() == null || entryGrid.getSelectRows().length == 0) {
					this.showTipNotification(args, ResManager.loadKDString("请选中一行“工序序列”分录。", "TechnicsTplEditPlugin_65", "bd-mpdm-formplugin", new Object[0]));
					return;
				}

				if (this.getModel().getValue("mftentryseq") == null&&!isXmanftech) {
					this.showTipNotification(args, String.format(ResManager.loadKDString("请关联%s。", "TechnicsTplEditPlugin_98", "bd-mpdm-formplugin", new Object[0]), this.getOrderBillName()));
					return;
				}
				if (isXmanftech){
					if (this.getModel().getValue("transactiontype")==null){
						this.showTipNotification(args, String.format(ResManager.loadKDString("“事务类型“为空，不允许新增工序。", "TechnicsTplEditPlugin_98", "bd-mpdm-formplugin", new Object[0]) ));
						return;
					}
					if (this.getModel().getValue("promanftechid", entryGrid.getSelectRows()[0])==null){
						this.showTipNotification(args, String.format(ResManager.loadKDString("请选择工序序列“工序计划编号”。", "TechnicsTplEditPlugin_98", "bd-mpdm-formplugin", new Object[0]) ));
						return;
					}
				}
				this.getModel().createNewEntryRow("oprentryentity");
				String processseq = this.getModel().getValue("processseq", entryGrid.getSelectRows()[0]).toString();
				// Index of the last row of oprentryentity1, taken to be the display row of the
				// operation just created above; the scan below stops before it.
				int row1s = (this.getModel().getEntryRowCount("oprentryentity1") - 1);
				String oprnonum = "";
				for (int i = 0; i < row1s; i++) {
					// Picks the last operation number in the display grid whose parent matches the
					// selected sequence; the freshly created last row is excluded by row1s.
					if (processseq.equals(this.getModel().getValue("oprparent4", i))) {
						Object oprno = this.getModel().getValue("oprno4", i);
						if (StringUtils.isNotBlank(oprno)) {
							oprnonum = oprno.toString();
						}
					}
				}
				if ("sfc_xmanftech".equals(this.getModel().getDataEntityType().getName())){
					DynamicObject manFtech = (DynamicObject) this.getModel().getValue("promanftechid", entryGrid.getSelectRows()[0]);
					DynamicObject object = BusinessDataServiceHelper.loadSingle(manFtech.getPkValue(), "sfc_manftech", "id,oprparent,oprno");
					// In sfc_xmanftech, the linked sfc_manftech bill may already hold higher
					// operation numbers for this sequence, so its largest oprno under the same
					// parent is also taken into account.
					Optional<DynamicObject> max = object.getDynamicObjectCollection("oprentryentity").stream().filter(x -> processseq.equals(x.getString("oprparent"))).max(Comparator.comparing(x -> x.getInt("oprno")));
					if (max.isPresent()){
						// Keeps the larger of the local and linked numbers; a blank local value
						// counts as 0.
						oprnonum=max.get().getLong("oprno")>NumberUtils.toLong(oprnonum)?max.get().getString("oprno"):oprnonum;
					}
				}
				if (StringUtils.isNotBlank(oprnonum)) {
					// Rounds the highest number down to a multiple of ten and steps one ten past
					// it, e.g. "25" gives 30 and "30" gives 40. A value that does not parse gives
					// 0 and so 10.
					int num = (int) Math.floor(NumberUtils.toInt(oprnonum) / 10);
					this.getModel().setValue("oprno4", (num + 1) * 10, row1s);
				} else {
					this.getModel().setValue("oprno4", 10, row1s);
				}
				oprqtyChange();
				// 设置结构页签的编辑状态
				this.setEntryEnable();
                // The row was already added by hand here, so the operation itself is cancelled to
                // keep the platform from adding a second row.
                args.setCancel(true);
				break;
			case "insertentry_opr":
				entryGrid = (EntryGrid) this.getView().getControl("proentryentity");
				if (entryGrid.getSelectRows() == null || entryGrid.getSelectRows().length == 0) {
					this.showTipNotification(args, ResManager.loadKDString("请选中一行“工序”数据。", "TechnicsTplEditPlugin_25", "bd-mpdm-formplugin", new Object[0]));
					return;
				}
				entryGrid = (EntryGrid) this.getView().getControl("oprentryentity1");
				if (entryGrid.getSelectRows() == null || entryGrid.getSelectRows().length == 0) {
					this.showTipNotification(args, ResManager.loadKDString("请选中一行“工序”数据。", "TechnicsTplEditPlugin_25", "bd-mpdm-formplugin", new Object[0]));
					return;
				}
				entryGrid = (EntryGrid) this.getView().getControl("oprentryentity1");
				// Inserts into the data entry at the row mapped from the selected display row, so
				// the new operation lands at that position.
				this.getModel().insertEntryRow("oprentryentity", (Integer) this.getModel().getValue("row4", entryGrid.getSelectRows()[0]));
				oprqtyChange();
				// 设置结构页签的编辑状态
				this.setEntryEnable();
                args.setCancel(true);
				break;
			case "deleteentry_opr":
				entryGrid = (EntryGrid) this.getView().getControl("oprentryentity1");
				if (entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length > 0) {
					int[] selectRows = entryGrid.getSelectRows();
					// Every selected row must pass all checks before anything is deleted; the
					// first failure cancels the whole delete.
					for (int index = 0; index < selectRows.length; index++) {                
						String operationno = this.getModel().getValue("oprno4",selectRows[index]).toString();
						String parentno = this.getModel().getValue("oprparent4",selectRows[index]).toString();
						// Rows that come from a routing may not be deleted, except in
						// sfc_mromanuftech bills.
						if (this.getModel().getValue("oprsourceentryid4",selectRows[index]) != null && !"".equals(this.getModel().getValue("oprsourceentryid4",selectRows[index])) && !"sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName())) { // 来源于工艺路线的序列关系
							this.showTipNotification(args, ResManager.loadKDString("来源于”工艺路线“的”序列关系“不允许删除。", "TechnicsTplEditPlugin_26", "bd-mpdm-formplugin", new Object[0]));
							return;
						}

						if (this.getModel().getValue("parentoprid4",selectRows[index]) != null && !"".equals(this.getModel().getValue("parentoprid4",selectRows[index]))) { // 来源于工序拆分
							this.showTipNotification(args, ResManager.loadKDString("来源于”工序拆分“的“工序”不允许删除。", "TechnicsTplEditPlugin_27", "bd-mpdm-formplugin", new Object[0]));
							return;
						}
						DynamicObject rowEntity = this.getModel().getEntryRowEntity("oprentryentity",(Integer)this.getModel().getValue("row4",selectRows[index]));
						// An operation row that has already been pushed to a downstream bill may
						// not be deleted.
						boolean isPush = BFTrackerServiceHelper.isPush(this.getModel().getDataEntity().getDataEntityType().getName(), "oprentryentity",Long.valueOf(Long.parseLong(rowEntity.getPkValue().toString())));
						if (isPush) {
							this.showTipNotification(args, ResManager.loadKDString("“工序”分录存在对应下游单据不允许删除。", "TechnicsTplEditPlugin_28", "bd-mpdm-formplugin", new Object[0]));
							return;
						}

						rowCount = this.getModel().getEntryRowCount("proentryentity");
						for (int i = 0; i < rowCount; i++) {
							// An operation named as the transfer-in or transfer-out operation of a
							// sequence row with the same parent may not be deleted; every such row
							// is listed in the message.
							if ((parentno.equals(this.getModel().getValue("processreference",i).toString()))&&(operationno.equals(this.getModel().getValue("processinput",i).toString()))) {
								error.append(String.format(ResManager.loadKDString("该工序已经被工序序列分录中第%s行转入工序引用。","TechnicsTplEditPlugin_99", "bd-mpdm-formplugin", new Object[0]),i + 1));
							}else if ((parentno.equals(this.getModel().getValue("processreference",i).toString()))&&(operationno.equals(this.getModel().getValue("processoutput",i).toString()))) {
								error.append(String.format(ResManager.loadKDString("该工序已经被工序序列分录中第%s行转出工序引用。","TechnicsTplEditPlugin_100", "bd-mpdm-formplugin", new Object[0]),i + 1));
							} 
						}

						if ("sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName())) {
							DynamicObject processgroup = (DynamicObject) this.getModel().getValue("oprprocessgroup4",selectRows[index]);
							if (null != processgroup) {
								error.append(MROManuftechUtil.checkGroupStatus(this.getModel().getEntryEntity("groentryentity"), processgroup.getString("id")));
							}
						}

						if (error.length() != 0) {
							this.showTipNotification(args, error.toString());
							return;
						}
					}
					// Maps each display row to its data row before either entry is deleted,
					// because the row4 values can no longer be read once display rows are gone.
					int[] selectRows1 = entryGrid.getSelectRows();
					int[] rows = new int[selectRows1.length];
					for (int i = 0; i < selectRows1.length; i++) {
						rows[i] = (Integer) this.getModel().getValue("row4", entryGrid.getSelectRows()[i]);
					}
					// Rows are deleted from both the display entry and the data entry so that the
					// two stay in step.
					this.getModel().deleteEntryRows("oprentryentity1", selectRows1);
					this.getModel().deleteEntryRows("oprentryentity", rows);
					oprqtyChange();
					// 设置结构页签的编辑状态
					this.setEntryEnable();
                    args.setCancel(true);
				} else {
					this.showTipNotification(args, ResManager.loadKDString("请选中要删除的“工序”分录。", "TechnicsTplEditPlugin_29", "bd-mpdm-formplugin", new Object[0]));
					return;
				}
				break;
			default:
				break;
		}
	}

	// 根据序号跳转
	private void showPage(int rowIndex) {
		this.showData(rowIndex, "planpage");
		this.showData(rowIndex, "reportpage");
		this.showData(rowIndex, "resourcepage");
		this.showData(rowIndex, "detailpage");
		this.showData(rowIndex, "outsourcingpage");
	}

	// Shows the message and cancels the pending operation; callers return right after this.
	private void showTipNotification(BeforeDoOperationEventArgs args, String message) {
		this.getView().showTipNotification(message);
		args.setCancel(true);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = e.getOperateKey();
		// Marks the page for refresh; the check below refreshes the view after donothing-type
		// operations, except for the listed keys that open other pages.
		this.getPageCache().put("Refresh", "T");
		switch (operateKey) {
			case "save":
			case "copy":
			case "submit":
				this.selectRow();
				break;
			case "unaudit":
				this.getView().invokeOperation("refresh");
				break;
			case "deleteentry_pro":
				EntryGrid entryGrid = (EntryGrid) this.getView().getControl("proentryentity");
				// After a sequence is deleted, the detail view shows the row that is now selected,
				// if any.
				if (entryGrid.getSelectRows().length != 0) {
					this.showData(entryGrid.getSelectRows()[0]);
				}
				break;
			default:
				break;
		}
		if ("donothing".equalsIgnoreCase(operate.getType()) && "T".equals(this.getPageCache().get("Refresh"))
				&& !"processdispatch".equals(operateKey) && !"dispatchlog".equals(operateKey) && !"outpurex".equals(operateKey)) {
			this.getView().invokeOperation("refresh");
		}
		// 设置结构页签的编辑状态
		this.setEntryEnable();
	}

	// True only if every character is a decimal digit; an empty string gives true.
	private boolean isNumeric(String str) {
		int i = str.length();
		while (--i >= 0) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}

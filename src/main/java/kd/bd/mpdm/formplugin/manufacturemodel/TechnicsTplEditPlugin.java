package kd.bd.mpdm.formplugin.manufacturemodel;

import com.google.common.collect.Sets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bd.mpdm.common.manuftech.ManuftechUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.math.NumberUtils;

public class TechnicsTplEditPlugin extends AbstractBillPlugIn implements TabSelectListener, BeforeF7SelectListener,
		RowClickEventListener {
	public static final String PRO_NUMBER = "number";
	public static final String PRO_NAME = "name";

	private static final Log logger = LogFactory.getLog(TechnicsTplEditPlugin.class);
	public static final String REP_SUBENTRYENTITY = "repsubentryentity";

	public static final String PAGE_OPRPAGE = "oprpage";
	public static final String PAGE_PLANPAGE = "planpage";
	public static final String PAGE_REPORTPAGE = "reportpage";
	public static final String PAGE_RESOURCEPAGE = "resourcepage";
	public static final String PAGE_DETAILPAGE = "detailpage";
	public static final String PAGE_OUTSOURCEPAGE = "outsourcingpage";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TextEdit text = (TextEdit) this.getView().getControl("processreference");
		text.addClickListener(this);
		text = (TextEdit) this.getView().getControl("processoutput");
		text.addClickListener(this);
		text = (TextEdit) this.getView().getControl("processinput");
		text.addClickListener(this);
		BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("processroute");
		basedataEdit.addBeforeF7SelectListener(this);// 工艺路线
		basedataEdit = (BasedataEdit) this.getView().getControl("schedulplan");
		basedataEdit.addBeforeF7SelectListener(this);// 排产计划
		basedataEdit = (BasedataEdit) this.getView().getControl("oprworkcenter4");
		basedataEdit.addBeforeF7SelectListener(this);// 工作中心
		basedataEdit = (BasedataEdit) this.getView().getControl("taxrate6");
		// This control only gets a display property; it has no F7 filter listener.
		basedataEdit.setDisplayProp("taxrate");
		basedataEdit = (BasedataEdit) this.getView().getControl("actactivity");
		basedataEdit.addBeforeF7SelectListener(this);// 标准活动
		basedataEdit = (BasedataEdit) this.getView().getControl("actstandardformula");
		basedataEdit.addBeforeF7SelectListener(this);// 基准公式
		basedataEdit = (BasedataEdit) this.getView().getControl("actminformula");
		basedataEdit.addBeforeF7SelectListener(this);// 批量公式
		basedataEdit = (BasedataEdit) this.getView().getControl("actstandardformula1");
		basedataEdit.addBeforeF7SelectListener(this);// 基准公式
		basedataEdit = (BasedataEdit) this.getView().getControl("actminformula1");
		basedataEdit.addBeforeF7SelectListener(this);// 批量公式
		basedataEdit = (BasedataEdit) this.getView().getControl("purchasegroup6");
		basedataEdit.addBeforeF7SelectListener(this);// 采购组
		basedataEdit = (BasedataEdit) this.getView().getControl("purchaseperson6");
		basedataEdit.addBeforeF7SelectListener(this);// 采购员
		basedataEdit = (BasedataEdit) this.getView().getControl("entrymaterial6");
		basedataEdit.addBeforeF7SelectListener(this);// 物料
		basedataEdit = (BasedataEdit) this.getView().getControl("oprctrlstrategy4");
		basedataEdit.addBeforeF7SelectListener(this);// 控制策略
		basedataEdit = (BasedataEdit) this.getView().getControl("schresource");
		basedataEdit.addBeforeF7SelectListener(this);
		basedataEdit = (BasedataEdit) this.getView().getControl("supplier6");
		basedataEdit.addBeforeF7SelectListener(this);// 供应商
		basedataEdit = (BasedataEdit) this.getView().getControl("purchaser6");
		basedataEdit.addBeforeF7SelectListener(this);// 购货单位
		EntryGrid proEntryEntity = (EntryGrid) this.getView().getControl("proentryentity");
		proEntryEntity.addRowClickListener(this);
		EntryGrid oprEntryEntity = (EntryGrid) this.getView().getControl("oprentryentity");
		oprEntryEntity.addRowClickListener(this);
		// The groentryentity grid is wired only for sfc_mromanuftech, since other entity types may
		// not have that control.
		if ("sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName())) {
			EntryGrid groEntryEntity = (EntryGrid) this.getView().getControl("groentryentity");
			groEntryEntity.addRowClickListener(this);
		}
		Tab tab = (Tab) this.getControl("tabap1");
		tab.addTabSelectListener(this);
		tab = (Tab) this.getControl("tabap");
		tab.addTabSelectListener(this);
		OrgEdit orgEdit = (OrgEdit) this.getView().getControl("oprorg4");
		orgEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		// Entity sfc_xmanftech gets none of the new-record defaults below, including the flag
		// reset.
		if (!"sfc_xmanftech".equals(this.getModel().getDataEntityType().getName())) {
			// A blank bill number gets a generated one: "mt_" followed by a new long id for this
			// entity type.
			if (StringUtils.isEmpty((String) this.getModel().getValue("billno"))) {
				ORM orm = ORM.create();
				this.getModel().setValue("billno",
						"mt_" + orm.genLongId(this.getModel().getDataEntity().getDataEntityType().getName()));
			}
			// Row 0 of the sequence entry is set up as the main sequence with seq number 1.
			this.getModel().setValue("processseq", 1, 0);
			this.getModel().setValue("processseqname",
					ResManager.loadKDString("主序列", "TechnicsTplEditPlugin_0", "bd-mpdm-formplugin", new Object[0]), 0);
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			// accountingorg is only filled when the entity defines that field and an org is
			// already set. It is looked up by the org's id from a one-element set.
			if (org != null && this.getModel().getDataEntityType().getAllFields().containsKey("accountingorg")) {
				final Map<Long, Object> accountingOrgIdByMftOrgId = ManuftechUtil
						.getAccountingOrgIdByMftOrgId(Sets.newHashSet(org.getLong("id")));
				this.getModel().setValue("accountingorg", accountingOrgIdByMftOrgId.get(org.getLong("id")));
			}
			this.getPageCache().put("flag", "0");
		}
	}

	@Override
	public void afterBindData(final EventObject e) {
		final int count = this.getModel().getEntryRowCount("proentryentity");
		if (count > 0) {
			final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("proentryentity");
			// The first product row is selected only when nothing is selected yet, so an existing
			// user selection survives a rebind.
			if (entryGrid.getSelectRows().length == 0) {
				entryGrid.selectRows(0, true);
				this.selectRow();
			}
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		this.getPageCache().put("flag", "0");
		if (this.getModel().getValue("mftentryseq") != null) {
			DynamicObject entryObject = (DynamicObject) this.getModel().getValue("mftentryseq");
			// The entry is reloaded with only the three fields read below, because the referenced
			// object may not carry them.
			entryObject = BusinessDataServiceHelper.loadSingle(entryObject.getPkValue(),
					entryObject.getDataEntityType().getName(), "entryseq,auxproperty,batchno");
			this.getModel().setValue("manufactureorderseq", entryObject.get("entryseq"));
			this.getModel().setValue("auxproperty", entryObject.get("auxproperty"));
			this.getModel().setValue("batchno", entryObject.get("batchno"));
			// When parentplanid is set, the order entry sequence is locked.
			if (!this.isNull(this.getModel().getValue("parentplanid"))) {
				this.getView().setEnable(false, new String[] { "manufactureorderseq" });
			}
		}
		final List<String> machiningType = getMachiningType();
		// Machining types 1002 and 1003 switch the page into the outsourced operation plan view:
		// the editing buttons are hidden and the title is changed.
		if (machiningType != null && (machiningType.contains("1002") || machiningType.contains("1003"))) {
			this.getView().setVisible(false,
					new String[] { "bar_save", "bar_new", "bar_del", "bar_submit", "bar_audit" });
			this.getView().setFormTitle(
					new LocaleString(ResManager.loadKDString("工序委外计划", "TechnicsTplEditPlugin_108", "bd-mpdm-formplugin",
							new Object[0])));
			final DynamicObjectCollection oprEntryEntity = (DynamicObjectCollection) this.getModel()
					.getValue("oprentryentity");
			// These are the oprparent values of operations whose machining type is 1002 or 1003.
			final List<String> collect = (List<String>) oprEntryEntity.stream()
					.filter(x -> ("1002".equals(x.getString("machiningtype")) || "1003".equals(x.getString("machiningtype"))))
					.map(x -> x.getString("oprparent")).collect(Collectors.toList());
			final DynamicObjectCollection proEntryEntity = (DynamicObjectCollection) this.getModel()
					.getValue("proentryentity");
			// Product rows whose processseq matches none of those oprparent values are dropped, so
			// only sequences with such operations remain. The match is exact string comparison,
			// and no list at all empties the entry.
			final List<DynamicObject> objects = proEntryEntity.stream()
					.filter(x -> !collect.contains(x.getString("processseq"))).collect(Collectors.toList());
			proEntryEntity.removeAll(objects);
		}
		selectRow();
		this.setEntryEnable();
		this.putDatatoPageCache();
	}

	@Override
	public void beforeFieldPostBack(final BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		final Object source = e.getSource();
		if (source instanceof DateTimeEdit) {
			final DateTimeEdit fieldEdit = (DateTimeEdit) source;
			final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(fieldEdit.getFormatString());
			if ("oprearliestbegintime1".equals(fieldEdit.getFieldKey()) && e.getValue() != null) {
				final Date planStartTime = (Date) this.getModel().getValue("planstarttime");
				// The posted value is a string in the control's own display format, so it is
				// parsed with that pattern. It is then converted in the server's default zone
				// before being compared with the header date.
				final LocalDateTime time = LocalDateTime.parse(e.getValue().toString(), formatter);
				final Date date = Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
				// If there is no header start time, nothing is checked. An earliest begin time
				// equal to the plan start is accepted, because only a strictly earlier one is
				// rejected.
				if (planStartTime != null && date != null && planStartTime.compareTo(date) > 0) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("”最早开始时间“不能早于%s的”计划开工时间“。", "TechnicsTplEditPlugin_95", "bd-mpdm-formplugin",
									new Object[0]),
							this.getOrderBillName()));
					// The view is refreshed and the post-back is cancelled, so the client shows
					// the old value again instead of the rejected one.
					this.getView().updateView("oprearliestbegintime1");
					e.setCancel(true);
					return;
				}
			}
			if ("oprlatestfinishtime1".equals(fieldEdit.getFieldKey()) && e.getValue() != null) {
				final Date planFinishTime = (Date) this.getModel().getValue("planfinishtime");
				final LocalDateTime time = LocalDateTime.parse(e.getValue().toString(), formatter);
				final Date date = Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
				// This mirrors the start check: a latest finish time equal to the plan finish time
				// is allowed.
				if (planFinishTime != null && date != null && planFinishTime.compareTo(date) < 0) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("“最晚完工时间”不能晚于%s的“计划完工时间”。", "TechnicsTplEditPlugin_94", "bd-mpdm-formplugin",
									new Object[0]),
							this.getOrderBillName()));
					this.getView().updateView("oprlatestfinishtime1");
					e.setCancel(true);
					return;
				}
			}
		}
		if (source instanceof TextEdit) {
			final TextEdit fieldEdit = (TextEdit) source;
			if ("oprno4".equals(fieldEdit.getFieldKey())) {
				final int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("oprentryentity1");
				// e.getValue() is dereferenced without a null check, so this path relies on the
				// posted value being present. The validation reads the current row of
				// oprentryentity1 before the value reaches the model.
				if (!this.isNumeric(e.getValue().toString())) {
					this.getView().showTipNotification(ResManager.loadKDString("”工序号“不为正整数。",
							"TechnicsTplEditPlugin_55", "bd-mpdm-formplugin", new Object[0]));
					// The field is cleared inside beginInit/endInit so that the reset does not
					// fire propertyChanged and re-enter oprno4Change with a null value.
					this.getModel().beginInit();
					this.getModel().setValue("oprno4", null, entryCurrentRowIndex);
					this.getModel().endInit();
					this.getView().updateView("oprno4", entryCurrentRowIndex);
					e.setCancel(true);
					return;
				}
				// The value has already passed isNumeric, so toInt should not fall back to its
				// default of 0 here.
				final int newValue = NumberUtils.toInt(e.getValue().toString());
				final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("oprentryentity1");
				int min = 0;
				// Both bounds start at 0, and 0 means no bound was found. So a filled number of 0
				// or one that does not parse is treated as no bound rather than as a limit.
				int max = 0;
				// The new number must lie between the nearest filled numbers above and below the current row
				for (int j = 0; j < entryEntity.size(); ++j) {
					final Object oprno4 = entryEntity.get(j).get("oprno4");
					// A filled row above the current one overwrites min each time, so after the
					// loop min holds the nearest filled number above. For example, rows 0..3 with
					// numbers 10, 20, (current), 40 give min 20.
					if (null != oprno4 && StringUtils.isNotBlank(oprno4.toString()) && j < entryCurrentRowIndex) {
						min = NumberUtils.toInt(oprno4.toString());
					} else {
						// Blank rows, rows above and the current row itself are skipped. The first
						// filled row below sets max, and the loop stops there, so in the same
						// example max is 40.
						if (null == oprno4 || !StringUtils.isNotBlank(oprno4.toString()) || j <= entryCurrentRowIndex) {
							continue;
						}
						max = NumberUtils.toInt(oprno4.toString());
						break;
					}
				}
				// The bound is exclusive. A new number equal to the neighbour is rejected too,
				// which keeps numbers strictly increasing down the grid.
				if (min != 0 && newValue <= min) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("工序号必须大于%d", "TechnicsTplEditPlugin_70", "bd-mpdm-formplugin",
									new Object[0]),
							min));
					this.getModel().beginInit();
					this.getModel().setValue("oprno4", null, entryCurrentRowIndex);
					this.getModel().endInit();
					this.getView().updateView("oprno4", entryCurrentRowIndex);
					e.setCancel(true);
					return;
				}
				if (max != 0 && newValue >= max) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("工序号必须小于%d", "TechnicsTplEditPlugin_71", "bd-mpdm-formplugin",
									new Object[0]),
							max));
					this.getModel().beginInit();
					this.getModel().setValue("oprno4", null, entryCurrentRowIndex);
					this.getModel().endInit();
					this.getView().updateView("oprno4", entryCurrentRowIndex);
					e.setCancel(true);
				}
			}
		}
	}

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		final String propertyName = e.getProperty().getName();
		final ChangeData[] changeArr = e.getChangeSet();
		// These arrays are always empty when they are passed to processeqChange.
		final String[] seqrelationseqArr = new String[0];
		final String[] seqrelationparseqArr = new String[0];
		final String[] parentnoArr = new String[0];
		// While the page cache flag is "1", every field change is ignored, including the
		// changePlanQty call at the end. The load and create hooks reset the flag to "0" so that
		// editing reacts again.
		if ("1".equals(this.getPageCache().get("flag"))) {
			return;
		}
		switch (propertyName) {
		case "mftentryseq": {
			final DynamicObject mftentryseq = (DynamicObject) this.getModel().getValue("mftentryseq");
			if (mftentryseq == null) {
				return;
			}
			this.mftentryseqChange(mftentryseq.getPkValue());
			break;
		}
		case "processroute": {
			this.processrouteChange(changeArr);
			break;
		}
		case "processseq": {
			this.processeqChange(changeArr, seqrelationseqArr, seqrelationparseqArr, parentnoArr);
			break;
		}
		case "oprearliestbegintime1": {
			this.oprearliestbegintime1Change(changeArr);
			break;
		}
		case "oprlatestbegintime1": {
			this.oprlatestbegintime1Change(changeArr);
			break;
		}
		case "oprearliestfinishtime1": {
			this.oprearliestfinishtime1Change(changeArr);
			break;
		}
		case "oprlatestfinishtime1": {
			this.oprlatestfinishtime1Change(changeArr);
			break;
		}
		case "oprtotalinqty1": {
			this.oprtotalinqty1Change(changeArr);
			break;
		}
		case "oprtotaloutqty1": {
			this.oprtotaloutqty1Change(changeArr);
			break;
		}
		case "oprtotalreportqty1": {
			this.oprtotalreportqty1Change(changeArr);
			break;
		}
		case "oprtotalqualifiedqty1": {
			this.oprtotalqualifiedqty1Change(changeArr);
			break;
		}
		case "oprtotalconcessionqty1": {
			this.oprtotalconcessionqty1Change(changeArr);
			break;
		}
		case "oprtotalscrapqty1": {
			this.oprtotalscrapqty1Change(changeArr);
			break;
		}
		case "oprtotalwasteqty1": {
			this.oprtotalwasteqty1Change(changeArr);
			break;
		}
		case "oprtotalmaterialqty1": {
			this.oprtotalmaterialqty1Change(changeArr);
			break;
		}
		case "oprrepairedqty1": {
			this.oprrepairedqty1Change(changeArr);
			break;
		}
		case "oprno4": {
			this.oprno4Change(changeArr);
			break;
		}
		case "oprorg4": {
			this.oprorg4Change(changeArr);
			break;
		}
		case "oprworkcenter4": {
			this.oprworkcenter4Change(changeArr);
			break;
		}
		case "storagepoint4": {
			this.storagepoint4Change(changeArr);
			break;
		}
		case "collaborative4": {
			this.collaborative4Change(changeArr);
			break;
		}
		case "workstation4": {
			this.workstation4Change(changeArr);
			break;
		}
		case "oprworkshop4": {
			this.oprworkshop4Change(changeArr);
			break;
		}
		case "oproperation4": {
			this.oproperation4Change(changeArr);
			break;
		}
		case "oprdescription4": {
			this.oprdescription4Change(changeArr);
			break;
		}
		case "oprctrlstrategy4": {
			this.oprctrlstrategy4Change(changeArr);
			break;
		}
		case "oprstatus4": {
			this.oprstatus4Change(changeArr);
			break;
		}
		case "oprstandardqty4": {
			this.oprstandardqty4Change(changeArr);
			break;
		}
		case "oprunit4": {
			this.oprunit4Change(changeArr);
			break;
		}
		case "oprsourcetype4": {
			this.oprsourcetype4Change(changeArr);
			break;
		}
		case "oprsourceentryid4": {
			this.oprsourceentryid4Change(changeArr);
			break;
		}
		case "oprinvalid4": {
			this.oprinvalid4Change(changeArr);
			break;
		}
		case "machiningtype4": {
			this.machiningtype4Change(changeArr);
			break;
		}
		case "oprplanbegintime4": {
			this.oprplanbegintime4Change(changeArr);
			break;
		}
		case "oprplanfinishtime4": {
			this.oprplanfinishtime4Change(changeArr);
			break;
		}
		case "oprchangetype4": {
			this.oprchangetype4Change(changeArr);
			break;
		}
		case "upperratio1": {
			this.upperratio1Change(changeArr);
			break;
		}
		case "floorratio1": {
			this.floorratio1Change(changeArr);
			break;
		}
		case "headqty1": {
			// A header quantity is not converted when no order entry row is chosen. The method
			// returns early here, so changePlanQty is skipped as well.
			if (this.isNull(this.getModel().getValue("mftentryseq"))) {
				getView().showTipNotification(String.format(
						ResManager.loadKDString("%s行号为空不能换算数量。", "TechnicsTplEditPlugin_93", "bd-mpdm-formplugin",
								new Object[0]),
						this.getOrderBillName()));
				return;
			}
			this.headQty1Change(changeArr);
			break;
		}
		case "headunit1": {
			headunit1Change(changeArr);
			break;
		}
		case "operationqty1": {
			operationQty1Change(changeArr);
			break;
		}
		case "operationunit1": {
			operationunit1Change(changeArr);
			break;
		}
		case "basebatchqty1": {
			basebatchqty1Change(changeArr);
			break;
		}
		case "actactivity": {
			actactivityChange(changeArr);
			break;
		}
		case "purchaseorg6": {
			this.purchaseorg6Change(changeArr);
			break;
		}
		case "purchaseorg": {
			this.purchaseorgChange(changeArr);
			break;
		}
		case "purchaser6": {
			this.purchaser6Change(changeArr);
			break;
		}
		case "supplier6": {
			this.supplier6Change(changeArr);
			break;
		}
		case "oprplanbegintime":
		case "oprplanfinishtime": {
			this.oprplanfinishtimeChange();
			break;
		}
		case "oprqty": {
			this.otherQtyChange(changeArr);
			this.oprqtyChange();
			break;
		}
		case "processoutput": {
			this.processOutPutChange(changeArr);
			break;
		}
		case "processinput": {
			this.processInPutChange(changeArr);
			break;
		}
		case "firstinspection1": {
			this.firstInspectionChange(changeArr);
			break;
		}
		case "firstinspectioncontrol1": {
			this.firstInspectionControlChange(changeArr);
			break;
		}
		case "beginworkbf4":
			this.beginworkbfChange(changeArr);
			break;
		case "ecostcenter4":
			ecostcenter4Change(changeArr);
			break;
		// This is the last case and has no break, which is harmless because nothing follows it
		// inside the switch.
		case "ismilestoneprocess4":
			ismilestoneprocess4Change(changeArr);
		}
		// This runs after every handled or unhandled property except the early returns above, so
		// plan quantities are rechecked on any field change.
		this.changePlanQty(propertyName);
	}

	private void beginworkbfChange(ChangeData[] changeArr) {
		for(int i = 0; i < changeArr.length; i++) {
			ChangeData changedata = changeArr[i];
			// row4 holds a row index into another entry. -1 marks a row with no counterpart and
			// stops processing of the remaining changes, not just this one.
			int row = ((Integer) this.getModel().getValue("row4", changedata.getRowIndex())).intValue();
			if(row == -1) {
				break;
			}
			// The value is copied across inside init mode so that the copy does not raise its own
			// change event.
			this.getModel().beginInit();
			this.getModel().setValue("beginworkbf", changedata.getNewValue(), row);
			this.getModel().endInit();
		}
	}
}

/*
 * Drives an operation plan bill built from sequences (proentryentity), the full operation entry
 * (oprentryentity) and a list (oprentryentity1) that shows only the selected sequence's
 * operations, each list row storing in row4 the index of the operation row it mirrors. Selecting a
 * sequence rebuilds the list. Selecting a list row or tab copies that operation into the numbered
 * header fields from getFieldMaps and records its indexes in row1 to row11, which propertyChanged
 * uses to write edits back. Page cache "flag" set to "1" mutes propertyChanged and afterAddRow
 * while the plugin writes fields itself. Picking an order entry sets the process route, which
 * rebuilds every entry and reruns activity formulas.
 */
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
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import kd.bd.mpdm.common.mftorder.helper.OrgHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bd.mpdm.common.utils.UnitPrecisionUtils;
import kd.bos.servicehelper.UnitConvertHelper;
import java.util.ArrayList;
import java.util.HashMap;
import kd.bd.mpdm.common.manuftech.utils.ManuftechCreateBillUtil;
import kd.bd.mpdm.common.utils.MPDMCustFormulaFuntions;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.formula.platform.engine.FormulaEngine;
import com.alibaba.fastjson.JSON;
import kd.bd.mpdm.common.manuftech.MROManuftechUtil;
import kd.bd.mpdm.common.mftorder.utils.ManuFactureTraceUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.FieldEdit;
import java.util.Arrays;
import kd.bd.mpdm.common.utils.AppParameterPurHelper;
import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bd.mpdm.common.manuftech.utils.CheckPlanDateUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;

/**
 * Form plugin that keeps the hidden operation entry in step with its editable mirror fields.
 * Fields ending in 4 map to a row through row4, fields ending in 1 through row1, and fields ending
 * in 6 through row3; -1 means no bound row.
 * 工艺路线模板插件
 *
 * Bill edit plugin for operation templates. Fields on the numbered tabs are copies of one
 * operation entry, and getFieldMaps ties each tab field key to the entry field it writes to.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TechnicsTplEditPlugin extends AbstractBillPlugIn implements TabSelectListener, BeforeF7SelectListener,
		RowClickEventListener {
	public static final String PRO_NUMBER = "number";
	public static final String PRO_NAME = "name";

	/**
	 * 日志工具
	 */
	private static final Log logger = LogFactory.getLog(TechnicsTplEditPlugin.class);
	// Key of the report sub-entry; processrouteChange clears that sub-entry by the same literal
	// key rather than through this constant.
	public static final String REP_SUBENTRYENTITY = "repsubentryentity";

	// Tab keys of the detail pages; tabSelected and showPage switch on the same literal strings,
	// so a renamed tab has to change in all three places.
	public static final String PAGE_OPRPAGE = "oprpage";
	public static final String PAGE_PLANPAGE = "planpage";
	public static final String PAGE_REPORTPAGE = "reportpage";
	public static final String PAGE_RESOURCEPAGE = "resourcepage";
	public static final String PAGE_DETAILPAGE = "detailpage";
	public static final String PAGE_OUTSOURCEPAGE = "outsourcingpage";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Click listeners on these three sequence fields send clicks to beforeClick, which opens a
		// modal picker and receives the choice back in closedCallBack.
		TextEdit text = (TextEdit) this.getView().getControl("processreference");
		text.addClickListener(this);
		text = (TextEdit) this.getView().getControl("processoutput");
		text.addClickListener(this);
		text = (TextEdit) this.getView().getControl("processinput");
		text.addClickListener(this);
		// Lookup listeners send every F7 open on these fields to beforeF7Select, which adds list
		// filters per field or cancels the lookup when a required field is empty.
		BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("processroute");
		basedataEdit.addBeforeF7SelectListener(this);// 工艺路线
		basedataEdit = (BasedataEdit) this.getView().getControl("schedulplan");
		basedataEdit.addBeforeF7SelectListener(this);// 排产计划
		basedataEdit = (BasedataEdit) this.getView().getControl("oprworkcenter4");
		basedataEdit.addBeforeF7SelectListener(this);// 工作中心
		basedataEdit = (BasedataEdit) this.getView().getControl("taxrate6");
		// taxrate6 shows the taxrate property of the chosen record; no lookup listener is added
		// for it.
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
		// Row clicks on the sequence and operation grids go to entryRowClick, which rebuilds the
		// operation list and refreshes the editable state of its rows.
		EntryGrid proEntryEntity = (EntryGrid) this.getView().getControl("proentryentity");
		proEntryEntity.addRowClickListener(this);
		EntryGrid oprEntryEntity = (EntryGrid) this.getView().getControl("oprentryentity");
		oprEntryEntity.addRowClickListener(this);
		if ("sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName())) {
			EntryGrid groEntryEntity = (EntryGrid) this.getView().getControl("groentryentity");
			groEntryEntity.addRowClickListener(this);
		}
		// Both tab containers report to tabSelected, which fills the mirror fields of the chosen
		// detail tab and switches their required flags.
		Tab tab = (Tab) this.getControl("tabap1");
		tab.addTabSelectListener(this);
		tab = (Tab) this.getControl("tabap");
		tab.addTabSelectListener(this);
		// The execution org lookup is also routed to beforeF7Select, where it is limited to single
		// selection.
		OrgEdit orgEdit = (OrgEdit) this.getView().getControl("oprorg4");
		orgEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		if (!"sfc_xmanftech".equals(this.getModel().getDataEntityType().getName())) {
			// A blank bill number becomes "mt_" followed by an ORM-generated long id for this
			// entity, so a new bill has a number before its first save.
			if (StringUtils.isEmpty((String) this.getModel().getValue("billno"))) {
				ORM orm = ORM.create();
				this.getModel().setValue("billno",
						"mt_" + orm.genLongId(this.getModel().getDataEntity().getDataEntityType().getName()));
			}
			// Row 0 of the sequence entry becomes sequence 1 with the localized main-sequence
			// name, which assumes a new bill starts with at least one sequence row.
			this.getModel().setValue("processseq", 1, 0);
			this.getModel().setValue("processseqname",
					ResManager.loadKDString("主序列", "TechnicsTplEditPlugin_0", "bd-mpdm-formplugin", new Object[0]), 0);
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			// The header accounting org is derived only when an org is chosen and the entity
			// declares accountingorg; the helper returns a map keyed by org id, queried here for
			// one id.
			if (org != null && this.getModel().getDataEntityType().getAllFields().containsKey("accountingorg")) {
				final Map<Long, Object> accountingOrgIdByMftOrgId = ManuftechUtil
						.getAccountingOrgIdByMftOrgId(Sets.newHashSet(org.getLong("id")));
				this.getModel().setValue("accountingorg", accountingOrgIdByMftOrgId.get(org.getLong("id")));
			}
			// Resets the mute flag so later user edits reach propertyChanged.
			this.getPageCache().put("flag", "0");
		}
	}

	@Override
	public void afterBindData(final EventObject e) {
		final int count = this.getModel().getEntryRowCount("proentryentity");
		if (count > 0) {
			final EntryGrid entryGrid = (EntryGrid) this.getView().getControl("proentryentity");
			if (entryGrid.getSelectRows().length == 0) {
				entryGrid.selectRows(0, true);
				this.selectRow();
			}
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		this.getPageCache().put("flag", "0");
		// Reloads the linked order entry with only entryseq, auxproperty and batchno and copies
		// them to the header, so these show the order entry's values.
		if (this.getModel().getValue("mftentryseq") != null) {
			DynamicObject entryObject = (DynamicObject) this.getModel().getValue("mftentryseq");
			entryObject = BusinessDataServiceHelper.loadSingle(entryObject.getPkValue(),
					entryObject.getDataEntityType().getName(), "entryseq,auxproperty,batchno");
			this.getModel().setValue("manufactureorderseq", entryObject.get("entryseq"));
			this.getModel().setValue("auxproperty", entryObject.get("auxproperty"));
			this.getModel().setValue("batchno", entryObject.get("batchno"));
			// Once parentplanid is set, the order row number field is locked.
			if (!this.isNull(this.getModel().getValue("parentplanid"))) {
				this.getView().setEnable(false, new String[] { "manufactureorderseq" });
			}
		}
		// A parent list may pass machining types; when 1002 or 1003 is among them, editing buttons
		// are hidden, another form title is shown, and sequences are cut down as below.
		final List<String> machiningType = getMachiningType();
		if (machiningType != null && (machiningType.contains("1002") || machiningType.contains("1003"))) {
			this.getView().setVisible(false,
					new String[] { "bar_save", "bar_new", "bar_del", "bar_submit", "bar_audit" });
			this.getView().setFormTitle(
					new LocaleString(ResManager.loadKDString("工序委外计划", "TechnicsTplEditPlugin_108", "bd-mpdm-formplugin",
							new Object[0])));
			final DynamicObjectCollection oprEntryEntity = (DynamicObjectCollection) this.getModel()
					.getValue("oprentryentity");
			// Collects the parent sequence of every operation of type 1002 or 1003; a sequence not
			// in this list is then removed. Example: one such operation under sequence 2 and only
			// other types under sequence 1 leaves just sequence 2.
			final List<String> collect = (List<String>) oprEntryEntity.stream()
					.filter(x -> ("1002".equals(x.getString("machiningtype")) || "1003".equals(x.getString("machiningtype"))))
					.map(x -> x.getString("oprparent")).collect(Collectors.toList());
			final DynamicObjectCollection proEntryEntity = (DynamicObjectCollection) this.getModel()
					.getValue("proentryentity");
			final List<DynamicObject> objects = proEntryEntity.stream()
					.filter(x -> !collect.contains(x.getString("processseq"))).collect(Collectors.toList());
			// Removal acts on the loaded data only, as the collection is edited in place here
			// rather than through an operation.
			proEntryEntity.removeAll(objects);
		}
		// Then the selected or first sequence is listed, pushed operation rows are locked and the
		// parent snapshot used by processeqChange is cached.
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
			// The posted text is parsed with the date control's own format string and read in the
			// JVM default time zone before comparison with the header dates.
			final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(fieldEdit.getFormatString());
			// The earliest begin may not be before the header plan start; an equal time passes
			// because only a positive compareTo rejects it.
			if ("oprearliestbegintime1".equals(fieldEdit.getFieldKey()) && e.getValue() != null) {
				final Date planStartTime = (Date) this.getModel().getValue("planstarttime");
				final LocalDateTime time = LocalDateTime.parse(e.getValue().toString(), formatter);
				final Date date = Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
				if (planStartTime != null && date != null && planStartTime.compareTo(date) > 0) {
					this.getView().showTipNotification(String.format(
							ResManager.loadKDString("”最早开始时间“不能早于%s的”计划开工时间“。", "TechnicsTplEditPlugin_95", "bd-mpdm-formplugin",
									new Object[0]),
							this.getOrderBillName()));
					this.getView().updateView("oprearliestbegintime1");
					e.setCancel(true);
					return;
				}
			}
			// The latest finish may not be after the header plan finish; an equal time passes
			// because only a negative compareTo rejects it.
			if ("oprlatestfinishtime1".equals(fieldEdit.getFieldKey()) && e.getValue() != null) {
				final Date planFinishTime = (Date) this.getModel().getValue("planfinishtime");
				final LocalDateTime time = LocalDateTime.parse(e.getValue().toString(), formatter);
				final Date date = Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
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
			// The list row under edit is taken from the list's current row, not from the event.
			// isNumeric accepts only digits, so "-5" or "1.5" fail, while an empty string passes
			// and later converts to 0.
			if ("oprno4".equals(fieldEdit.getFieldKey())) {
				final int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("oprentryentity1");
				if (!this.isNumeric(e.getValue().toString())) {
					this.getView().showTipNotification(ResManager.loadKDString("”工序号“不为正整数。",
							"TechnicsTplEditPlugin_55", "bd-mpdm-formplugin", new Object[0]));
					// The field is cleared inside beginInit/endInit so the null value raises no
					// change event, then redrawn on the current list row.
					this.getModel().beginInit();
					this.getModel().setValue("oprno4", null, entryCurrentRowIndex);
					this.getModel().endInit();
					this.getView().updateView("oprno4", entryCurrentRowIndex);
					e.setCancel(true);
					return;
				}
				// NumberUtils.toInt returns 0 for text it cannot parse, which cannot happen here
				// after the digit check except for empty input.
				final int newValue = NumberUtils.toInt(e.getValue().toString());
				final DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("oprentryentity1");
				// Zero in min or max means no bound; a neighbouring row holding 0 therefore sets
				// no limit either.
				int min = 0;
				int max = 0;
				// The new number must lie between the nearest filled numbers above and below the current row
				for (int j = 0; j < entryEntity.size(); ++j) {
					final Object oprno4 = entryEntity.get(j).get("oprno4");
					// min is overwritten by each filled row above, so it ends as the nearest one;
					// the current row itself falls to the else branch and is skipped; the first
					// filled row below sets max and ends the loop.
					if (null != oprno4 && StringUtils.isNotBlank(oprno4.toString()) && j < entryCurrentRowIndex) {
						min = NumberUtils.toInt(oprno4.toString());
					} else {
						if (null == oprno4 || !StringUtils.isNotBlank(oprno4.toString()) || j <= entryCurrentRowIndex) {
							continue;
						}
						max = NumberUtils.toInt(oprno4.toString());
						break;
					}
				}
				// Example: list numbers 10, current row, 30 allow 11 to 29; entering 10 fails here
				// with "must be greater than 10", and entering 30 fails in the next check.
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
				// Rejection mirrors the lower bound check: the field is cleared without events,
				// redrawn, and the post is cancelled.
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
		// These empty arrays exist only to be passed to processeqChange, which reads the real
		// parent list from the page cache.
		final String[] seqrelationseqArr = new String[0];
		final String[] seqrelationparseqArr = new String[0];
		final String[] parentnoArr = new String[0];
		// The flag is read before any field key is examined, so every handler below is muted while
		// the plugin fills fields itself.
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
		// Renumbering a sequence moves its operations: processeqChange rewrites oprparent on rows
		// whose cached parent matched the old number.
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
			// Converting the batch quantity needs the linked order entry; without mftentryseq the
			// user is told and, through this return, changePlanQty is skipped as well.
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
		// A change of either plan time on any operation recalculates the plan dates of every
		// sequence.
		case "oprplanbegintime":
		case "oprplanfinishtime": {
			this.oprplanfinishtimeChange();
			break;
		}
		// An oprqty change first refreshes that row's upper and lower limit quantities, then each
		// sequence's quantity from its lowest-numbered operation.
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
		case "ismilestoneprocess4":
			ismilestoneprocess4Change(changeArr);
		}
		// Runs for every field that was not muted, handled or not, and decides itself from the
		// field key whether formulas are evaluated.
		this.changePlanQty(propertyName);
	}

	// Translates each changed list row to its operation row through row4 and copies the flag
	// there; a row4 of -1 ends the loop, so later changes in the same batch are not copied.
	private void beginworkbfChange(ChangeData[] changeArr) {
		for(int i = 0; i < changeArr.length; i++) {
			ChangeData changedata = changeArr[i];
			int row = ((Integer) this.getModel().getValue("row4", changedata.getRowIndex())).intValue();
			if(row == -1) {
				break;
			}
			// The entry write is wrapped in beginInit/endInit so it raises no further change
			// event.
			this.getModel().beginInit();
			this.getModel().setValue("beginworkbf", changedata.getNewValue(), row);
			this.getModel().endInit();
		}
	}

    /**
     * @title firstInspectionControlChange
     * @descripton 是否首检控制策略更改
     **/
    private void firstInspectionControlChange(ChangeData[] changeDatas) {
        // Writes to the operation row held in header field row1, the one last shown by showData;
        // every change in the batch goes to that same row, and nothing is written while row1 is
        // -1.
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row1")).intValue();
            if (row != -1) {
                getModel().beginInit();
                getModel().setValue("firstinspectioncontrol", changeData.getNewValue(), row);
                getModel().endInit();
            }
        }
    }

    /**
     * @title firstInspectionChange
     * @descripton 是否具备首检条件更改
     **/
    private void firstInspectionChange(ChangeData[] changeDatas) {
        // Same row1 rule as the control strategy handler: the copy targets the displayed
        // operation, not the event row.
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row1")).intValue();
            if (row != -1) {
                getModel().beginInit();
                getModel().setValue("firstinspection", changeData.getNewValue(), row);
                getModel().endInit();
            }
        }
    }

    /**
     * @title workstation4Change
     * @descripton 工作站更改
     **/
    private void workstation4Change(ChangeData[] changeDatas) {
        // Each change is mapped from its list row to the operation row; -1 marks a list row with
        // no operation behind it and stops the loop rather than skipping that change.
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];// 获取更改的值
            //将workstation4的行号转换为workstation的行号
            int row = ((Integer) getModel().getValue("row4", changeData.getRowIndex())).intValue();
            if (row == -1) {
                break;
            }
            getModel().beginInit();
            getModel().setValue("workstation", changeData.getNewValue(), row);// 将值赋值给workstation
            getModel().endInit();
        }
    }

    /**
     * @title collaborative4Change
     * @descripton 协作方式更改
     **/
    private void collaborative4Change(ChangeData[] changeDatas) {
        // Same mapping as workstation4Change; the write is muted so collaborative has no change
        // handling of its own here.
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];// 获取更改的值
            //将collaborative4的行号转换为collaborative的行号
            int row = ((Integer) getModel().getValue("row4", changeData.getRowIndex())).intValue();
            if (row == -1) {
                break;
            }
            getModel().beginInit();
            getModel().setValue("collaborative", changeData.getNewValue(), row);// 将值赋值给collaborative
            getModel().endInit();
        }
    }

    /**
     * @title storagepoint4Change
     * @descripton 物料入库点标识更改
     **/
    private void storagepoint4Change(ChangeData[] changeDatas) {
        // The new value is copied to the mapped operation row first, then the other rows are
        // adjusted.
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            //将storagepoint4的行号转换为storagepoint的行号
            int row = ((Integer) getModel().getValue("row4", changeData.getRowIndex())).intValue();
            if (row == -1) {
                break;
            }
            getModel().beginInit();
            getModel().setValue("storagepoint", changeData.getNewValue(), row);// 将值赋值给storagepoint
            getModel().endInit();
            // Every other operation row, in any sequence, then gets storagepoint false directly on
            // the data object, so at most one operation in the bill keeps the flag, and clearing
            // it leaves none set.
            DynamicObjectCollection dycs = getModel().getEntryEntity("oprentryentity");

            for (int j = 0; j < dycs.size(); j++) {
                if (j != row) {//其余工序行的入库点标识全部设为否
                    ((DynamicObject) dycs.get(j)).set("storagepoint", false);
                }
            }

            // Rebuilds the list for the selected sequence so the cleared flags show; this expects
            // a sequence row to be selected.
            EntryGrid proEntryEntity = (EntryGrid) getView().getControl("proentryentity");
            showData(proEntryEntity.getSelectRows()[0]);
        }
    }

    /**
     * @title oprworkcenter4Change
     * @descripton 工作中心更改，带出车间、控制策略及工序活动
     **/
    private void oprworkcenter4Change(ChangeData[] changeDatas) {
        // Copies the new work center to the operation row and brings its workshop and process
        // strategy into both the list row and the entry row, with the strategy's promode becoming
        // the machining type. It then replaces that operation's activity rows with the work
        // center's activities, all inside one init block, and redraws both grids.
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            //将oprworkcenter4的行号转换为oprworkcenter的行号
            int row = ((Integer) getModel().getValue("row4", changeData.getRowIndex())).intValue();
            if (row == -1) {
                break;
            }
            // A null work center still clears the operation's activity rows below but brings in no
            // workshop, strategy or activities.
            DynamicObject newValue = (DynamicObject) changeData.getNewValue();
            getModel().beginInit();
            getModel().setValue("oprworkcenter", newValue, row);// 将值赋值给oprworkcenter
            if (newValue != null) {
                DynamicObject workShop = newValue.getDynamicObject("workshop");
                getModel().setValue("oprworkshop4", workShop, changeData.getRowIndex());// 新值中车间带入工序更改中车间
                getModel().setValue("oprworkshop", workShop, row);
                DynamicObject processStrategy = newValue.getDynamicObject("processstrategy");
                getModel().setValue("oprctrlstrategy4", processStrategy, changeData.getRowIndex());
                getModel().setValue("oprctrlstrategy", processStrategy, row);
                if (processStrategy != null) {
                    // Loads the full mpdm_proctrlstrategy record from the cache to read promode,
                    // which then sets machiningtype on the entry row and machiningtype4 on the
                    // list row.
                    DynamicObject processStrategyObj = BusinessDataServiceHelper.loadSingleFromCache(processStrategy.getPkValue(), "mpdm_proctrlstrategy");
                    getModel().setValue("machiningtype", processStrategyObj.get("promode"), row);
                    getModel().setValue("machiningtype4", processStrategyObj.get("promode"), changeData.getRowIndex());
                }
            }
            // Activity rows belong to the current operation row, so row is made current before the
            // delete and the new rows that follow.
            getModel().setEntryCurrentRowIndex("oprentryentity", row);
            EntryGrid oprEntryEntity = (EntryGrid) getView().getControl("oprentryentity");
            oprEntryEntity.selectRows(row);
            getModel().deleteEntryData("actsubentryentity");
            if (newValue != null) {
                DynamicObject obj = (DynamicObject) changeData.getNewValue();
                if (obj.get("processstrategy") != null) {
                    getModel().setValue("oprctrlstrategy4", obj.get("processstrategy"), changeData.getRowIndex());
                }
                QFilter[] query = new QFilter[]{new QFilter("id", "=", obj.getPkValue())};
                // Two queries on the same work center: one returns a row per resource, the other a
                // row per activity line with its quantity, unit and two formulas.
                DynamicObjectCollection reEntrys = QueryServiceHelper.query("mpdm_workcentre", "id,entryresouce.resource resource", query);
                DynamicObjectCollection acEntrys = QueryServiceHelper.query("mpdm_workcentre", "id," + "processactivetable.processnumber processnumber," + "processactivetable.processnumber.processstage processstage," + "processactivetable.processqty processqty,"
                        + "processactivetable.activeformula activeformula," + "processactivetable.reportformula reportformula," + "processactivetable.processunit processunit", query);
                // Each activity with a non-zero processnumber adds one row when the resource query
                // returned no rows, or one row per resource otherwise. Example: 2 activities and 3
                // resources give 6 activity rows, each activity paired with every resource.
                if (acEntrys.size() != 0) {
                    for (int x = 0; x < acEntrys.size(); x++) {
                        DynamicObject acEntry = (DynamicObject) acEntrys.get(x);
                        if (acEntry.getLong("processnumber") != 0) {
                            if (reEntrys.size() == 0) {
                                int createNewEntryRow = getModel().createNewEntryRow("actsubentryentity");
                                setActsubentryentity(acEntry, createNewEntryRow);
                            } else {
                                for (int y = 0; y < reEntrys.size(); y++) {
                                    DynamicObject reEntry = (DynamicObject) reEntrys.get(y);
                                    int createNewEntryRow = getModel().createNewEntryRow("actsubentryentity");
                                    setActsubentryentity(acEntry, createNewEntryRow);
                                    getModel().setValue("actresources", Long.valueOf(reEntry.getLong("resource")), createNewEntryRow);
                                }
                            }

                        }

                    }
                }
            }
            getModel().endInit();
            this.getView().updateView("oprentryentity", row);
            this.getView().updateView("oprentryentity1", changeData.getRowIndex());

        }
    }

    // Fills one activity row from a work center query row: stage, activity, quantity, unit and
    // both formulas by id, with plan begin and finish taken from the bill header.
    private void setActsubentryentity(DynamicObject acEntry, int rowindex) {
        getModel().setValue("processstage", acEntry.get("processstage"), rowindex);
        getModel().setValue("actactivity", Long.valueOf(acEntry.getLong("processnumber")), rowindex);
        getModel().setValue("actqty", acEntry.getBigDecimal("processqty"), rowindex);
        getModel().setValue("actunit", Long.valueOf(acEntry.getLong("processunit")), rowindex);
        getModel().setValue("actstandardformula", Long.valueOf(acEntry.getLong("activeformula")), rowindex);
        getModel().setValue("actstandardformula1", Long.valueOf(acEntry.getLong("reportformula")), rowindex);
        getModel().setValue("actplanbegintime", getModel().getValue("planstarttime"), rowindex);
        getModel().setValue("actplanfinishtime", getModel().getValue("planfinishtime"), rowindex);
    }

    /**
     * @title oprorg4Change
     * @descripton 执行单位更改
     **/
    private void oprorg4Change(ChangeData[] changeDatas) {

        // Copies the new execution org to the operation row, derives its purchase org and, when
        // the entity has opraccountingorg, its accounting org and the cross-org flag; then clears
        // workshop, work center, operation, description and workstation in both the entry row and
        // the list row.
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            //将oprorg4的行号转换为oprorg的行号
            int row = ((Integer) getModel().getValue("row4", changeData.getRowIndex())).intValue();
            if (row == -1) {
                break;
            }
            Object objNew = changeData.getNewValue();
            // Written outside init, so the purchaseorg writes below raise purchaseorgChange, which
            // clears that row's supplier.
            getModel().setValue("oprorg", objNew, row);
            if (objNew == null) {
                getModel().setValue("purchaseorg", null, row);

                if (getModel().getDataEntityType().getAllFields().containsKey("opraccountingorg")) {
                    getModel().setValue("opraccountingorg", null, row);
                    getModel().setValue("opriscrossesacctorg", false, row);
                }
            } else {
                // The purchase org comes from OrgHelper for the new execution org's id and is
                // stored as an id on the operation row.
                long purchaseOrg = OrgHelper.getPurchaseOrg(((DynamicObject) objNew).getLong("id"));
                getModel().setValue("purchaseorg", purchaseOrg, row);
                getModel().setValue("purchaseorg", purchaseOrg, row);

                if (getModel().getDataEntityType().getAllFields().containsKey("opraccountingorg")) {
                    DynamicObject mftOrg = (DynamicObject) getModel().getValue("org");
                    HashSet<Long> orgIds = Sets.newHashSet();
                    if (mftOrg != null) {
                        orgIds.add(mftOrg.getLong("id"));
                    }
                    orgIds.add(((DynamicObject) objNew).getLong("id"));
                    // One lookup covers both the header org and the new execution org, so both
                    // accounting orgs come from the same map.
                    Map<Long, Object> accountingOrgIdByMftOrgId = ManuftechUtil.getAccountingOrgIdByMftOrgId(orgIds);
                    Object oprAccountingOrg = accountingOrgIdByMftOrgId.get(((DynamicObject) objNew).getLong("id"));
                    getModel().setValue("opraccountingorg", oprAccountingOrg, row);
                    if (mftOrg != null) {
                        Object accountingOrg = accountingOrgIdByMftOrgId.get(mftOrg.getLong("id"));
                        if (getModel().getValue("accountingorg") == null) {
                            getModel().setValue("accountingorg", accountingOrg);
                        }
                        // The flag is true when the two accounting orgs differ: ids 100 and 200
                        // give true, equal ids or two nulls give false. An empty header accounting
                        // org is filled first.
                        getModel().setValue("opriscrossesacctorg", !Objects.equals(accountingOrg, oprAccountingOrg), row);
                    }
                }
            }
            // The dependent fields are cleared muted, so their own handlers do not run for the
            // null values.
            getModel().beginInit();
            getModel().setValue("oprworkshop", null, row);
            getModel().setValue("oprworkcenter", null, row);
            getModel().setValue("oproperation", null, row);
            getModel().setValue("oprdescription", null, row);
            getModel().setValue("workstation", null, row);
            // 同步更改4
            getModel().setValue("oprworkshop4", null, changeData.getRowIndex());
            getModel().setValue("oprworkcenter4", null, changeData.getRowIndex());
            getModel().setValue("oproperation4", null, changeData.getRowIndex());
            getModel().setValue("oprdescription4", null, changeData.getRowIndex());
            getModel().setValue("workstation4", null, changeData.getRowIndex());
            getModel().endInit();
            this.getView().updateView("oprentryentity", row);
            this.getView().updateView("oprentryentity1", changeData.getRowIndex());

        }
    }

    /**
     * @title oprno4Change
     * @descripton 工序号更改
     **/
    private void oprno4Change(ChangeData[] changeDatas) {
        // Copies the list number to the mapped operation row, then redraws both the list cell and
        // the entry cell.
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            //将oprno4的行号转换为oprno的行号
            int row = ((Integer) getModel().getValue("row4", changeData.getRowIndex())).intValue();
            if (row == -1) {
                break;
            }
            getModel().beginInit();
            // A blank number is not copied, so the operation row keeps its previous number while
            // the list cell is blank.
            if (null != changeData.getNewValue() && StringUtils.isNotBlank(changeData.getNewValue().toString())) {
                getModel().setValue("oprno", changeData.getNewValue(), row);
            }
            getModel().endInit();
            this.getView().updateView("oprno4", changeData.getRowIndex());
            this.getView().updateView("oprno", row);
        }
    }

    /**
     * @title oprrepairedqty1Change
     * @descripton 返修数量更改
     **/
    private void oprrepairedqty1Change(ChangeData[] changeDatas) {
        // Quantity mirrors are tied to header field row2, set by showData; each handler copies the
        // new value to that operation row and does nothing while row2 is -1.
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                getModel().setValue("oprrepairedqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotalmaterialqty1Change
     * @descripton 料废数量更改，同时重算报废数量
     **/
    private void oprtotalmaterialqty1Change(ChangeData[] changeDatas) {
        // Recomputes total scrap as waste plus material, then stores material on row2.
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                // Example: waste 3 and new material 2 give scrap 5. Writing oprtotalscrapqty1
                // outside init triggers oprtotalscrapqty1Change, which copies the sum to the
                // entry. Both values go through toString into BigDecimal, so neither may be null.
                BigDecimal totalscrapqty = (new BigDecimal(getModel().getValue("oprtotalwasteqty1").toString())).add(new BigDecimal(changeData.getNewValue().toString()));
                getModel().setValue("oprtotalscrapqty1", totalscrapqty);
                getModel().setValue("oprtotalmaterialqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotalwasteqty1Change
     * @descripton 工废数量更改，同时重算报废数量
     **/
    private void oprtotalwasteqty1Change(ChangeData[] changeDatas) {
        // Mirror of the material handler: scrap becomes the current material quantity plus the new
        // waste quantity.
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                BigDecimal totalscrapqty = (new BigDecimal(getModel().getValue("oprtotalmaterialqty1").toString())).add(new BigDecimal(changeData.getNewValue().toString()));
                getModel().setValue("oprtotalscrapqty1", totalscrapqty);
                getModel().setValue("oprtotalwasteqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotalscrapqty1Change
     * @descripton 报废数量更改
     **/
    private void oprtotalscrapqty1Change(ChangeData[] changeDatas) {
        // Reached directly or through the two scrap recalculations above; either way the total
        // lands on the row2 operation.
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                getModel().setValue("oprtotalscrapqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotalconcessionqty1Change
     * @descripton 让步接收数量更改
     **/
    private void oprtotalconcessionqty1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                getModel().setValue("oprtotalconcessionqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotalqualifiedqty1Change
     * @descripton 合格数量更改
     **/
    private void oprtotalqualifiedqty1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                getModel().setValue("oprtotalqualifiedqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotalreportqty1Change
     * @descripton 报工数量更改
     **/
    private void oprtotalreportqty1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                getModel().setValue("oprtotalreportqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotaloutqty1Change
     * @descripton 完工数量更改
     **/
    private void oprtotaloutqty1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                getModel().setValue("oprtotaloutqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprtotalinqty1Change
     * @descripton 投料数量更改
     **/
    private void oprtotalinqty1Change(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row2")).intValue();
            if (row != -1) {
                getModel().setValue("oprtotalinqty", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title oprlatestfinishtime1Change
     * @descripton 最迟完工时间更改，同步计划完工时间
     **/
    private void oprlatestfinishtime1Change(ChangeData[] changeDatas) {
        // A null latest finish is ignored. Otherwise it also becomes the plan finish of the row1
        // operation and of the list row in row5.
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row1")).intValue();
            if (row != -1 && null != changeData.getNewValue()) {
                getModel().setValue("oprlatestfinishtime", changeData.getNewValue(), row);//将值赋值给最迟完工时间
                getModel().setValue("oprplanfinishtime", changeData.getNewValue(), row);//将值赋值给计划完工时间
                // Both writes run outside init: the entry write recalculates sequence dates, and
                // oprplanfinishtime4Change writes the same time to the entry again through row4.
                getModel().setValue("oprplanfinishtime4", changeData.getNewValue(), ((Integer) getModel().getValue("row5")).intValue());
            }
        }
    }

    /**
     * @title oprearliestfinishtime1Change
     * @descripton 最早完工时间更改
     **/
    private void oprearliestfinishtime1Change(ChangeData[] changeDatas) {
        // Copies the earliest finish to the row1 operation, null included.
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            int row = ((Integer) getModel().getValue("row1")).intValue();
            if (row != -1) {
                getModel().setValue("oprearliestfinishtime", changeData.getNewValue(), row);
            }
        }
    }

    /**
     * @title changePlanQty
     * @descripton 自动联动数量信息
     **/
    private void changePlanQty(String operation) {
        //sfc_mromanuftech单据不调用自动计算公式方法
        if (getModel().getDataEntity().getDataEntityType().getName().equals("sfc_mromanuftech")) {
            // Formula evaluation is skipped for sfc_mromanuftech bills.
            return;
        }
        //以下字段变化不调用自动计算公式
        Set<String> customFiledSet = Sets.newHashSet("firstinspection1", "firstinspectionstatus1", "firstinspectioncontrol1", "firstinspectioncontrol", "purchasegroup", "purchasegroup6", "purchaseorg6", "purchaseorg",
                "purchaser6", "purchaser", "supplier6", "supplier", "machiningtype", "oprchangetype4",
                "processseq", "proorderentryid", "processseqqty", "processseqtype", "processplanbegintime",
                "processplanendtime", "accountingorg", "opraccountingorg", "opriscrossesacctorg");

        // Fields in this set return without evaluating formulas; any other field, including
        // unhandled ones and the empty name passed by processrouteChange, reruns every activity
        // formula in the bill.
        if (customFiledSet.contains(operation)) {
            return;
        }
        // Walks all operation rows, not only those of the selected sequence, and skips rows
        // without activity rows.
        DynamicObjectCollection oprEntitys = getModel().getEntryEntity("oprentryentity");
        if (oprEntitys == null) {
            return;
        }

        // flag stays "1" for the whole run and is reset to "0" on both the failure exit and the
        // normal exit.
        getPageCache().put("flag", "1");
        for (DynamicObject oprEntry : oprEntitys) {
            DynamicObjectCollection subEntitys = oprEntry.getDynamicObjectCollection("actsubentryentity");
            if (subEntitys == null || subEntitys.size() <= 0) {
                continue;
            }

            int subEntityCount = subEntitys.size();
            for (int i = 0; i < subEntityCount; i++) {
                // Stops at the first failing activity and reports its sequence, operation number
                // and 1-based row; activities after it keep their previous totals.
                if (!runFormula((DynamicObject) subEntitys.get(i))) {
                    getView().showTipNotification(
                            String.format(
                                    ResManager.loadKDString("”工序序列“[%1$s]下“工序”[%2$s]下”工序活动-计划“第[%3$s]行”活动公式“执行失败,请检查公式语法是否正确。",
                                            "TechnicsTplEditPlugin_3", "bd-mpdm-formplugin",
                                            new Object[0]),
                                    oprEntry.getString("oprparent"),
                                    oprEntry.getString("oprno"), (i + 1)));
                    getPageCache().put("flag", "0");
                    getView().updateView("actsubentryentity");
                    return;
                }
            }
            // The activity grid is redrawn after each operation so new totals appear.
            getView().updateView("actsubentryentity");
        }
        getPageCache().put("flag", "0");
    }

    //用每个工序序列下工序号最小的工序的数量更新该工序序列的数量
    private void oprqtyChange() {
        //拿到工序序列集合
        DynamicObjectCollection proEntitys = getModel().getEntryEntity("proentryentity");
        //拿到工序集合
        DynamicObjectCollection oprEntitys = getModel().getEntryEntity("oprentryentity");

        //遍历工序序列，取其下的工序
        for (int i = 0; i < proEntitys.size(); i++) {
            // For each sequence, takes the operation with the smallest oprno among rows whose
            // oprparent equals the sequence number and copies its oprqty to processseqqty.
            // Example: operations 20 with quantity 5 and 10 with quantity 8 give 8. A sequence
            // without operations keeps its quantity.
            DynamicObject proEntity = (DynamicObject) proEntitys.get(i);
            List<DynamicObject> collect = oprEntitys.stream().
                    filter(oprEntry -> proEntity.getString("processseq").equals(oprEntry.get("oprparent"))).
                    collect(Collectors.toList());
            //拿到oprno最小的工序
            Optional<DynamicObject> dynamicObject = collect.stream().min(Comparator.comparing(oprEntry -> oprEntry.getInt("oprno")));

            if (dynamicObject.isPresent()) {
                getModel().setValue("processseqqty", dynamicObject.get().get("oprqty"), i);
            }
        }
    }

    /**
     * @title otherQtyChange
     * @descripton 委外数量更改
     **/
    private void otherQtyChange(ChangeData[] changeDatas) {
        for (int i = 0; i < changeDatas.length; i++) {
            ChangeData changeData = changeDatas[i];
            // row here is the changed oprentryentity row, since oprqty belongs to that entry, so
            // it is compared with row3 rather than mapped through row4.
            int row = changeData.getRowIndex();
            // The header mirrors show the operation at row3, so they follow only that row.
            boolean shown = row == ((Integer) getModel().getValue("row3")).intValue();
            if (row != -1) {
                BigDecimal upperRatio = (BigDecimal) getModel().getValue("upperratio", row);
                // Dividing by 100 turns the stored percentage into a fraction. A null ratio or a
                // null new value would throw here, so both fields are expected to hold a number
                // on the changed row.
                BigDecimal upperRatioDiv = upperRatio.divide(new BigDecimal("100"));
                // The upper limit is the quantity raised by upperratio percent; with ratio 10 and
                // quantity 200 it is 1.1 × 200 = 220. The result goes to the changed row of the
                // entry, and to the header field upperqty1 when that row is the one shown.
                if (shown) getModel().setValue("upperqty1", upperRatioDiv.add(BigDecimal.ONE).multiply((BigDecimal) changeData.getNewValue()));
                getModel().setValue("upperqty", upperRatioDiv.add(BigDecimal.ONE).multiply((BigDecimal) changeData.getNewValue()), row);
                // With floorratio 5 and quantity 200 the lower limit is (1 − 0.05) × 200 = 190,
                // written to the row and, when shown, to floorqty1.
                BigDecimal floorRatio = (BigDecimal) getModel().getValue("floorratio", row);
                BigDecimal floorRatioDiv = floorRatio.divide(new BigDecimal("100"));
                if (shown) getModel().setValue("floorqty1", BigDecimal.ONE.subtract(floorRatioDiv).multiply((BigDecimal) changeData.getNewValue()));
                getModel().setValue("floorqty", BigDecimal.ONE.subtract(floorRatioDiv).multiply((BigDecimal) changeData.getNewValue()), row);
            }
        }
    }

  private void oprplanfinishtimeChange() {
    // Sets each sequence's plan begin and end to those of the last operation row, in entry order,
    // that belongs to it; earlier rows are overwritten, not compared. Example: rows 10
    // (Monday–Tuesday) then 20 (Wednesday–Thursday) give Wednesday–Thursday. A null date on that
    // last row leaves the sequence field unchanged.
    DynamicObjectCollection proentryentitys = this.getModel().getEntryEntity("proentryentity");
    DynamicObjectCollection oprentryentitys = this.getModel().getEntryEntity("oprentryentity");

    for (int i = 0; i < proentryentitys.size(); ++i) {
      DynamicObject proentryentity = (DynamicObject)proentryentitys.get(i);
      Date beginDate = null;
      Date endDate = null;

      for (DynamicObject oprentryentity : oprentryentitys) {
        String oprparent = oprentryentity.getString("oprparent");
        if (org.apache.commons.lang3.StringUtils.equals(oprparent, proentryentity.getString("processseq"))) {
          Date oprPlanBeginTime = oprentryentity.getDate("oprplanbegintime");
          beginDate = oprPlanBeginTime;
          Date oprPlanFinishTime = oprentryentity.getDate("oprplanfinishtime");
          endDate = oprPlanFinishTime;
        }
      }

      if (beginDate != null) {
        this.getModel().setValue("processplanbegintime", beginDate, i);
      }

      if (endDate != null) {
        this.getModel().setValue("processplanendtime", endDate, i);
      }
    }

  }

  // Copies the workshop to the mapped operation row muted, without redrawing; a row4 of -1 ends
  // the loop.
  private void oprworkshop4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().beginInit();
      this.getModel().setValue("oprworkshop", changedata.getNewValue(), row);
      this.getModel().endInit();
    }

  }

  // Copies the description muted, then redraws the entry cell so the hidden grid shows it.
  private void oprdescription4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().beginInit();
      this.getModel().setValue("oprdescription", changedata.getNewValue(), row);
      this.getModel().endInit();
      this.getView().updateView("oprdescription", row);
    }

  }

  // Copies the chosen operation, and from it the name as description and the collaborative flag,
  // into both the entry row and the list row; all inside init, so neither oprdescription4Change
  // nor collaborative4Change runs.
  private void oproperation4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().beginInit();
      this.getModel().setValue("oproperation", changedata.getNewValue(), row);
      if (changedata.getNewValue() != null) {
        DynamicObject obj = (DynamicObject)changedata.getNewValue();
        String name = obj.getString("name");
        boolean collaborative = obj.getBoolean("collaborative");
        this.getModel().setValue("oprdescription", name, row);
        this.getModel().setValue("oprdescription4", name, changedata.getRowIndex());
        this.getModel().setValue("collaborative", collaborative, row);
        this.getModel().setValue("collaborative4", collaborative, changedata.getRowIndex());
      }

      this.getModel().endInit();
      // Four redraws cover the list cells and entry cells written above.
      this.getView().updateView("oprdescription4", changedata.getRowIndex());
      this.getView().updateView("collaborative4", changedata.getRowIndex());
      this.getView().updateView("oprdescription", row);
      this.getView().updateView("oproperation", row);
    }

  }

  // Copies the strategy and its checkmethod as inspection type into both rows and promode into the
  // list's machining type inside init; machiningtype itself is set after endInit, so its change
  // event is raised.
  private void oprctrlstrategy4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().beginInit();
      this.getModel().setValue("oprctrlstrategy", changedata.getNewValue(), row);
      if (changedata.getNewValue() != null) {
        DynamicObject obj = (DynamicObject)changedata.getNewValue();
        String promode = obj.getString("promode");
        this.getModel().setValue("inspectiontype", obj.get("checkmethod"), row);
        this.getModel().setValue("inspectiontype4", obj.get("checkmethod"), changedata.getRowIndex());
        this.getModel().setValue("machiningtype4", promode, changedata.getRowIndex());
        this.getModel().endInit();
        this.getModel().setValue("machiningtype", promode, row);
        // For promode 1002 with an execution org on the row, the purchase org is derived from that
        // org; written outside init, it raises purchaseorgChange, which clears the row's supplier.
        if ("1002".equals(promode) && this.getModel().getValue("oprorg", row) != null) {
          long id = OrgHelper.getPurchaseOrg(((DynamicObject)this.getModel().getValue("oprorg", row)).getLong("id"));
          this.getModel().setValue("purchaseorg", id, row);
        }
      } else {
        // A cleared strategy clears machining and inspection types in both rows, again setting
        // machiningtype after endInit.
        this.getModel().setValue("machiningtype4", null, changedata.getRowIndex());
        this.getModel().setValue("inspectiontype", null, row);
        this.getModel().setValue("inspectiontype4", null, changedata.getRowIndex());
        this.getModel().endInit();
        this.getModel().setValue("machiningtype", null, row);
      }

      this.getView().updateView("oprctrlstrategy", row);
      this.getView().updateView("inspectiontype4", changedata.getRowIndex());
      this.getView().updateView("machiningtype4", changedata.getRowIndex());
    }

  }

  private void oprstatus4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      // Copied outside init, so oprstatus raises its own change event; this plugin has no case for
      // it beyond changePlanQty.
      this.getModel().setValue("oprstatus", changedata.getNewValue(), row);
    }

  }

  // Sets standard and planned quantity of the operation to the same value and updates the list's
  // oprqty4; the oprqty write triggers the limit and sequence quantity updates of the oprqty case.
  private void oprstandardqty4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().setValue("oprstandardqty", changedata.getNewValue(), row);
      this.getModel().setValue("oprqty", changedata.getNewValue(), row);
      this.getModel().setValue("oprqty4", changedata.getNewValue(), changedata.getRowIndex());
    }

  }

  private void oprunit4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      // Copied outside init; oprunit has no handler here, so only changePlanQty follows.
      this.getModel().setValue("oprunit", changedata.getNewValue(), row);
    }

  }

  private void oprsourcetype4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      // Source type and source entry id are plain copies; deleteentry_opr later reads
      // oprsourceentryid4 to refuse deleting route-sourced rows.
      this.getModel().setValue("oprsourcetype", changedata.getNewValue(), row);
    }

  }

  private void oprsourceentryid4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().setValue("oprsourceentryid", changedata.getNewValue(), row);
    }

  }

  // Plain copy of the invalid flag to the mapped operation row.
  private void oprinvalid4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().setValue("oprinvalid", changedata.getNewValue(), row);
    }

  }

  // For type 1002 with an execution org, the purchase org is derived from that org first; then the
  // machining type is copied inside init.
  private void machiningtype4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      if ("1002".equals(changedata.getNewValue()) && this.getModel().getValue("oprorg", row) != null) {
        long id = OrgHelper.getPurchaseOrg(((DynamicObject)this.getModel().getValue("oprorg", row)).getLong("id"));
        this.getModel().setValue("purchaseorg", id, row);
      }

      this.getModel().beginInit();
      this.getModel().setValue("machiningtype", changedata.getNewValue(), row);
      this.getModel().endInit();
    }

  }

  // Change type is copied muted to the mapped operation row.
  private void oprchangetype4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().beginInit();
      this.getModel().setValue("oprchangetype", changedata.getNewValue(), row);
      this.getModel().endInit();
    }

  }

  // Written outside init, so the entry's oprplanbegintime case recalculates the plan dates of
  // every sequence.
  private void oprplanbegintime4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().setValue("oprplanbegintime", changedata.getNewValue(), row);
    }

  }

  // Same as the begin time handler: the write recalculates every sequence's plan dates.
  private void oprplanfinishtime4Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row4", changedata.getRowIndex());
      if (row == -1) {
        break;
      }

      this.getModel().setValue("oprplanfinishtime", changedata.getNewValue(), row);
    }

  }

  // Recomputes the upper limit from the new ratio and the row1 operation's planned quantity: ratio
  // 10 and oprqty 50 give 1.1 × 50 = 55. The header mirror is written outside init, the entry
  // ratio and limit inside it. Both the new ratio and oprqty are expected to hold numbers.
  private void upperratio1Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row1");
      if (row != -1) {
        BigDecimal divide = ((BigDecimal)changedata.getNewValue()).divide(new BigDecimal("100"));
        BigDecimal value = (BigDecimal)this.getModel().getValue("oprqty", row);
        this.getModel().setValue("upperqty1", divide.add(BigDecimal.ONE).multiply(value));
        this.getModel().beginInit();
        this.getModel().setValue("upperratio", changedata.getNewValue(), row);
        this.getModel().setValue("upperqty", divide.add(BigDecimal.ONE).multiply(value), row);
        this.getModel().endInit();
      }
    }

  }

  // Lower limit from the new ratio: ratio 20 and oprqty 50 give (1 − 0.2) × 50 = 40, written to
  // floorqty1 and, muted, to the row1 operation.
  private void floorratio1Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row1");
      if (row != -1) {
        BigDecimal divide = ((BigDecimal)changedata.getNewValue()).divide(new BigDecimal("100"));
        BigDecimal value = (BigDecimal)this.getModel().getValue("oprqty", row);
        this.getModel().setValue("floorqty1", BigDecimal.ONE.subtract(divide).multiply(value));
        this.getModel().beginInit();
        this.getModel().setValue("floorratio", changedata.getNewValue(), row);
        this.getModel().setValue("floorqty", BigDecimal.ONE.subtract(divide).multiply(value), row);
        this.getModel().endInit();
      }
    }

  }

  // Copies the batch unit to the row1 operation outside init; no follow-up handler exists for
  // headunit.
  private void headunit1Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row1");
      if (row != -1) {
        this.getModel().setValue("headunit", changedata.getNewValue(), row);
      }
    }

  }

  // Writes oprunit on the row1 operation and the list's oprunit4 on row5, the list row showData
  // recorded.
  private void operationunit1Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row1");
      if (row != -1) {
        this.getModel().setValue("oprunit", changedata.getNewValue(), row);
        this.getModel().setValue("oprunit4", changedata.getNewValue(), ((Integer)this.getModel().getValue("row5")).intValue());
      }
    }

  }

  // Plain copy of the base batch quantity to the row1 operation.
  private void basebatchqty1Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row1");
      if (row != -1) {
        this.getModel().setValue("basebatchqty", changedata.getNewValue(), row);
      }
    }

  }

  // Acts on the sub-entry's current row rather than the event row. A new activity clears both
  // activity formulas, which beforeF7Select filters by stage, and copies the activity's stage and
  // unit; a cleared activity also clears stage and unit.
  private void actactivityChange(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = this.getModel().getEntryCurrentRowIndex("actsubentryentity");
      DynamicObject obj = (DynamicObject)changedata.getNewValue();
      this.getModel().beginInit();
      this.getModel().setValue("actstandardformula", null, row);
      this.getModel().setValue("actstandardformula1", null, row);
      if (changedata.getNewValue() != null) {
        this.getModel().setValue("processstage", obj.get("processstage"), row);
        this.getModel().setValue("actunit", obj.get("unit"), row);
      } else {
        this.getModel().setValue("processstage", null, row);
        this.getModel().setValue("actunit", null, row);
      }

      this.getModel().endInit();
      this.getView().updateView("actsubentryentity");
    }

  }

  // Acts only when the row3 operation's purchase org is empty or differs from the new value. The
  // org is written outside init, which raises purchaseorgChange for that row, and the header
  // supplier and purchaser mirrors are cleared, raising their own handlers.
  private void purchaseorg6Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row3");
      if (row == -1) {
        break;
      }

      if (this.getModel().getValue("purchaseorg", row) == null || row != -1 && !this.getModel().getValue("purchaseorg", row).equals(changedata.getNewValue())) {
        this.getModel().setValue("purchaseorg", changedata.getNewValue(), row);
        this.getModel().setValue("supplier6", null);
        this.getModel().setValue("purchaser6", null);
        this.getModel().beginInit();
        this.getModel().setValue("supplier", null, row);
        this.getModel().endInit();
      }
    }

  }

  /**
   * Fires after purchaseorg itself changed, so it only clears the dependent supplier of the changed
   * row, and the header supplier and purchaser when that row is the one shown (row3).
   */
  private void purchaseorgChange(ChangeData[] changeArr) {
    // Runs after the entry field purchaseorg changed, for the event's own operation row.
    for (int i = 0; i < changeArr.length; ++i) {
      int row = changeArr[i].getRowIndex();
      if (row == -1) {
        break;
      }

      if (row == (Integer)this.getModel().getValue("row3")) {
        this.getModel().setValue("supplier6", null);
        this.getModel().setValue("purchaser6", null);
      }
      this.getModel().beginInit();
      this.getModel().setValue("supplier", null, row);
      this.getModel().endInit();
    }

  }

  // A new purchaser brings its operatorgrpid as purchase group into the header mirror and the row3
  // operation, along with the purchaser; clearing the purchaser clears both groups and the row's
  // purchaser.
  private void purchaser6Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row3");
      if (row == -1) {
        break;
      }

      // The row is written only when its purchaser is empty or differs from the new value, which
      // also stops a second pass when the same value arrives again.
      if (this.getModel().getValue("purchaser", row) == null || row != -1 && !this.getModel().getValue("purchaser", row).equals(changedata.getNewValue())) {
        if (changedata.getNewValue() != null) {
          this.getModel().setValue("purchasegroup6", ((DynamicObject)changedata.getNewValue()).get("operatorgrpid"));
          this.getModel().beginInit();
          this.getModel().setValue("purchaser", changedata.getNewValue(), row);
          this.getModel().setValue("purchasegroup", ((DynamicObject)changedata.getNewValue()).get("operatorgrpid"), row);
        } else {
          this.getModel().setValue("purchasegroup6", null);
          this.getModel().setValue("purchaser6", null, row);
          this.getModel().beginInit();
          this.getModel().setValue("purchaser", null, row);
          this.getModel().setValue("purchasegroup", null, row);
        }

        this.getModel().endInit();
      }
    }

  }

  // Copies the supplier to the row3 operation muted, only when the row's supplier is empty or
  // differs from the new value.
  private void supplier6Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row3");
      if (row == -1) {
        break;
      }

      if (this.getModel().getValue("supplier", row) == null || row != -1 && !this.getModel().getValue("supplier", row).equals(changedata.getNewValue())) {
        this.getModel().beginInit();
        this.getModel().setValue("supplier", changedata.getNewValue(), row);
        this.getModel().endInit();
      }
    }

  }

  // Stores the new operation base quantity on row3, then rescales: standard quantity = converted
  // header base quantity × new operation quantity ÷ the row's headqty, rounded to the operation
  // unit's precision and rounding mode. Example: base 200, headqty 100 and operation quantity 3
  // give 6.
  private void operationQty1Change(ChangeData[] changeArr) {
    for (int i = 0; i < changeArr.length; ++i) {
      ChangeData changedata = changeArr[i];
      int row = (Integer)this.getModel().getValue("row3");
      if (row != -1) {
        this.getModel().setValue("operationqty", changedata.getNewValue(), row);
      }

      BigDecimal newHeadQty = this.getMaterielUnitRateConvertQty((BigDecimal)this.getModel().getValue("baseqty"), row);
      BigDecimal oldHeadQty = (BigDecimal)this.getModel().getValue("headqty", row);
      BigDecimal oldEntryQty = (BigDecimal)changedata.getNewValue();
      BigDecimal newEntryQty = BigDecimal.ZERO;
      BigDecimal totalQty = (BigDecimal)this.getModel().getValue("oprtotalsplitqty", row);
      BigDecimal splithaedqty = this.getMaterielUnitRateConvertQty((BigDecimal)this.getModel().getValue("oprtotalsplitbaseqty", row), row);
      // Runs only when all three quantities are non-zero and the row has an operation unit, which
      // rules out division by zero; otherwise nothing is rescaled.
      if (BigDecimal.ZERO.compareTo(newHeadQty) != 0 && BigDecimal.ZERO.compareTo(oldHeadQty) != 0 && BigDecimal.ZERO.compareTo(oldEntryQty) != 0 && this.getModel().getValue("oprunit", row) != null) {
        DynamicObject unitObj = (DynamicObject)this.getModel().getValue("oprunit", row);
        int precisionAccount = UnitPrecisionUtils.getPrecisionDeal(unitObj.getString("precisionaccount"));
        newEntryQty = newHeadQty.multiply(oldEntryQty).divide(oldHeadQty, unitObj.getInt("precision"), precisionAccount);
        // The split quantity is rescaled the same way from the converted split base quantity, and
        // only when it is already positive.
        if (BigDecimal.ZERO.compareTo(totalQty) < 0) {
          totalQty = splithaedqty.multiply(oldEntryQty).divide(oldHeadQty, unitObj.getInt("precision"), precisionAccount);
        }

        this.getModel().setValue("oprstandardqty", newEntryQty, row);
        // oprqty written outside init triggers the oprqty case for limits and sequence quantity;
        // oprqty5 keeps that tab's mirror in step.
        this.getModel().setValue("oprqty", newEntryQty, row);
        this.getModel().setValue("oprqty5", newEntryQty, row);
        this.getModel().setValue("oprtotalsplitqty", totalQty, row);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("oprentryentity1");
        // The list is rebuilt for the selected sequence and the same list row reselected, so list
        // quantities show the new values.
        if (entryGrid.getSelectRows().length > 0) {
          this.showDataTwo(entryGrid.getSelectRows()[0]);
        }
      }
    }

  }


  // Converts qty with UnitConvertHelper using the row's head unit, the header base unit and the
  // header material; a missing unit or material is passed as null, and the message buffer is
  // discarded.
  private BigDecimal getMaterielUnitRateConvertQty(BigDecimal qty, int row) {
    DynamicObject material = (DynamicObject)this.getModel().getValue("material");
    DynamicObject baseUnit = (DynamicObject)this.getModel().getValue("baseunit");
    DynamicObject headUnit = (DynamicObject)this.getModel().getValue("headunit", row);
    return UnitConvertHelper.calculateNewQty(qty, headUnit == null ? null : Long.valueOf(headUnit.getLong("id")), baseUnit == null ? null : Long.valueOf(baseUnit.getLong("id")), material == null ? null : Long.valueOf(material.getLong("id")), new StringBuilder());
  }

  // sfc_mromanuftech bills link to pom_mroorder, every other entity to pom_mftorder; the bill name
  // and stock bill type below follow the same split, and beforeDoOperation passes all three to
  // operations as option variables.
  protected String getOrderBillType() {
    return "sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName()) ? "pom_mroorder" : "pom_mftorder";
  }

  protected String getOrderBillName() {
    return "sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName()) ? ResManager.loadKDString("检修工单", "TechnicsTplEditPlugin_74", "bd-mpdm-formplugin", new Object[0]) : ResManager.loadKDString("生产工单", "TechnicsTplEditPlugin_72", "bd-mpdm-formplugin", new Object[0]);
  }

  protected String getStockBillType() {
    return "sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName()) ? "pom_mrostock" : "pom_mftstock";
  }


	/**
	 * 基准批产量变化时，刷新基准用量、计划用量和计划拆分数量
	 */
	private void headQty1Change(ChangeData[] changedatas) {
		// 获取行index
		for (int i = 0; i < changedatas.length; i++) {
			// Same rescaling as operationQty1Change, but here headqty is the new value and the
			// operation quantity is read from the row3 operation.
			ChangeData changedata = changedatas[i];
			// 获取当前工序分录行
			int row = (Integer) getModel().getValue("row3");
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
				DynamicObject unitObj = (DynamicObject) getModel().getValue("oprunit", row);
				// 根据单位档案精度设置刷新基准用量
				int precisionAccount = UnitPrecisionUtils.getPrecisionDeal(
						unitObj.getString("precisionaccount"));
				// 基准批量
				newEntryQty = newHeadQty.multiply(oldEntryQty).divide(oldHeadQty, unitObj.getInt("precision"),precisionAccount);
				//(基准批量*总拆分数量)/基准批产
				if (BigDecimal.ZERO.compareTo(totalQty) <0) {
					// Example: base 500, new headqty 250 and operation quantity 4 give a standard
					// quantity of 500 × 4 ÷ 250 = 8; a positive split base of 100 likewise gives
					// 100 × 4 ÷ 250 = 1.6 before rounding.
					totalQty = splithaedqty.multiply(oldEntryQty).divide(oldHeadQty, unitObj.getInt("precision"),precisionAccount);
				}
				// 设置基准用量
				getModel().setValue("oprstandardqty", newEntryQty, row);
				// 设置计划用量
				getModel().setValue("oprqty", newEntryQty, row);
				getModel().setValue("oprqty5", newEntryQty, row);
				//设置计划拆分数量
				getModel().setValue("oprtotalsplitqty",totalQty,row);
				// Rebuilding the list through showDataTwo keeps the edited list row selected while
				// its quantities refresh.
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
		// Plain copy of the latest begin to the row1 operation.
		for (int i = 0; i < changedatas.length; i++) {
			ChangeData changedata = changedatas[i];
			int row = (Integer) getModel().getValue("row1");
			if (row != -1) {
				getModel().setValue("oprlatestbegintime", changedata.getNewValue(),
						row);
			}
		}
	}

	// 同步工序最早开始时间及计划开始时间
	private void oprearliestbegintime1Change(ChangeData[] changedatas) {
		// Also writes plan begin on the row1 operation and on the list row in row5; the entry
		// write recalculates every sequence's plan dates.
		for (int i = 0; i < changedatas.length; i++) {
			ChangeData changedata = changedatas[i];
			int row = (Integer) getModel().getValue("row1");
			if (row != -1) {
				getModel().setValue("oprearliestbegintime", changedata.getNewValue(),row);
				getModel().setValue("oprplanbegintime",  changedata.getNewValue(),row);
				getModel().setValue("oprplanbegintime4", changedata.getNewValue(),(Integer)getModel().getValue("row5"));
			}
		}
	}
	
	/**
	 * 工序的前序下序关联变化
	 */
	private void processeqChange(ChangeData[] changedatas,String[] seqrelationseqs,String[] seqrelationparseqs,String[] parentnos) {
		// Relies on operationParentString, cached by putDatatoPageCache, holding one parent per
		// operation row in entry order, so position i of the split string is row i. Example: cache
		// "1,1,2" with sequence 1 renumbered to 3 sets oprparent to 3 on rows 0 and 1. An empty
		// cache leaves the passed empty array, so nothing moves.
		List<Integer> rows = new ArrayList<>();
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
			// A null old or new value ends the whole method, including any remaining changes in
			// the batch.
			if(changedata.getOldValue()==null || changedata.getNewValue()==null){
				return;
			}
			String oldValue = changedata.getOldValue().toString();
			String newValue = changedata.getNewValue().toString();
			int oprentityrowcount=this.getModel().getEntryRowCount("oprentryentity");
			if(oprentityrowcount>0) {
				
				rows.clear();
				for(int i = 0;i<parentnos.length;i++) {
					if(oldValue.equals(parentnos[i])) {
						rows.add(i);
					}
				}
				for(int i = 0;i<rows.size();i++) {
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
		// Rebuilds the whole bill from the chosen route: sequences, operations, their activity and
		// resource sub-rows, reference columns and formulas.
		DynamicObject mftentryseq = (DynamicObject) getModel().getValue("mftentryseq");
		if (mftentryseq != null) {
			processroute = mftentryseq.getDynamicObject("processroute");
		}
		for (int i = 0; i < changedatas.length; i++) {
			ChangeData changedata = changedatas[i];
			DynamicObject processRouteObj = (DynamicObject) changedata.getNewValue();
			// When the order entry has a route, the new value must be that same route; otherwise
			// the old value is put back with flag "1", so this handler does not run again for the
			// revert.
			if (processroute!=null && (processRouteObj== null
					|| !processroute.getPkValue().toString().equals(processRouteObj.getPkValue().toString()))) {
				getPageCache().put("flag", "1");
				getModel().setValue("processroute",changedata.getOldValue());
				getPageCache().put("flag", "0");
				getView().showTipNotification(String.format(
						ResManager.loadKDString("来源于%s分录的”工艺路线“不允许修改。",
								"TechnicsTplEditPlugin_96", "bd-mpdm-formplugin", new Object[] {}), getOrderBillName()));
				return;
			}
			// flag stays "1" through the rebuild so the many field writes and new rows start no
			// handlers and no afterAddRow defaults.
			getPageCache().put("flag", "1");
			// 删除相关联工艺
			getModel().deleteEntryData("proentryentity");
			getModel().deleteEntryData("oprentryentity");
			getModel().deleteEntryData("actsubentryentity");
			getModel().deleteEntryData("repsubentryentity");
			getModel().deleteEntryData("ressubentryentity");
			getModel().deleteEntryData("oprentryentity1");
			// With neither a new route nor an order route, the entries stay empty and the loop
			// ends.
			if (changedata.getNewValue() == null && processroute == null) {
				break;
			}
			// processRouteObj is non-null here, since a null new value has either returned above
			// or ended the loop.
			processRouteObj = BusinessDataServiceHelper.loadSingleFromCache(processRouteObj.getPkValue(), processRouteObj.getDataEntityType().getName());
			// 工艺序列分录
			DynamicObjectCollection entryEntity = processRouteObj.getDynamicObjectCollection("entryentity");
			for (int j = 0; j < entryEntity.size(); j++) {
				DynamicObject obj = (DynamicObject) entryEntity.get(j);
				// Rows are created in route order, so row j of the sequence entry matches route
				// row j.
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
			// Accounting orgs for every production org on the route are fetched in one lookup
			// before the operation loop.
			Set<Long> oprOrgIds = processEntry.stream()
					.filter(x -> x.getDynamicObject("productionorg") != null)
					.map(x -> x.getDynamicObject("productionorg").getLong("id")).collect(Collectors.toSet());
			Map<Long, Object> accountingOrgIdByMftOrgId = ManuftechUtil.getAccountingOrgIdByMftOrgId(oprOrgIds);
			for (int j = 0; j < processEntry.size(); j++) {
				DynamicObject entryObj = (DynamicObject) processEntry.get(j);
				// Operation rows are appended in route order, so row j of oprentryentity matches
				// route row j and the setValue index below follows it.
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
					// On sfc_manftech, a route row with first check also gets
					// firstinspectioncontrol "A".
					if(entryObj.getBoolean("firstcheck")){
						getModel().setValue("firstinspectioncontrol","A",j);
					}
					if (entryObj.get("productionorg") != null) {
						getModel().setValue("opraccountingorg", accountingOrgIdByMftOrgId.get(entryObj.getDynamicObject("productionorg").getLong("id")), j);
						// Marks a cross-organisation row when the header accounting org differs
						// from the operation's accounting org.
						getModel().setValue("opriscrossesacctorg", !Objects.equals(getModel().getValue("accountingorg"), getModel().getValue("opraccountingorg", j)), j);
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
				newHeadQty = UnitConvertHelper.calculateNewQty(newHeadQty, headUnitId, baseUnitId, material,new StringBuilder());
				// 基准批产量
				BigDecimal oldHeadQty = entryObj.getBigDecimal("headqty");
				// 工序的默认基准用量
				BigDecimal oldEntryQty = entryObj.getBigDecimal("operationqty");
				// 获取工序的单位档案对象
				DynamicObject unitObj = entryObj.getDynamicObject("operationunit");// 根据单位档案精度设置刷新基准用量
				int precisionAccount = UnitPrecisionUtils.getPrecisionDeal(unitObj.getString("precisionaccount"));
				// 计算新的基准用量
				BigDecimal newEntryQty = newHeadQty.multiply(oldEntryQty).divide(oldHeadQty, unitObj.getInt("precision"), precisionAccount);
				// 设置基准用量
				getModel().setValue("oprstandardqty", newEntryQty, j);
				// oprqty is written once with flag "0", so the oprqty case computes limits and the
				// sequence quantity, then again with flag "1".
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
				// Limits come from the route ratios: upper ratio 10 on a quantity of 4 gives 4.4,
				// and a floor ratio of 25 gives 3.
				getModel().setValue("upperqty", BigDecimal.ONE.add(divideUpper).multiply(newEntryQty), j);
				BigDecimal divideFloor = ((BigDecimal) entryObj.get("floorratio")).divide(new BigDecimal("100"));
				getModel().setValue("floorqty", BigDecimal.ONE.subtract(divideFloor).multiply(newEntryQty), j);
				// 加工类型
				getModel().setValue("machiningtype", entryObj.get("machiningtype"), j);
				// The route's purchase org is copied only for machining type 1002; other rows keep
				// whatever the execution org write produced.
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
				// The activity and resource sub-rows below attach to the current operation row, so
				// row j is made current first; k counts rows within that operation only.
				getModel().setEntryCurrentRowIndex("oprentryentity", j);
				// 获取活动分录
				DynamicObjectCollection actentryEntity = entryObj.getDynamicObjectCollection("actentryentity");
				for (int k = 0; k < actentryEntity.size(); k++) {
					DynamicObject objActivities = (DynamicObject) actentryEntity.get(k);
					getModel().createNewEntryRow("actsubentryentity");
					getModel().setValue("actactivity", objActivities.get("activity"), k);
					getModel().setValue("actresources", objActivities.get("actresource"), k);
					DynamicObject actActivity = objActivities.getDynamicObject("activity");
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
		// After the loop the parent snapshot is refreshed and formulas run; the flag reset below
		// also covers sfc_mromanuftech bills, where changePlanQty returns before touching the
		// flag.
		putDatatoPageCache();
		// 随动重新设置计划开工完工时间
		changePlanQty("");
		getPageCache().put("flag", "0");
		selectRow();
		setEntryEnable();
	}

	/**
	 * 产出清空时，同时清空产出描述和计划产出时间
	 */
	private void processOutPutChange(ChangeData[] changedatas) {
		// Clearing the output reference also clears its description and planned output time on the
		// same sequence row.
		for (int i = 0; i < changedatas.length; i++) {
			ChangeData changedata = changedatas[i];
			int row = changedata.getRowIndex();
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
		// Clearing the input reference also clears its description and planned input time on the
		// same sequence row.
		for (int i = 0; i < changedatas.length; i++) {
			ChangeData changedata = changedatas[i];
			int row = changedata.getRowIndex();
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
		// Returns false on a missing formula text or an evaluation error. An activity without a
		// formula reference has nothing to compute and returns true, with no message.
		DynamicObject actstandardformula = actentry.getDynamicObject("actstandardformula");
		// The formula sees the bill under its entity name as a clone holding only this activity's
		// operation, and that operation holds only this activity, so aggregations over operations
		// and activities cover this row alone while the live bill stays as it is.
		boolean success = actstandardformula == null;
		if(actstandardformula != null) {
			String formulaStr = actstandardformula.getString("formula");
			if(StringUtils.isBlank(formulaStr)){
				getView().showTipNotification(ResManager.loadKDString("请先设置计算公式", "TechnicsTplEditPlugin_13", "bd-mpdm-formplugin", new Object[]{}));
				return success;
			}
			Map<String,Object> varValues = new HashMap<>();
			//活动分录去除其他，单独计算
			DynamicObjectCollection actentrys = new DynamicObjectCollection();
			DynamicObject oprentry = (DynamicObject) OrmUtils.clone((DynamicObject)actentry.getParent(), false,true);
			actentrys.add((DynamicObject) OrmUtils.clone(actentry, false,true));
			oprentry.set("actsubentryentity",actentrys );
			DynamicObject cloneSfcmanuftech = (DynamicObject)OrmUtils.clone(getModel().getDataEntity(),false,true);
			DynamicObjectCollection dynamicObjectCollection = cloneSfcmanuftech.getDynamicObjectCollection("oprentryentity");
			dynamicObjectCollection.clear();
			dynamicObjectCollection.add(oprentry);
			varValues.put(getModel().getDataEntity().getDataEntityType().getName(), cloneSfcmanuftech );
			try {
				// Custom functions are registered before every evaluation, then the formula runs
				// against the variable map.
				FormulaEngine.registerFunctions(new MPDMCustFormulaFuntions());
				Object result = FormulaEngine.runFormula(formulaStr, varValues);
				// The result is written straight onto the live activity row's data object, not
				// through the model, so no change event follows.
				actentry.set("actplantotalqty", result);
				success = true;
			} catch (Exception exp) {
				logger.error(String.format("公式计算时出现异常 - 参数1 %s  参数2 %s ", formulaStr, varValues.toString()), exp);
			}
		}
		return success;
	}
	/**
	 * 选择来源
	 * @param args
	 */
	private void validSelectOrder(BeforeDoOperationEventArgs args) {
		// Finds the order whose tree entry has the id of mftentryseq, using 0 when none is set; no
		// such order shows a message and cancels, otherwise the order bill is opened.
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
		// Passes the order and stock bill types to every operation, then validates or carries out
		// entry operations by key. Operations the plugin performs itself, adding, inserting and
		// deleting operation rows, are cancelled after the work so the platform does not repeat
		// it.
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		boolean isXmanftech = "sfc_xmanftech".equals(this.getModel().getDataEntityType().getName());
		StringBuilder error = new StringBuilder();
		EntryGrid oprentryentity = ((EntryGrid)this.getView().getControl("oprentryentity"));
		EntryGrid entrygrid = ((EntryGrid)this.getView().getControl("oprentryentity1"));

		// These three option variables are set before any key check, so every operation of this
		// bill carries them.
		operate.getOption().setVariableValue("orderBillType", getOrderBillType());
		operate.getOption().setVariableValue("orderBillName", getOrderBillName());
		operate.getOption().setVariableValue("stockBillType", getStockBillType());
		// 处理工序操作
		if ("donothing".equalsIgnoreCase(operate.getType()) && entrygrid.getSelectRows().length > 0) {
			// For donothing operations the selected list rows are mapped through row4 to operation
			// rows, those rows are selected in the hidden grid, and their primary keys go to the
			// operation as a JSON array under operateOption.
			int[] rowindexs = new int[entrygrid.getSelectRows().length];
			for (int i = 0; i < entrygrid.getSelectRows().length; i++) {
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
			operate.getOption().setVariableValue("operateOption", JSON.toJSONString(message));
		}

		switch (operateKey) {
			case "selectorder":
				this.validSelectOrder(args);
				break;
			case "insertentry_pro":
				EntryGrid entryGrid = (EntryGrid) this.getView().getControl("proentryentity");
				// Inserting is refused when the selected sequence's type is "A"; this expects a
				// selected sequence row.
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
					// Sequences copied from a route carry sourceseqid and cannot be deleted; a
					// sequence still named as oprparent by any operation cannot be deleted either.
					if (this.getModel().getValue("sourceseqid", entryGrid.getSelectRows()[0]) != null && !"".equals(this.getModel().getValue("sourceseqid", entryGrid.getSelectRows()[0]))) {
						this.showTipNotification(args, ResManager.loadKDString("来源于”工艺路线“的”工序序列“不允许删。", "TechnicsTplEditPlugin_19", "bd-mpdm-formplugin", new Object[0]));
						return;
					}
					String operationno = this.getModel().getValue("processseq", entryGrid.getSelectRows()[0]).toString();
					int rowCount = this.getModel().getEntryRowCount("oprentryentity");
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
				// previousentry and nextentry move the displayed operation through row5, the list
				// row last shown, and -1 jumps to the first row. Example: row5 = 2 in a five-row
				// list shows row 1 or row 3.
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
				// A new bill with primary key 0 is saved first through OperationServiceHelper,
				// before the operation-number and plan-date checks.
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
				// The new operation row goes through afterAddRow, which fills defaults and
				// rebuilds the list, so the new row is the last list row, indexed by row1s.
				this.getModel().createNewEntryRow("oprentryentity");
				String processseq = this.getModel().getValue("processseq", entryGrid.getSelectRows()[0]).toString();
				int row1s = (this.getModel().getEntryRowCount("oprentryentity1") - 1);
				String oprnonum = "";
				// Takes the last non-blank number of the same sequence among the earlier list
				// rows.
				for (int i = 0; i < row1s; i++) {
					if (processseq.equals(this.getModel().getValue("oprparent4", i))) {
						Object oprno = this.getModel().getValue("oprno4", i);
						if (StringUtils.isNotBlank(oprno)) {
							oprnonum = oprno.toString();
						}
					}
				}
				// For sfc_xmanftech the highest number of that sequence on the linked sfc_manftech
				// bill is used when it is larger.
				if ("sfc_xmanftech".equals(this.getModel().getDataEntityType().getName())){
					DynamicObject manFtech = (DynamicObject) this.getModel().getValue("promanftechid", entryGrid.getSelectRows()[0]);
					DynamicObject object = BusinessDataServiceHelper.loadSingle(manFtech.getPkValue(), "sfc_manftech", "id,oprparent,oprno");
					Optional<DynamicObject> max = object.getDynamicObjectCollection("oprentryentity").stream().filter(x -> processseq.equals(x.getString("oprparent"))).max(Comparator.comparing(x -> x.getInt("oprno")));
					if (max.isPresent()){
						oprnonum=max.get().getLong("oprno")>NumberUtils.toLong(oprnonum)?max.get().getString("oprno"):oprnonum;
					}
				}
				// The next number is the next multiple of ten above the found one: 25 gives 30, 30
				// gives 40, and none gives 10.
				if (StringUtils.isNotBlank(oprnonum)) {
					int num = (int) Math.floor(NumberUtils.toInt(oprnonum) / 10);
					// Writing oprno4 outside init raises oprno4Change, which copies the number to
					// the new operation row.
					this.getModel().setValue("oprno4", (num + 1) * 10, row1s);
				} else {
					this.getModel().setValue("oprno4", 10, row1s);
				}
				oprqtyChange();
				// 设置结构页签的编辑状态
				this.setEntryEnable();
                args.setCancel(true);
				break;
			case "insertentry_opr":
				entryGrid = (EntryGrid) this.getView().getControl("proentryentity");
				if (entryGrid.getSelectRows() == null || entryGrid.getSelectRows().length == 0) {
					this.showTipNotification(args, ResManager.loadKDString("请选中一行“工序序列”分录。", "TechnicsTplEditPlugin_65", "bd-mpdm-formplugin", new Object[0]));
					return;
				}
				entryGrid = (EntryGrid) this.getView().getControl("oprentryentity1");
				if (entryGrid.getSelectRows() == null || entryGrid.getSelectRows().length == 0) {
					this.showTipNotification(args, ResManager.loadKDString("请选中一行“工序”数据。", "TechnicsTplEditPlugin_25", "bd-mpdm-formplugin", new Object[0]));
					return;
				}
				entryGrid = (EntryGrid) this.getView().getControl("oprentryentity1");
				// The new operation is inserted at the entry index held by the selected list row's
				// row4.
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
					// Each selected row must pass every check; the first failure shows its message
					// and stops the whole deletion before anything is removed.
					for (int index = 0; index < selectRows.length; index++) {                
						String operationno = this.getModel().getValue("oprno4",selectRows[index]).toString();
						String parentno = this.getModel().getValue("oprparent4",selectRows[index]).toString();
						if (this.getModel().getValue("oprsourceentryid4",selectRows[index]) != null && !"".equals(this.getModel().getValue("oprsourceentryid4",selectRows[index])) && !"sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName())) { // 来源于工艺路线的序列关系
							this.showTipNotification(args, ResManager.loadKDString("来源于”工艺路线“的”序列关系“不允许删除。", "TechnicsTplEditPlugin_26", "bd-mpdm-formplugin", new Object[0]));
							return;
						}

						if (this.getModel().getValue("parentoprid4",selectRows[index]) != null && !"".equals(this.getModel().getValue("parentoprid4",selectRows[index]))) { // 来源于工序拆分
							this.showTipNotification(args, ResManager.loadKDString("来源于”工序拆分“的“工序”不允许删除。", "TechnicsTplEditPlugin_27", "bd-mpdm-formplugin", new Object[0]));
							return;
						}
						DynamicObject rowEntity = this.getModel().getEntryRowEntity("oprentryentity",(Integer)this.getModel().getValue("row4",selectRows[index]));
						// An operation already pushed to a downstream bill cannot be deleted.
						boolean isPush = BFTrackerServiceHelper.isPush(this.getModel().getDataEntity().getDataEntityType().getName(), "oprentryentity",Long.valueOf(Long.parseLong(rowEntity.getPkValue().toString())));
						if (isPush) {
							this.showTipNotification(args, ResManager.loadKDString("“工序”分录存在对应下游单据不允许删除。", "TechnicsTplEditPlugin_28", "bd-mpdm-formplugin", new Object[0]));
							return;
						}

						rowCount = this.getModel().getEntryRowCount("proentryentity");
						// An operation named as input or output by a sequence whose reference is
						// this operation's parent sequence cannot be deleted; every such sequence
						// row is listed, 1-based.
						for (int i = 0; i < rowCount; i++) {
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
					// Entry indexes are read through row4 before the list rows go, then both sets
					// of rows are deleted.
					int[] selectRows1 = entryGrid.getSelectRows();
					int[] rows = new int[selectRows1.length];
					for (int i = 0; i < selectRows1.length; i++) {
						rows[i] = (Integer) this.getModel().getValue("row4", entryGrid.getSelectRows()[i]);
					}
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
		// Fills the mirror fields of all five detail tabs for one list row; each call rewrites the
		// same mirror fields and redraws one tab.
		this.showData(rowIndex, "planpage");
		this.showData(rowIndex, "reportpage");
		this.showData(rowIndex, "resourcepage");
		this.showData(rowIndex, "detailpage");
		this.showData(rowIndex, "outsourcingpage");
	}

	// Shows the message and cancels the pending operation.
	private void showTipNotification(BeforeDoOperationEventArgs args, String message) {
		this.getView().showTipNotification(message);
		args.setCancel(true);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// Every operation sets Refresh to "T", so the check below refreshes the form after any
		// donothing operation except processdispatch, dispatchlog and outpurex.
		FormOperate operate = (FormOperate) e.getSource();
		String operateKey = e.getOperateKey();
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

	private boolean isNumeric(String str) {
		// True when each character is a digit as Character.isDigit sees it, which also admits
		// non-ASCII digits; an empty string gives true, and a null string throws.
		int i = str.length();
		while (--i >= 0) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

    /**
     * 校验工序号
     * 
     * @param e 操作事件参数
     */
    private void checkOprno(BeforeDoOperationEventArgs e) {
        // Each operation number must be digits only and neither "0" nor blank; valid numbers are
        // rewritten as Integer on the data object, so "010" becomes 10. Within a sequence each
        // number may appear once, and the first problem cancels the operation. With no sequence
        // rows nothing is checked.
        DynamicObjectCollection proentryentitys = this.getModel().getEntryEntity("proentryentity");
        DynamicObjectCollection oprentryentitys = this.getModel().getEntryEntity("oprentryentity");

        for (int i = 0; i < proentryentitys.size(); i++) {
            List<Object> list = new ArrayList<>();
            DynamicObject proentryentity = proentryentitys.get(i);
            for (DynamicObject oprentry : oprentryentitys) {
                String oprparent = oprentry.getString("oprparent");
                String oprno = oprentry.getString("oprno");
                if (!isNumeric(oprno) || oprno.equals("0") || StringUtils.isBlank(oprno)) {
                    this.showTipNotification(e,
                            ResManager.loadKDString("”工序号“不为正整数。", "TechnicsTplEditPlugin_55", "bd-mpdm-formplugin", new Object[0]));
                    return;
                }
                oprentry.set("oprno", Integer.valueOf(NumberUtils.toInt(oprno)));
                if (oprparent != null && oprparent.equals(proentryentity.getString("processseq"))) {
                    if (!list.contains(oprno)) {
                        list.add(oprno);
                    } else {
                        this.showTipNotification(e,
                                ResManager.loadKDString("”工序序列“存在重复的”工序号“。", "TechnicsTplEditPlugin_35", "bd-mpdm-formplugin", new Object[0]));
                        return;
                    }
                }
            }
        }
    }

    /**
     * 判断工序行是否已下推
     * 
     * @param i 行号
     * @return 是否已下推
     */
    private Boolean getFieldEnable(int i) {

        // Returns whether the operation row has been pushed downstream; callers lock the row's
        // fields on true. A missing row gives false.
        DynamicObject entryCol = (DynamicObject) this.getModel().getEntryRowEntity("oprentryentity", i);
        if (entryCol == null)
            return false;
        boolean isPush = BFTrackerServiceHelper.isPush(getModel().getDataEntity().getDataEntityType().getName(), "oprentryentity",
                Long.valueOf(Long.parseLong(entryCol.getPkValue().toString())));

        return isPush;

    }

    /**
     * 设置工序明细字段可编辑性
     * 
     */
    private void setEntryEnable() {
        // Locks the listed mirror fields of each list row whose operation was pushed downstream,
        // and unlocks them otherwise; extra fields are included for sfc_mromanuftech.
        for (int i = 0; i < this.getModel().getEntryRowCount("oprentryentity1"); i++) {
            boolean flag = getFieldEnable((Integer) this.getModel().getValue("row4", i));
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprno4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"machiningtype4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprorg4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprworkcenter4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"storagepoint4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"collaborative4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"workstation4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprworkshop4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oproperation4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprctrlstrategy4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprqty4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprunit4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprstandardqty4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprdescription4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"ecostcenter4"});
            getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"ismilestoneprocess4"});
            if("sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName())){
                getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprstudystatus4"});
                getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprassignor4"});
                getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprmulreceiver4"});
                getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprwbs4"});
                getView().setEnable(Boolean.valueOf(!flag), i, new String[] {"oprtask4"});
            }
        }
    }

    /**
     * 设置各面板可编辑性及委外页面必录属性
     * 
     * @param bool 是否可编辑
     */
    private void setFlexEnable(boolean bool) {
        // Enables or locks the detail panels as a group and makes purchaseorg6 required exactly
        // when the panels are enabled.
        getView().setEnable(Boolean.valueOf(bool), new String[] {"fieldsetpanelap1"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"flexpanelap13"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"flexpanelap16"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"flexpanelap14"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"fieldsetpanelap3"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"flexpanelap15"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"fieldsetpanelap31"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"advconchildpanelap2"});
        getView().setEnable(Boolean.valueOf(bool), new String[] {"fieldsetpanelap5"});
        this.setOutSourcingPageMustinput(bool);
    }

    /**
     * 设置属性必录
     *
     * @param bool 是否必录
     * @param keys 字段标识
     */
    public void setMustInput(Boolean bool, String... keys) {
        // Each key must name a field control on the form, as the cast runs without checks.
        for (String key : keys) {
            FieldEdit fieldedit = (FieldEdit)this.getView().getControl(key);
            fieldedit.setMustInput(bool);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

        // Fills defaults for new sequence and operation rows; does nothing while flag is "1",
        // which is how bulk rebuilds add rows without defaults.
        String entityName = e.getEntryProp().getName();
        // 处理标识，带出生产工单序列期间置为1
        String flag = (String) this.getPageCache().get("flag");
        // 等于1时不处理新增行
        if ("1".equals(flag)) {
            return;
        }
        // 是否来源于简单工艺
        boolean isXmanftech = "sfc_xmanftech".equals(this.getModel().getDataEntityType().getName());
        // The parent snapshot is cached before renumbering, so processeqChange moves each
        // operation once: one moved from sequence 1 to 2 is not moved again when old sequence 2
        // becomes 3.
        if ("proentryentity".equals(entityName) && !isXmanftech) {

            // 将页面数据更新到页面缓存
            this.putDatatoPageCache();
            int rowCount = this.getModel().getEntryRowCount("proentryentity");
            // 格式化后的事件参数，表示最新操作的用户行数据
            RowDataEntity t = e.getRowDataEntities()[0];

            // 新增行为最后一行且不是唯一一行时
            if (rowCount - 1 == t.getRowIndex() && rowCount != 1) {

                // An appended row that is not the only one becomes type "B" with number equal to
                // the row count. Example: two rows plus one appended gives sequence 3, with header
                // quantity and plan times.
                this.getModel().setValue("processseqtype", "B", rowCount - 1);
                this.getModel().setValue("processseq", rowCount, rowCount - 1);
                this.getModel().setValue("processseqqty", this.getModel().getValue("qty"), rowCount - 1);
                this.getModel().setValue("processplanbegintime", this.getModel().getValue("planstarttime"), rowCount - 1);
                this.getModel().setValue("processplanendtime", this.getModel().getValue("planfinishtime"), rowCount - 1);

            } else { // 其余情况重排全部工序序列

                // Any other insert renumbers every row: row 0 becomes type "A", the rest "B",
                // numbered 1 upward. Example: inserting before row 1 of three gives 1, 2, 3, 4.
                for (int i = 0; i < rowCount; i++) {
                    if (i == 0) {
                        this.getModel().setValue("processseqtype", "A", i);
                    } else {
                        this.getModel().setValue("processseqtype", "B", i);
                    }
                    this.getModel().setValue("processseq", i + 1, i);
                }

            }
            // 新增行之后删除工序明细
            this.getModel().deleteEntryData("oprentryentity1");

        } else if ("oprentryentity".equals(entityName)) {
        	// A batch add marked in the page cache skips these defaults.
        	if(getPageCache().get("isbatchAdd") != null && "1".equals(getPageCache().get("isbatchAdd"))){ //批量新增  行为不触发
        		return;
        	}
        	
            // 将页面数据更新到页面缓存
            this.putDatatoPageCache();
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("proentryentity");
            if (entryGrid.getSelectRows().length == 0) {
                return;
            }
            int row = entryGrid.getSelectRows()[0];
            // 格式化后的事件参数，表示最新操作的用户行数据
            RowDataEntity t = e.getRowDataEntities()[0];
            // 工序的工序序列
            String parentno = this.getModel().getValue("processseq", row).toString();
            // Defaults are written inside init, so no change handler runs for them.
            this.getModel().beginInit();
            // 工序行新增后默认填充当前工序序列列表（父级数据）
            this.getModel().setValue("oprparent", parentno, t.getRowIndex());
            // 工序行新增后默认填充表头数量
            this.getModel().setValue("oprproductionqty", this.getModel().getValue("qty"), t.getRowIndex());
            // 工序行新增后默认填充表头计划开始时间
            this.getModel().setValue("oprplanbegintime", this.getModel().getValue("planstarttime"), t.getRowIndex());
            // 工序行新增后默认填充表头计划完工时间
            this.getModel().setValue("oprplanfinishtime", this.getModel().getValue("planfinishtime"), t.getRowIndex());
            // 工序行新增后默认填充表头基本数量
            this.getModel().setValue("oprstandardqty", this.getModel().getValue("baseqty"), t.getRowIndex());
            // 工序行新增后默认填充表头基本数量
            this.getModel().setValue("oprqty", this.getModel().getValue("baseqty"), t.getRowIndex());
            // 上限数量
            BigDecimal upperRatio = (BigDecimal)this.getModel().getValue("upperratio", t.getRowIndex());
            // Limits come from the row's ratios and the header base quantity: ratio 10 on 200
            // gives 220, floor ratio 5 gives 190. Both ratios are expected to hold numbers on a
            // new row.
            BigDecimal divide = upperRatio.divide(new BigDecimal("100"));
            this.getModel().setValue("upperqty",
                divide.add(BigDecimal.ONE).multiply((BigDecimal)this.getModel().getValue("baseqty")), t.getRowIndex());
            // 下限数量
            BigDecimal floorRatio = (BigDecimal)this.getModel().getValue("floorratio", t.getRowIndex());
            BigDecimal divide1 = floorRatio.divide(new BigDecimal("100"));
            this.getModel().setValue("floorqty",
                BigDecimal.ONE.subtract(divide1).multiply((BigDecimal)this.getModel().getValue("baseqty")),
                t.getRowIndex());
            // With a linked order entry, head and operation units default to the header base unit
            // and overlap and settlement units to the order entry's unit.
            if (this.getModel().getValue("mftentryseq") != null) {
                // 表头单位
                this.getModel().setValue("headunit", ((DynamicObject)this.getModel().getValue("baseunit")).getPkValue(),
                    t.getRowIndex());
                // 工序重叠方式的单位
                this
                    .getModel().setValue("overlapunit",
                        ((DynamicObject)this.getModel().getValue("mftentryseq")).getDynamicObject("unit").getPkValue(),
                        t.getRowIndex());
                // 工序单位
                this.getModel().setValue("oprunit", ((DynamicObject)this.getModel().getValue("baseunit")).getPkValue(),
                    t.getRowIndex());
                // 结算单位
                this
                    .getModel().setValue("settlementunit",
                        ((DynamicObject)this.getModel().getValue("mftentryseq")).getDynamicObject("unit").getPkValue(),
                        t.getRowIndex());
            }
            if("sfc_mromanuftech".equals(this.getModel().getDataEntityType().getName())){
                // 标准工时单位
                this.getModel().setValue("oprworkhourunit",this.getModel().getValue("workhourunit"),t.getRowIndex());
            }

            // sfc_xmanftech takes quantity, plan times, base quantity and limits from the linked
            // sequence bill, and units from the order entry and its route.
            if ("sfc_xmanftech".equals(this.getModel().getDataEntityType().getName())) {
                DynamicObject manFtechId = (DynamicObject)this.getModel().getValue("promanftechid", row);
                if (manFtechId != null) {
                    this.getModel().setValue("oprproductionqty", manFtechId.get("qty"), t.getRowIndex());
                    this.getModel().setValue("oprplanbegintime", manFtechId.get("planstarttime"), t.getRowIndex());
                    this.getModel().setValue("oprplanfinishtime", manFtechId.get("planfinishtime"), t.getRowIndex());
                    this.getModel().setValue("oprstandardqty", manFtechId.getBigDecimal("baseqty"), t.getRowIndex());
                    this.getModel().setValue("oprqty", manFtechId.getBigDecimal("baseqty"), t.getRowIndex());
                    // 上限数量
                    BigDecimal xupperRatio = (BigDecimal)this.getModel().getValue("upperratio", t.getRowIndex());
                    BigDecimal xdivide = xupperRatio.divide(new BigDecimal("100"));
                    this.getModel().setValue("upperqty",
                        xdivide.add(BigDecimal.ONE).multiply(manFtechId.getBigDecimal("baseqty")), t.getRowIndex());
                    // 下限数量
                    BigDecimal xfloorRatio = (BigDecimal)this.getModel().getValue("floorratio", t.getRowIndex());
                    BigDecimal xdivide1 = xfloorRatio.divide(new BigDecimal("100"));
                    this.getModel().setValue("floorqty",
                        BigDecimal.ONE.subtract(xdivide1).multiply(manFtechId.getBigDecimal("baseqty")),
                        t.getRowIndex());
                }
                this.getModel().setValue("oprmanftechid", manFtechId, t.getRowIndex());
                DynamicObject proOrderEntryId = (DynamicObject)this.getModel().getValue("proorderentryid", row);
                this.getModel().setValue("oprorderentryid", proOrderEntryId, t.getRowIndex());
                if (proOrderEntryId != null) {
                    DynamicObject dynamicObject = proOrderEntryId.getDynamicObject("processroute");
                    if (dynamicObject != null) {
                        DynamicObject object =
                            BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(), "pdm_route", "unit");
                        // The batch unit is the route's unit when the route and its unit exist,
                        // otherwise the order entry's base unit.
                        this.getModel().setValue("headunit",
                            (object == null || object.getDynamicObject("unit") == null) ? proOrderEntryId.getDynamicObject("baseunit"):object.getDynamicObject("unit") ,
                            t.getRowIndex());
                    } else {
                        this.getModel().setValue("headunit",proOrderEntryId.getDynamicObject("baseunit"),t.getRowIndex());
                    }
                    this.getModel().setValue("oprunit",proOrderEntryId.getDynamicObject("baseunit"),t.getRowIndex());
                    this.getModel().setValue("overlapunit",proOrderEntryId.getDynamicObject("unit"),t.getRowIndex());
                    this.getModel().setValue("settlementunit",proOrderEntryId.getDynamicObject("unit"),t.getRowIndex());
                }
            }
            
            
            
            // For a row that already has an execution org, the accounting org and cross-org flag
            // are set as in oprorg4Change.
            DynamicObject oprOrg = (DynamicObject)this.getModel().getValue("oprorg",t.getRowIndex());
            if(oprOrg != null && getModel().getDataEntityType().getAllFields().containsKey("opraccountingorg")){
            	Map<Long, Object> accountingOrgIdByMftOrgId = ManuftechUtil.getAccountingOrgIdByMftOrgId(Sets.newHashSet(oprOrg.getLong("id")));
            	getModel().setValue("opraccountingorg", accountingOrgIdByMftOrgId.get(oprOrg.getLong("id")), t.getRowIndex());
            	getModel().setValue("opriscrossesacctorg", !Objects.equals(getModel().getValue("accountingorg"), getModel().getValue("opraccountingorg")), t.getRowIndex());
            }
            this.getModel().endInit();
            // 刷新选中工序序列的工序数据
            this.showData(entryGrid.getSelectRows()[0]);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Renumbers sequences after a delete unless the removed row was the last one. Example:
        // deleting index 2 of three leaves count 2 and no renumbering; deleting index 0 renumbers
        // to 1 and 2.
        String entityName = e.getEntryProp().getName();
        // 是否来源于简单工艺
        boolean isXmanftech = "sfc_xmanftech".equals(this.getModel().getDataEntityType().getName());
        if ("proentryentity".equals(entityName) && !isXmanftech) {
            // 将页面数据更新到页面缓存
            this.putDatatoPageCache();
            int rowCount = this.getModel().getEntryRowCount("proentryentity");
            int row = e.getRowIndexs()[0];
            if (row != rowCount && rowCount > 0) {
                for (int i = 0; i < rowCount; i++) {
                    if (i == 0) {
                        this.getModel().setValue("processseqtype", "A", 0);
                    } else {
                        this.getModel().setValue("processseqtype", "B", i);
                    }
                    this.getModel().setValue("processseq", i + 1, i);
                }
            }
        } else if ("oprentryentity".equals(entityName)) {
            // After an operation delete the parent snapshot is refreshed and the list rebuilt for
            // the selected sequence.
            this.putDatatoPageCache();
            EntryGrid entryGrid = (EntryGrid)this.getView().getControl("proentryentity");
            if (entryGrid.getSelectRows().length > 0) {
                this.showData(entryGrid.getSelectRows()[0]);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // One handler serves four pickers, told apart by the action id passed to CloseCallBack
        // when each was opened.
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        // 生产工单序列、参照工序、输入、输出共用回调事件，按回调标识区分。
        switch (closedCallBackEvent.getActionId()) {
            // The first selected order entry is applied through mftentryseqChange, and its row
            // number is cached.
            case "manufactureorderseq": {
                ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection)returnData;
                if (selectedRowCol == null || selectedRowCol.isEmpty()) {
                    return;
                }
                ListSelectedRow selectedRow = selectedRowCol.get(0);
                Object entryid = selectedRow.getEntryPrimaryKeyValue();
                this.mftentryseqChange(entryid);
                this.getPageCache().put("manufactureorderseq",
                    this.getModel().getValue("manufactureorderseq").toString());
                break;
            }

            // The picker returns the chosen sequence number and the sequence row it was opened
            // for.
            case "queryProcessSeq": {
                Map<String, Object> result = (Map)returnData;
                String number = result.get("number").toString();
                int row = (Integer)result.get("row");
                this.getModel().setValue("processreference", number, row);
                break;
            }
            case "queryInput": {
                Map<String, Object> result = (Map)returnData;
                String number = result.get("number").toString();
                int row = (Integer)result.get("row");
                this.getModel().setValue("processinput", number, row);
                // 带出描述和输入动作计划送达时间
                this.getModel().setValue("processinputdesc", result.get("operationdesc"), row);
                this.getModel().setValue("processplanintime", result.get("planturnouttime"), row);
                break;
            }

            case "queryOutput": {
                Map<String, Object> result = (Map)returnData;
                String number = result.get("number").toString();
                int row = (Integer)result.get("row");
                this.getModel().setValue("processoutput", number, row);
                // 带出输出描述和输出动作计划送达时间
                this.getModel().setValue("processoutputdesc", result.get("operationdesc"), row);
                this.getModel().setValue("processplanouttime", result.get("planturnouttime"), row);
                break;
            }
        }
    }

    // Copies header data from the order entry with id entryid while flag is "1", then sets
    // processroute with flag "0", which triggers processrouteChange to rebuild every entry.
    protected void mftentryseqChange(Object entryid) {
        if (entryid == null) {
            return;
        }
        this.getPageCache().put("flag", "1");
        DynamicObject routeObj = null;
        DynamicObject orderObject = BusinessDataServiceHelper.loadSingle(this.getOrderBillType(), "id",
            (new QFilter[] {new QFilter("treeentryentity.id", "=", entryid)}));
        // With no matching order, the route is cleared with the flag lowered, so
        // processrouteChange runs for the null route.
        if (orderObject == null) {
            this.getPageCache().put("flag", "0");
            this.getModel().setValue("processroute", routeObj);
            return;

        }
        // The order found by a narrow query is reloaded in full to read its tree entries.
        orderObject = BusinessDataServiceHelper.loadSingle(orderObject.getPkValue(), this.getOrderBillType());
        this.getModel().setValue("manufactureorder", orderObject.get("billno"));
        this.getModel().setValue("manufactureorderid", orderObject.getPkValue().toString());
        this.getModel().setValue("transactiontype", orderObject.get("transactiontype"));
        DynamicObjectCollection entryCol = orderObject.getDynamicObjectCollection("treeentryentity");
        for (int i = 0; i < entryCol.size(); i++) {
            DynamicObject entryObject = (DynamicObject)entryCol.get(i);
            // Only the entry whose primary key equals entryid supplies the route and header
            // values.
            if (entryObject.getPkValue().equals(entryid)) {
                routeObj = entryObject.getDynamicObject("processroute");
                this.getModel().setValue("planstarttime", entryObject.get("planbegintime"));
                this.getModel().setValue("planfinishtime", entryObject.get("planendtime"));
                //主物料
                if(entryObject.get("material") != null && entryObject.get("material.masterid") != null){
                    this.getModel().setValue("material", entryObject.getDynamicObject("material.masterid"));
                }
                // mftentryseq is written while the flag is "1", so its own case does not call back
                // into this method.
                this.getModel().setValue("mftentryseq", entryObject.getPkValue());
                this.getModel().setValue("auxproperty", entryObject.get("auxproperty"));
                this.getModel().setValue("batchno", entryObject.get("batchno"));
                this.getModel().setValue("qty", entryObject.get("qty"));
                this.getModel().setValue("manufactureorderseq", entryObject.get("seq"));
                // 直接带出序列的生产部门作为生产车间
                this.getModel().setValue("productionworkshop", entryObject.get("producedept"));
                // 带出基本单位，基本数量，辅助属性单位，辅助属性数量
                this.getModel().setValue("baseunit", entryObject.get("baseunit"));
                this.getModel().setValue("baseqty", entryObject.get("baseqty"));
                this.getModel().setValue("auxptyunit", entryObject.get("auxptyunit"));
                this.getModel().setValue("auxptyqty", entryObject.get("auxptyqty"));
                // bomversion takes the name of the BOM's version, or "" when either is missing.
                if(entryObject.getDynamicObject("bomid")!=null&&entryObject.getDynamicObject("bomid").getDynamicObject("version")!=null){
                	 this.getModel().setValue("bomversion",entryObject.getDynamicObject("bomid").getDynamicObject("version").getString("name")); 
                }else this.getModel().setValue("bomversion","");
            }
        }
        this.getPageCache().put("flag", "0");
        this.getModel().setValue("processroute", routeObj);
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Adds filters to lookup lists per field, or cancels the lookup when a required header
        // value is missing.
        String fileName = evt.getProperty().getName();
        int rowIndex = evt.getRow();
        if ("processroute".equals(fileName)) {
            if (getModel().getValue("manufactureorderseq") == null || "".equals(getModel().getValue("manufactureorderseq").toString())) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先填写”%s行号“。", "TechnicsTplEditPlugin_101", "bd-mpdm-formplugin",new Object[0]), getOrderBillName()));
                evt.setCancel(true);
                return;
            }
            //工序工艺路线
            QFilter qFilter = new QFilter("processtype", "=", "A");
            // Routes are limited to process type "A" for the header material, or any route of
            // process type "C"; the header material must be set.
            QFilter qFilter1 = new QFilter("material.id", "=", ((DynamicObject)this.getModel().getValue("material")).getPkValue());
            QFilter qFilter2 = new QFilter("processtype", "=", "C");
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qFilter.and(qFilter1).or(qFilter2));
        } else if ("actstandardformula".equals(fileName) || "actminformula".equals(fileName) || "actstandardformula1".equals(fileName) || "actminformula1".equals(fileName)) {
            // Formula lookups are limited to the activity row's process stage when one is set.
            if (null != this.getModel().getValue("processstage", rowIndex)){
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                QFilter filter = new QFilter("processstage", "=", this.getModel().getValue("processstage", rowIndex));
                formShowParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }else if ("purchasegroup6".equals(fileName)){
            // A purchase group cannot be chosen before a purchase org.
            if(isNull(getModel().getValue("purchaseorg6"))){
                this.getView().showTipNotification(ResManager.loadKDString("请先填写”采购组织“。","TechnicsTplEditPlugin_38", "bd-mpdm-formplugin",new Object[0]));
                evt.setCancel(true);
                return;
            }
        }else if ("purchaseperson6".equals(fileName)) {}
        else if ("schresource".equals(fileName)) {}
        else if ("entrymaterial6".equals(fileName)) {}
        else if ("oprworkcenter4".equals(fileName)) {}
        else if ("oprorg4".equals(fileName)) {
            // The execution org lookup allows a single choice.
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.setMultiSelect(false);
        } else if ("supplier6".equals(fileName)) {
            //供应商按业务职能过滤
            QFilter qFilter = QFilter.like("bizfunction", "1");
            // Suppliers are filtered by bizfunction containing "1", replacing any filter already
            // set on the list.
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if ("purchaser6".equals(fileName)) {
            //采购员根据采购组织过滤
            DynamicObject purchaseorg6 = (DynamicObject) this.getModel().getValue("purchaseorg6");
            // Purchaser filters come from AppParameterPurHelper for the header purchase org (0
            // when none) and the current user.
            Long purchaseOrgPK = 0L;
            if (purchaseorg6 != null) {
                purchaseOrgPK = purchaseorg6.getLong("id");
            }
            List<QFilter> supplierQFilter = AppParameterPurHelper.getSupplierQFilter(purchaseOrgPK, RequestContext.get().getCurrUserId());
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().addAll(supplierQFilter);
        }

    }

    /***
     * 按钮控件点击（前）事件
     *
     * @param evt:点击事件
     * */
    public void beforeClick(BeforeClickEvent evt) {
        // Opens the picker for a sequence's reference, output or input field and hands the
        // candidate list to it; the choice returns through closedCallBack.
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        boolean isXmanftech = "sfc_xmanftech".equals(this.getModel().getDataEntityType().getName());
        List<Map<String, Object>> maplist = new ArrayList<>();
        // Every sequence row needs a number and a name, or the picker does not open.
        if ("processreference".equals(fieldKey)) {
            EntryGrid entryGrid = this.getView().getControl("proentryentity");
            int row = entryGrid.getSelectRows()[0];
            DynamicObjectCollection rowCount = model.getEntryEntity("proentryentity");
            for (int i = 0; i < rowCount.size(); i++) {
                DynamicObject object = (DynamicObject) rowCount.get(i);
                String processSeq = object.getString("processseq");
                String name = object.getString("processseqname");
                String type = object.getString("processseqtype");
                if (StringUtils.isBlank(processSeq)) {
                    String tipNotification = String.format(ResManager.loadKDString("“工序序列”分录第%s行“序列号”不能为空。",
                            "TechnicsTplEditPlugin_102",
                            "bd-mpdm-formplugin", new Object[0]), i + 1);
                    view.showTipNotification(tipNotification);
                    return;
                }
                if (StringUtils.isBlank(name)) {
                    String tipNotification = String.format(ResManager.loadKDString("“工序序列”分录第%s行“序列名称”不能为空。",
                            "TechnicsTplEditPlugin_103",
                            "bd-mpdm-formplugin", new Object[0]), i + 1);
                    view.showTipNotification(tipNotification);
                    return;
                }
                //排除选中行和非工序序列行
                if ((row + 1) != NumberUtils.toInt(processSeq) && !"B".equals(type)) {
                    // Sequence numbers are taken to equal row index plus one, as afterAddRow
                    // assigns them, so the selected row's own sequence is left out along with
                    // every type "B" sequence. Example: selecting row 2 of 1 (A), 2 (B), 3 (B)
                    // offers sequence 1.
                    Map<String, Object> map = new HashMap<>();
                    map.put("processseq", processSeq);
                    map.put("processseqname", name);
                    //添加工序序列类型
                    map.put("processseqtype", type);
                    maplist.add(map);
                }
            }
            Map<String, Object> params = new HashMap<>();
            params.put("row", row);
            //关联了工艺路线时，改用其工序序列作为可选项
            if (isXmanftech && model.getValue("promanftechid", row) != null) {
                // For sfc_xmanftech with a linked sequence bill, the candidates are that bill's
                // non-"B" sequences instead.
                maplist.clear();
                DynamicObject object = (DynamicObject) model.getValue("promanftechid", row);
                QFilter filter = new QFilter("id", "=", object.getPkValue());
                DynamicObject single = BusinessDataServiceHelper.loadSingle("sfc_manftech",
                        "id,processseq,processseqname,processseqtype", new QFilter[]{filter});
                DynamicObjectCollection dynamicObjectCollection = single.getDynamicObjectCollection("proentryentity");
                dynamicObjectCollection.forEach(x -> {
                    if (!"B".equals(x.getString("processseqtype"))) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("processseq", x.getString("processseq"));
                        map.put("processseqname", x.getString("processseqname"));
                        //添加工序序列类型
                        map.put("processseqtype", x.getString("processseqtype"));
                        maplist.add(map);
                    }
                });
            }
            params.put("list", maplist);
            params.put("formId", "mpdm_dataselect_opr");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "queryProcessSeq"));
            view.showForm(showParameter);
        } else if ("processoutput".equals(fieldKey)) {
            // Lists the operations of the sequence named in the reference field; the reference
            // must be set, and each such operation needs a number.
            EntryGrid entryGrid = this.getView().getControl("proentryentity");
            int row = entryGrid.getSelectRows()[0];
            DynamicObjectCollection rowCount = model.getEntryEntity("oprentryentity");
            String value = (String) model.getValue("processreference", row);
            if (org.apache.commons.lang3.StringUtils.isBlank(value)) {
                view.showTipNotification(ResManager.loadKDString("请先填写“参照序列”。", "TechnicsTplEditPlugin_47",
                        "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            for (int i = 0; i < rowCount.size(); i++) {
                DynamicObject object = (DynamicObject) rowCount.get(i);
                if (value.equals(object.getString("oprparent"))) {
                    if (StringUtils.isEmpty(object.getString("oprno"))) {
                        String tipNotification = String.format(ResManager.loadKDString("工序序列：%s下的工序号不能为空。", "TechnicsTplEditPlugin_104",
                                "bd-mpdm-formplugin", new Object[0]), value);
                        view.showTipNotification(tipNotification);
                        return;
                    }
                    maplist.add(buildViewList(object, value));
                }
            }
            // With no operations under the reference, only sfc_xmanftech continues, since it may
            // take candidates from the linked bill.
            if (maplist.isEmpty() && !isXmanftech) {
                view.showTipNotification(ResManager.loadKDString(String.format("请录入序列[%s]的工序分录。", model.getValue("processreference", row)),
                        "TechnicsTplEditPlugin_105",
                        "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("row", row);
            //关联了工艺路线时，改用其参照序列下的工序作为可选项
            if (isXmanftech && model.getValue("promanftechid", row) != null) {
                // The linked sfc_manftech bill is queried for operations under the reference, and
                // only those are offered.
                maplist.clear();
                DynamicObject object = (DynamicObject) model.getValue("promanftechid", row);
                QFilter filter = new QFilter("id", "=", object.getPkValue());
                QFilter filter1 = new QFilter("oprentryentity.oprparent", "=", value);
                DynamicObject single = BusinessDataServiceHelper.loadSingle("sfc_manftech",
                        "id,oprparent,oprno,oproperation,oprdescription,oprworkcenter,oprplanbegintime,oprplanfinishtime",
                        new QFilter[]{filter, filter1});
                DynamicObjectCollection collection = single.getDynamicObjectCollection("oprentryentity");
                collection.forEach(x -> {
                    if (value.equals(x.getString("oprparent"))) {
                        maplist.add(buildViewList(x, value));
                    }
                });
            }
            params.put("list", maplist);
            params.put("formId", "mpdm_dataselect_operation");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "queryOutput"));
            view.showForm(showParameter);
        } else if ("processinput".equals(fieldKey)) {
            // Same candidate building as for output; only the callback id differs, so the choice
            // fills the input fields.
            EntryGrid entryGrid = this.getView().getControl("proentryentity");
            int row = entryGrid.getSelectRows()[0];
            DynamicObjectCollection rowCount = model.getEntryEntity("oprentryentity");
            String value = (String) model.getValue("processreference", row);
            if (org.apache.commons.lang3.StringUtils.isBlank(value)) {
                view.showTipNotification(ResManager.loadKDString("请先填写“参照序列”。", "TechnicsTplEditPlugin_47",
                        "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            for (int i = 0; i < rowCount.size(); i++) {
                DynamicObject object = (DynamicObject) rowCount.get(i);
                if (value.equals(object.getString("oprparent"))) {
                    if (StringUtils.isEmpty(object.getString("oprno"))) {
                        String tipNotification = String.format(ResManager.loadKDString("工序序列：%s下的工序号不能为空。", "TechnicsTplEditPlugin_104",
                                "bd-mpdm-formplugin", new Object[0]), value);
                        view.showTipNotification(tipNotification);
                        return;
                    }
                    maplist.add(buildViewList(object, value));
                }
            }
            if (maplist.isEmpty() && !isXmanftech) {
                view.showTipNotification(ResManager.loadKDString(String.format("请录入序列[%s]的工序分录。", model.getValue("processreference", row)),
                        "TechnicsTplEditPlugin_105",
                        "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> params = new HashMap<>();
            params.put("row", row);
            //关联了工艺路线时，改用其参照序列下的工序作为可选项
            if (isXmanftech && model.getValue("promanftechid", row) != null) {
                maplist.clear();
                DynamicObject object = (DynamicObject) model.getValue("promanftechid", row);
                QFilter filter = new QFilter("id", "=", object.getPkValue());
                QFilter filter1 = new QFilter("oprentryentity.oprparent", "=", value);
                DynamicObject single = BusinessDataServiceHelper.loadSingle("sfc_manftech",
                        "id,oprparent,oprno,oproperation,oprdescription,oprworkcenter,oprplanbegintime,oprplanfinishtime",
                        new QFilter[]{filter, filter1});
                DynamicObjectCollection collection = single.getDynamicObjectCollection("oprentryentity");
                collection.forEach(x -> {
                    if (value.equals(x.getString("oprparent"))) {
                        maplist.add(buildViewList(x, value));
                    }
                });
            }
            params.put("list", maplist);
            params.put("formId", "mpdm_dataselect_operation");
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "queryInput"));
            view.showForm(showParameter);
        }

    }

    // Builds one picker row: sequence, operation number, operation id (0 when none), description,
    // work center id and both plan times.
    private Map<String, Object> buildViewList(DynamicObject object, String value) {
        Map<String, Object> map = new HashMap<>();
        DynamicObject operationObject = object.getDynamicObject("oproperation");
        map.put("processseq", value);
        map.put("operationno", object.getString("oprno"));
        map.put("operation", operationObject == null ? 0L : operationObject.getPkValue());
        map.put("operationdesc", object.getString("oprdescription"));
        if (object.getDynamicObject("oprworkcenter") != null) {
            DynamicObject workObject = object.getDynamicObject("oprworkcenter");
            map.put("workcenter", workObject.getPkValue());
        } else {
            map.put("workcenter", null);
        }
        map.put("plantransfertime", object.getDate("oprplanbegintime"));
        map.put("planturnouttime", object.getDate("oprplanfinishtime"));
        return map;
    }

    /**
     * 分录行点击事件
     *
     * @param evt 行点击事件
     **/
    public void entryRowClick(RowClickEvent evt) {
        // Grid clicks: a sequence click rebuilds the list and fills four tabs, and a group click
        // rebuilds the list by process group.
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("proentryentity", entryGrid.getKey())) {
            if (entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length > 0) {
                int count = getModel().getEntryRowCount("oprentryentity1");
                if (count > 0) {
                    // When the list's first row already belongs to the clicked sequence, the
                    // method returns, skipping the tab refill and setEntryEnable.
                    if (getModel().getValue("processseq", entryGrid.getSelectRows()[0]).equals(getModel().getValue("oprparent4", 0))) {
                        return;
                    }
                    showData(entryGrid.getSelectRows()[0]);
                } else {
                    showData(entryGrid.getSelectRows()[0]);
                }
            } else {
                // Clearing the sequence selection also clears the list.
                getModel().deleteEntryData("oprentryentity1");
            }
            // Four tabs are filled from list row 0, or cleared when the list is empty.
            int count = getModel().getEntryRowCount("oprentryentity1");
            if (count > 0) {
                showData(0, "planpage");
                showData(0, "reportpage");
                showData(0, "resourcepage");
                showData(0, "detailpage");
            } else {
                showData(-1, "planpage");
                showData(-1, "reportpage");
                showData(-1, "resourcepage");
                showData(-1, "detailpage");
            }
        } else if (StringUtils.equals("groentryentity", entryGrid.getKey())) {
            // Operations are listed when their oprprocessgroup is among the groups of the selected
            // group rows; with no group row selected every operation is listed.
            getModel().deleteEntryData("oprentryentity1");
            int row = 0;
            int count = getModel().getEntryRowCount("oprentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            Set<Object> groprocessgroups = Arrays.stream(selectRows).mapToObj(x -> getModel().getValue("groprocessgroup", x)).collect(Collectors.toSet());

            AbstractFormDataModel modelData = (AbstractFormDataModel) getModel();
            modelData.beginInit();
            TableValueSetter vs = new TableValueSetter();
            for (int i = 0; i < count; i++) {
                // Example: selecting rows of two groups lists the operations of either group,
                // numbered 0 upward in entry order.
                if (selectRows.length > 0) {
                    if (groprocessgroups.contains(getModel().getValue("oprprocessgroup", i))) {
                        vs = buildTableValueSetter(vs, i, row);
                        row++;
                    }
                } else {
                    vs = buildTableValueSetter(vs, i, row);
                    row++;
                }
            }
            modelData.batchCreateNewEntryRow("oprentryentity1", vs);
            modelData.endInit();
            getView().updateView("oprentryentity1");
        }
        //设置分录可编辑性
        setEntryEnable();
    }

    /**
     * 页签切换选中事件
     *
     * @param tabSelectEvent 页签切换事件
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Fields on the detail tabs are required only while a detail tab is active; switching to
        // oprpage leaves them optional.
        String tabKey = tabSelectEvent.getTabKey();
        EntryGrid entryGrid = this.getView().getControl("oprentryentity1");
        int row = this.getModel().getEntryRowCount("oprentryentity1");
        BasedataEdit dataEdit = this.getView().getControl("headunit1");
        dataEdit.setMustInput(false);
        dataEdit = this.getView().getControl("operationunit1");
        dataEdit.setMustInput(false);
        TextEdit textText = this.getView().getControl("headqty1");
        textText.setMustInput(false);
        textText = this.getView().getControl("operationqty1");
        textText.setMustInput(false);
        textText = this.getView().getControl("basebatchqty1");
        textText.setMustInput(false);
        // The chosen tab key is cached as activeTab for every tab handled here.
        switch (tabKey) {
            case "oprpage":
                this.getPageCache().put("activeTab", tabKey);
                break;
            case "planpage":
            case "reportpage":
            case "resourcepage":
            case "outsourcingpage":
            case "detailpage":
                this.getPageCache().put("activeTab", tabKey);
                if (row > 0) {
                    // The selected list row is shown, or row 0 is selected and shown; with an
                    // empty list the user is told and the mirrors are cleared.
                    if (entryGrid.getSelectRows().length > 0 && entryGrid.getSelectRows()[0] != -1) {
                        showData(entryGrid.getSelectRows()[0], tabKey);
                    } else {
                        entryGrid.selectRows(0);
                        this.getModel().setEntryCurrentRowIndex("oprentryentity1", 0);
                        showData(0, tabKey);
                    }
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请先录入”工序列表“信息。",
                            "TechnicsTplEditPlugin_50", "bd-mpdm-formplugin", new Object[0]));
                    showData(-1, tabKey);
                }
                dataEdit = this.getView().getControl("headunit1");
                dataEdit.setMustInput(true);
                dataEdit = this.getView().getControl("operationunit1");
                dataEdit.setMustInput(true);
                textText = this.getView().getControl("headqty1");
                textText.setMustInput(true);
                textText = this.getView().getControl("operationqty1");
                textText.setMustInput(true);
                textText = this.getView().getControl("basebatchqty1");
                textText.setMustInput(true);
                break;
            default:
        }

    }


	/**
	 * 切换时显示详细信息--工序
	 * 
	 * @param dataRowIndex 显示行
	 * @param entryName 分录名称
	 */
	private void showData(int dataRowIndex, String entryName) {
		// Copies one operation into every mirror from getFieldMaps under flag "1", records the
		// indexes, redraws one tab and sets panel and required states.
		EntryGrid entryGrid = this.getView().getControl("oprentryentity");
		// 标记正在显示数据
		this.getPageCache().put("flag", "1");
		// Rows up to -1 are treated alike; any negative index clears the mirrors.
		if (dataRowIndex > -1) {
			this.getModel().setEntryCurrentRowIndex("oprentryentity", (Integer)this.getModel().getValue("row4", dataRowIndex));
			entryGrid.selectRows((Integer)this.getModel().getValue("row4", dataRowIndex));
			Map<String, String> fieldMaps = this.getFieldMaps();
			for (Map.Entry<String, String> entry : fieldMaps.entrySet()) {
				this.getModel().setValue(entry.getKey(), this.getModel().getValue(entry.getValue(), (Integer)this.getModel().getValue("row4", dataRowIndex)));
			}

			// row1, row2, row3, row8 and row10 get the entry index, row5, row6, row7, row9 and
			// row11 the list index. Example: list row 1 whose row4 is 7 sets row1 to 7 and row5 to
			// 1.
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
			// Clearing resets the mirrors and list-side indexes; row1, row2, row3, row8 and row10
			// keep their previous values.
			Map<String, String> fieldMaps = this.getFieldMaps();
			for (String key : fieldMaps.keySet()) {
				this.getModel().setValue(key, (Object)null);
			}

			this.getModel().setValue("row5", -1);
			this.getModel().setValue("row6", -1);
			this.getModel().setValue("row7", -1);
			this.getModel().setValue("row9", -1);
			this.getModel().setValue("row11", -1);
		}

		this.getView().updateView(entryName);
		// Pushed operations lock the detail panels; purchaseorg6 ends up required only for an
		// unpushed operation of machining type 1002.
		if (dataRowIndex != -1) {
			boolean enable = this.getFieldEnable((Integer)this.getModel().getValue("row4", dataRowIndex));
			this.setFlexEnable(!enable);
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
		// Rebuilds the list with the operations of one sequence row, in entry order, within one
		// init block.
		this.getModel().deleteEntryData("oprentryentity1");
		int i = 0;
		int entryRowCount = this.getModel().getEntryRowCount("oprentryentity");
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();
		TableValueSetter setter = new TableValueSetter(new String[0]);
		boolean isXmanftech ;
		List<String> machiningTypeList = getMachiningType();
		isXmanftech =   "sfc_xmanftech".equals(this.getModel().getDataEntityType().getName());
		for (int index = 0; index < entryRowCount; index++) {
			String machiningType = (this.getModel().getValue("machiningtype", index) == null) ? "" : this.getModel().getValue("machiningtype", index).toString();
			boolean isContain = false;
			// With types passed from the parent list, only operations of those types qualify; with
			// none passed, every type qualifies.
			if (machiningTypeList != null && machiningTypeList.size() >= 1) {
				if (machiningTypeList.contains(machiningType)) {
					isContain = machiningTypeList.contains(machiningType);
				}
			} else {
				isContain = true;
			}
			// sfc_xmanftech ignores the type filter and instead requires the operation's
			// oprmanftechid to equal the sequence's promanftechid.
			if (isXmanftech){
				if (this.getModel().getValue("oprparent", index).equals(this.getModel().getValue("processseq", selectRowIndex)) && this.getModel().getValue("oprmanftechid", index).equals(this.getModel().getValue("promanftechid", selectRowIndex))) {
					setter = this.buildTableValueSetter(setter, index, i);
					i++;
				}
			}else if (this.getModel().getValue("oprparent", index).equals(this.getModel().getValue("processseq", selectRowIndex)) && isContain) {
				setter = this.buildTableValueSetter(setter, index, i);
				i++;
			}
		}
		// List rows are created in one batch while the model is in init mode, then the grid is
		// redrawn.
		model.batchCreateNewEntryRow("oprentryentity1", setter);
		model.endInit();
		this.getView().updateView("oprentryentity1");
	}


	// Copies one operation row into list row i: references as primary keys, plain fields as
	// values, and row4 as the entry index that every handler named with a 4 uses to write back.
	private TableValueSetter buildTableValueSetter(TableValueSetter setter ,int index , int i ){
		// 工序字段信息填充
		setter.set("oprparent4", this.getModel().getValue("oprparent", index), i);
		setter.set("oprno4", this.getModel().getValue("oprno", index), i);
		// A null reference is set as null rather than skipped, so the list row has no value left
		// from elsewhere.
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
		// Fields only some entities declare are copied only when the entity has them or is
		// sfc_mromanuftech.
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
			// An empty receiver collection is stored as null.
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
		// Rebuilds the list for the selected sequence, then reselects the given list row without
		// clearing other selections.
		EntryGrid oprControl = this.getView().getControl("oprentryentity1");
		EntryGrid proControl = this.getView().getControl("proentryentity");
		int selectRow = proControl.getSelectRows()[0];
		this.showData(selectRow);
		oprControl.selectRows(oprbillListRow, false);
	}

	/**
	 * 将分录中的工序号和父级号拼接后放入到页面缓存中
	 */
	private void putDatatoPageCache() {
		// Caches comma-joined parents and numbers of all operation rows, in entry order, with
		// blanks as "-1" so positions stay aligned. Example: parents 1, 1, blank and numbers 10,
		// 20, 30 give "1,1,-1" and "10,20,30".
		StringBuilder  operationString = new StringBuilder();
		StringBuilder  parentString = new StringBuilder();
		String operationNO = "";
		String parentno = "";
		int rowCount = this.getModel().getEntryRowCount("oprentryentity");

		for(int i = 0; i < rowCount; ++i) {
			// Each row must hold non-null oprparent and oprno, as toString is called on both.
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
		// Yes reruns submit with afterconfirm set, which checkPlanDate reads and lets through; No
		// leaves the bill unsubmitted.
		if("checkPlanDate".equals(messageBoxClosedEvent.getCallBackId())) {
			MessageBoxResult result = messageBoxClosedEvent.getResult();
			if (MessageBoxResult.Yes.equals(result)) {
				OperateOption operateOption = OperateOption.create();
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
		// True for null or a string that is blank after trimming; any other object, empty
		// collections included, counts as present.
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
		// Keeps the selected sequence or selects row 0, makes it current, and rebuilds its list;
		// an empty sequence entry leaves the list as it is.
		int rowCount = this.getModel().getEntryRowCount("proentryentity");
		if (rowCount > 0) {
			EntryGrid entryGrid = this.getView().getControl("proentryentity");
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
		// CheckPlanDateUtil fills the begin and end maps and returns messages; with messages, the
		// maps are cached as JSON and, unless the option has afterconfirm, the user is asked to
		// confirm and submit is cancelled.
		Map<Integer, Date> mapStart = new HashMap<Integer, Date>();
		Map<Integer, Date> mapEnd = new HashMap<Integer, Date>();

		DynamicObjectCollection entryEntityList = this.getModel().getEntryEntity("oprentryentity");

		StringBuilder errMsg = CheckPlanDateUtil.checkPlanDate(entryEntityList, mapStart, mapEnd);
		if(errMsg.length() > 0) {
			this.getPageCache().put("mapStart", JSON.toJSONString(mapStart));
			this.getPageCache().put("mapEnd", JSON.toJSONString(mapEnd));
			FormOperate op = (FormOperate) e.getSource();
			RefObject<String> msg = new RefObject<>();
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
		// Reads the comma list passed as custom parameter machiningtype by a parent list view;
		// "1002,1003" gives two entries. No parent list or a blank value gives an empty list, so
		// the result is not null.
		String machiningType = "";
		if (this.getView().getParentView() != null && (this.getView().getParentView().getFormShowParameter() instanceof ListShowParameter)) {
			ListShowParameter format = (ListShowParameter) this.getView().getParentView().getFormShowParameter();
			machiningType = (String) format.getCustomParam("machiningtype");
		}
		if (StringUtils.isBlank(machiningType)) {
			return new ArrayList<String>();
		}
		return Arrays.stream(machiningType.split(",")).collect(Collectors.toList());
	}

    // Maps the numbered field keys shown on the tabs to the operation entry field they stand for.
    private Map<String, String> getFieldMaps() {
        // Keys are header fields filled by showData and cleared when no row is shown, and several
        // keys may share one entry field, as oprno1 and oprno2 both show oprno; the capacity is
        // only a sizing hint.
        Map<String, String> fieldMaps = new HashMap<>(258);
        fieldMaps.put("oprno1", "oprno");
        fieldMaps.put("oprno2", "oprno");
        fieldMaps.put("oprno3", "oprno");
        fieldMaps.put("oprno5", "oprno");
        fieldMaps.put("oprno6", "oprno");
        fieldMaps.put("oprorg1", "oprorg");
        fieldMaps.put("oprorg2", "oprorg");
        fieldMaps.put("oprorg3", "oprorg");
        fieldMaps.put("oprorg5", "oprorg");
        fieldMaps.put("oprorg6", "oprorg");
        fieldMaps.put("oprworkcenter1", "oprworkcenter");
        fieldMaps.put("oprworkcenter2", "oprworkcenter");
        fieldMaps.put("oprworkcenter3", "oprworkcenter");
        fieldMaps.put("oprworkcenter5", "oprworkcenter");
        fieldMaps.put("oprworkcenter6", "oprworkcenter");
        fieldMaps.put("oprworkshop1", "oprworkshop");
        fieldMaps.put("oprworkshop2", "oprworkshop");
        fieldMaps.put("oprworkshop3", "oprworkshop");
        fieldMaps.put("oprworkshop5", "oprworkshop");
        fieldMaps.put("oprworkshop6", "oprworkshop");
        fieldMaps.put("oproperation1", "oproperation");
        fieldMaps.put("oproperation2", "oproperation");
        fieldMaps.put("oproperation3", "oproperation");
        fieldMaps.put("oproperation5", "oproperation");
        fieldMaps.put("oproperation6", "oproperation");
        fieldMaps.put("oprctrlstrategy1", "oprctrlstrategy");
        fieldMaps.put("oprctrlstrategy2", "oprctrlstrategy");
        fieldMaps.put("oprctrlstrategy3", "oprctrlstrategy");
        fieldMaps.put("oprctrlstrategy5", "oprctrlstrategy");
        fieldMaps.put("oprctrlstrategy6", "oprctrlstrategy");
        fieldMaps.put("oprstatus1", "oprstatus");
        fieldMaps.put("oprstatus2", "oprstatus");
        fieldMaps.put("oprstatus3", "oprstatus");
        fieldMaps.put("oprstatus5", "oprstatus");
        fieldMaps.put("oprstatus6", "oprstatus");
        fieldMaps.put("oprqty1", "oprqty");
        fieldMaps.put("oprqty2", "oprqty");
        fieldMaps.put("oprqty3", "oprqty");
        fieldMaps.put("oprqty5", "oprqty");
        fieldMaps.put("oprqty6", "oprqty");
        fieldMaps.put("oprearliestbegintime1", "oprearliestbegintime");
        fieldMaps.put("oprlatestbegintime1", "oprlatestbegintime");
        fieldMaps.put("oprearliestfinishtime1", "oprearliestfinishtime");
        fieldMaps.put("oprlatestfinishtime1", "oprlatestfinishtime");
        fieldMaps.put("schedulingcalendar1", "schedulingcalendar");
        fieldMaps.put("oprunit1", "oprunit");
        fieldMaps.put("oprdescription1", "oprdescription");
        fieldMaps.put("machiningtype1", "machiningtype");
        fieldMaps.put("oprtotalinqty1", "oprtotalinqty");
        fieldMaps.put("oprtotaloutqty1", "oprtotaloutqty");
        fieldMaps.put("pushreportqty1", "pushreportqty");
        fieldMaps.put("oprtotalreportqty1", "oprtotalreportqty");
        fieldMaps.put("oprtotalqualifiedqty1", "oprtotalqualifiedqty");
        fieldMaps.put("oprtotalconcessionqty1", "oprtotalconcessionqty");
        fieldMaps.put("oprtotalscrapqty1", "oprtotalscrapqty");
        fieldMaps.put("oprtotalwasteqty1", "oprtotalwasteqty");
        fieldMaps.put("oprtotalmaterialqty1", "oprtotalmaterialqty");
        fieldMaps.put("oprrepairedqty1", "oprrepairedqty");
        fieldMaps.put("oprtotalunqualifiedqty1", "oprtotalunqualifiedqty");
        fieldMaps.put("operationunit1", "oprunit");
        fieldMaps.put("lockqty1", "lockqty");
        fieldMaps.put("oprunit2", "oprunit");
        fieldMaps.put("oprtotalreworkqty1", "oprtotalreworkqty");
        fieldMaps.put("oprtotalreceiveqty1", "oprtotalreceiveqty");
        fieldMaps.put("oprtotaljunkqty1", "oprtotaljunkqty");
        fieldMaps.put("pushreworkreportqty1", "pushreworkreportqty");
        fieldMaps.put("reworkreportqty1", "reworkreportqty");
        fieldMaps.put("oprtotalinbaseqty1", "oprtotalinbaseqty");
        fieldMaps.put("oprtotaloutbaseqty1", "oprtotaloutbaseqty");
        fieldMaps.put("pushreportbaseqty1", "pushreportbaseqty");
        fieldMaps.put("pushreworkreportbaseqty1", "pushreworkreportbaseqty");
        fieldMaps.put("oprtotalreportbaseqty1", "oprtotalreportbaseqty");
        fieldMaps.put("reworkreportbaseqty1", "reworkreportbaseqty");
        fieldMaps.put("oprtotalqualifiedbaseqty1", "oprtotalqualifiedbaseqty");
        fieldMaps.put("oprtotalreceivebaseqty1", "oprtotalreceivebaseqty");
        fieldMaps.put("oprtotalwastebaseqty1", "oprtotalwastebaseqty");
        fieldMaps.put("oprtotalmaterialbaseqty1", "oprtotalmaterialbaseqty");
        fieldMaps.put("oprtotaljunkbaseqty1", "oprtotaljunkbaseqty");
        fieldMaps.put("oprtotalreworkbaseqty1", "oprtotalreworkbaseqty");
        fieldMaps.put("oprrepairedbaseqty1", "oprrepairedbaseqty");
        fieldMaps.put("oprdescription2", "oprdescription");
        fieldMaps.put("machiningtype2", "machiningtype");
        fieldMaps.put("actualstarttime1", "actualstarttime");
        fieldMaps.put("actualcompletiontime1", "actualcompletiontime");
        fieldMaps.put("oprissplit1", "oprissplit");
        fieldMaps.put("oprsuggestsplitqty1", "oprsuggestsplitqty");
        fieldMaps.put("opractualsplitqty1", "opractualsplitqty");
        fieldMaps.put("oprminworktime1", "oprminworktime");
        fieldMaps.put("oprtimeunit1", "oprtimeunit");
        fieldMaps.put("oprisprocessoverlap1", "oprisprocessoverlap");
        fieldMaps.put("oprminoverlaptime1", "oprminoverlaptime");
        fieldMaps.put("oproverlaptimeunit1", "oproverlaptimeunit");
        fieldMaps.put("oproverlapqty1", "oproverlapqty");
        fieldMaps.put("overlapunit1", "overlapunit");
        fieldMaps.put("oprdescription3", "oprdescription");
        fieldMaps.put("machiningtype3", "machiningtype");
        fieldMaps.put("upperratio1", "upperratio");
        fieldMaps.put("floorratio1", "floorratio");
        fieldMaps.put("upperqty1", "upperqty");
        fieldMaps.put("floorqty1", "floorqty");
        fieldMaps.put("headqty1", "headqty");
        fieldMaps.put("headunit1", "headunit");
        fieldMaps.put("operationqty1", "operationqty");
        fieldMaps.put("basebatchqty1", "basebatchqty");

        fieldMaps.put("oprunit5", "oprunit");
        fieldMaps.put("oprdescription5", "oprdescription");
        fieldMaps.put("machiningtype5", "machiningtype");

        fieldMaps.put("purchaseorg6", "purchaseorg");
        fieldMaps.put("purchasegroup6", "purchasegroup");
        fieldMaps.put("purchaseperson6", "purchaseperson");
        fieldMaps.put("supplier6", "supplier");
        fieldMaps.put("settlementunit6", "settlementunit");
        fieldMaps.put("settlementcoefficient6", "settlementcoefficient");
        fieldMaps.put("currencyfield6", "currencyfield");
        fieldMaps.put("taxrate6", "taxrate");
        fieldMaps.put("taxprice6", "taxprice");
        fieldMaps.put("price6", "price");
        fieldMaps.put("totaldownqty6", "totaldownqty");
        fieldMaps.put("entrymaterial6", "entrymaterial");
        fieldMaps.put("wastetaxprice6", "wastetaxprice");
        fieldMaps.put("wasteprice6", "wasteprice");
        fieldMaps.put("scripprice6", "scripprice");
        fieldMaps.put("scriptaxprice6", "scriptaxprice");
        fieldMaps.put("oprunit6", "oprunit");
        fieldMaps.put("oprdescription6", "oprdescription");
        fieldMaps.put("machiningtype6", "machiningtype");
        fieldMaps.put("purchaser6", "purchaser");
        fieldMaps.put("pushoproutorderqty6", "pushoproutorderqty");
        fieldMaps.put("pushoproutorderbaseqty6", "pushoproutorderbaseqty");
        fieldMaps.put("totaloproutorderqty6", "totaloproutorderqty");
        fieldMaps.put("totaloproutorderbaseqty6", "totaloproutorderbaseqty");
        // Entrust and outsourcing issue mirrors exist only on sfc_manftech and sfc_outmanftech, so
        // they are mapped only there, as showData sets every key.
        if ("sfc_manftech".equals(getModel().getDataEntityType().getName()) || "sfc_outmanftech"
            .equals(getModel().getDataEntityType().getName())) {
            fieldMaps.put("entrustorderqty6", "entrustorderqty");
            fieldMaps.put("entrustedorderqty6", "entrustedorderqty");
            fieldMaps.put("entrustrinqty6", "entrustrinqty");
            fieldMaps.put("entrustfinqty6", "entrustfinqty");
            fieldMaps.put("entrustdinqty6", "entrustdinqty");
            fieldMaps.put("entryoutissueqty", "outissueqty");
            fieldMaps.put("entryoutissuebaseqty", "outissuebaseqty");
        }
        // First inspection mirrors are mapped for sfc_manftech and sfc_xmanftech, change type
        // mirrors for sfc_xmanftech alone.
        Set<String> entity = Sets.newHashSet("sfc_manftech", "sfc_xmanftech");
        if (entity.contains(getModel().getDataEntityType().getName())) {
            fieldMaps.put("firstinspection1", "firstinspection");
            fieldMaps.put("firstinspectionstatus1", "firstinspectionstatus");
            fieldMaps.put("firstinspectioncontrol1", "firstinspectioncontrol");
        }
        if ("sfc_xmanftech".equals(getModel().getDataEntityType().getName())) {
            fieldMaps.put("oprchangetype1", "oprchangetype");
            fieldMaps.put("oprchangetype5", "oprchangetype");
            fieldMaps.put("oprchangetype6", "oprchangetype");
        }
        return fieldMaps;
    }

    // Copies the cost center muted to the mapped operation row and redraws that cell; a row4 of -1
    // ends the loop.
    private void ecostcenter4Change(ChangeData[] changeArr) {
        for (int i = 0; i < changeArr.length; i++) {
            ChangeData changedata = changeArr[i];
            int row = (Integer) getModel().getValue("row4", changedata.getRowIndex());
            if (row == -1) {
                break;
            }
            getModel().beginInit();
            getModel().setValue("ecostcenter", changedata.getNewValue(), row);
            getModel().endInit();
            getView().updateView("ecostcenter", row);
        }
    }

    // Copies the milestone flag muted to the mapped operation row; a row4 of -1 ends the loop.
    private void ismilestoneprocess4Change(ChangeData[] changeArr) {
        for (int i = 0; i < changeArr.length; i++) {
            ChangeData changedata = changeArr[i];
            int row = (Integer) getModel().getValue("row4", changedata.getRowIndex());
            if (row == -1) {
                break;
            }
            getModel().beginInit();
            getModel().setValue("ismilestoneprocess", changedata.getNewValue(), row);
            getModel().endInit();
        }
    }
}

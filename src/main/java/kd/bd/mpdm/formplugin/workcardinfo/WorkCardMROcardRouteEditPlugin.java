/*
 * Runs the edit form of a work card whose operations are grouped into pages. Each page row is tied
 * to a row in the sequence entry through a version id. A hidden operation entry holds every
 * operation, and a visible operation entry shows only the operations of the selected page. Row
 * clicks, tab switches and row add or delete events re-select the matching sequence row and
 * rebuild the visible entry from the hidden one, while hour edits are summed back onto the
 * selected page row. The page cache holds shared state: a "flag" of "1" that makes propertyChanged
 * ignore writes the plugin makes itself, the comma-joined page numbers of all hidden operation
 * rows, and the last selected page index. Before saving, the plugin decides from the changed
 * fields whether the card counts as changed, and it blocks key-field edits on a card that is
 * referenced elsewhere.
 */
package kd.bd.mpdm.formplugin.workcardinfo;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.QueryNameByEntityUtils;
import kd.bd.mpdm.common.utils.WorkcardDataInfoUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 维修工卡（编辑页）
 */
public class WorkCardMROcardRouteEditPlugin extends AbstractBillPlugIn implements RowClickEventListener,
		TabSelectListener, BeforeF7SelectListener {
	private static final Log logger = LogFactory.getLog(WorkCardMROcardRouteEditPlugin.class);
	/**
	 * Fields whose differences do not count when deciding whether the card is dirty, both in
	 * beforeClosed and in save/submit. They are mostly the suffixed copies shown in the visible
	 * operation entry and system fields such as modifytime or auditor. A field missing from this
	 * set makes closing prompt for a save and makes save report ischangedata "1".
	 */
	private static Set<String> cancleCheckChangeSet = Sets.newHashSet("parent3", "operationno3", "processgroup3",
			"professiona3", "workcenter3", "machiningtype3", "productionorg3", "productionworkshop3", "operation3",
			"operationdesc3", "remark1", "standardhours3", "customhours3", "workstation3", "collaborative3",
			"bottleprocedure3", "row3", "upperratio2", "floorratio2", "basebatchqty2", "headqty2", "headunit2",
			"operationqty2", "operationqty2", "issplit2", "isprocessoverlap2", "splitqty2", "minworktime2", "timeunit2",
			"minoverlaptime2", "overlaptimeunit2", "overlapqty2", "overlapunit2", "checktype3", "firstcheck3",
			"pageseq3", "versionid3", "upperratio1_bak", "floorratio1_bak", "upperratio1", "floorratio1",
			"basebatchqty1", "headqty1", "headunit1", "operationqty1", "operationunit1", "oprctrlstrategy1",
			"workcenter1", "productionorg1", "operationno1", "productionworkshop1", "operation1", "operationdesc1",
			"parent1", "oprctrlstrategy1", "row1", "vid", "useorg", "settlementcoefficient5", "productionorg5",
			"oprctrlstrategy5", "operationno5", "machiningtype5", "operationdesc5", "parent5", "row4", "timeunit1",
			"overlaptimeunit1", "operationno2", "overlapunit1", "oprctrlstrategy2", "row8", "operationdesc2", "row2",
			"productionorg2", "parent2", "modifytime", "auditor", "enableuser", "enabledate", "operationno4",
			"productionorg4", "productionworkshop4", "workcenter4", "operation4", "operationdesc4", "parent4",
			"oprctrlstrategy4", "row6", "row7");
	/**
	 * Key fields that may not change once the card is referenced. If any of them appears in the
	 * diff of a referenced card, save and submit are cancelled with a tip.
	 */
	private static Set<String> checkChangeSet = Sets.newHashSet("cardtype", "cardnum", "material", "customer",
			"materialtype");

	/**
	 * Wires this plugin to the page and sequence grids for row clicks, to three tab containers,
	 * and to six lookup fields for F7 filtering. Only the page grid's clicks are acted on in
	 * entryRowClick, and every lookup key registered here has a branch in beforeF7Select.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 维护单据行行号发生变化,页面集合
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		entryGrid.addRowClickListener(this);
		entryGrid = this.getView().getControl("pageentity");
		entryGrid.addRowClickListener(this);

		Tab tab = this.getControl("tabap");
		tab.addTabSelectListener(this);
		tab = this.getControl("tabap1");
		tab.addTabSelectListener(this);
		tab = this.getControl("tabap2");
		tab.addTabSelectListener(this);

		BasedataEdit panelnumber = this.getView().getControl("panelnumber");
		panelnumber.addBeforeF7SelectListener(this);

		BasedataEdit group = this.getView().getControl("group");
		group.addBeforeF7SelectListener(this);

		BasedataEdit zone = this.getView().getControl("zone");
		zone.addBeforeF7SelectListener(this);

		MulBasedataEdit mulzone = this.getView().getControl("mulzone");
		mulzone.addBeforeF7SelectListener(this);

		MulBasedataEdit mulworkarea = this.getView().getControl("mulworkarea");
		mulworkarea.addBeforeF7SelectListener(this);

		BasedataEdit refwordcard = this.getView().getControl("refwordcard");
		refwordcard.addBeforeF7SelectListener(this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Handles the return of the snapshot picker that viewphoto opens with action id
		// "mpdm_photoselect". Any other callback passes through untouched.
		super.closedCallBack(e);
		Object returnData = e.getReturnData();
		String actionId = e.getActionId();

		// 选择工卡快照后打开对应快照
		if ("mpdm_photoselect".equals(actionId) && returnData instanceof Map) {
			IDataModel model = this.getModel();
			Map<String, Object> photoAttr = (Map<String, Object>) returnData;
			String operatekey = (String) photoAttr.get("operatekey");
			// maxphotoid is read as a Long and always turned into a string below, so the picker
			// must return it for every operatekey.
			Long maxphotoid = (Long) photoAttr.get("maxphotoid");
			Map<String, Object> paramMap = new HashMap<>(8);
			paramMap.put("formId", "mpdm_mrocardroute_h");
			// In "analysis" mode the chosen snapshot id is passed both as the current id and as
			// the lower bound, and the max id is the upper bound.
			if ("analysis".equals(operatekey)) {
				paramMap.put("cphotoid", photoAttr.get("cphotoid"));
				paramMap.put("maxphotoid", maxphotoid.toString());
				paramMap.put("minphotoid", photoAttr.get("cphotoid"));
				paramMap.put("analysis", "analysis");
			}

			BillShowParameter createBillShowParam = SelectCardPhotoMain
					.createBillShowParam("mpdm_mrocardroute_h", maxphotoid, ShowType.MainNewTabPage);

			// Collects every snapshot version whose cardid is this card's key. The ids are passed
			// as JSON so the opened form can page through all versions of the same card.
			QFilter filter = new QFilter("cardid", "=", model.getDataEntity().getPkValue());
			List<Long> ids = SelectCardPhotoMain.getAllCardVersion(filter, "mpdm_mrocardroute_h");
			paramMap.put("navigation_billids", SerializationUtils.toJsonString(ids));

			createBillShowParam.setCustomParams(paramMap);
			this.getView().showForm(createBillShowParam);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Writes made while the flag is "1" are ignored here. Callers set it to "1" before writing
		// fields that would otherwise re-enter this switch, then reset it to "0".
		if ("1".equals(this.getPageCache().get("flag"))) {
			return;
		}
		String propertyName = e.getProperty().getName();
		ChangeData[] changeArr = e.getChangeSet();
		// An empty default lets the pageseq loop below run zero times when no page-number list has
		// been cached yet.
		String[] parentnoArr = new String[0];
		IDataModel model = this.getModel();
		int rowCount = 0;
		switch (propertyName) {
		// 工卡编号同步到页面信息
		case "number":
			// Copies the new card number into workcardno on every page row. With no pages nothing
			// is written.
			String number = (String) changeArr[0].getNewValue();
			int count = getModel().getEntryRowCount("pageentity");
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					getModel().setValue("workcardno", number, i);
				}
			}
			break;
		case "cardversion":
			this.getPageCache().put("cardversion", "1");
			break;
		case "standardhours3":
			// 若录入[标准工时]，则系统默认录入[自定义工时]与标准工时相同
			// 获取行数据变化的行号
			BigDecimal standardhours3 = (BigDecimal) changeArr[0].getNewValue();
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				// 行号
				int rowIndex = changedata.getRowIndex();
				// 动态将数据写入页面
				model.setValue("customhours3", standardhours3, rowIndex);
			}

			// 汇总页面标准工时
			setPageHours(model, "standardhours", "pagesumhours");
			break;
		case "standardhours":
			// 获取行数据变化的行号
			BigDecimal standardhours = (BigDecimal) changeArr[0].getNewValue();
			for (int i = 0; i < changeArr.length; i++) {
				ChangeData changedata = changeArr[i];
				// 行号
				int rowIndex = changedata.getRowIndex();
				// 动态将数据写入页面
				model.setValue("customhours", standardhours, rowIndex);
			}
			break;

		case "customhours3":
			// 汇总页面自定义工时
			getPageCache().put("flag", "1");
			setPageHours(model, "customhours", "customesumhours");
			getPageCache().put("flag", "0");
			break;

		case "customesumhours":
			// 页面自定义工时汇总后不能大于计算工时
			BigDecimal hours = (BigDecimal) changeArr[0].getNewValue();
			BigDecimal oldhours = (BigDecimal) changeArr[0].getOldValue();
			int rowIndex = changeArr[0].getRowIndex();
			BigDecimal calsumhours = (BigDecimal) this.getModel().getValue("calsumhours", rowIndex);
			if (calsumhours.compareTo(BigDecimal.ZERO) > 0 && hours.compareTo(calsumhours) > 0) {
				// Looks up the display name of customhours3 within its entry for the message text.
				String queryName2 = QueryNameByEntityUtils.queryNameAndEntry("customhours3",
						"mpdm_mrocardroute");
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("%1$s大于%2$s之和%3$s",
								"WorkCardMROcardRouteEditPlugin_10", "bd-mpdm-formplugin", new Object[0]), hours,
								queryName2, calsumhours));
				this.getModel().setValue("customesumhours", oldhours, rowIndex);
				return;
			}
			break;
		// 修改 已新建页面工时时，会自动修改的工序行中的页面序号
		case "pageseq":
			// The cached list has one entry per hidden operation row, in row order, so an array
			// index here is a hidden row index.
			String pageseq = this.getPageCache().get("operationpageseqString");
			if (pageseq == null || "".equals(pageseq)) {
				// 避免空指针
			} else {
				parentnoArr = pageseq.split(",");
			}
			// 调用方法进行验证
			getPageCache().put("flag", "1");
			boolean checkPageseq = checkPageseq(changeArr);
			getPageCache().put("flag", "0");
			if (!checkPageseq) {
				return;
			}

			// For each page whose number changed from old to new, the hidden rows cached with the
			// old number get the new pageseq1. Visible rows with the same versionid get the new
			// pageseq3. Example: cache "1,1,2" and page 1 renumbered to 3 updates hidden rows 0
			// and 1. A change with a null side returns without refreshing the cache.
			for (int j = 0; j < changeArr.length; j++) {
				ChangeData changedata = changeArr[j];
				if (changedata.getOldValue() != null && changedata.getNewValue() != null) {
					// 旧值
					String oldValue = changedata.getOldValue().toString();
					// 新值
					String newValue = changedata.getNewValue().toString();
					rowCount = model.getEntryRowCount("processentry");
					if (rowCount > 0) {
						List<Integer> list = new ArrayList<>();
						// 找到页面序号为旧值的工序行号
						for (int i = 0; i < parentnoArr.length; i++) {
							if (oldValue.equals(parentnoArr[i])) {
								list.add(i);
							}
						}
						// 工序行中要更新的页面序号
						for (int i = 0; i < list.size(); i++) {
							model.setValue("pageseq1", newValue, list.get(i));
							Object value = model.getValue("versionid", list.get(i));
							// 按版本id同步右侧工序行的页面序号
							rowCount = model.getEntryRowCount("processentry1");
							if (rowCount > 0) {
								for (int rowshow = 0; rowshow < rowCount; rowshow++) {
									if (value.equals(model.getValue("versionid3", rowshow))) {
										model.setValue("pageseq3", newValue, rowshow);
									}
								}
								this.getView().updateView("processentry1");
							}
						}
					}
				} else {
					return;
				}
			}
			// 页面信息中修改的值回填
			putDatatoPageCache();
			break;

		// 工卡被引用时不能修改物料类别
		case "materialtype":
			ChangeData cd = e.getChangeSet()[0];
			// 旧值
			Object oldValue22 = changeArr[0].getOldValue();
			// A card referenced elsewhere keeps its material type. The tip names all five
			// protected fields, the old value is written back under the flag, and nothing else in
			// this case runs.
			boolean refrenced22 = BaseDataRefrenceHelper.isRefrenced(this.getModel().getDataEntityType().getName(),
					this.getModel().getDataEntity().getPkValue());
			if (refrenced22) {

				Set<String> fieldSet = Sets.newHashSet("material", "cardtype", "customer",
						"cardnum", "materialtype");
				Map<String, String> queryNameMap = QueryNameByEntityUtils.queryNameMap(fieldSet,
						"mpdm_mrocardroute");
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("工卡被引用，不能修改“%1$s”、“%2$s”、“%3$s”、“%4$s”、“%5$s”。",
								"WorkCardMROcardRouteEditPlugin_11", "bd-mpdm-formplugin", new Object[0]),
								queryNameMap.get("material"), queryNameMap.get("cardtype"),
								queryNameMap.get("customer"), queryNameMap.get("materialtype"),
								queryNameMap.get("cardnum")));
				this.getPageCache().put("flag", "1");
				this.getModel().setValue(propertyName, oldValue22);
				this.getPageCache().put("flag", "0");
				return;
			}

			// 区域的物料类别与新物料类别不一致时清空区域
			boolean clearFlag = true;
			DynamicObject materialtype = (null == cd.getNewValue()) ? null : (DynamicObject) cd.getNewValue();
			if (null != materialtype) {
				Long materialtypeId = materialtype.getLong("id");
				DynamicObject zone = (DynamicObject) this.getModel().getValue("zone");
				if (null != zone) {
					zone = BusinessDataServiceHelper
							.loadSingleFromCache(zone.getPkValue(), "mpdm_functionlocation", "materialtype");
					if (null != zone) {
						DynamicObject materialtypeInZone = zone.getDynamicObject("materialtype");
						if (null != materialtypeInZone) {
							Long modelmpdoneInZone = materialtypeInZone.getLong("id");
							if (modelmpdoneInZone.equals(materialtypeId)) {
								clearFlag = false;
							}
						}
					}
				}
			}
			if (clearFlag) {
				this.getPageCache().put("flag", "1");
				this.getModel().setValue("zone", null);
				this.getPageCache().put("flag", "0");
			}

			// Panel rows whose panel no longer matches the new material type filter are removed.
			dealPanelnumber();
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// With sequence rows and page rows present, selects the first page and the sequence row
		// linked to that page's key. The early returns also skip the vid copy and the cache
		// refresh below.
		int count = getModel().getEntryRowCount("entryentity");
		if (count > 0) {

			DynamicObjectCollection pageentityCol = getModel().getEntryEntity("pageentity");
			if (pageentityCol == null || pageentityCol.isEmpty()) {
				return;
			}

			// 默认选中页面工时的第一行
			EntryGrid pageentryGrid = getView().getControl("pageentity");
			pageentryGrid.selectRows(0, true);
			DynamicObject pageRow = (DynamicObject) pageentityCol.get(0);
			getView().getPageCache().put("pageIndex", "0");
			EntryGrid seqentryGrid = getView().getControl("entryentity");
			DynamicObjectCollection seqentityCol = getModel().getEntryEntity("entryentity");
			if (seqentityCol == null) {
				return;
			}

			for (int i = 0; i < seqentityCol.size(); i++) {

				DynamicObject seqrow = (DynamicObject) seqentityCol.get(i);
				if (pageRow.getPkValue().equals(seqrow.get("pageversionid"))) {
					// 选中工序行
					seqentryGrid.selectRows(i, true);
					break;
				}
			}
		}
		// vid mirrors each page row's primary key. showPageData, setPageHours and afterAddRow
		// match hidden operation versionid against vid, not against the key itself.
		int count2 = getModel().getEntryRowCount("pageentity");
		if (count2 > 0) {
			for (int i = 0; i < count2; i++) {
				DynamicObject dataEntity = (DynamicObject) getModel().getEntryRowEntity("pageentity", i);
				this.getModel().setValue("vid", dataEntity.getPkValue(), i);
			}
		}
		getModel().setEntryCurrentRowIndex("entryentity", 0);
		// showData only overwrites rows already present in the visible entry, so it is called only
		// when that entry has rows.
		count = getModel().getEntryRowCount("processentry1");
		if (count > 0) {
			showData(getModel(), 0);
		}
		putDatatoPageCache();
	}

	/**
	 * 只有无需校验的字段变化时，关闭不提示保存
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Lets the form close without a save prompt when the card was loaded from the database
		// with a nonzero key and every differing field is in cancleCheckChangeSet. Example: a diff
		// of {"modifytime","row3"} clears the changed state. New cards, or any other differing
		// field, leave the framework's changed state as it is.
		super.beforeClosed(e);
		long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
		boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
		String dirty = "0";
		if (pkValue != 0 && fromDatabase) {
			Set<String> diffFieldSet = SelectCardPhotoMain.getDataDiffField(this.getModel());
			for (String property : diffFieldSet) {
				if (!cancleCheckChangeSet.contains(property)) {
					dirty = "1";
					break;
				}
			}
		} else {
			dirty = "1";
		}
		if ("0".equals(dirty)) {
			this.getModel().setDataChanged(false);
		}
	}

	/**
	 * 行点击事件
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// Only clicks on the page grid act. With a selection, the first selected page drives the
		// sequence selection and the visible entry. With none, the visible entry is emptied.
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		IDataModel model = this.getModel();

		if (StringUtils.equals("pageentity", entryGrid.getKey())) {

			// 单据行发生变化，刷新整个页面
			if (entryGrid.getSelectRows() != null && entryGrid.getSelectRows().length > 0) {
				int seqSelectNum = entryGrid.getSelectRows()[0];
				reloadProcessData(seqSelectNum);
			} else {
				model.deleteEntryData("processentry1");
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void showData(IDataModel model, int selectRow) {
		// Overwrites the visible operation rows in place with data from the hidden rows whose
		// parent equals the selected sequence's processseq and whose versionid equals the key of
		// the page at selectRow. Rows are written from index 0 upward; no rows are added or
		// removed. The writes run with the model in init mode, so the grid is refreshed with
		// updateView at the end.
		DynamicObjectCollection pageentityCol = model.getEntryEntity("pageentity");
		if (pageentityCol == null) {
			return;
		}
		DynamicObject pageRow = (DynamicObject) pageentityCol.get(selectRow);
		int count = model.getEntryRowCount("processentry");
		// 找到工序行号，显示在右侧
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
		AbstractFormDataModel modelData = (AbstractFormDataModel) this.getModel();
		modelData.beginInit();
		int row = 0;
		// Precondition: the sequence grid has a selected row. An empty selection fails on the
		// array access.
		int seqSelectNum = entryGrid.getSelectRows()[0];
		int selectprocess1 = this.getModel().getEntryRowCount("processentry1");
		if (selectprocess1 > 0) {
			for (int i = 0; i < count; i++) {
				// 根据工序页面主键，将工序信息填入页面工序中
				if (model.getValue("processseq", seqSelectNum).equals(model.getValue("parent", i))) {
					Object value = model.getValue("versionid", i);
					if (pageRow.getPkValue().equals(value)) {
						if (model.getValue("processgroup", i) != null) {
							model.setValue("processgroup3",
									((DynamicObject) model.getValue("processgroup", i)).getPkValue(), row);
						} else {
							model.setValue("processgroup3", null, row);
						}

						if (model.getValue("professiona", i) != null) {
							model.setValue("professiona3",
									((DynamicObject) model.getValue("professiona", i)).getPkValue(), row);
						} else {
							model.setValue("professiona3", null, row);
						}

						if (model.getValue("workstation", i) != null) {
							model.setValue("workstation3",
									((DynamicObject) model.getValue("workstation", i)).getPkValue(), row);
						} else {
							model.setValue("workstation3", null, row);
						}

						model.setValue("standardhours3", model.getValue("standardhours", i), row);
						model.setValue("customhours3", model.getValue("customhours", i), row);
						model.setValue("pageseq3", model.getValue("pageseq1", i), row);
						model.setValue("versionid3", model.getValue("versionid", i), row);
						// row3 keeps the hidden row index, so a visible row can be traced back to
						// its source row.
						model.setValue("row3", i, row);
						row++;
					}
				}
			}
		}
		modelData.endInit();
		this.getView().updateView("processentry1");
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		// After save, submit or audit, the form is refreshed only on success. selectRow runs in
		// every case so the first page and its operations are shown again.
		String operateKey = e.getOperateKey();
		switch (operateKey) {
		case "save":
		case "submit":
			if (e.getOperationResult().isSuccess()) {
				this.getView().invokeOperation("refresh");
			}
			// 选中页面工时第一行，工序行中的所有数据也要带回显示
			selectRow();
			break;

		case "audit":
			if (e.getOperationResult().isSuccess()) {
				this.getView().invokeOperation("refresh");
			}
			// 选中页面工时第一行，工序行中的所有数据也要带回显示
			selectRow();
			break;
		// On success, opens the snapshot picker with action id "mpdm_photoselect", which
		// closedCallBack handles when it returns.
		case "viewphoto":
			if (e.getOperationResult().isSuccess()) {
				Object pkValue = this.getModel().getDataEntity().getPkValue();
				SelectCardPhotoMain.showPageLotMainfileList(this, this.getView(), pkValue,
						"mpdm_photoselect");
			}
			break;
		case "syncoverhaulscheme":
			if (e.getOperationResult().isSuccess()) {
				// Opens the sync form in a new main tab, passing this card's key as a one-element
				// list plus its creating organisation id.
				FormShowParameter parameter = new FormShowParameter();
				parameter.setFormId("mpdm_syncoverhaulscheme");
				parameter.setCustomParam("workcardids",
						Lists.newArrayList(this.getModel().getDataEntity().getPkValue()));
				parameter.setCustomParam("createorg", this.getModel().getDataEntity().get("createorg.id"));
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(parameter);
			}
			break;
		case "queryhistoryhour":
			if (e.getOperationResult().isSuccess()) {

				ReportShowParameter rsp = new ReportShowParameter();
				// 设置单据标识
				rsp.setFormId("mpdm_historyprojecthour");
				EntryGrid entryGrid = this.getView().getControl("pageentity");
				int[] selectRows = entryGrid.getSelectRows();
				// The report gets the pageseq of the first selected page, or of row 0 when none is
				// selected, and the card key. It opens as a 960 by 540 modal.
				int row = 0;
				if (selectRows.length > 0) {
					row = entryGrid.getSelectRows()[0];
				}
				Object value = getModel().getValue("pageseq", row);
				if (value != null) {
					String pageseq = value.toString();
					rsp.setCustomParam("workcardpageseq", pageseq);
				}
				rsp.setCustomParam("workcardid", getModel().getDataEntity().getPkValue());
				StyleCss css = new StyleCss();
				css.setWidth("960");
				css.setHeight("540");
				rsp.getOpenStyle().setInlineStyleCss(css);
				rsp.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(rsp);
			}
			break;
		case "copy":
			break;

		default:
			break;
		}

	}

	private void selectRow() {
		// 判断工序行中是否有值，如果有则选中页面工时第一行回显数据
		int selectprocess1 = this.getModel().getEntryRowCount("processentry1");
		if (selectprocess1 > 0) {
			EntryGrid entryGrid = this.getView().getControl("pageentity");
			int pageentity = getModel().getEntryRowCount("pageentity");
			if (pageentity > 0) {
				getModel().setEntryCurrentRowIndex("pageentity", 0);
				entryGrid.selectRows(0);
				reloadProcessData(0);
			}
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		// A copied card keeps the old page keys and sequence links. setCopyCardData gives the
		// pages new version ids and relinks sequences and operations.
		super.afterCopyData(e);
		setCopyCardData();
	}

	@Override
	public void tabSelected(TabSelectEvent arg0) {
		String tabKey = arg0.getTabKey();
		this.getView();
		switch (tabKey) {
		// Restores the last page recorded in pageIndex, falling back to row 0 when the value is
		// missing or 0. Example: "2" with three pages reselects row 2. reloadProcessData then
		// picks the sequence row linked to that page.
		case "pagehoursinfo":
			// 选中上次选中的页面工时，默认第一个
			int countpage = getModel().getEntryRowCount("pageentity");
			if (countpage > 0) {
				// 选中页面
				int select = 0;
				String pageIndex = this.getView().getPageCache().get("pageIndex");
				if (!StringUtils.isEmpty(pageIndex) && Integer.parseInt(pageIndex) > 0) {
					select = Integer.parseInt(pageIndex);
				}
				EntryGrid entryGrid = (EntryGrid) getView().getControl("pageentity");
				getModel().setEntryCurrentRowIndex("entryentity", select);
				entryGrid.selectRows(select);
				reloadProcessData(select);
			}
			break;
		// 防止跳页的时候弹出未保存提示框
		case "detailpage":
		case "activitypage":
			// Clearing the business-changed state stops the unsaved-changes prompt on these tab
			// switches. The case then falls through to default with no further effect.
			this.getModel().getDataEntity().getDataEntityState().setBizChanged(false);
		default:
			break;
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		// For a new page, the first page is numbered 1 and later ones get the previous row's
		// pageseq plus one. Example: previous "3" gives 4; a non-numeric previous value parses as
		// 0 and gives 1; a null previous value leaves the new number unset. Only the first added
		// row is handled.
		String entityName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		if ("pageentity".equals(entityName)) {
			// 页面信息中新增的值回填
			putDatatoPageCache();
			int rowCount = model.getEntryRowCount("pageentity");
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			RowDataEntity rowDataEntity = rowDataEntities[0];
			if (rowCount == 1) {
				model.setValue("pageseq", 1, rowDataEntity.getRowIndex());
			}
			if (rowCount > 1) {
				Object value = model.getValue("pageseq", rowDataEntity.getRowIndex() - 1);
				if (value != null) {
					model.setValue("pageseq", NumberUtils.toInt(value.toString()) + 1,
							rowDataEntity.getRowIndex());
				}
			}

			// 页面信息带出工卡编号
			model.setValue("workcardno", model.getValue("number"), rowDataEntity.getRowIndex());

			// 配置处理组织
			model.setValue("vorg", model.getValue("createorg"), rowDataEntity.getRowIndex());
			// 配置创建组织
			model.setValue("vcreateorg", model.getValue("createorg"), rowDataEntity.getRowIndex());
			// One id is drawn from the mpdm_processversion sequence and used both as the page key
			// and as vid, so operations and the sequence row can link to the page before it is
			// saved.
			ORM orm = ORM.create();
			// 生成页面信息版本ID
			long[] ids = orm.genLongIds("mpdm_processversion", 1);
			model.setValue("pageentity.id", ids[0], rowDataEntity.getRowIndex());
			model.setValue("vid", ids[0], rowDataEntity.getRowIndex());
			// 清空其他页面工时对应的工序行
			model.deleteEntryData("processentry1");
			// 自动在主页面关联生成对应版本号,如没生成主序列，新建主序列
			initEntryentityVersion(ids[0], true);

		} else if ("processentry".equals(entityName)) {
			// 添加行后，将其他隐藏字段中的数据，填入
			if (this.getPageCache().get("isbatchAdd") != null && "1".equals(this.getPageCache().get("isbatchAdd"))) {
				return;
			}
			EntryGrid entryGrid = (EntryGrid) view.getControl("pageentity");
			int[] selectRows = entryGrid.getSelectRows();
			// A new hidden operation takes the selected page, or row 0 when none is selected. It
			// gets that page's pageseq (default "1") and vid (0 when null), and parent is the
			// sequence number linked to that version.
			int row = 0;
			if (selectRows.length > 0) {
				row = entryGrid.getSelectRows()[0];
			}
			Object value = model.getValue("pageseq", row);
			String pageseq = "1";
			if (value != null) {
				pageseq = value.toString();
			}
			Object vid = model.getValue("vid", row);
			long versionid = 0;
			if (vid != null) {
				versionid = NumberUtils.toLong(vid.toString());
			}
			RowDataEntity[] rowDataEntities = e.getRowDataEntities();
			RowDataEntity rowDataEntity = rowDataEntities[0];
			model.setValue("pageseq1", pageseq, rowDataEntity.getRowIndex());
			model.setValue("versionid", versionid, rowDataEntity.getRowIndex());
			model.setValue("parent", WorkcardDataInfoUtils.getEntryProcessseq(model.getEntryEntity("entryentity"), versionid),
					rowDataEntity.getRowIndex());
			// 默认工序控制策略
			model.setValue("oprctrlstrategy", 1426881277977454592L, rowDataEntity.getRowIndex());
			// 默认加工类型
			model.setValue("machiningtype", "1001", rowDataEntity.getRowIndex());

			// Rebuilds the visible entry for the page, then refreshes the cached page-number list
			// so it includes the new hidden row.
			showPageData(model, row);
			// 页面信息中新增的值回填
			putDatatoPageCache();
		}

	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		String entityName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		// After a page is removed, the cached list is rebuilt and the visible entry cleared. If
		// pages remain, the first one is selected and its operations are shown.
		if ("pageentity".equals(entityName)) {
			// 页面信息中的值回填
			putDatatoPageCache();
			// 页面工时删除对应的工序行也要删除选中
			model.deleteEntryData("processentry1");
			// 选中第一行
			int pageentity = getModel().getEntryRowCount("pageentity");
			if (pageentity > 0) {
				EntryGrid entryGrid = (EntryGrid) getView().getControl("pageentity");
				getModel().setEntryCurrentRowIndex("pageentity", 0);
				entryGrid.selectRows(0);
				reloadProcessData(0);
			}

		} else if ("processentry".equals(entityName)) {
			// 删除行后，重新显示对应页面工序行集合
			// 汇总 页面标准工时
			setPageHours(model, "standardhours", "pagesumhours");
			setPageHours(model, "customhours", "customesumhours");
			EntryGrid entryGrid = (EntryGrid) this.getControl("pageentity");
			int pageSelectNum = 0;
			if (entryGrid.getSelectRows().length <= 0) {
				return;
			} else {
				pageSelectNum = entryGrid.getSelectRows()[0];
			}
			// 填充页面工时中某一个数据
			putDatatoPageCache();
			showData(model, pageSelectNum);
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		// Before pages are deleted, every sequence row linked to each selected saved page is
		// removed through deleteentry_seq. Pages whose key is null or 0 have no sequence row to
		// remove and are skipped.
		super.beforeDeleteRow(e);
		String entityName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		if ("pageentity".equals(entityName)) {
			EntryGrid entryGrid = (EntryGrid) this.getControl("pageentity");
			// 选中行
			int[] selectrows = entryGrid.getSelectRows();
			if (selectrows == null || selectrows.length < 1) {
				return;
			}
			// 选中行
			for (int i = 0; i < selectrows.length; i++) {
				final DynamicObject entry = (DynamicObject) getModel()
						.getEntryRowEntity("pageentity", entryGrid.getSelectRows()[i]);
				// 获取版本id
				Object pageversionid = entry.getPkValue();
				if (pageversionid == null || "0".equals(pageversionid.toString())) {
					// 新增数据
				} else {
					initEntryentityVersion((Long) pageversionid, false);
				}
			}
		}

	}

	/**
	 * 将工序行的页面序号拼接后存入页面缓存
	 */
	private void putDatatoPageCache() {
		// Joins pageseq1 of every hidden row, in row order, with commas. An empty value becomes
		// "-1" so positions stay aligned with row indices, since split(",") drops trailing empty
		// strings. Example: "1", "", "2" gives "1,-1,2"; no rows gives "".
		IDataModel model = this.getModel();
		StringBuilder parentString = new StringBuilder();
		String pageseq = "";
		int rowCount = model.getEntryRowCount("processentry");
		for (int i = 0; i < rowCount; i++) {
			pageseq = model.getValue("pageseq1", i).toString();
			// 空值用-1占位
			if ("".equals(pageseq)) {
				pageseq = "-1";
			}
			// 将页面序号存入缓存
			if (i == rowCount - 1) {
				parentString.append(pageseq);
			} else {
				parentString.append(pageseq);
				parentString.append(',');
			}
		}
		this.getPageCache().put("operationpageseqString", parentString.toString());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		int rowCount = 0;
		// Each case checks a precondition for an operation and cancels it with a tip when it
		// fails.
		switch (operateKey) {
		// 判断单据体页面工时下是否有工序存在，如果有工序，提示不允许删除
		case "deleteentry_page":
			// Deleting a page is refused while any hidden operation's versionid equals the key of
			// the first selected page. With no selection the operation goes ahead.
			EntryGrid entryGrid = (EntryGrid) view.getControl("pageentity");
			if (entryGrid.getSelectRows() == null || entryGrid.getSelectRows().length <= 0) {
				// 避免空指针异常
			} else {
				DynamicObject entryRowEntity = (DynamicObject) model.getEntryRowEntity("pageentity",
						entryGrid.getSelectRows()[0]);
				Long pageid = (Long) entryRowEntity.getPkValue();
				StringBuilder error = new StringBuilder();
				rowCount = model.getEntryRowCount("processentry");
				for (int i = 0; i < rowCount; i++) {

					if (pageid != null && pageid.equals(model.getValue("versionid", i))) {
						error.append(ResManager.loadKDString("该页面工时下存在工序,不允许删除。",
								"WorkCardMROcardRouteEditPlugin_6", "bd-mpdm-formplugin", new Object[0]));
						break;
					}

				}
				if (error.length() != 0) {
					view.showTipNotification(error.toString());
					args.setCancel(true);
					return;
				}
			}
			break;
		case "save":
		case "submit":
			// A card without mroid, or with mroid 0, gets one drawn from the mpdm_mrocardroute id
			// sequence before saving.
			Object pkid = this.getModel().getValue("mroid");
			if (pkid == null || pkid.toString().equals("0")) {
				ORM orm = ORM.create();
				long[] ids = orm.genLongIds("mpdm_mrocardroute", 1);
				this.getModel().setValue("mroid", ids[0]);
			}
			long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
			boolean fromDatabase = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
			String dirty = "0";
			String checkdirty = "0";
			// For a card loaded from the database, cardversionchange reports whether cardversion
			// differs. dirty becomes "1" when any differing field is outside cancleCheckChangeSet.
			// checkdirty becomes "1" when a key field differs on a referenced card. Example: diff
			// {"modifytime","material"} on a referenced card sets both and cancels; if the card is
			// not referenced it saves with ischangedata "1".
			if (pkValue != 0 && fromDatabase) {
				boolean refrenced = BaseDataRefrenceHelper.isRefrenced("mpdm_mrocardroute", pkValue);
				Set<String> diffFieldSet = SelectCardPhotoMain.getDataDiffField(this.getModel());
				logger.info("diffFieldSet-------" + diffFieldSet);
				logger.info("diffFieldSet---refrenced----" + refrenced);
				if (diffFieldSet.contains("cardversion")) {
					operate.getOption().setVariableValue("cardversionchange", "1");
				} else {
					operate.getOption().setVariableValue("cardversionchange", "0");
				}
				for (String property : diffFieldSet) {
					if (!cancleCheckChangeSet.contains(property)) {
						dirty = "1";
					}
					if (checkChangeSet.contains(property) && refrenced) {
						checkdirty = "1";
						break;
					}
				}
			} else {
				// A new card is always treated as changed, with a changed version.
				dirty = "1";
				operate.getOption().setVariableValue("cardversionchange", "1");
			}
			if ("1".equals(checkdirty)) {
				Set<String> fieldSet = Sets.newHashSet("material", "cardtype", "customer",
						"cardnum", "materialtype");
				Map<String, String> queryNameMap = QueryNameByEntityUtils.queryNameMap(fieldSet,
						"mpdm_mrocardroute");
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("工卡被引用，不能修改“%1$s”、“%2$s”、“%3$s”、“%4$s”、“%5$s”。",
								"WorkCardMROcardRouteEditPlugin_11", "bd-mpdm-formplugin", new Object[0]),
								queryNameMap.get("material"), queryNameMap.get("cardtype"),
								queryNameMap.get("customer"), queryNameMap.get("materialtype"),
								queryNameMap.get("cardnum")));
				args.setCancel(true);
			}
			// ischangedata tells the save and submit operation whether the card counts as changed.
			operate.getOption().setVariableValue("ischangedata", dirty);
			break;
		// 新增的时候需要选中一行页面工时
		case "donothing_addnew":
			// Adding or inserting an operation needs a selected page, because afterAddRow takes
			// that page's number and version for the new row.
			EntryGrid entryGrid1 = (EntryGrid) view.getControl("pageentity");
			if (entryGrid1.getSelectRows() != null && entryGrid1.getSelectRows().length > 0) {
			} else {
				String errorString = ResManager.loadKDString("请先选中一行页面工时信息分录。",
						"WorkCardMROcardRouteEditPlugin_7", "bd-mpdm-formplugin", new Object[0]);
				view.showTipNotification(errorString);
				args.setCancel(true);
				return;
			}
			break;
		// 插入的时候需要选中一行页面工时
		case "donothing_insert":
			EntryGrid entryGrid2 = (EntryGrid) view.getControl("pageentity");
			if (entryGrid2.getSelectRows() != null && entryGrid2.getSelectRows().length > 0) {
			} else {
				String errorString = ResManager.loadKDString("请先选中一行页面工时信息分录。",
						"WorkCardMROcardRouteEditPlugin_7", "bd-mpdm-formplugin", new Object[0]);
				view.showTipNotification(errorString);
				args.setCancel(true);
				return;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * 数据填充
	 */
	public void showPageData(IDataModel model, int selectRow) {
		// 清空工序行
		model.deleteEntryData("processentry1");
		// Rebuilds the visible entry from scratch. It collects the hidden rows whose parent
		// matches the selected sequence's processseq and whose versionid equals vid of the page at
		// selectRow, then creates them in one batch. Unlike showData it adds rows and copies the
		// organisation, work centre, workshop, operation and strategy keys as well. Precondition:
		// the sequence grid has a selected row. A null vid yields no rows.
		int count = model.getEntryRowCount("processentry");
		// 找到工序行号，显示在右侧
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
		AbstractFormDataModel modelData = (AbstractFormDataModel) this.getModel();
		modelData.beginInit();
		TableValueSetter vs = new TableValueSetter();
		int row = 0;
		int seqSelectNum = entryGrid.getSelectRows()[0];
		for (int i = 0; i < count; i++) {
			// 根据工序页面主键，将工序信息填入页面工序中
			if (model.getValue("processseq", seqSelectNum).equals(model.getValue("parent", i))) {
				Object value = model.getValue("vid", selectRow);
				if (value != null && value.equals(model.getValue("versionid", i))) {
					vs.set("parent3", model.getValue("parent", i), row);
					vs.set("operationno3", model.getValue("operationno", i), row);
					vs.set("operationdesc3", model.getValue("operationdesc", i), row);

					if (model.getValue("productionorg", i) != null) {
						vs.set("productionorg3",
								((DynamicObject) model.getValue("productionorg", i)).getPkValue(), row);
					} else {
						vs.set("productionorg3", null, row);
					}

					if (model.getValue("workcenter", i) != null) {
						vs.set("workcenter3",
								((DynamicObject) model.getValue("workcenter", i)).getPkValue(), row);
					} else {
						vs.set("workcenter3", null, row);
					}

					if (model.getValue("productionworkshop", i) != null) {
						vs.set("productionworkshop3",
								((DynamicObject) model.getValue("productionworkshop", i)).getPkValue(), row);
					} else {
						vs.set("productionworkshop3", null, row);
					}

					if (model.getValue("operation", i) != null) {
						vs.set("operation3",
								((DynamicObject) model.getValue("operation", i)).getPkValue(), row);
					} else {
						vs.set("operation3", null, row);
					}

					if (model.getValue("oprctrlstrategy", i) != null) {
						vs.set("oprctrlstrategy3",
								((DynamicObject) model.getValue("oprctrlstrategy", i)).getPkValue(), row);
					} else {
						vs.set("oprctrlstrategy3", null, row);
					}

					vs.set("machiningtype3", model.getValue("machiningtype", i), row);
					vs.set("remark1", model.getValue("remark", i), row);
					vs.set("row3", i, row);
					vs.set("checktype3", model.getValue("checktype", i), row);
					vs.set("firstcheck3", model.getValue("firstcheck", i), row);

					if (model.getValue("processgroup", i) != null) {
						vs.set("processgroup3",
								((DynamicObject) model.getValue("processgroup", i)).getPkValue(), row);
					} else {
						vs.set("processgroup3", null, row);
					}

					if (model.getValue("professiona", i) != null) {
						vs.set("professiona3",
								((DynamicObject) model.getValue("professiona", i)).getPkValue(), row);
					} else {
						vs.set("professiona3", null, row);
					}

					vs.set("standardhours3", model.getValue("standardhours", i), row);
					vs.set("customhours3", model.getValue("customhours", i), row);
					vs.set("pageseq3", model.getValue("pageseq1", i), row);
					vs.set("versionid3", model.getValue("versionid", i), row);
					row++;
				}

			}

		}

		modelData.batchCreateNewEntryRow("processentry1", vs);
		modelData.endInit();
		// 刷新工序行
		this.getView().updateView("processentry1");
	}

	/**
	 * 校验页面序号为正整数，且处于前后页面序号之间
	 */
	private boolean checkPageseq(ChangeData[] changeArr) {
		// Accepts a new page number only if it is non-blank, made only of digits, and strictly
		// between the nearest set number above it and the first set number below it. A bound of 0
		// means that side is open. Example: pages 1, 3, 5 with the middle edited to 4 passes,
		// while 5 fails against the upper bound. A failure shows a tip, writes the old value back,
		// and makes the result false.
		boolean ischange = true;
		String pageSeqTip = QueryNameByEntityUtils.queryNameAndEntry("pageseq", "mpdm_mrocardroute");
		for (int i = 0; i < changeArr.length; i++) {
			ChangeData changedata = changeArr[i];
			// 旧值
			final Object oldValue = changedata.getOldValue();
			if (null != changedata.getNewValue() && StringUtils.isNotBlank(changedata.getNewValue().toString())) {

				if (isNumeric(changedata.getNewValue().toString())) {
				} else {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”不为正整数。",
							"WorkCardMROcardRouteEditPlugin_12", "bd-mpdm-formplugin", new Object[0]), pageSeqTip));
					this.getModel().setValue("pageseq", oldValue, changedata.getRowIndex());
					ischange = false;
				}

				int newValue = NumberUtils.toInt(changedata.getNewValue().toString());
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("pageentity");

				// min ends as the last non-blank pageseq before the changed row. max is the first
				// non-blank one after it. The changed row itself is skipped.
				int min = 0;
				int max = 0;
				for (int j = 0; j < entryEntity.size(); j++) {
					final Object oprno4 = entryEntity.get(j).get("pageseq");

					if (null != oprno4 && StringUtils.isNotBlank(oprno4.toString()) && j < changedata.getRowIndex()) {
						min = NumberUtils.toInt(oprno4.toString());
					} else if (null != oprno4 && StringUtils.isNotBlank(oprno4.toString())
							&& j > changedata.getRowIndex()) {
						max = NumberUtils.toInt(oprno4.toString());
						break;
					}
				}

				if (min != 0 && newValue <= min) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s必须大于%2$s",
							"WorkCardMROcardRouteEditPlugin_13", "bd-mpdm-formplugin", new Object[0]), pageSeqTip,
							min));
					this.getModel().setValue("pageseq", oldValue, changedata.getRowIndex());
					ischange = false;
				} else if (max != 0 && newValue >= max) {
					this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s必须小于%2$s",
							"WorkCardMROcardRouteEditPlugin_14", "bd-mpdm-formplugin", new Object[0]), pageSeqTip,
							max));
					this.getModel().setValue("pageseq", oldValue, changedata.getRowIndex());
					ischange = false;
				}

			} else {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”不为正整数。",
						"WorkCardMROcardRouteEditPlugin_12", "bd-mpdm-formplugin", new Object[0]), pageSeqTip));
				this.getModel().setValue("pageseq", oldValue, changedata.getRowIndex());
				ischange = false;
			}
		}
		return ischange;
	}

	/**
	 * Returns true only when every character is a digit, so signs, spaces and decimal points fail.
	 * An empty string returns true, which is why the caller checks for blank first.
	 */
	private boolean isNumeric(String str) {
		int i = str.length();
		while (--i >= 0) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 工序行关联页面
	 */
	private void initEntryentityVersion(Long versionID, boolean isadd) {
		// With isadd, links the version to the first sequence row that has no version yet. That
		// row is named the main sequence, given type "A", and numbered with its row index plus
		// one. If every row is taken, newentry_seq adds a row and the method calls itself again.
		// Example: two linked rows lead to a third row numbered 3. Without isadd, each row linked
		// to the version is selected and deleted through deleteentry_seq.
		IDataModel model = this.getModel();
		int count = getModel().getEntryRowCount("entryentity");
		boolean isfind = false;
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
		for (int i = 0; i < count; i++) {
			// 获取版本id
			Object pageversionid = model.getValue("pageversionid", i);
			if (isadd) {
				// 主序列
				if (pageversionid == null || "0".equals(pageversionid.toString())) {
					model.setValue("processseqname", ResManager.loadKDString("主序列",
							"WorkCardMROcardRouteEditPlugin_5", "bd-mpdm-formplugin", new Object[0]), i);
					model.setValue("pageversionid", versionID, i);
					model.setValue("processseqtype", "A", i);
					model.setValue("processseq", i + 1, i);
					isfind = true;
					break;
				}
			} else {
				if (pageversionid != null && pageversionid.toString().equals(versionID.toString())) {
					entryGrid.selectRows(i);
					this.getView().invokeOperation("deleteentry_seq");
				}
			}
		}
		// The recursion ends only once newentry_seq has added a row whose pageversionid is empty
		// or 0.
		if (isadd && !isfind) {
			// 新增工序序列
			getView().invokeOperation("newentry_seq");
			// 再次调用方法
			initEntryentityVersion(versionID, isadd);
		}

	}

	/**
	 * 页面工时选中行时，刷新整个页面
	 */
	private void reloadProcessData(int seqSelectNum) {
		// Selects and clicks the sequence row linked to the page's key, refills the visible entry
		// for that page, and records the page index so tabSelected can restore it. If no sequence
		// row matches, the current sequence selection is used.
		DynamicObjectCollection pageentityCol = getModel().getEntryEntity("pageentity");
		DynamicObject pageRow = (DynamicObject) pageentityCol.get(seqSelectNum);
		EntryGrid seqentryGrid = getView().getControl("entryentity");
		DynamicObjectCollection seqentityCol = getModel().getEntryEntity("entryentity");
		if (seqentityCol == null) {
			return;
		}
		for (int i = 0; i < seqentityCol.size(); i++) {
			DynamicObject seqrow = (DynamicObject) seqentityCol.get(i);
			if (pageRow.getPkValue().equals(seqrow.get("pageversionid"))) {
				// 选中工序行
				getModel().setEntryCurrentRowIndex("entryentity", i);
				seqentryGrid.selectRows(new int[] { i }, 1);
				seqentryGrid.entryRowClick(i);
				break;
			}
		}

		// 填充页面工时中某一个数据
		showData(getModel(), seqSelectNum);
		this.getView().getPageCache().put("pageIndex", String.valueOf(seqSelectNum));
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// 获取事件源(控件主键)
		Control con = (Control) evt.getSource();
		String source = con.getKey();
		if ("zone".equals(source) || "mulzone".equals(source)) {
			QFilter qf = new QFilter("enable", "=", "1");
			// 状态为已审核
			qf.and(new QFilter("status", "=", "C"));

			DynamicObject materialtype = (DynamicObject) getModel().getValue("materialtype");
			// 按物料类别过滤
			if (materialtype == null) {
				qf.and(new QFilter("materialtype", "=", 0L).or("materialtype", "is null", null));
			} else {
				Object materialtypeid = materialtype.getPkValue();
				qf.and(new QFilter("materialtype", "=", materialtypeid));
			}

			if ("mulzone".equals(source)) {
				DynamicObject zone = (DynamicObject) getModel().getValue("zone");
				if (null != zone) {
					long id = zone.getLong("id");
					qf.and(new QFilter("id", "!=", id));
				}
			}

			// 追加列表过滤条件
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			listShowParameter.getListFilterParameter().getQFilters().add(qf);
		}

		// Referenced work cards may have an unset material type or the card's own type. This is
		// looser than the zone rule, which excludes unset types when the card has one.
		if ("refwordcard".equals(source)) {
			QFilter qf = new QFilter("enable", "=", "1");
			// 状态为已审核
			qf.and(new QFilter("status", "=", "C"));
			DynamicObject materialtype = (DynamicObject) getModel().getValue("materialtype");
			// 物料类别为空或与工卡物料类别相同
			QFilter tempQf = new QFilter("materialtype", "=", 0L).or("materialtype", "is null",
					null);
			if (materialtype != null) {
				Object materialtypeid = materialtype.getPkValue();
				tempQf.or("materialtype", "=", materialtypeid);
			}
			qf.and(tempQf);

			// 追加列表过滤条件
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			listShowParameter.getListFilterParameter().getQFilters().add(qf);
		}

		if ("mulworkarea".equals(source)) {
			QFilter qf = new QFilter("enable", "=", "1");
			// Excludes the single work area already chosen from the multi work-area lookup.
			DynamicObject workarea = (DynamicObject) getModel().getValue("workarea");
			// 排除已选工区
			if (null != workarea) {
				long id = workarea.getLong("id");
				qf.and(new QFilter("id", "!=", id));
			}
			// 追加列表过滤条件
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			listShowParameter.getListFilterParameter().getQFilters().add(qf);
		}

		if ("panelnumber".equals(source)) {
			QFilter qf = this.getPanelnumberFilter();
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			listShowParameter.getListFilterParameter().getQFilters().add(qf);
		}

		// Group lookup shows its list through the mpdm_workcateg_lay form.
		if ("group".equals(source)) {
			ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
			listShowParameter.setBillFormId("mpdm_workcateg_lay");
		}
	}

	/**
	 * 当标准工时和自定义工时有变化时，自动更新页面工时
	 */
	private void setPageHours(IDataModel model, String field, String sumField) {
		// Sums the given field over hidden rows whose parent matches the selected sequence's
		// processseq and whose versionid equals the selected page's vid. The total goes into
		// sumField on that page, or on row 0 when none is selected. Custom hours also set
		// calsumhours to the same total. Example: matching values 1.5 and 2 store 3.5.
		// Precondition: the sequence grid has a selected row.
		int rowCount = model.getEntryRowCount("processentry");
		BigDecimal totalhours = BigDecimal.ZERO;
		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
		int seqSelectNum = entryGrid.getSelectRows()[0];
		EntryGrid entryGrid2 = (EntryGrid) this.getControl("pageentity");
		int pageSelectNum = 0;
		if (entryGrid2.getSelectRows().length > 0) {
			pageSelectNum = entryGrid2.getSelectRows()[0];
		}
		for (int i = 0; i < rowCount; i++) {
			if (model.getValue("processseq", seqSelectNum).equals(model.getValue("parent", i))
					&& model.getValue("vid", pageSelectNum).equals(model.getValue("versionid", i))) {
				BigDecimal value = (BigDecimal) this.getModel().getValue(field, i);
				totalhours = totalhours.add(value);
			}
		}

		this.getModel().setValue(sumField, totalhours, pageSelectNum);
		// 可计算汇总字段和自定义汇总字段都要赋值
		if ("customhours".equals(field)) {
			this.getModel().setValue("calsumhours", totalhours, pageSelectNum);
		}
	}

	/**
	 * 复制卡片后设置版本号、序列号信息
	 */
	private void setCopyCardData() {
		// Gives each copied page a new version id, empties the sequence entry, and creates one
		// main sequence per page. It also maps each page number to its new id. If two pages share
		// a number, the later page's id wins.
		IDataModel model = this.getModel();
		ORM orm = ORM.create();

		DynamicObjectCollection pageentity = model.getEntryEntity("pageentity");
		if (pageentity == null || pageentity.isEmpty()) {
			return;
		}

		// 设置页面信息版本号
		long[] ids = orm.genLongIds("mpdm_processversion", pageentity.size());
		int pindex = 0;
		Map<String, Long> pageMap = new HashMap<>(pageentity.size());
		model.deleteEntryData("entryentity");
		for (DynamicObject pagerow : pageentity) {
			// seq is 1-based, so subtracting one gives the row index.
			int index = pagerow.getInt("seq") - 1;
			model.setValue("pageentity.id", ids[pindex], index);
			String pageseq = (String) model.getValue("pageseq", index);
			// 新建主序列
			initEntryentityVersion(ids[pindex], true);
			pageMap.put(pageseq, ids[pindex]);
			pindex++;
		}

		DynamicObjectCollection processentry = model.getEntryEntity("processentry");
		if (processentry == null || processentry.isEmpty()) {
			return;
		}

		Map<Long, BigDecimal> pagehourmap = new HashMap<>(pageentity.size());
		Map<Long, BigDecimal> pagehourmap2 = new HashMap<>(pageentity.size());
		// 设置工序信息
		DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
		Long previd = 0L;
		int preindex = 0;
		// Hidden rows whose pageseq1 maps to a new id get that versionid and its sequence number.
		// operationno is renumbered 10, 20, 30 and restarts whenever the page differs from the
		// previous row's page. Example: pages A, A, B, A give 10, 20, 10, 10. Hours are
		// accumulated per version id.
		for (DynamicObject processrow : processentry) {
			String pageseq1 = processrow.getString("pageseq1");
			BigDecimal standardhours = processrow.getBigDecimal("standardhours");
			BigDecimal customhours = processrow.getBigDecimal("customhours");

			Long vid = pageMap.get(pageseq1);
			int index = processrow.getInt("seq") - 1;
			if (vid != null && vid > 0) {

				if (preindex == 0) {
					previd = vid;
				}
				// 页面不同，则序号从头开始
				if (!previd.equals(vid)) {
					preindex = 0;
					// 重新赋值
					previd = vid;
				}

				model.setValue("versionid", vid, index);
				String entryProcessseq = WorkcardDataInfoUtils.getEntryProcessseq(entryentity, vid);
				model.setValue("parent", entryProcessseq, index);
				// 设置工序
				model.setValue("operationno", (preindex + 1) * 10, index);

				WorkcardDataInfoUtils.getPageHour(pagehourmap, vid, standardhours);
				WorkcardDataInfoUtils.getPageHour(pagehourmap2, vid, customhours);
				preindex++;
			}

		}

		// When no operation matched a page, the page totals are left as copied.
		if (pagehourmap.isEmpty()) {
			return;
		}

		// 设置页面工时
		for (DynamicObject pagerow : pageentity) {
			int index = pagerow.getInt("seq") - 1;
			Long pkValue = (Long) pagerow.getPkValue();
			BigDecimal pagesumhours = pagehourmap.get(pkValue);
			BigDecimal customesumhours = pagehourmap2.get(pkValue);
			// Looks up totals by each page row's key. Pages without operations get zero, and
			// calsumhours is set equal to the custom total.
			model.setValue("pagesumhours", pagesumhours == null ? BigDecimal.ZERO : pagesumhours, index);
			model.setValue("customesumhours", customesumhours == null ? BigDecimal.ZERO : customesumhours,
					index);
			// 计算工时与自定义工时汇总一致
			model.setValue("calsumhours", customesumhours == null ? BigDecimal.ZERO : customesumhours, index);
		}
	}

	private void dealPanelnumber() {
		// Removes panel rows whose panel is not among the panel definitions that match the current
		// filter. Rows without a panel are kept. Indices are collected in ascending order and
		// deleted in one call, so earlier deletions cannot shift later indices.
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity1");
		List<Integer> rowIndexList = new ArrayList<>(8);
		// 删除不符合过滤条件的面板号行
		if (entryEntity != null) {
			QFilter qf = getPanelnumberFilter();
			Map<Object, DynamicObject> paneldef = BusinessDataServiceHelper.loadFromCache("mpdm_paneldef",
					new QFilter[] { qf });
			for (int i = 0; i < entryEntity.size(); i++) {
				DynamicObject row = (DynamicObject) entryEntity.get(i);
				DynamicObject panelnumber = row.getDynamicObject("panelnumber");
				if (panelnumber != null && !paneldef.containsKey(panelnumber.getPkValue())) {
					rowIndexList.add(i);
				}
			}
		}

		if (!rowIndexList.isEmpty()) {
			int[] array = rowIndexList.stream().mapToInt(Integer::valueOf).toArray();
			getModel().deleteEntryRows("entryentity1", array);
		}
	}

	private QFilter getPanelnumberFilter() {
		// Enabled panels whose material type is unset (0 or null) or equal to the card's material
		// type.
		QFilter qf = new QFilter("enable", "=", "1");
		DynamicObject zone = (DynamicObject) getModel().getValue("zone");

		// 物料类别为空或与工卡物料类别相同
		DynamicObject materialtype = (DynamicObject) getModel().getValue("materialtype");
		QFilter tempQf = new QFilter("materialtype", "=", 0L).or("materialtype", "is null", null);
		if (materialtype != null) {
			Object materialtypeid = materialtype.getPkValue();
			tempQf.or("materialtype", "=", materialtypeid);
		}
		qf.and(tempQf);
		return qf;
	}

}

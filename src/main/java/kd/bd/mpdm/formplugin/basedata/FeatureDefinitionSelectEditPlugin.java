/*
 * Lets the user pick or edit the value rows of a feature (value, name, id) in an entry grid and
 * returns the chosen rows to the parent form. On load, afterBindData reads the custom form
 * parameters, configures the value editor for the feature type in edit mode, fills the grid from
 * the "list" parameter and highlights rows from "selectData" or a preset count. While editing,
 * propertyChanged keeps values unique without regard to case and keeps one blank row at the end of
 * the grid. Pressing OK sends the selected rows, formatted as decimals for type "B", together with
 * the feature key back to the parent and closes the form. The fields are reloaded from the form
 * parameters by loadParams at the start of each entry point, and the feature type and scale pass
 * from load to OK through the page cache.
 */
package kd.bd.mpdm.formplugin.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 特征属性值赋值可编辑插件
 */
public class FeatureDefinitionSelectEditPlugin extends AbstractFormPlugin {

	/**
	 * Set from the "isedit" parameter; when true the grid is editable, the value editor is
	 * configured, and rows passed as already selected are merged into the grid.
	 */
	private Boolean isEdit = false;
	/**
	 * Set from "isallowmulvalue" and pushed to the grid metadata as "ismul" in bindValueData.
	 */
	private Boolean isAllowMulValue = false;
	/**
	 * Set from "selectrowcount"; on OK it caps how many rows may be selected, and on first load
	 * without selectData it is how many leading rows get highlighted; 0 means no cap and no
	 * preselection.
	 */
	private int selectRowCount = 0;

	private final static String ENTRY_ENTITY = "entryentity";
	private final static String ENTRY_VALUE = "entryvalue";
	private final static String ENTRY_VALUE_NAME = "entryvaluename";
	private final static String ENTRY_ID = "entryid";

	/**
	 * Set from "featurepkvalue" and echoed back to the parent on OK; it stays 0 when the parameter
	 * is missing or is not a Long.
	 */
	private Long featureDefPK = 0L;

	@Override
	public void registerListener(EventObject e) {
		// Only "btnok" has handling in click; a click on "btncancel" just reloads the parameters.
		this.addClickListeners("btncancel", "btnok");
	}

	/**
	 * Reads the custom parameters, reloads the fields, sets up the editor when editing, then
	 * writes and highlights the rows; the editor setup runs before binding so the rows show with
	 * the configured editor.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();
		Object listData = param.get("list");
		Object selectData = param.get("selectData");
		// 每次打开按本次参数取值，未传的参数不沿用上一个调用方的值
		this.loadParams();
		List<Map<String, Object>> paramListData = null;
		List<Map<String, Object>> selectDataList = null;
		// Unchecked casts: callers must pass lists of maps keyed by entryvalue, entryvaluename,
		// entryid and entryauxvalueid.
		if (listData != null) {
			paramListData = (List<Map<String, Object>>) listData;
		}
		if (selectData != null) {
			selectDataList = (List<Map<String, Object>>) selectData;
		}
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		// 控制值的录入形式
		if (this.isEdit) {
			this.controlValueInput(view, model, param);
		}

		// 绑定数据
		this.bindValueData(view, model, paramListData, selectDataList);
	}

	/**
	 * Type "A" gets a text editor and type "B" a numeric one; any other type only shows the name
	 * column. The type and length go into the page cache only when present with the expected Java
	 * type, and click and getManualData read them back later.
	 */
	private void controlValueInput(IFormView view, IDataModel model, Map<String, Object> param) {
		if (view == null || model == null || param == null) {
			return;
		}
		Object featureTypeObj = param.get("featuretype");
		Object isAllowNegativeObj = param.get("isallownegative");
		Object lenObj = param.get("len");
		String featureType = "";
		boolean isAllowNegative = false;
		int len = 0;
		if (featureTypeObj instanceof String) {
			featureType = String.valueOf(featureTypeObj);
			this.getView().getPageCache().put("featurevaluetype", featureType);
		}
		if (isAllowNegativeObj instanceof Boolean) {
			isAllowNegative = (Boolean) isAllowNegativeObj;
		}
		if (lenObj instanceof Integer) {
			len = (Integer) lenObj;
			this.getView().getPageCache().put("scale", len + "");
		}
		TextEdit entryvalueTextEdit = this.getView().getControl(ENTRY_VALUE);
		EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);

		switch (featureType) {
		case "A":
			view.setVisible(true, ENTRY_VALUE_NAME);
			Map<String, Object> data = new HashMap<>();
			// Length is kept in 1..1000: len 0 or 1500 gives a max length of 1000, and len 200
			// gives 200.
			if (len <= 0 || len > 1000) {
				data.put("maxlength", 1000);
			} else {
				data.put("maxlength", len);
			}
			data.put("type", "text");
			entryGrid.setColumnProperty("entryvalue", "editor", data);

			view.updateView(ENTRY_ENTITY);
			break;
		case "B":
			view.setVisible(true, ENTRY_VALUE);
			view.setVisible(false, ENTRY_VALUE_NAME);
			setTextTranDecimal(entryGrid, len, isAllowNegative);
			view.updateView(ENTRY_ENTITY);

			break;
		default:
			view.setVisible(true, ENTRY_VALUE_NAME);
			break;
		}
	}

	/**
	 * 数字文本框
	 * 
	 * @param entryGrid
	 * @param scale
	 * @param isAllowNegative
	 */
	private void setTextTranDecimal(EntryGrid entryGrid, int scale, boolean isAllowNegative) {
		if (entryGrid == null) {
			return;
		}
		Map<String, Object> decimalParam = new HashMap<>();
		decimalParam.put("pc", 23);

		if (scale >= 0 && scale <= 10) {
			decimalParam.put("sc", scale);
		} else {
			decimalParam.put("sc", 10);
		}

		decimalParam.put("type", "number");
		decimalParam.put("nt", "decimal");
		decimalParam.put("zs", true);

		// Without negative permission both lower-bound keys are set to 0 so the editor rejects
		// values below zero.
		if (!isAllowNegative) {
			decimalParam.put("minm", 0);
			decimalParam.put("min", 0);
		}
		entryGrid.setColumnProperty("entryvalue", "editor", decimalParam);
	}

	/**
	 * Both branches write the same rows and differ only in whether the grid is enabled; it is
	 * read-only only when not editing and a list was given, so a null list outside edit mode still
	 * leaves it enabled.
	 */
	private void bindValueData(IFormView view, IDataModel model, List<Map<String, Object>> paramListData,
			List<Map<String, Object>> selectDataList) {
		if (view == null || model == null) {
			return;
		}
		DynamicObjectCollection entryEntity = model.getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
		// 编辑时需要用到，后续判断是否有修改值
		if (!this.isEdit && paramListData != null) {
			this.getView().setEnable(Boolean.valueOf(false), new String[] { "entryentity" });
			this.writeEntryData(entryEntity, paramListData);
		} else {
			this.getView().setEnable(Boolean.valueOf(true), new String[] { "entryentity" });
			this.writeEntryData(entryEntity, paramListData);
		}
		Map<String, Object> ismul = new HashMap<>();
		ismul.put("ismul", this.isAllowMulValue);
		this.getView().updateControlMetadata("entryentity", ismul);

		// The rows were written straight into the data collection, so the cache update and view
		// refresh are needed for the grid to show them.
		model.updateCache();
		view.updateView("entryentity");
		// Outside edit mode: with selectData and no row count, rows are highlighted by id; with
		// selectData and a count, nothing is highlighted; without selectData, the first
		// selectRowCount rows are highlighted.
		DynamicObjectCollection entryEntityDOC = model.getEntryEntity("entryentity");
		// 不是编辑
		if (!this.isEdit) {
			// 第一次加载且选择的数据不为空，高亮展示
			if (selectDataList != null && this.selectRowCount == 0) {
				this.setSelectRow(entryEntityDOC, selectDataList, view);
			} else if (selectDataList == null) { // 第一次加载且选择的数据为空
				this.setSelectPreCountRow(view, entryEntityDOC, this.selectRowCount);
			}

		} else {
			// 二次编辑时需要特殊处理下列表中的数据，去掉来自列表页已选的数据且这部分数据要高亮展示
			this.writeEntrySelectData(view, model, entryEntityDOC, selectDataList);
		}
	}

	/**
	 * Matches grid rows to selected entries by both value and name. It removes each match from the
	 * list it is given, which is the list read from the form parameters, so those entries are
	 * changed in place. Entries left over are appended as new rows. Example: grid [a/A, b/B] and
	 * selection [b/B, c/C] select row 1, append c/C at row 2 and select it, then add a blank row
	 * 3.
	 */
	private void writeEntrySelectData(IFormView view, IDataModel model, DynamicObjectCollection entryEntityDOC,
			List<Map<String, Object>> selectDataList) {
		if (view == null || model == null) {
			return;
		}
		if (entryEntityDOC != null) {
			Set<Integer> rowSet = new HashSet<>(4);
			if (selectDataList != null && !selectDataList.isEmpty()) {
				// Removal goes through the iterator, so the list can shrink during the scan; once
				// an entry has matched, a later grid row with the same pair no longer finds it.
				for (int i = 0; i < entryEntityDOC.size(); i++) {
					DynamicObject entryDO = (DynamicObject) entryEntityDOC.get(i);
					if (entryDO != null) {
						String entryValueStr = entryDO.getString("entryvalue");
						String entryValueNameStr = entryDO.getString("entryvaluename");
						Iterator<Map<String, Object>> selectIterator = selectDataList.iterator();
						while (selectIterator.hasNext()) {
							Map<String, Object> valueMap = selectIterator.next();
							String entryValue = valueMap.get("entryvalue") == null ? ""
									: String.valueOf(valueMap.get("entryvalue"));
							String entryValueName = valueMap.get("entryvaluename") == null ? ""
									: String.valueOf(valueMap.get("entryvaluename"));
							if (StringUtils.equals(entryValueStr, entryValue)
									&& StringUtils.equals(entryValueNameStr, entryValueName)) {

								// 去掉已存在的数据
								selectIterator.remove();// 从列表移除

								// 保存选中行
								int seqIndex = entryDO.getInt("seq");
								// seq counts from 1 while grid selection indexes count from 0, so
								// seq 3 selects row 2.
								rowSet.add(seqIndex - 1);
							}
						}
					}
				}

				Iterator<Map<String, Object>> selectIterator = selectDataList.iterator();
				while (selectIterator.hasNext()) {
					Map<String, Object> valueMap = selectIterator.next();
					String entryValue = valueMap.get("entryvalue") == null ? ""
							: String.valueOf(valueMap.get("entryvalue"));
					String entryValueName = valueMap.get("entryvaluename") == null ? ""
							: String.valueOf(valueMap.get("entryvaluename"));

					// Inserting at the current size appends at the end, and the returned index is
					// where the value and name are then written.
					int rowIndex = model.insertEntryRow(ENTRY_ENTITY, entryEntityDOC.size());
					model.setValue(ENTRY_VALUE, entryValue, rowIndex);
					model.setValue(ENTRY_VALUE_NAME, entryValueName, rowIndex);
					// 保存选中行
					rowSet.add(rowIndex);
				}

			}
			// 添加完后，新增空行
			if (entryEntityDOC != null) {
				// The trailing blank row is what handleAddDeleteEntry relies on: filling it in
				// adds the next blank row.
				model.createNewEntryRow(ENTRY_ENTITY);
			}
			model.updateCache();
			view.updateView(ENTRY_ENTITY);
			this.setEntrRows(view, rowSet);

		}

	}

	/*
	 * 写值
	 */
	private void writeEntryData(DynamicObjectCollection entryEntity, List<Map<String, Object>> paramListData) {
		if (entryEntity == null) {
			return;
		}
		entryEntity.clear();
		if (paramListData == null || paramListData.isEmpty()) {
			return;
		}
		for (int i = 0; i < paramListData.size(); i++) {
			Map<String, Object> listDataMap = paramListData.get(i);
			DynamicObject entryDO = entryEntity.addNew();
			Object entryValue = listDataMap.get("entryvalue");
			Object entryName = listDataMap.get("entryvaluename");
			Object entryID = listDataMap.get("entryid");
			Object entryAuxValueID = listDataMap.get("entryauxvalueid");
			entryDO.set("entryvalue", entryValue);
			entryDO.set("entryvaluename", entryName);
			entryDO.set("entryid", entryID);
			entryDO.set("entryauxvalueid", entryAuxValueID);
		}
	}

	/**
	 * 首次加载，列表没有已选数据，根据前置界面传入的值，高亮指定行数数据
	 * 
	 * @param view
	 * @param entryEntityDOC
	 * @param selectRowCount
	 */
	private void setSelectPreCountRow(IFormView view, DynamicObjectCollection entryEntityDOC, int selectRowCount) {
		if (entryEntityDOC == null || entryEntityDOC.isEmpty()) {
			return;
		}
		Set<Integer> rowSet = new HashSet<>(4);
		if (selectRowCount > 0) {
			for (int i = 0; i < entryEntityDOC.size(); i++) {
				rowSet.add(i);
				if (i == selectRowCount - 1) {
					break;
				}
			}
		}
		this.setEntrRows(view, rowSet);
	}

	/**
	 * The indexes come from a HashSet, so the array order is whatever the set yields and rows[0],
	 * passed as the second argument, is not necessarily the lowest index.
	 */
	private void setEntrRows(IFormView view, Set<Integer> rowSet) {
		if (view == null || rowSet == null || rowSet.isEmpty()) {
			return;
		}
		EntryGrid entryGrid = view.getControl("entryentity");
		Integer[] rowInteger = rowSet.toArray(new Integer[rowSet.size()]);
		int[] rows = Arrays.stream(rowInteger).mapToInt(Integer::intValue).toArray();
		if (rows != null && rows.length > 0) {
			entryGrid.selectRows(rows, rows[0]);
		}
	}

	/**
	 * 设置行选中
	 * 
	 * @param entryEntityDOC
	 * @param selectDataList
	 * @param view
	 */
	private void setSelectRow(DynamicObjectCollection entryEntityDOC, List<Map<String, Object>> selectDataList,
			IFormView view) {
		Set<Integer> rowSet = new HashSet<>(4);
		if (entryEntityDOC == null || entryEntityDOC.isEmpty() || selectDataList == null || selectDataList.isEmpty()) {
			return;
		}
		for (DynamicObject entryEntityDO : entryEntityDOC) {
			int seq = entryEntityDO.getInt("seq");
			Object entryid = entryEntityDO.get("entryid");
			for (int i = 0; i < selectDataList.size(); i++) {
				Map<String, Object> dataMap = selectDataList.get(i);
				Object entryID = dataMap.get("entryid");
				if (entryID != null && entryid != null
						&& StringUtils.equals(String.valueOf(entryID), String.valueOf(entryid))) {
					rowSet.add(seq - 1);
					break;
				}
			}
		}
		this.setEntrRows(view, rowSet);
	}

	/**
	 * 自动新增删除行
	 * 
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		this.loadParams();
		String property = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();

		for (int i = 0; i < changeSet.length; i++) {
			this.propertyChanged(property, changeSet[i]);
		}
	}

	/**
	 * 自动新增删除行
	 * 
	 * @param property
	 * @param changeData
	 */
	private void propertyChanged(String property, ChangeData changeData) {
		Object newValue = changeData.getNewValue();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		int rowIndex = changeData.getRowIndex();
		DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY_ENTITY);
		switch (property) {
		case ENTRY_VALUE:
			// On a duplicate, the old value is written back into the same row and a tip is shown,
			// so the duplicate never stays in the grid.
			boolean isRepeat = this.repeatVal(model, newValue, rowIndex);
			if (isRepeat) {
				Object oldValue = changeData.getOldValue();
				model.setValue("entryvalue", oldValue, rowIndex);
				view.showTipNotification(ResManager.loadKDString("特征值应该唯一(不区分大小写)。",
						"FeatureDefinitionSelectEditPlugin_1", "mmc-pdm-formplugin", new Object[0]));
			} else {
				/**
				 * 编辑状态时，点击最后的新增空行时，自动新增一空行
				 */
				if (this.isEdit && newValue != null) {
					if (entryEntity != null && !entryEntity.isEmpty()) {
						// 判断新增行和删除行
						this.handleAddDeleteEntry(entryEntity, rowIndex);
					}
				}
			}
			break;
		case ENTRY_VALUE_NAME:
			// 编辑状态时，点击最后的新增空行时，自动新增一空行
			if (this.isEdit && newValue != null) {
				if (entryEntity != null && !entryEntity.isEmpty()) {
					// 判断新增行和删除行
					this.handleAddDeleteEntry(entryEntity, rowIndex);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 自动新增或删除行
	 * 
	 * @param entryEntity
	 * @param rowIndex
	 */
	private void handleAddDeleteEntry(DynamicObjectCollection entryEntity, int rowIndex) {
		DynamicObject entryDO = (DynamicObject) entryEntity.get(entryEntity.size() - 1);
		DynamicObject entryRowDO = (DynamicObject) entryEntity.get(rowIndex);
		if (entryDO != null) {
			String entryvalue = entryDO.getString("entryvalue");
			String entryName = entryDO.getString("entryvaluename");
			String entryId = entryDO.getString("entryid");
			// 最后一行有值时，新增一空行
			if (!StringUtils.isEmpty(entryvalue) || !StringUtils.isEmpty(entryName)
					|| !StringUtils.isEmpty(entryId)) {
				this.getView().invokeOperation("newentry");
				EntryGrid entryGrid = this.getView().getControl("entryentity");
				entryGrid.selectRows(rowIndex);
			}
		}
		if (entryRowDO != null) {
			String entryvalue = entryRowDO.getString("entryvalue");
			String entryName = entryRowDO.getString("entryvaluename");
			String entryId = entryRowDO.getString("entryid");
			// 当前行的值全部为空时，删除行
			if (StringUtils.isEmpty(entryvalue) && StringUtils.isEmpty(entryName) && StringUtils.isEmpty(entryId)) {
				this.getView().invokeOperation("deleteentry");
			}
		}
	}

	/**
	 * 编辑特征值时，特征值不重复
	 * 
	 * @param model
	 * @param newValue
	 * @param rowIndex
	 * @return
	 */
	private boolean repeatVal(IDataModel model, Object newValue, int rowIndex) {
		DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRY_ENTITY);
		if (entryEntity == null || entryEntity.size() == 0) {
			return false;
		}
		if (newValue == null || StringUtils.isEmpty(String.valueOf(newValue))) {
			return false;
		}
		boolean isRepeat = false;
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entryDO = (DynamicObject) entryEntity.get(i);
			if (entryDO != null) {
				String entryValue = entryDO.getString("entryvalue");
				if (i != rowIndex && entryValue != null
						&& entryValue.equalsIgnoreCase(String.valueOf(newValue))) {
					isRepeat = true;
				}
			}
		}
		return isRepeat;
	}

	/*
	 * 监听页面按钮事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		this.loadParams();
		Control source = (Control) evt.getSource();
		String fieldKey = source.getKey();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		/*
		 * 按钮：确定
		 */
		if ("btnok".equals(fieldKey)) {
			EntryGrid entryEntity = this.getControl("entryentity");
			int[] selectRows = entryEntity.getSelectRows();
			Map<String, Object> param = new HashMap<>();
			List<Map<String, Object>> numbers = new ArrayList<>(8);
			if (selectRows != null) {
				// With a cap of 2 and three selected rows, a tip is shown and the form stays open
				// with nothing returned.
				if (this.selectRowCount > 0
						&& selectRows.length > this.selectRowCount) {
					view.showTipNotification(String.format(
							ResManager.loadKDString("选择行不能超过%1$s行。",
									"FeatureDefinitionSelectEditPlugin_0", "mmc-pdm-formplugin", new Object[0]),
							this.selectRowCount));
					return;
				}

				boolean isBigDecimal = false;
				String featureValueType = this.getView().getPageCache().get("featurevaluetype");
				String scaleStr = this.getView().getPageCache().get("scale");
				// The scale is parsed only when the cached text is all digits; a missing or
				// negative length, such as "-1", gives scale 0.
				int scale = 0;
				if (StringUtils.isNotEmpty(scaleStr)) {
					if (Pattern.matches("^[0-9]*$", scaleStr)) {
						scale = Integer.parseInt(scaleStr);
					}
				}

				if (StringUtils.equals("B", featureValueType)) {
					isBigDecimal = true;
				}
				for (int i = 0; i < selectRows.length; i++) {
					Object entryValue = model.getValue(ENTRY_VALUE, selectRows[i]);
					Object entryName = model.getValue(ENTRY_VALUE_NAME, selectRows[i]);
					Object entryID = model.getValue(ENTRY_ID, selectRows[i]);
					// A row is kept if any of value, name or id is non-empty, so a selected blank
					// trailing row is not returned.
					if ((entryValue != null && !StringUtils.isEmpty(String.valueOf(entryValue)))
							|| (entryName != null && !StringUtils.isEmpty(String.valueOf(entryName)))
							|| (entryID != null && !StringUtils.isEmpty(String.valueOf(entryID)))) {
						Map<String, Object> paramMap = new HashMap<>(4);
						if (isBigDecimal) {
							// A value is accepted only in forms like "7", "-12" or "3.25". Forms
							// like ".5" or "1e3" are sent as "". setScale rounds half up, so with
							// scale 2, "1.5" becomes 1.50 and "1.234" becomes 1.23.
							if (StringUtils.isNotBlank(entryValue) && Pattern
									.matches("^((-?\\d+)(\\.\\d+)?)|(-?\\d+)$", String.valueOf(entryValue))) {
								paramMap.put("entryvalue", new BigDecimal(String.valueOf(entryValue)).setScale(scale, RoundingMode.HALF_UP));
							} else {
								paramMap.put("entryvalue", "");
							}
						} else {
							paramMap.put("entryvalue", entryValue);
						}
						paramMap.put("entryvaluename", entryName);
						paramMap.put("entryid", entryID);
						numbers.add(paramMap);
					}
				}
			}
			// When editing, every non-blank row in the grid is also returned under
			// "cachemanualdata", whether selected or not.
			if (this.isEdit) {
				List<Map<String, Object>> cacheManualList = this.getManualData();
				if (cacheManualList != null) {
					param.put("cachemanualdata", cacheManualList);
				}
			}
			// An empty result is sent as an empty string, not an empty list, so the parent must
			// accept both forms.
			param.put("datas", numbers.isEmpty() ? "" : numbers);
			param.put("featurepkvalue", this.featureDefPK);
			this.getView().returnDataToParent(param);
			this.getView().close();
		}
	}

	/**
	 * @return 获取列表所有数据
	 */
	private List<Map<String, Object>> getManualData() {
		List<Map<String, Object>> cacheManualList = new ArrayList<>(4);
		IDataModel model = this.getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
		if (entryEntity == null || entryEntity.isEmpty()) {
			return cacheManualList;
		}

		boolean isBigDecimal = false;
		String featureValueType = this.getView().getPageCache().get("featurevaluetype");
		String scaleStr = this.getView().getPageCache().get("scale");
		int scale = 0;
		if (StringUtils.isNotEmpty(scaleStr)) {
			if (Pattern.matches("^[0-9]*$", scaleStr)) {
				scale = Integer.parseInt(scaleStr);
			}
		}

		if (StringUtils.equals("B", featureValueType)) {
			isBigDecimal = true;
		}

		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject entryDO = (DynamicObject) entryEntity.get(i);
			if (entryDO != null) {
				String entryValue = entryDO.getString("entryvalue");
				String entryValueName = entryDO.getString("entryvaluename");
				String entryId = entryDO.getString("entryid");
				if (StringUtils.isNotEmpty(entryValue) || StringUtils.isNotEmpty(entryValueName)
						|| StringUtils.isNotEmpty(entryId)) {
					Map<String, Object> manualDataMap = new HashMap<>(4);
					if (isBigDecimal) {
						if (StringUtils.isNotBlank(entryValue)
								&& Pattern.matches("^((-?\\d+)(\\.\\d+)?)|(-?\\d+)$", String.valueOf(entryValue))) {
							manualDataMap.put("entryvalue", new BigDecimal(String.valueOf(entryValue)).setScale(scale, RoundingMode.HALF_UP));
						} else {
							manualDataMap.put("entryvalue", "");
						}
					} else {
						manualDataMap.put("entryvalue", entryValue);
					}
					manualDataMap.put("entryvaluename", entryValueName);
					manualDataMap.put("entryid", entryId);
					cacheManualList.add(manualDataMap);
				}
			}

		}
		return cacheManualList;
	}

	/**
	 * Missing parameters fall back to false, 0 or 0L. "isedit" and "featurepkvalue" are
	 * type-checked, so an Integer key becomes 0L, while "isallowmulvalue" and "selectrowcount" are
	 * cast directly whenever they are present.
	 */
	private void loadParams() {
		Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
		Object isEditObj = param.get("isedit");
		Object isAllowMulValueObj = param.get("isallowmulvalue");
		Object selectRowCountObj = param.get("selectrowcount");
		Object featurePkValue = param.get("featurepkvalue");
		this.isEdit = isEditObj instanceof Boolean ? (Boolean) isEditObj : false;
		this.isAllowMulValue = isAllowMulValueObj != null ? (Boolean) isAllowMulValueObj : false;
		this.selectRowCount = selectRowCountObj != null ? (Integer) selectRowCountObj : 0;
		this.featureDefPK = featurePkValue instanceof Long ? (Long) featurePkValue : 0L;
	}

}

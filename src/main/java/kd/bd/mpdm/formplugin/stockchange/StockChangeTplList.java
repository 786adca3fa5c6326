/*
 * Opens the change records for the entry rows selected in a list when the "changelog" toolbar item
 * is clicked. The selected rows are collected into entry keys and distinct main-org ids. A
 * bos_list page then opens in a new main tab, and its bill form and filter depend on whether the
 * current list's bill form is in EntityNameUtils.getAllStockChangeName().
 */
package kd.bd.mpdm.formplugin.stockchange;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.stockchange.utils.StockChangeUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * 单据变更模板列表
 * 
 *
 */
public class StockChangeTplList extends AbstractListPlugin {

	/**
	 * 重写
	 * @param e 事件对象
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 增加监听
		this.addItemClickListeners("tbmain");
	}

	/**
	 *  重写
	 * @param evt 事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (!StringUtils.equals("changelog", evt.getOperationKey())) {
			return;
		}
		ListSelectedRowCollection listSelectedData = this.getSelectedRows();
		// 是否选中
		if (listSelectedData.isEmpty()) {
			return;
		}
		List<Object> entryIds = new ArrayList<>();
		List<String> entryKeyValues = new ArrayList<>();
		List<String> entryOrgValues = new ArrayList<>();

		// A single row with no entry primary key aborts the whole action with an error, so nothing
		// opens for a partial selection.
		for (ListSelectedRow listSelectedRow : listSelectedData) {
			Object entryPrimaryKeyValue = listSelectedRow.getEntryPrimaryKeyValue();
			if (entryPrimaryKeyValue == null) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("无法获取单据分录主键，请检查列表数据显示的准确性。", "StockChangeTplList_0", "bd-mpdm-formplugin", new Object[0]));
				return;
			}
			long mainOrgId = listSelectedRow.getMainOrgId();
			String valueOf = String.valueOf(mainOrgId);
			// Org ids are kept as strings and deduplicated, e.g. three rows from orgs 10, 10 and
			// 20 give ["10", "20"].
			if (!entryOrgValues.contains(valueOf)) {
				entryOrgValues.add(valueOf);
			}
			entryKeyValues.add(entryPrimaryKeyValue.toString());
			entryIds.add(entryPrimaryKeyValue);
		}
		ListView view = (ListView) this.getView();
		String billFormId = view.getBillFormId();
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();

		listShowParameter.setCustomParam("useorgIdFilter", entryOrgValues);

		listShowParameter.setFormId("bos_list");
		// The default filter matches the raw key values against entryidf. For bill forms in the
		// stock-change set, the record entity comes from StockChangeUtils.getEntityName with first
		// argument 3 and the filter is replaced by one on stockchangeentryid matched against the
		// string form of the same keys. Otherwise the first argument is 1.
		QFilter q = new QFilter("entryidf", "in", entryIds);

		// 判断单据
		if (EntityNameUtils.getAllStockChangeName().contains(billFormId)) {
			// 新单据变更记录
			listShowParameter.setBillFormId(StockChangeUtils.getEntityName(3, 4, billFormId));
			q = new QFilter("stockchangeentryid", "in", entryKeyValues);
		} else {
			listShowParameter.setBillFormId(StockChangeUtils.getEntityName(1, 4, billFormId));
		}
		filters.add(q);
		// 打开列表
		view.showForm(listShowParameter);
	}
}

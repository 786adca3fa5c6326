/*
 * Narrows the org pickers in the filter panel of the supply relation definition list, with the
 * listener registered once in initialize.
 */
package kd.bd.mpdm.formplugin.supply;

import kd.bos.filter.FilterContainer;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 供应关系定义list界面插件
 * @description 供应关系定义list界面插件主要过滤条件的过滤
 *
 */
public class DefinitionSupplyListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {


	@Override
	public void initialize() {

		FilterContainer fc = this.getControl("filtercontainerap");
		fc.addBeforeF7SelectListener(this);

	}


	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent event) {

		// Only bos_org pickers are touched. For those whose field name lacks "useorg", the default
		// filters are replaced by a single status = "C" filter, while useorg fields keep their own
		// filters.
		if(!"bos_org".equals(event.getRefEntityId())){
			return;
		}

		// 组织过滤
		if (!event.getFieldName().contains("useorg")) {
			// 清掉原有过滤条件
			event.getQfilters().clear();
			// 添加使用组织过滤条件
			event.getQfilters().add(new QFilter("status", "=", "C"));
		}
	}
}

/*
 * Restricts the "workcenter" lookup list on this form to records whose createorg equals the form's
 * current createorg. registerListener attaches this plugin to that control, and beforeF7Select
 * then narrows the list's show parameters before the lookup opens.
 */
package kd.bd.mpdm.formplugin.workstation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class WorkstationFormEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // 设置基础资料过滤条件
        BasedataEdit workcenterEdit = this.getControl("workcenter");
        // Forms without a "workcenter" control register nothing, so their lookups stay unfiltered.
        if (workcenterEdit != null) {
            workcenterEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        FormShowParameter fsp = e.getFormShowParameter();
        if (null == fsp) {
            return;
        }
        // Only list-style show parameters carry a ListFilterParameter; any other kind is left as
        // is.
        ListShowParameter lsp = (fsp instanceof ListShowParameter) ? (ListShowParameter) fsp : null;
        if (null == lsp) {
            return;
        }
        ListFilterParameter lfp = lsp.getListFilterParameter();
        if (null == lfp) {
            return;
        }
        // 当编辑框控件需要去除基础资料列表中某些特定数据时，首先需要获得控件所对应的数据属性
        List<QFilter> qFilterList = new ArrayList<>();
        String fieldNmae = e.getProperty().getName();
        if ("workcenter".equals(fieldNmae)) {
            // When no createorg is chosen, the filter compares against 0L rather than reading a
            // primary key from null.
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
            // 设置过滤规则，添加实质性过滤
            QFilter filter = new QFilter("createorg", "=",
                    (createOrg == null) ? 0L : Long.parseLong(String.valueOf(createOrg.getPkValue())));
            qFilterList.add(filter);
        }
        // Only the "workcenter" field adds a filter, so lookups on other fields keep their
        // parameters unchanged.
        if (!qFilterList.isEmpty()) {
            // 设置数据过滤条件
            lfp.setQFilters(qFilterList);
            // 将过滤条件附加到待展示界面上
            lsp.setListFilterParameter(lfp);
            e.setFormShowParameter(lsp);
        }
    }
}

/*
 * Part of the platform stand-in (the host's part): an open list of an entity, with its list
 * plug-ins and the rows the runner selected. Opening it initialises the filter panel (its common
 * filter columns are the metadata's "commonFilters") and binds; its list control is "billlistap";
 * its store operations (save, submit, audit, ...) work on the selected bills.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Meta;
import kd.bos.standin.Operations;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private BillList billList;

    public ListView(Host host, Meta meta, FormShowParameter param, FormView parent, List<String> pluginClasses) {
        super(host, meta, param, parent, pluginClasses);
    }

    @Override
    public void open(Object pk) {
        EventObject e = new EventObject(this);
        model.createNewData();
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        List<FilterColumn> columns = new ArrayList<>();
        if (meta.json.getJSONArray("commonFilters") != null) {
            for (String field : meta.json.getJSONArray("commonFilters").toJavaList(String.class)) {
                columns.add(new FilterColumn(field));
            }
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(columns));
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(args);
            }
        }
        controlOrGeneric("filtercontainerap").getState().put("commonFilterColumns", columns);
        bind();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if ("billlistap".equals(key)) {
            if (billList == null) {
                billList = new BillList();
                billList.setKey(key);
                billList.setView(this);
            }
            return (T) billList;
        }
        return super.getControl(key);
    }

    /** A list's store operations work on its selected bills; other operations do no work here. */
    @Override
    protected OperationResult work(String operateKey) {
        if (!Operations.isStoreWork(operateKey)) {
            return new OperationResult();
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : selectedRows.getPrimaryKeyValues()) {
            DynamicObject bill = host.store().load(meta.id, pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return Operations.apply(operateKey, meta.id, bills.toArray(new DynamicObject[0]));
    }

    @Override
    public String getBillFormId() {
        return meta.id;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public void refresh() {
        // The entity's rows are never reloaded here: only a line is printed, while the platform's
        // list view refreshes its grid.
        host.print("list refreshed: " + meta.id);
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
    }
}

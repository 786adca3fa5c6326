/*
 * Part of the platform stand-in (the host's part): an open list of an entity, with its list
 * plug-ins and the rows the runner selected.
 */
package kd.bos.mvc.list;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Meta;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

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
    }

    @Override
    public void clearSelection() {
        selectedRows.clear();
    }
}

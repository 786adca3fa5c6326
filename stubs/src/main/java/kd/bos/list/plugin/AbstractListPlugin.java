/* Stand-in for the platform's list plug-in base. */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    @Override
    public IListView getView() {
        return (IListView) super.getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getView().getSelectedRows();
    }

    /** Before the list's filter panel shows: its common filter columns may be changed. */
    public void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs args) {
    }
}

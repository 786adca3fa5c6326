/* Stand-in for the platform's list control (billlistap): the list's entity, its selected rows and a refresh. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    public String getEntityId() {
        return ((IListView) view).getBillFormId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public void refresh() {
        ((IListView) view).refresh();
    }
}

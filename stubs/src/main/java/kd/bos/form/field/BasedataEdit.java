/* Stand-in for the platform's base-data field editor: its picker listeners and fixed filters. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public List<BeforeF7SelectListener> getF7Listeners() {
        return f7Listeners;
    }

    public void setQFilter(QFilter filter) {
        qFilters.clear();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setF7MultipleSelect(boolean multiple) {
        state.put("multiple", multiple);
    }

    public void setDisplayProp(String displayProp) {
        state.put("displayProp", displayProp);
    }
}

/* Stand-in for the platform's list filter panel: its picker listeners. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Container {
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    public List<BeforeFilterF7SelectListener> getF7Listeners() {
        return f7Listeners;
    }
}

/* Stand-in for the platform's tab control: its listeners and the active page. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        if (!tabSelectListeners.contains(listener)) {
            tabSelectListeners.add(listener);
        }
    }

    public void activeTab(String pageKey) {
        state.put("currentTab", pageKey);
    }

    public String getCurrentTab() {
        return (String) state.get("currentTab");
    }

    public void fireTabSelected(String pageKey) {
        activeTab(pageKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(new TabSelectEvent(this, pageKey));
        }
    }
}

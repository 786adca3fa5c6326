/*
 * Stand-in for the platform's control: a keyed part of a form with its listeners. The host hands
 * the runner's clicks and picks to the listeners registered here.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    /** What the plug-ins set on the control (text, caption, ...), for the runner and tests to read. */
    protected final Map<String, Object> state = new LinkedHashMap<>();

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public Map<String, Object> getState() {
        return state;
    }

    public void setVisible(Boolean visible) {
        view.setVisible(visible, key);
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    /** A click on this control: beforeClick (a cancel stops), then click. */
    public void fireClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }

    /** Shows or hides the control (the key names a grid column, or is empty for the control itself). */
    public void setVisible(String columnKey, boolean visible) {
        view.setVisible(visible, key);
    }
}

/* Stand-in for the platform's container (panels, toolbars). */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    /** The controls placed in this container by the form's metadata. */
    public java.util.List<Control> getItems() {
        java.util.List<Control> items = new java.util.ArrayList<>();
        kd.bos.standin.Meta meta = ((kd.bos.mvc.form.FormView) view).getMeta();
        for (java.util.Map.Entry<String, String> e : meta.controlParents.entrySet()) {
            if (e.getValue().equals(key)) {
                items.add(view.getControl(e.getKey()));
            }
        }
        return items;
    }
}

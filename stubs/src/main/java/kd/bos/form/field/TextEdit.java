/* Stand-in for the platform's text field editor. */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {

    public void addButtonClickListener(kd.bos.form.control.events.ClickListener listener) {
        addClickListener(listener);
    }
}

/* Stand-in for the platform's field editor: mandatory and enabled state. */
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public void setMustInput(boolean mustInput) {
        state.put("mustInput", mustInput);
    }

    public boolean isMustInput() {
        return Boolean.TRUE.equals(state.get("mustInput"));
    }

    public void setEnable(String entryKey, boolean enable, int row) {
        view.setEnable(enable, row, key);
    }

    public String getFieldKey() {
        return key;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return view.getModel().getProperty(key);
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        state.put("caption", caption == null ? null : caption.getLocaleValue());
    }
}

/*
 * Text column for a run-time entry. It supplies both the text property that EntryElement registers
 * on the entry type and a text edit control whose client state shows an edit button and records
 * the owning entry key.
 */
package kd.bd.mpdm.common.page;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.TextEdit;

/**
 * 运行时文本列
 * @description 单据体中的一个文本列：带按钮的文本控件，绑定同名的文本属性
 */
public class TextElement extends Element {

    private static final long serialVersionUID = 1L;

    /** 所在单据体标识 */
    private final String entryKey;

    /**
     * @param key 列标识
     * @param caption 列标题
     * @param entryKey 所在单据体标识
     */
    public TextElement(String key, String caption, String entryKey) {
        super(key, caption);
        this.entryKey = entryKey;
    }

    /**
     * @return 同名的文本属性
     */
    @Override
    public Object getProperty() {
        // A new property object is built on each call, named by the column key so it matches the
        // control key.
        DynamicProperty property = new DynamicProperty(name, "text");
        property.setCaption(caption);
        return property;
    }

    /**
     * @return 带按钮的文本控件，点击按钮触发表单插件的click
     */
    @Override
    public Control getControl(IFormView view) {
        TextEdit textEdit = new TextEdit();
        textEdit.setKey(name);
        textEdit.setView(view);
        textEdit.setCaption(new LocaleString(caption));
        textEdit.getState().put("showEditButton", true);
        textEdit.getState().put("entryKey", entryKey);
        return textEdit;
    }
}

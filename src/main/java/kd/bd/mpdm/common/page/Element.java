/*
 * Abstract base for controls built at run time. Each subclass turns the key and caption into a
 * control bound to a form view, and may also supply a data property for the model to hold. Both
 * fields are final and are set only by the constructor.
 */
package kd.bd.mpdm.common.page;

import java.io.Serializable;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/**
 * 运行时页面元素
 * @description 运行时动态构建的控件描述：标识、标题，以及它绑定的属性和控件。
 * 元素会序列化后存入页面缓存，供后续请求重建同样的控件，因此必须可序列化
 */
public abstract class Element implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 控件标识，也是绑定属性的标识 */
    protected final String name;

    /** 控件标题 */
    protected final String caption;

    protected Element(String name, String caption) {
        this.name = name;
        this.caption = caption;
    }

    /**
     * @return 元素（控件、属性）标识
     */
    public String getName() {
        return name;
    }

    /**
     * 元素绑定的数据属性；不绑定数据的元素返回null
     * @return 属性
     */
    public Object getProperty() {
        // Elements with no data keep this default. EntryElement.registerEntryProp skips any item
        // whose property is not a DynamicProperty.
        return null;
    }

    /**
     * 创建元素对应的控件，并关联到视图
     * @param view 视图
     * @return 控件
     */
    public abstract Control getControl(IFormView view);
}

/*
 * Holds an entry grid's run-time columns as a list of child elements and puts them on a page in
 * two steps. build first adds each column's data property to the model's entry type, then sends
 * the column keys and captions to the client grid as metadata. getControl only creates the grid
 * control itself; the columns reach the client through build.
 */
package kd.bd.mpdm.common.page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 运行时单据体
 * @description 单据体及其运行时列（items）。build在页面上建出这些列：列属性注册到页面模型的单据体类型，
 * 列的控件元数据下发给客户端表格
 */
public class EntryElement extends Element {

    private static final long serialVersionUID = 1L;

    private List<Element> items = new ArrayList<>();

    /**
     * @param entryKey 单据体标识
     */
    public EntryElement(String entryKey) {
        super(entryKey, entryKey);
    }

    public void setItems(List<Element> items) {
        // The given list is copied, so later changes to the caller's list do not alter the
        // columns, and null becomes an empty list, so build and registerEntryProp never iterate
        // null.
        this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    public List<Element> getItems() {
        return items;
    }

    /**
     * @return 单据体表格控件，关联到视图
     */
    @Override
    public EntryGrid getControl(IFormView view) {
        EntryGrid entryGrid = new EntryGrid();
        entryGrid.setKey(name);
        entryGrid.setView(view);
        return entryGrid;
    }

    /**
     * 在页面上构建运行时列：列属性加入页面模型的单据体类型（模型才能保存列值），列元数据下发给表格
     * @param view 视图
     */
    public void build(IFormView view) {
        // The entry type is looked up by this element's key among all entities of the form's
        // model. When none matches, property registration is skipped but the column metadata is
        // still sent.
        EntryType entryType = view.getModel().getDataEntityType().getAllEntities().get(name);
        if (entryType != null) {
            registerEntryProp(entryType);
        }
        List<Map<String, Object>> columns = new ArrayList<>(items.size());
        for (Element item : items) {
            Map<String, Object> column = new HashMap<>(4);
            column.put("key", item.getName());
            // caption is read as the protected field, since Element has no getter for it.
            column.put("caption", item.caption);
            columns.add(column);
        }
        Map<String, Object> metadata = new HashMap<>(2);
        metadata.put("columns", columns);
        view.updateControlMetadata(name, metadata);
    }

    /**
     * 将列属性注册到单据体类型，已有同名属性的列跳过
     * @param entryType 单据体类型
     */
    public void registerEntryProp(EntryType entryType) {
        if (entryType == null) {
            return;
        }
        for (Element item : items) {
            Object property = item.getProperty();
            // The name check stops a column from being added twice when build runs again: an item
            // whose key already exists on the entry type is skipped.
            if (property instanceof DynamicProperty && entryType.getProperty(item.getName()) == null) {
                entryType.addProperty((DynamicProperty) property);
            }
        }
    }
}

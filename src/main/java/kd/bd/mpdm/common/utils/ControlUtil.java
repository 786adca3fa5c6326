package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;

/**
 * 控件工具
 * @description 字段值回退、字段必录设置
 */
public class ControlUtil {

    /**
     * 将字段恢复为原值：在初始化状态下写回（不再触发值改变事件），再刷新界面
     * @param view 界面
     * @param model 数据模型
     * @param rowEntity 字段所在的行（分录行、子分录行），为空时按行号写模型
     * @param field 字段标识
     * @param oldValue 原值
     * @param row 行号，表头字段为-1
     */
    public static void setOldValue(IFormView view, IDataModel model, DynamicObject rowEntity, String field,
        Object oldValue, int row) {
        // Without a view, model and field there is nothing to restore or refresh, so the call does
        // nothing.
        if (view == null || model == null || field == null) {
            return;
        }
        // Writing between beginInit and endInit stops the restored value from firing value-change
        // handlers again.
        model.beginInit();
        if (rowEntity != null) {
            rowEntity.set(field, oldValue);
        } else {
            model.setValue(field, oldValue, row);
        }
        model.endInit();
        // Init-mode writes are not shown until refreshed, so the field is updated explicitly. Pass
        // the real row even when rowEntity is given.
        if (row >= 0) {
            view.updateView(field, row);
        } else {
            view.updateView(field);
        }
    }

    /**
     * 设置表头字段是否必录
     * @param view 界面
     * @param field 字段标识
     * @param tip 必录提示（未录入时的提示信息）
     * @param must 是否必录
     */
    public static void setControlMustInput(IFormView view, String field, String tip, boolean must) {
        if (view == null || field == null) {
            return;
        }
        Control control = view.getControl(field);
        if (control instanceof FieldEdit) {
            ((FieldEdit) control).setMustInput(must);
        }
        // Besides the server-side control, the client metadata is updated: "mi" carries the flag,
        // and the tip is cleared when input is not required.
        Map<String, Object> metadata = new HashMap<>(2);
        metadata.put("mi", must);
        metadata.put("mustInputTip", must ? tip : "");
        view.updateControlMetadata(field, metadata);
    }

    /**
     * 设置分录字段是否必录：只设置字段所在表格中该行的单元格
     * @param view 界面
     * @param field 分录字段标识
     * @param tip 必录提示（未录入时的提示信息）
     * @param must 是否必录
     * @param row 行号
     */
    public static void setControlMustInput(IFormView view, String field, String tip, boolean must, int row) {
        if (view == null || field == null || row < 0) {
            return;
        }
        IDataEntityProperty property = view.getModel().getProperty(field);
        if (property == null || property.getParent() == null) {
            return;
        }
        // The grid is found by the parent entity's name. If that control is not an EntryGrid,
        // nothing changes.
        Control grid = view.getControl(property.getParent().getName());
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).setMustInput(field, row, must, must ? tip : "");
        }
    }
}

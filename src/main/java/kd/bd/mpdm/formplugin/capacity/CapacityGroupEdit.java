package kd.bd.mpdm.formplugin.capacity;

import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.CapacityUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.util.CollectionUtils;

/**
 * <p>
 * Title: 能力项序列编辑插件
 */
public class CapacityGroupEdit extends AbstractFormPlugin {

    /**
     * Raised while this plugin writes field values itself, so propertyChanged returns at once
     * instead of validating or clearing again; each normal return path that raises it lowers it
     * again before leaving.
     */
    private Boolean isIgnoreFieldChange = Boolean.FALSE;
    private static final String KEY_CAPACITY_CAL = "capacitycal";
    private static final String KEY_CAPACITY_CAL_EN = "capacitycalen";
    private static final String MPDM_CAPACITY_COMPLETE = "mpdm_capacomplete";
    /**
     * Action id given to the formula editor's close callback; closedCallBack only applies returned
     * data carrying this id.
     */
    private static final String CAL_CLOSE_EDIT = "calCloseEdit";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String CAPACITY_TYPE = "capacitytype";
    private static final String CAPACITY_NAME = "capacityname";
    private static final String CAPACITY_NUMBER = "capacitynumber";
    private static final String OPER_DELETEENTRY = "deleteentry";
    /**
     * Tokens a capacity name may not contain, matched as plain case-sensitive substrings, so a
     * name such as "minimum" is rejected for "min" while "Sum" passes.
     */
    private static final List<String> OPERATION_LIST = Arrays.asList("(", ")", "+", "-", "*", "/", "ABS",
            "sum", "min", "max", "avg", ",");
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(KEY_CAPACITY_CAL);
        this.addItemClickListeners(ADVCONTOOLBARAP);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equalsIgnoreCase(KEY_CAPACITY_CAL, source.getKey())) {
            // The result is later stored on whichever row is current when the editor closes, since
            // closedCallBack reads the current row index again instead of keeping this one.
            int row = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(MPDM_CAPACITY_COMPLETE);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCloseCallBack(new CloseCallBack(this, CAL_CLOSE_EDIT));
            Map<String, Object> params = new LinkedHashMap<>();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            Map<String, String> fixedMap = new LinkedHashMap<>();
            // Only type "A" rows that already have a number are offered to the editor as fixed
            // values, keyed by number with the name as label; a later row with the same number
            // would overwrite an earlier one in the map.
            for (DynamicObject dynamicObject : entryEntity) {
                if ("A".equals(dynamicObject.get(CAPACITY_TYPE))
                        && !StringUtils.isBlank((Object) dynamicObject.get(CAPACITY_NUMBER))) {
                    fixedMap.put(dynamicObject.getString(CAPACITY_NUMBER), dynamicObject.getString(CAPACITY_NAME));
                }
            }
            String capacityName = (String) this.getModel().getValue(CAPACITY_NAME, row);
            String expression = (String) this.getModel().getValue(KEY_CAPACITY_CAL, row);
            params.put("targetVariable", capacityName);
            params.put("expression", expression);
            params.put("fixedValues", fixedMap);
            showParameter.setCustomParams(params);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        int row = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        if (OPER_DELETEENTRY.equals(itemKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            for (DynamicObject dynamicObject : entryEntity) {
                // Number and type are read from the current row on every pass; only the expression
                // text of the iterated row changes, so the delete is cancelled if any row's
                // English expression uses the current row's number as a variable.
                String capacityNumber = (String) this.getModel().getValue(CAPACITY_NUMBER, row);
                String capacityType = (String) this.getModel().getValue(CAPACITY_TYPE, row);
                // A current row without a number cannot be referenced, so the check ends here and
                // the delete goes ahead.
                if (StringUtils.isBlank(capacityNumber)) {
                    return;
                }
                if ("A".equals(capacityType)
                        && StringUtils.isNotBlank(dynamicObject.getString(KEY_CAPACITY_CAL_EN))
                        && Arrays.asList(FormulaEngine.extractVariables(dynamicObject.getString(KEY_CAPACITY_CAL_EN))).contains(capacityNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该能力项被引用，不能删除。",
                            "CapacityGroupEdit_0", "bd-mpdm-formplugin", new Object[]{}));
                    // Cancelling does not end the loop, so the tip can be shown once for each row
                    // whose formula references the number.
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), CAL_CLOSE_EDIT) && closedCallBackEvent.getReturnData() != null) {
            int row = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            // The editor returns two strings: index 0 is the display formula stored in
            // capacitycal, and index 1 is the English formula stored in capacitycalen, which is
            // the text later parsed for variables.
            String[] returnData = (String[]) (String[]) closedCallBackEvent.getReturnData();
            this.getModel().setValue(KEY_CAPACITY_CAL, returnData[0], row);
            this.getModel().setValue(KEY_CAPACITY_CAL_EN, returnData[1], row);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (isIgnoreFieldChange) return;
        String propertyName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        switch (propertyName) {
            case CAPACITY_NAME:
                this.capacityNameChange(changeSet);
                break;
            case CAPACITY_TYPE:
                for (ChangeData changeData : changeSet) {
                    String oldValue = (String) changeData.getOldValue();
                    String capanum = (String) this.getModel().getValue(CAPACITY_NUMBER, changeData.getRowIndex());
                    // When a row stops being type "A" its number is no longer a fixed value, so
                    // formulas in other rows that use it are cleared; a change into "A" clears
                    // nothing.
                    if ("A".equals(oldValue)) {
                        clearCapacityCal(capanum);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void capacityNameChange(ChangeData[] changeSet) {
        for (ChangeData changeData : changeSet) {
            int index = changeData.getRowIndex();
            String newValue = (String) changeData.getNewValue();
            // A rejected name has already been reverted, and returning here also skips any
            // remaining entries in the change set.
            if (checkCapacityNameChange(changeData, index, newValue)) return;

            String capanum = (String) this.getModel().getValue(CAPACITY_NUMBER, index);
            // An existing number means the item is being renamed, so formulas referring to it are
            // cleared; a new item without a number gets the next free one instead.
            if (StringUtils.isNotBlank(capanum)) {
                clearCapacityCal(capanum);
            } else {
                // The row being named still has a blank number at this point, so it is left out of
                // this list.
                List<DynamicObject> capacityNumber = this.getModel().getEntryEntity(ENTRY_ENTITY).
                        stream().filter(x -> StringUtils.isNotBlank(x.getString(CAPACITY_NUMBER)))
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(capacityNumber)) {
                    //自动生成能力项编码
                    this.getModel().setValue(CAPACITY_NUMBER, "param_".concat("0"), index);
                } else {
                    //找到最大的参数编码
                    Integer max = capacityNumber.stream()
                            .map(x -> Integer.parseInt(x.getString(CAPACITY_NUMBER).split("_")[1]))
                            .max(Integer::compareTo).get();
                    this.getModel().setValue(CAPACITY_NUMBER, "param_".concat(Integer.toString(max + 1)), index);
                }
            }
        }
    }

    private boolean checkCapacityNameChange(ChangeData changeData, int index, String newValue) {
        // Any text CapacityUtils.isNumber accepts is refused; the old name is written back while
        // the flag is up so the revert is not itself checked.
        if (CapacityUtils.isNumber(newValue)) {
            isIgnoreFieldChange = Boolean.TRUE;
            this.getModel().setValue(CAPACITY_NAME, changeData.getOldValue(), index);
            isIgnoreFieldChange = Boolean.FALSE;
            this.getView().showTipNotification(ResManager.loadKDString("能力项名称不允许输入纯数字、函数。",
                    "CapacityGroupEdit_1", "bd-mpdm-formplugin", new Object[]{}));
            return true;
        }
        if (StringUtils.isNotBlank(newValue)) {
            // The flag is raised before the checks; showMsg and the duplicate branch lower it, and
            // so does the end of the checks when no rule trips.
            isIgnoreFieldChange = Boolean.TRUE;
            for (String opers : OPERATION_LIST) {
                if (newValue.contains(opers)) {
                    showMsg(changeData, index, opers);
                    return true;
                }
            }
            // The edited row already holds the new value, so a count above one means another row
            // has the same name; rows "a" and "b" with the second renamed to "a" give a count of
            // two and the change is reverted.
            long count = this.getModel().getEntryEntity(ENTRY_ENTITY).stream().filter(x -> newValue.equals(x.getString(CAPACITY_NAME))).count();
            if (count > 1) {
                this.getModel().setValue(CAPACITY_NAME, changeData.getOldValue(), index);
                isIgnoreFieldChange = Boolean.FALSE;
                this.getView().showTipNotification(ResManager.loadKDString("能力项名称不允许重复。",
                        "CapacityGroupEdit_2", "bd-mpdm-formplugin", new Object[]{}));
                return true;
            }
            isIgnoreFieldChange = Boolean.FALSE;
        }
        return false;
    }

    private void showMsg(ChangeData changeData, int index, String msg) {
        // The tip is built from two localized fragments with the offending token placed between
        // them, then the old name is restored.
        this.getView().showTipNotification(ResManager.loadKDString("能力项名称不能带\"",
                "CapacityGroupEdit_3", "bd-mpdm-formplugin", new Object[]{}).concat(msg)
                .concat(ResManager.loadKDString("\"的字符。",
                        "CapacityGroupEdit_4", "bd-mpdm-formplugin", new Object[]{})));
        this.getModel().setValue(CAPACITY_NAME, changeData.getOldValue(), index);
        isIgnoreFieldChange = Boolean.FALSE;
    }

    private void clearCapacityCal(String capanum) {
        // The flag stays up while formulas are blanked so these writes do not reach
        // propertyChanged.
        isIgnoreFieldChange = Boolean.TRUE;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            // Only non-"A" rows carry formulas here; a formula is cleared only on an exact
            // variable match, as before deleting a row.
            if (!"A".equals(dynamicObject.getString(CAPACITY_TYPE))) {
                String expression = dynamicObject.getString(KEY_CAPACITY_CAL_EN);
                if (StringUtils.isBlank(expression)) continue;
                String[] fixCapacitys = FormulaEngine.extractVariables(expression);
                long count = Arrays.stream(fixCapacitys).filter(x -> capanum.equals(x)).count();
                if (count > 0) {
                    this.getModel().setValue(KEY_CAPACITY_CAL_EN, null, i);
                    this.getModel().setValue(KEY_CAPACITY_CAL, null, i);
                }
            }
        }
        isIgnoreFieldChange = Boolean.FALSE;
    }
}

/*
 * Drives a course form in which three flag fields decide which dependent fields are mandatory,
 * both when data is bound and when a flag changes. Toolbar items on three entry grids enable or
 * disable the selected rows. The new state is written both into the form model and directly into
 * the stored course record. Deleting rows from two of the grids is refused for rows flagged "A"
 * when the platform reports the course itself as referenced. Closing the form skips the
 * unsaved-change check when its status is "C".
 */
package kd.bd.mpdm.formplugin.course;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>
 * Title: 课程表单插件
 * <p>
 */
public class CoursePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advapply", "advprecourse", "advinventory");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "withoutcourse":
                // The checkbox value is compared as text: only "false" drops the requirement, so
                // any other value makes the course code mandatory.
                String without = this.getModel().getValue("withoutcourse").toString();
                FieldEdit code = (FieldEdit) this.getControl("wocoursecode");
                if ("false".equals(without)) {
                    code.setMustInput(false);
                } else {
                    code.setMustInput(true);
                }
                break;
            case "clientcourse":
                String clientCourse = this.getModel().getValue("clientcourse").toString();
                FieldEdit client = (FieldEdit) this.getControl("client");
                if ("false".equals(clientCourse)) {
                    client.setMustInput(false);
                } else {
                    client.setMustInput(true);
                }
                break;
            case "retrainingcourse":
                // Turning retraining on requires the cycle, the cycle unit, the course number and
                // the inventory class status field.
                String retraining = DynamicObjDataUtil.getDataModelStringData(this.getModel(), "retrainingcourse");
                FieldEdit cycle = (FieldEdit) this.getControl("retrainingcycle");
                FieldEdit cycleUnit = (FieldEdit) this.getControl("cycleunit");
                FieldEdit courseNumber = (FieldEdit) this.getControl("coursenumberid");
                FieldEdit classStatus = (FieldEdit) this.getControl("insclassstatus");
                if ("false".equals(retraining)) {
                    cycle.setMustInput(false);
                    cycleUnit.setMustInput(false);
                    courseNumber.setMustInput(false);
                    classStatus.setMustInput(false);
                } else {
                    cycle.setMustInput(true);
                    cycleUnit.setMustInput(true);
                    courseNumber.setMustInput(true);
                    classStatus.setMustInput(true);

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Repeats the propertyChanged rules for the loaded data so required markers match the
        // saved flags when the form opens; the retraining block here sets only cycle, cycle unit
        // and course number.
        String without = this.getModel().getValue("withoutcourse").toString();
        FieldEdit code = (FieldEdit) this.getControl("wocoursecode");
        if ("false".equals(without)) {
            code.setMustInput(false);
        } else {
            code.setMustInput(true);
        }
        String clientCourse = this.getModel().getValue("clientcourse").toString();
        FieldEdit client = (FieldEdit) this.getControl("client");
        if ("false".equals(clientCourse)) {
            client.setMustInput(false);
        } else {
            client.setMustInput(true);
        }
        String retraining = DynamicObjDataUtil.getDataModelStringData(this.getModel(), "retrainingcourse");
        FieldEdit cycle = (FieldEdit) this.getControl("retrainingcycle");
        FieldEdit cycleUnit = (FieldEdit) this.getControl("cycleunit");
        FieldEdit courseNumber = (FieldEdit) this.getControl("coursenumberid");
        if ("false".equals(retraining)) {
            cycle.setMustInput(false);
            cycleUnit.setMustInput(false);
            courseNumber.setMustInput(false);
        } else {
            cycle.setMustInput(true);
            cycleUnit.setMustInput(true);
            courseNumber.setMustInput(true);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Each grid's enable and disable items map to one entry and its status field; TRUE enables
        // the selected rows and FALSE disables them.
        switch (itemKey) {
            case "applystartusing":
                entryEntityStatus("applytype", "applystatus", Boolean.TRUE);
                break;
            case "applyforbidden":
                entryEntityStatus("applytype", "applystatus", Boolean.FALSE);
                break;
            case "prestartusing":
                entryEntityStatus("precourse", "prestatus", Boolean.TRUE);
                break;
            case "preforbidden":
                entryEntityStatus("precourse", "prestatus", Boolean.FALSE);
                break;
            case "inventorystartusing":
                entryEntityStatus("courseinventory", "insclassstatus", Boolean.TRUE);
                break;
            case "inventoryforbidden":
                entryEntityStatus("courseinventory", "insclassstatus", Boolean.FALSE);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate op = (AbstractOperate) evt.getSource();
        switch (op.getOperateKey()) {
            case "applydeleteentry":
                delectEntry(evt, "applytype", "applyisquote");
                break;
            case "predeleteentry":
                delectEntry(evt, "precourse", "preisquote");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String status = DynamicObjDataUtil.getDataModelStringData(this.getModel(), "status");
        // The no-field skip applies for every status; only status "C" also turns off the
        // data-change check, so such a form closes without the unsaved-change check.
        e.setSkipNoField(true);
        if ("C".equals(status)) {
            e.setCheckDataChange(false);
        }
    }

    /**
     * Persists the status right away: the course with the form's id is loaded with only the status
     * field, the matching entry rows are updated and the loaded record is saved, apart from the
     * form's own save.
     */
    private void entryEntityStatus(String entryEntity, String field, Boolean status) {
        EntryGrid entryGrid = (EntryGrid) this.getControl(entryEntity);
        // The stored value is written as 1 or 0 into property index 1 of the loaded entry row,
        // matched by the entry id of the selected grid row.
        int num = status ? 1 : 0;
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObject[] loads = BusinessDataServiceHelper.load("mpdm_course", field, new QFilter[]{new QFilter("id", "=", this.getModel().getValue("id"))});
        for (int i = 0; i < selectRows.length; i++) {
            // The model is updated too so the grid shows the new value; with no selected rows
            // nothing changes, but the loaded record is still saved.
            this.getModel().setValue(field, status, selectRows[i]);
            Object rowId = this.getModel().getEntryEntity(entryEntity).get(selectRows[i]).getPkValue();
            for (DynamicObject load : loads) {
                DynamicObjectCollection dynObjCollection = load.getDynamicObjectCollection(entryEntity);
                for (DynamicObject row : dynObjCollection) {
                    // Loaded rows are found by primary key rather than by the grid index.
                    if (row.getPkValue().equals(rowId)) {
                        row.set(1, num);
                    }
                }
            }
        }
        SaveServiceHelper.save(loads);
    }

    /**
     * 分录删除时判断是否存在引用
     *
     * @param evt    BeforeDoOperationEventArgs
     * @param entity 分录标识
     * @param field  分录是否引用
     */
    private void delectEntry(BeforeDoOperationEventArgs evt, String entity, String field) {
        EntryGrid applyControl = (EntryGrid) this.getControl(entity);
        int[] selectRows = applyControl.getSelectRows();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entity);
        long id = dataEntity.getLong("id");
        // The reference check is made once for the whole course, not per row; when it is false no
        // row is blocked, whatever its flag.
        boolean isQuote = BaseDataRefrenceHelper.isRefrenced(this.getModel().getDataEntity().getDataEntityType().getName(), id);
        List<Integer> rows = new ArrayList<>(16);
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject applyType = entryEntity.get(selectRows[i]);
            String applyIsQuote = applyType.getString(field);
            if (isQuote) {
                if ("A".equals(applyIsQuote)) {
                    // Row numbers are reported 1-based; selecting grid indexes 0 and 2, both
                    // flagged "A", yields a message listing "[1, 3]".
                    rows.add(selectRows[i] + 1);
                }
            }
        }
        // One notification lists all blocked rows, and the whole delete is cancelled even if other
        // selected rows could be removed.
        if (!rows.isEmpty()) {
            String msg = String.format(ResManager.loadKDString("分录第 %1$s 行存在引用不能被删除。", "CoursePlugin_0", "qmc-mpdm-formplugin", new Object[0]), Arrays.toString(rows.toArray()));
            this.getView().showTipNotification(msg);
            evt.setCancel(true);
        }
    }
}

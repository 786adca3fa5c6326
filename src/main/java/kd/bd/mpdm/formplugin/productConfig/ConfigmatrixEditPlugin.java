/*
 * Lets users edit a feature matrix as a pivoted grid (entryentity) while the bill stores it as
 * flat rows (matrixentry), each holding one row index, one feature column and a value with its id
 * and name. The grid gets a value, an _id and a _name text column for each feature picked in
 * featureentry. These columns are built at runtime, and the element list and a number-to-feature
 * map are kept in the page cache for getEntityType, onGetControl and the transfer methods. On
 * load, matrixentry is pivoted into the grid. Before save or submit, empty grid rows are dropped
 * and matrixentry is rebuilt from the grid; after save, submit, row delete or a feature change,
 * the grid is rebuilt. Value editing opens a modal selector, and its result is written into a grid
 * group or into matrixentry rows.
 */
package kd.bd.mpdm.formplugin.productConfig;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bd.mpdm.common.page.Element;
import kd.bd.mpdm.common.page.EntryElement;
import kd.bd.mpdm.common.page.TextElement;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Holds no state of its own besides string constants; state between events lives in the model and
 * in the page cache keys "entry_element", "feature" and one key per feature id and group for
 * values typed in by hand.
 */
public class ConfigmatrixEditPlugin extends AbstractBillPlugIn implements EntryGridBindDataListener, BeforeF7SelectListener, RowClickEventListener, CellClickListener {

    /**
     * Entry whose rows each reference one feature definition through featureid; the features
     * listed here decide which grid columns exist and which columns are written back to
     * matrixentry.
     */
    private static final String FEATURE_ENTRY = "featureentry";

    /**
     * Pivoted grid that is edited on screen; its contents reach matrixentry only through
     * transfMatrixEntryData before save or submit.
     */
    private static final String SHOW_MATRIX_ENTRY = "entryentity";

    /**
     * Flat entry with one row per grid row and feature column, placed by rowindex (grid row plus
     * one) and featurecolumnid.
     */
    private static final String MATRIX_ENTRY = "matrixentry";
    /**
     * Basedata field on featureentry rows; a change to it rebuilds the whole grid.
     */
    private static final String ENTRY_FEATUREID = "featureid";

    /**
     * Declares the grid as a custom control before binding; onGetControl is where this plugin
     * hands out its control from the cached elements.
     */
    @Override
    public void initialize() {

        super.initialize();
        this.getView().addCustomControls(new String[] { SHOW_MATRIX_ENTRY });

    }

    /**
     * Runs before binding so the feature columns exist in the cached element list, on the view and
     * in the model's entry type before afterBindData writes values into them; true selects loading
     * features from the stored bill.
     */
    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);
        featureIdPropertyChanged(true);
    }

    /**
     * Fills the grid from the stored matrix rows inside beginInit/endInit, refreshes it, then
     * clears the biz-changed flags so the fill itself does not leave the rows marked as changed.
     */
    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        IDataModel model = getModel();
        model.beginInit();
        // 缓存实体显示数据
        storeTransfShowData();
        model.endInit();
        this.getView().updateView(SHOW_MATRIX_ENTRY);
        setBizChange();
    }

    /**
     * 中转存储，显示属性数据
     */
    private void storeTransfShowData() {
        IDataModel model = getModel();
        IFormView view = this.getView();

        getEntryElement().getControl(view);
        DynamicObjectCollection matrixEntryDOC = model.getEntryEntity(MATRIX_ENTRY);
        // A bill with no stored matrix rows leaves the grid as it is.
        if (matrixEntryDOC == null || matrixEntryDOC.isEmpty()) {
            return;
        }

        model.beginInit();
        // Each stored row is placed by its own rowindex, so the order of matrixentry does not
        // matter; rows with the same rowindex fill different columns of one grid row.
        for (int i = 0; i < matrixEntryDOC.size(); i++) {
            DynamicObject matrixEntryDO = matrixEntryDOC.get(i);
            if (matrixEntryDO == null) {
                continue;
            }

            storeToShowMatrixEntry(matrixEntryDO);
        }

        model.endInit();
    }

    /**
     * Puts one matrixentry row into grid row rowindex-1, at the column named by the lower-cased
     * number of its featurecolumnid, growing the grid first when it is too short; a rowindex of 0
     * or below writes nothing.
     */
    private void storeToShowMatrixEntry(DynamicObject matrixEntryDO) {
        if (matrixEntryDO == null) {
            return;
        }

        int rowindex = matrixEntryDO.getInt("rowindex");

        DynamicObject featureColumnIdDO = matrixEntryDO.getDynamicObject("featurecolumnid");
        Long featureValueID = matrixEntryDO.getLong("featurevalueid");
        String featureValue = matrixEntryDO.getString("featurevalue");
        String featureValueName = matrixEntryDO.getString("featurevaluename");
        String group = matrixEntryDO.getString("group");

        IDataModel model = getModel();
        EntryGrid entryGrid = getEntryElement().getControl(getView());

        DynamicObjectCollection showMatrixEntryDOC = model.getEntryEntity(SHOW_MATRIX_ENTRY);

        // Stays -1 unless this call created at least one grid row; it then holds the last created
        // index and triggers the client append below.
        int rowIndex = -1;

        if (showMatrixEntryDOC.isEmpty()) {
            if (rowindex > 0) {
                rowIndex = model.createNewEntryRow(SHOW_MATRIX_ENTRY);
            }
        } else {
            // Example: the grid has 2 rows and rowindex is 5, so 3 rows are created at indexes 2,
            // 3 and 4 and the value lands in index 4.
            int size = showMatrixEntryDOC.size();
            if (size < rowindex) {
                for (int i = 0; i < rowindex - size; i++) {
                    rowIndex = model.createNewEntryRow(SHOW_MATRIX_ENTRY);
                }
            }
        }

        if (showMatrixEntryDOC.isEmpty() || rowindex <= 0) {
            return;
        }

        DataEntityPropertyCollection properties = showMatrixEntryDOC.getDynamicObjectType().getProperties();
        // matrix属性键值
        String columnKey = "";
        if (featureColumnIdDO != null && StringUtils.isNotEmpty(featureColumnIdDO.getString("number"))) {
            columnKey = featureColumnIdDO.getString("number").toLowerCase();
        }
        DynamicObject showMatrixEntryDO = model.getEntryRowEntity(SHOW_MATRIX_ENTRY, rowindex - 1);
        if (showMatrixEntryDO != null && properties.containsKey(columnKey)) {
            showMatrixEntryDO.set(columnKey, featureValue);
            // A zero id is written as an empty string so the id cell shows blank rather than 0.
            showMatrixEntryDO.set(columnKey + "_id", (featureValueID == 0 ? "" : featureValueID));
            showMatrixEntryDO.set(columnKey + "_name", featureValueName);
            showMatrixEntryDO.set("group_show", group);
        }
        // Only the row for this record is pushed to the client with appendRow, using values bound
        // from the row entity, even when several rows were created to reach it.
        if (rowIndex > -1 && showMatrixEntryDO != null) {
            // 添加新的行
            BindingContext bindCtx = new BindingContext(showMatrixEntryDO.getDataEntityType(), showMatrixEntryDO, rowindex - 1);
            List<Object> rowValues = entryGrid.getRowBindValue(bindCtx);
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.appendRow(SHOW_MATRIX_ENTRY, rowValues);
        }

    }

    /**
     * Hooks F7 filtering on featureid, button clicks on the matrixentry value field and data
     * binding on the grid; the runtime grid columns get their button listeners in onGetControl
     * instead.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        BasedataEdit featureID = getControl(ENTRY_FEATUREID);
        if (featureID != null) {
            featureID.addBeforeF7SelectListener(this);
        }

        EntryGrid matrixEntry = getControl(MATRIX_ENTRY);
        if (matrixEntry != null) {
            matrixEntry.addCellClickListener(this);
        }
        TextEdit featureValue = getControl("featurevalue");
        if (featureValue != null) {
            featureValue.addButtonClickListener(this);
        }

        EntryGrid control = (EntryGrid) getView().getControl(SHOW_MATRIX_ENTRY);
        if (control != null) {
            control.addDataBindListener(this);
        }
    }

    /**
     * Only the featureid picker is filtered, so it does not offer features already picked on other
     * featureentry rows.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        String propertyName = event.getProperty().getName();
        int row = event.getRow();
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();

        switch (propertyName) {

        // 特征定义ID字段
        case ENTRY_FEATUREID:
            QFilter qFilter = beforeF7FeatrueId(row);
            if (qFilter != null) {
                parameter.getListFilterParameter().getQFilters().add(qFilter);
            }

            break;
        default:
            break;
        }

    }

    /**
     * Collects the ids picked on every other featureentry row, skipping the edited row so its
     * current feature stays selectable. Example: rows 0, 1 and 2 hold features 11, 12 and 13 and
     * row 1 is edited, giving id not in {11, 13}. Returns null when no other row has a feature,
     * leaving the list unfiltered.
     */
    private QFilter beforeF7FeatrueId(int row) {

        QFilter qFilter = null;
        IDataModel model = getModel();
        DynamicObjectCollection featureEntryDOC = model.getEntryEntity(FEATURE_ENTRY);

        Set<Long> featurePkSet = new HashSet<>(4);

        for (int i = 0; i < featureEntryDOC.size(); i++) {

            if (row == i) {
                continue;
            }

            DynamicObject featureEntryDO = featureEntryDOC.get(i);

            DynamicObject entryFeatureDO = null;
            if (featureEntryDO != null) {
                entryFeatureDO = featureEntryDO.getDynamicObject(ENTRY_FEATUREID);
            }

            if (entryFeatureDO != null) {
                featurePkSet.add(entryFeatureDO.getLong("id"));
            }

        }
        if (!featurePkSet.isEmpty()) {
            qFilter = new QFilter("id", "not in", featurePkSet);
        }

        return qFilter;
    }

    /**
     * One event may carry several changed rows; each is handled on its own, so a multi-row
     * featureid change rebuilds the grid once per row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        ChangeData[] changeSet = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        for (int i = 0; i < changeSet.length; i++) {
             ChangeData changeData = changeSet[i];
             propertyChanged( propertyName,changeData);
        }

    }

    /**
     * A feature change rebuilds in an order that must hold: fold the grid back into matrixentry
     * and drop its rows and columns, build columns for the current featureentry, then pivot
     * matrixentry back in. Values of features no longer listed are not written back in the first
     * step, so their matrix rows are gone.
     */
    private void propertyChanged(String propertyName, ChangeData changeData) {
        switch (propertyName) {
        // 特征定义ID字段
            case ENTRY_FEATUREID:
                clearEntryData();
                // 特征定义ID字段修改事件
                featureIdPropertyChanged( false);
                callBackWriteShowMatrixEntry();
                break;
            // Keeps columnname as name(number), the same text writeMatrixData writes; a value that
            // is not an object leaves the old text.
            case "featurecolumnid":
                String number;
                String name;
                int rowIndex = changeData.getRowIndex();
                IDataModel model = getModel();
                Object newValue = changeData.getNewValue();
                if (newValue instanceof DynamicObject) {
                    number = ((DynamicObject) newValue).getString("number");
                    name = ((DynamicObject) newValue).getString("name");
                    model.setValue("columnname", name + "(" + number + ")", rowIndex);
                }
                this.getView().updateView(MATRIX_ENTRY);
                break;
        default:
                break;
        }
    }

    /**
     * Pivots every matrixentry row into the grid through model.setValue and refreshes it; unlike
     * storeTransfShowData it pushes no rows to the client and relies on updateView.
     */
    private void callBackWriteShowMatrixEntry() {
        IDataModel model = getModel();
        IFormView view = this.getView();
        DynamicObjectCollection matrixEntryDOC = model.getEntryEntity(MATRIX_ENTRY);

        if (matrixEntryDOC == null || matrixEntryDOC.isEmpty()) {
            return;
        }
        model.beginInit();

        for (int i = 0; i < matrixEntryDOC.size(); i++) {

            DynamicObject matrixEntryDO = matrixEntryDOC.get(i);
            if (matrixEntryDO == null) {
                continue;
            }

            writeShoMatrixEntry(matrixEntryDO);
        }

        model.endInit();
        view.updateView(SHOW_MATRIX_ENTRY);

    }

    /**
     * Same placement as storeToShowMatrixEntry, but values go through model.setValue and the
     * column must exist both in the row type and in the model, otherwise the row is skipped.
     */
    private void writeShoMatrixEntry(DynamicObject matrixEntryDO) {
        if (matrixEntryDO == null) {
            return;
        }
        int rowindex = matrixEntryDO.getInt("rowindex");
        DynamicObject featureColumnIdDO = matrixEntryDO.getDynamicObject("featurecolumnid");
        Long featureValueID = matrixEntryDO.getLong("featurevalueid");
        String featureValue = matrixEntryDO.getString("featurevalue");
        String featureValueName = matrixEntryDO.getString("featurevaluename");
        String group = matrixEntryDO.getString("group");

        IDataModel model = getModel();

        DynamicObjectCollection showMatrixEntryDOC = model.getEntryEntity(SHOW_MATRIX_ENTRY);

        if (showMatrixEntryDOC.isEmpty()) {
            if (rowindex > 0) {
                model.createNewEntryRow(SHOW_MATRIX_ENTRY);
            }
        } else {
            int size = showMatrixEntryDOC.size();
            if (size < rowindex) {
                for (int i = 0; i < rowindex - size; i++) {
                    model.createNewEntryRow(SHOW_MATRIX_ENTRY);
                }
            }
        }

        if (showMatrixEntryDOC.isEmpty() || rowindex <= 0) {
            return;
        }

        DataEntityPropertyCollection properties = showMatrixEntryDOC.getDynamicObjectType().getProperties();
        // matrix属性键值
        String columnKey = "";
        if (featureColumnIdDO != null && StringUtils.isNotEmpty(featureColumnIdDO.getString("number"))) {
            columnKey = featureColumnIdDO.getString("number").toLowerCase();
        }
        if (properties.containsKey(columnKey) && model.getProperty(columnKey) != null) {
            model.setValue(columnKey, featureValue, rowindex - 1);
            model.setValue(columnKey + "_id", (featureValueID == 0 ? "" : featureValueID), rowindex - 1);
            model.setValue(columnKey + "_name", featureValueName, rowindex - 1);
            model.setValue("group_show", group, rowindex - 1);

        }

    }

    /**
     * success stays false when no result comes back, so the biz-changed flags are then left as
     * they are.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        boolean success = false;
        if (operationResult != null) {
            success = operationResult.isSuccess();
        }

        switch (operateKey) {
            // 删除行后--重新构建显示单据体
            case "deleterow":

                // Same three-step rebuild as a featureid change, wrapped in one beginInit/endInit
                // pair.
                getModel().beginInit();
                clearEntryData();
                featureIdPropertyChanged( false);
                callBackWriteShowMatrixEntry();
                getModel().endInit();
                break;

            // matrixentry was rebuilt from the grid before the operation; it is pivoted back so
            // the grid shows what was stored, and the flags are reset only when the operation
            // succeeded.
            case "save":
            case "submit":
                getModel().beginInit();
                callBackWriteShowMatrixEntry();
                getModel().endInit();
                this.getView().updateView(SHOW_MATRIX_ENTRY);
                if (success) {
                    setBizChange();
                }

                break;
        default:
                break;

        }

    }

    /**
     * 置为非修改状态
     */
    private void setBizChange() {
        // Clears the biz-changed flag of every property on every grid row by ordinal; a missing or
        // empty grid is skipped.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SHOW_MATRIX_ENTRY);

        if (entryEntity == null || entryEntity.isEmpty()) {
            return;
        }

        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
        for (int i = 0; i < entryEntity.size(); i++) {

            DynamicObject entryDO = entryEntity.get(i);
            for (int j = 0; j < properties.size(); j++) {
                entryDO.getDataEntityState().setBizChanged(properties.get(j).getOrdinal(), false);
            }

        }

    }

    /**
     * Empty grid rows go first so they yield no matrixentry rows; matrixentry is then rebuilt from
     * the grid the user edited.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        switch (operateKey) {
            // 保存/提交前--转换matrix数据
            case "save":
            case "submit":
                deleteAllEmptyRowToShowEntry();
                transfMatrixEntryData();

                break;
        default:
                break;
        }
    }

    /**
     * 转换matrix数据
     */
    private void transfMatrixEntryData() {
        // Deletes all old matrixentry rows and writes one row per current feature for each grid
        // row, a full replacement. Example: 2 grid rows with seq 1 and 2 and features color and
        // size give 4 rows with rowindex 1, 1, 2, 2.
        IDataModel model = getModel();

        DynamicObjectCollection entryEntity = model.getEntryEntity(SHOW_MATRIX_ENTRY);
        int rowCount = entryEntity.getRowCount();

        DynamicObjectCollection matrixEntryDOC = model.getEntryEntity(MATRIX_ENTRY);
        if (matrixEntryDOC != null) {
            model.deleteEntryData(MATRIX_ENTRY);
        }

        for (int i = 0; i < rowCount; i++) {
            DynamicObject matrixDO = entryEntity.get(i);
            writeMatrixData(model, matrixDO);

        }

        this.getView().updateView(MATRIX_ENTRY);
    }

    /**
     * Grid values are folded into matrixentry before grid rows and columns are dropped, so values
     * of still-listed features survive; rows holds every grid index from 0 to rowCount-1 for one
     * bulk delete.
     */
    private void clearEntryData() {
        IDataModel model = getModel();

        DynamicObjectCollection entryEntity = model.getEntryEntity(SHOW_MATRIX_ENTRY);
        int rowCount = entryEntity.getRowCount();

        int[] rows = new int[rowCount];
        DynamicObjectCollection matrixEntryDOC = model.getEntryEntity(MATRIX_ENTRY);
        if (matrixEntryDOC != null) {
            model.deleteEntryData(MATRIX_ENTRY);
        }

        for (int i = 0; i < rowCount; i++) {
            rows[i] = i;
            DynamicObject matrixDO = entryEntity.get(i);
            writeMatrixData(model, matrixDO);

        }

        this.getView().updateView(MATRIX_ENTRY);
        // 删除entryentity里面的所有行
        model.deleteEntryRows(SHOW_MATRIX_ENTRY, rows);
        // 删除属性
        deleteShowMatrixProp(model);
    }

    /**
     * Removes the value, _id and _name properties of each cached feature from the grid's row type
     * so the next build starts without them; names absent from the type are ignored, and nothing
     * happens when no features are cached.
     */
    private void deleteShowMatrixProp(IDataModel model) {
        Map<String, DynamicObject> pageCacheFeatue = getPageCacheFeatue();
        if (pageCacheFeatue == null) {
            return;
        }
        for (Map.Entry<String, DynamicObject> entry : pageCacheFeatue.entrySet()) {
           String propKey = entry.getKey();
           DataEntityPropertyCollection properties = model.getEntryEntity(SHOW_MATRIX_ENTRY).getDynamicObjectType().getProperties();
           IDataEntityProperty property = properties.get(propKey);
           IDataEntityProperty propertyID = properties.get(propKey + "_id");
           IDataEntityProperty propertyName = properties.get(propKey + "_name");
           if (property != null) {
               properties.remove(property);
           }
           if (propertyID != null) {
               properties.remove(propertyID);
           }
           if (propertyName != null) {
               properties.remove(propertyName);
           }
        }

    }

    /**
     * Emits one matrixentry row per cached feature whose key is still among the lower-cased
     * featureentry numbers; cached features no longer listed are skipped. The grid row's seq
     * becomes rowindex and its group_show becomes group.
     */
    private void writeMatrixData(IDataModel model, DynamicObject matrixDO) {
        if (model == null || matrixDO == null) {
            return;
        }
        Set<String> featureColumns = getFeatureDefNumber();
        DataEntityPropertyCollection properties = matrixDO.getDynamicObjectType().getProperties();

        Map<String, DynamicObject> pageCacheFeatue = getPageCacheFeatue();

        if (pageCacheFeatue == null) {
            return;
        }
        // 获取特征定义缓存
        for (Map.Entry<String, DynamicObject> entry : pageCacheFeatue.entrySet()) {

            String fieldName = entry.getKey();
            if (featureColumns == null || !featureColumns.contains(fieldName)) {
                continue;
            }
            DynamicObject featureDefDO = entry.getValue();
            int newEntryRow = model.createNewEntryRow(MATRIX_ENTRY);
            // seqValue
            int seq = matrixDO.getInt("seq");
            // group_showValue
            String groupShow = matrixDO.getString("group_show");
            model.setValue("rowindex", seq, newEntryRow);
            model.setValue("group", groupShow, newEntryRow);

            Long featureDefPK = 0L;
            if (featureDefDO != null) {
                featureDefPK = featureDefDO.getLong("id");
                String name = featureDefDO.getString("name");
                String number = featureDefDO.getString("number");

                model.setValue("featurecolumnid", featureDefPK, newEntryRow);

                model.setValue("columnname", name + "(" + number + ")", newEntryRow);
            }
            if (properties.containsKey(fieldName)) {
                String featureValue = matrixDO.getString(fieldName);
                model.setValue("featurevalue", featureValue, newEntryRow);
            }

            // The id cell is copied only when it is all digits; empty or other text leaves
            // featurevalueid unset on the new row.
            if (properties.containsKey(fieldName + "_id")) {
                String featureIDStr = matrixDO.getString(fieldName + "_id");
                if (StringUtils.isNotEmpty(featureIDStr) && Pattern.matches("^[0-9]*$", featureIDStr)) {

                    model.setValue("featurevalueid", Long.parseLong(featureIDStr), newEntryRow);

                }

            }
            if (properties.containsKey(fieldName + "_name")) {
                String featureValueName = matrixDO.getString(fieldName + "_name");
                model.setValue("featurevaluename", featureValueName, newEntryRow);
            }

        }

    }

    /**
     * Lower-cased numbers, the form used as grid column keys, of every featureentry row with a
     * feature; duplicates collapse in the set.
     */
    private Set<String> getFeatureDefNumber() {
        IDataModel model = getModel();
        Set<String> featureColSet = new HashSet<>(4);

        DynamicObjectCollection featureEntryDOC = model.getEntryEntity(FEATURE_ENTRY);

        for (int i = 0; i < featureEntryDOC.size(); i++) {

            DynamicObject featurEntruDO = featureEntryDOC.get(i);

            DynamicObject featureDO = featurEntruDO.getDynamicObject(ENTRY_FEATUREID);
            if (featureDO == null) {
                continue;
            }
            String number = featureDO.getString("number");
            if (StringUtils.isNotEmpty(number)) {
                featureColSet.add(number.toLowerCase());
            }

        }
        return featureColSet;
    }

    /**
     * On the beforeBindData call the features are loaded from the stored bill by primary key;
     * later calls read featureentry from the model. The elements are cached before build, because
     * build reads them back through getEntryElement.
     */
    private void featureIdPropertyChanged( boolean isBeforeBindData) {

        IDataModel model = getModel();
        List<DynamicObject> featureDefList;
        if (isBeforeBindData) {

            // beforeBindData 阶段按单据主键从数据库加载特征定义
            Object pkId = ((BaseShowParameter) getView().getFormShowParameter()).getPkId();
            featureDefList = getSQLFeatureDefinition( pkId);
        } else {
            featureDefList = getFeatureDefinition( model);
        }

        // 获取文本控件列表

        List<Element> elementList = getElementList( featureDefList);

        // 缓存单据体控件
        cacheEntryElement( elementList);

        // 构建页面
        build();
        // 设置单据体为未有变更
        clearDataChanged();

        // Only on first build are the dynamic properties added to the entryentity type of the
        // model, where missing. This lets the model bind and hold values for the new columns.
        if (isBeforeBindData) {
            MainEntityType dataEntityType = getModel().getDataEntityType();
            EntryType showEntryType = dataEntityType.getAllEntities().get(SHOW_MATRIX_ENTRY);
            for (int i = 0; i < elementList.size(); i++) {
                Element element1 = elementList.get(i);
                String name = element1.getName();
                IDataEntityProperty findProperty = showEntryType.getProperty(name);

                // A property is added only when the entry type has none of that name, so an
                // existing one is kept.
                DynamicProperty property1 = (DynamicProperty) element1.getProperty();
                if (findProperty == null) {
                    showEntryType.addProperty(property1);
                }

            }

        }

    }

    /**
     * 获取特征定义
     *
     * @param pkId
     */
    private List<DynamicObject> getSQLFeatureDefinition( Object pkId) {
        List<DynamicObject> featureDefList = new ArrayList<>(2);
        // A bill with no primary key gets an empty list, so no feature columns are built.
        if (pkId == null) {
            return featureDefList;
        }

        QFilter qFilter = new QFilter("id", "=", pkId);

        DynamicObject configMatrixDO = BusinessDataServiceHelper.loadSingle(pkId, "mpdm_configmatrix");

        if (configMatrixDO == null) {
            return featureDefList;
        }
        DynamicObjectCollection featureEntryDOC = configMatrixDO.getDynamicObjectCollection(FEATURE_ENTRY);
        if (featureEntryDOC == null || featureEntryDOC.size() == 0) {
            return featureDefList;
        }

        // Only the featureid objects of the stored rows are collected, in row order; rows without
        // a feature are skipped.
        for (int i = 0; i < featureEntryDOC.size(); i++) {

            DynamicObject featureEntryDO = featureEntryDOC.get(i);
            if (featureEntryDO != null) {
                DynamicObject featureDO = featureEntryDO.getDynamicObject(ENTRY_FEATUREID);
                if (featureDO != null) {
                    featureDefList.add(featureDO);
                }

            }
        }

        return featureDefList;
    }

    /**
     * 设置数据为未修改
     */
    private void clearDataChanged() {
        this.getModel().setDataChanged(false);
    }

    /**
     * 缓存页面控件
     *
     * @param elementList
     * @return
     */
    private EntryElement cacheEntryElement(List<Element> elementList) {

        // The element is serialized to Base64 because the page cache holds strings; each reader
        // deserializes a fresh copy, so changes to a returned element are not kept unless it is
        // cached again.
        EntryElement entryElement = new EntryElement(SHOW_MATRIX_ENTRY);
        entryElement.setItems(elementList);
        String s = SerializationUtils.serializeToBase64(entryElement);
        this.putCache("entry_element", s);
        return entryElement;
    }

    /**
     * 构建页面
     */
    public void build() {
        // Builds the grid's columns on the view from the cached elements, so cacheEntryElement
        // must have run with the current features first.
        getEntryElement().build(getView());
    }

    /**
     * 获取页面控件
     *
     * @return
     */
    private EntryElement getEntryElement() {

        // When nothing is cached yet, an empty grid element is cached and returned, so callers
        // always get an element.
        String elements = this.getCache("entry_element");
        if (elements == null) {
            List<Element> elementList = new ArrayList<>();
            return cacheEntryElement(elementList);
        }
        return (EntryElement) SerializationUtils.deSerializeFromBase64(elements);
    }

    /**
     * Thin wrappers over the page cache, where this plugin keeps everything it needs between
     * events.
     */
    private String getCache(String key) {

        return this.getPageCache().get(key);
    }

    private void putCache(String key, String value) {
        this.getPageCache().put(key, value);
    }

    /**
     * Adds the cached runtime columns to the grid entry of a clone of the original main type and
     * hands the clone back, leaving the original type untouched; a failed clone becomes a
     * KDException.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }

        EntryType entryType = (EntryType) newMainType.getAllEntities().get(SHOW_MATRIX_ENTRY);
        getEntryElement().registerEntryProp(entryType);

        e.setNewEntityType(newMainType);

    }

    /**
     * Each new grid row opens a new group: group_show becomes the highest numeric group plus one.
     * Example: groups 1, 3 and x give 4, and a grid without numeric groups gives 1. Only the first
     * added row is set when several come at once.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entityName = e.getEntryProp().getName();
        IDataModel model = getModel();
        IFormView view = this.getView();
        if (StringUtils.equals(SHOW_MATRIX_ENTRY, entityName)) {
            DynamicObjectCollection showMatrixEntryDOC = model.getEntryEntity(SHOW_MATRIX_ENTRY);
            DataEntityPropertyCollection properties = showMatrixEntryDOC.getDynamicObjectType().getProperties();
            if (showMatrixEntryDOC == null || showMatrixEntryDOC.isEmpty()) {
                return;
            }
            int maxGroup = getMaxGroup(showMatrixEntryDOC);

            if (properties.containsKey("group_show")) {
                model.setValue("group_show", (maxGroup + 1), e.getRowDataEntities()[0].getRowIndex());
            }
        }

    }

    /**
     * Empty or non-numeric group_show values are ignored, and an empty or null collection gives 0.
     */
    private int getMaxGroup(DynamicObjectCollection showMatrixEntryDOC) {

        int maxGroup = 0;
        if (showMatrixEntryDOC == null) {
            return maxGroup;
        }

        for (int i = 0; i < showMatrixEntryDOC.size(); i++) {

            DynamicObject showMatrixDO = showMatrixEntryDOC.get(i);
            String groupStr = showMatrixDO.getString("group_show");

            if (StringUtils.isNotEmpty(groupStr) && Pattern.matches("^[0-9]*$", groupStr)) {

                if (maxGroup < Integer.parseInt(groupStr)) {

                    maxGroup = Integer.parseInt(groupStr);
                }

            }
        }

        return maxGroup;
    }

    /**
     * Answers control requests for the runtime grid and its columns from the cached elements and
     * registers listeners on the control it returns; a key not found leaves the request unchanged.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        EntryElement entryElement = getEntryElement();

        List<Element> items = new ArrayList<>(entryElement.getItems());
        items.add(entryElement);
        // The grid element is appended to its own items so a request for the grid key is answered
        // too.
        Optional<Element> first = items.stream().filter(x -> x.getName().equals(e.getKey())).findFirst();
        if (first.isPresent()) {
            Element element = first.get();

            Control control = element.getControl(getView());

            // 注册事件
            if (control instanceof TextEdit) {
                ((TextEdit) control).addButtonClickListener(this);
            }
            if (control instanceof EntryGrid) {
                ((EntryGrid) control).addCellClickListener(this);
                ((EntryGrid) control).addDataBindListener(this);
                // Any field whose key contains _id or _name anywhere is hidden, which covers the
                // id and name columns of every feature. Fields with a property are hidden through
                // the grid's view; the others get a setVisible action sent straight to the client.
                List<FieldEdit> fieldEdits = ((EntryGrid) control).getFieldEdits();
                if (fieldEdits != null) {
                    for (int i = 0; i < fieldEdits.size(); i++) {
                        FieldEdit fieldEdit = fieldEdits.get(i);
                        String fieldKey = fieldEdit.getFieldKey();
                        if (!fieldKey.contains("_id") && !fieldKey.contains("_name")) {
                            continue;
                        }

                        IDataEntityProperty property = fieldEdit.getProperty();
                        if (property != null) {
                            ((EntryGrid) control).getView().setVisible(false, fieldKey);
                        } else {
                            Map<String, Object> fieldMap = new HashMap<>();
                            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
                            fieldMap = new HashMap<>();
                            fieldMap.put("policy", "");
                            fieldMap.put("visible", false);

                            String[] keys = {fieldKey};

                            fieldMap.put("keys", keys);

                            clientViewProxy.addAction("setVisible", fieldMap);

                        }

                    }
                }

            }

            e.setControl(control);

        }

    }

    /**
     * Makes three text columns per feature: the value keyed by the lower-cased number, then key_id
     * and key_name, with captions filled from resource strings. The key-to-feature map is cached
     * under "feature"; an empty input leaves any earlier map in place, and features sharing a
     * number share a key, the later one winning in the map.
     */
    private List<Element> getElementList(List<DynamicObject> featureDefList) {

        List<Element> result = new ArrayList<>();

        if (featureDefList == null) {
            return result;
        }
        Map<String, DynamicObject> cacheFeatureMap = new HashMap<>(4);
        for (int i = 0; i < featureDefList.size(); i++) {

            DynamicObject featureDO = featureDefList.get(i);
            if (featureDO != null) {
                String number = featureDO.getString("number");
                String fieldKey = "";
                if (StringUtils.isNotEmpty(number)) {
                    fieldKey = number.toLowerCase();
                }
                String name = featureDO.getString("name");
                result.add(new TextElement(fieldKey,
                        String.format(ResManager.loadKDString("%1$s(%2$s)", "ConfigmatrixEditPlugin_0", "bd-mpdm-formplugin", new Object[0]), name, number), SHOW_MATRIX_ENTRY));
                result.add(new TextElement(fieldKey + "_id",
                        String.format(ResManager.loadKDString("%1$s(ID)", "ConfigmatrixEditPlugin_1", "bd-mpdm-formplugin", new Object[0]), name), SHOW_MATRIX_ENTRY));
                result.add(new TextElement(fieldKey + "_name",
                        String.format(ResManager.loadKDString("%1$s(NAME)", "ConfigmatrixEditPlugin_2", "bd-mpdm-formplugin", new Object[0]), name), SHOW_MATRIX_ENTRY));

                cacheFeatureMap.put(fieldKey, featureDO);

            }

        }
        if (cacheFeatureMap != null && cacheFeatureMap.size() > 0) {
            this.getPageCache().put("feature", SerializationUtils.serializeToBase64(cacheFeatureMap));
        }

        return result;
    }

    /**
     * 获取特征定义
     *
     * @param model
     */
    private List<DynamicObject> getFeatureDefinition(IDataModel model) {
        // Same collection as getSQLFeatureDefinition but from the live model, so unsaved
        // featureentry edits count.
        List<DynamicObject> featureSet = new ArrayList<>(4);

        if (model == null) {
            return featureSet;
        }

        DynamicObjectCollection featureEntryDOC = model.getEntryEntity(FEATURE_ENTRY);
        if (featureEntryDOC == null || featureEntryDOC.size() == 0) {
            return featureSet;
        }

        for (int i = 0; i < featureEntryDOC.size(); i++) {

            DynamicObject featureEntryDO = featureEntryDOC.get(i);
            if (featureEntryDO != null) {
                DynamicObject featureDO = featureEntryDO.getDynamicObject(ENTRY_FEATUREID);
                if (featureDO != null) {
                    featureSet.add(featureDO);
                }

            }
        }

        return featureSet;
    }

    /**
     * Clicks come from the featurevalue field of matrixentry, which edits one stored row, or from
     * a runtime grid column, which edits that feature for the row's group. The first selected row
     * of the matching grid is used; with no selection nothing opens.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        TextEdit control = (TextEdit) evt.getSource();
        EntryGrid entryGrid = (EntryGrid) getView().getControl(StringUtils.equals("featurevalue", control.getKey()) ? MATRIX_ENTRY : SHOW_MATRIX_ENTRY);

        int[] selectRows = entryGrid.getSelectRows();
        int row = -1;
        if (selectRows != null && selectRows.length > 0) {
            row = selectRows[0];
        }
        String fieldKey = control.getKey();

        Map<String, DynamicObject> featureMap = getPageCacheFeatue();
        DynamicObject featureDO = null;
        if (featureMap != null) {
            featureDO = featureMap.get(fieldKey);
        }

        IDataModel model = getModel();

        // 点击一行数据，直接获取参考值
        if (StringUtils.equals("featurevalue", fieldKey) && row > -1) {

            // Here the feature comes from the row's featurecolumnid, not the cache, so any feature
            // stored on that row works.
            Object featureColumn = model.getValue("featurecolumnid", row);
            if (featureColumn instanceof DynamicObject) {
                featureDO = (DynamicObject) featureColumn;
                showFeatureValForm(featureDO, row, true);
            }

        } else {

            if (featureDO != null && row > -1) {
                showFeatureValForm(featureDO, row, false);
            }
        }

    }

    /**
     * Required by CellClickListener; both cell click handlers do nothing.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * Returns null rather than an empty map when nothing was cached, so each caller checks for
     * null.
     */
    private Map<String, DynamicObject> getPageCacheFeatue() {
        String feature = this.getPageCache().get("feature");
        if (StringUtils.isEmpty(feature)) {
            return null;
        }
        Map<String, DynamicObject> featureMap = (Map) SerializationUtils.deSerializeFromBase64(feature);
        return featureMap;
    }

    /**
     * Reloads the feature definition by id and picks the selector's value list: its
     * treeentryentity rows when it has any, otherwise the values last entered by hand for this
     * feature and the row's group, with editing turned on. len is length for type A, precision for
     * type B and 0 for any other type.
     */
    private void showFeatureValForm(DynamicObject oldFeatureDO, int row, boolean isStore) {

        if (oldFeatureDO == null) {
            return;
        }
        Long featurePKValue = oldFeatureDO.getLong("id");

        DynamicObject featureDO = BusinessDataServiceHelper.loadSingle(featurePKValue, "pdm_featuredefinition");
        String featureType = featureDO.getString("featuretype");
        boolean isAllowMulValue = featureDO.getBoolean("isallowmulvalue");
        boolean isAllowNegative = featureDO.getBoolean("isallownegative");
        int len = 0;
        if (StringUtils.equals(featureType, "A")) {
            len = featureDO.getInt("length");
        } else if (StringUtils.equals(featureType, "B")) {

            len = featureDO.getInt("precision");
        }
        // 从子单据中查询存在的相同特征ID的数据
        List<Map<String, Object>> selectParamData = getFeatureDOList(featureDO, row);

        List<Map<String, Object>> valueData = new ArrayList<>(4);

        boolean isEdit = false;
        DynamicObjectCollection treeEntryEntity = featureDO.getDynamicObjectCollection("treeentryentity");
        if (treeEntryEntity != null && !treeEntryEntity.isEmpty()) {
            for (DynamicObject entryDO : treeEntryEntity) {
                if (entryDO == null) {
                    continue;
                }
                Map<String, Object> entryMap = new HashMap<>(4);

                String entryValue = entryDO.getString("entryvalue");
                String entryvalueName = entryDO.getString("entryvaluename");
                long entryPK = entryDO.getLong("id");
                long featureValueId = 0;
                String featurevalueidStr = entryDO.getString("featurevalueid");
                // A non-numeric featurevalueid is passed as 0.
                if (StringUtils.isNotEmpty(featurevalueidStr) && Pattern.matches("^[0-9]*$", featurevalueidStr)) {
                    featureValueId = Long.parseLong(featurevalueidStr);
                }

                entryMap.put("entryvalue", entryValue);
                entryMap.put("entryvaluename", entryvalueName);
                entryMap.put("entryid", entryPK);
                entryMap.put("entryauxvalueid", featureValueId);
                valueData.add(entryMap);

            }
        } else {

            // 手动录入根据当前行的 group_show字段, 从页面缓存中取数据
            // 获取groupshow
            isEdit = true;
            String group_show = getRowGroupShow(row);

            List<Map<String, Object>> cacheManualDataList = queryFeatureValueCacheManualData(featureDO, group_show);

            valueData = cacheManualDataList;

        }

        // 弹窗参数数据
        Map<String, Object> param = new HashMap<>(4);
        param.put("isallownegative", isAllowNegative);
        param.put("len", len);
        param.put("featuretype", featureType);
        param.put("featurepkvalue", featurePKValue);

        // 弹出窗口
        showFeaturF7Form(param, valueData, selectParamData, isAllowMulValue, isEdit, isStore);

    }

    /**
     * Rows outside the grid give an empty string; any non-null value is turned to text with
     * String.valueOf.
     */
    private String getRowGroupShow(int row) {
        String group_show = "";
        IDataModel model = getModel();

        DynamicObjectCollection entryEntity = model.getEntryEntity(SHOW_MATRIX_ENTRY);
        if (row <= -1 || entryEntity == null || row >= entryEntity.size()) {
            return group_show;
        }
        Object group_showObj = getModel().getValue("group_show", row);
        if (group_showObj != null) {
            group_show = String.valueOf(group_showObj);
        }
        return group_show;
    }

    /**
     * 弹出窗口
     *
     * @param paramData    参数数据
     * @param valueData
     * @param selectParamData
     * @param isAllowMulValue
     * @param isEdit
     * @param isStore
     */
    private void showFeaturF7Form(Map<String, Object> paramData, List<Map<String, Object>> valueData, List<Map<String, Object>> selectParamData, boolean isAllowMulValue, boolean isEdit, boolean isStore) {

        // Everything the selector needs travels in one params map; paramData is merged last, so
        // its keys replace any of the same name. The close callback's action id later decides
        // whether the result goes to matrixentry (featurevalue) or to the grid (itemselector).
        Map<String, Object> params = new HashMap<>();

        params.put("list", valueData);
        params.put("selectData", selectParamData);
        params.put("isedit", isEdit);

        params.put("isallowmulvalue", isAllowMulValue);
        params.put("formId", "mpdm_featurevalselector");

        if (paramData != null) {
            params.putAll(paramData);
        }

        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        if (isStore) {
            showParameter.setCloseCallBack(new CloseCallBack(this, "featurevalue"));
        } else {
            showParameter.setCloseCallBack(new CloseCallBack(this, "itemselector"));
        }

        this.getView().showForm(showParameter);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        super.closedCallBack(evt);
        String actionId = evt.getActionId();

        // A null return changes nothing.
        Map<String, Object> callBackDataMap = (Map) evt.getReturnData();
        if (callBackDataMap == null) {
            return;
        }
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if (StringUtils.equals(actionId, "itemselector")) {
            callBackItemSelector(view, model, callBackDataMap, false);
        } else if (StringUtils.equals(actionId, "featurevalue")) {

            callBackItemSelector(view, model, callBackDataMap, true);

        }

    }

    /**
     * Uses the first selected row of the grid the selector was opened from. In grid mode it first
     * caches the returned manual values under feature id and group and blanks this feature's cells
     * across the group, so the returned list replaces the group's old values. All writes run
     * inside one beginInit/endInit pair, then both grids are refreshed.
     */
    private void callBackItemSelector(IFormView view, IDataModel model, Map<String, Object> callBackDataMap, boolean isStore) {

        if (view == null || model == null || callBackDataMap == null) {
            return;
        }
        Object datas = callBackDataMap.get("datas");
        Object featurePkValueObj = callBackDataMap.get("featurepkvalue");
        Long featurePkValue = 0L;
        // featurepkvalue is taken only when it comes back as a Long.
        if (featurePkValueObj instanceof Long) {
            featurePkValue = (Long) featurePkValueObj;
        }
        // 获取特征定义缓存数据
        Map<String, DynamicObject> featureMap = getPageCacheFeatue();

        DynamicObject featureDO = null;
        List<Map<String, Object>> dataList = new ArrayList<>(8);

        EntryGrid subentryGrid;
        if (isStore) {
            subentryGrid = getControl(MATRIX_ENTRY);
        } else {
            subentryGrid = getControl(SHOW_MATRIX_ENTRY);
        }

        int[] subEntrySelects = subentryGrid.getSelectRows();
        int row = subEntrySelects[0];

        Long featureID = 0L;

        model.beginInit();
        if (isStore) {
            // In store mode the feature comes from the matrix row's featurecolumnid, and the
            // returned featurepkvalue is not used.
            Object featureIDObj = model.getValue("featurecolumnid", row);
            if (featureIDObj instanceof DynamicObject) {
                featureDO = (DynamicObject) featureIDObj;
                featureID = featureDO.getLong("id");
            }

        } else {
            // 将弹框返回的手动数据缓存起来
            featureDO = getFeatureToMap(featureMap, featurePkValue);

            Object cacheManualData = callBackDataMap.get("cachemanualdata");
            recordCacheManualData(view, model, cacheManualData, featurePkValue, row);

            // 手动录入的数据，是可以做修改的，我们这边要做全量修改，所以先清空数据
            clearShowEntryData(featurePkValue, model, row);

        }

        if (datas instanceof List) {
            dataList = (List<Map<String, Object>>) datas;
        }
        // An empty result writes nothing; in grid mode the group's cells were already blanked, so
        // the feature is cleared for that group.
        if (dataList != null && !dataList.isEmpty()) {
            callBackWriteFeatureValue(view, model, featureDO, dataList, row, isStore);
        }

        model.endInit();

        view.updateView(SHOW_MATRIX_ENTRY);
        view.updateView(MATRIX_ENTRY);
    }

    /**
     * Blanks the value, _id and _name cells of this feature in every grid row whose group_show
     * equals that of row; other features and other groups stay untouched.
     */
    private void clearShowEntryData(Long featurePkValue, IDataModel model, int row) {
        if (model == null) {
            return;
        }

        DynamicObject columnFeatureDO = getColumnFeatureDO(featurePkValue);
        String groupShow = getGroupShowRowData(model, row);
        String columnKey = "";
        if (columnFeatureDO != null && StringUtils.isNotEmpty(columnFeatureDO.getString("number"))) {
            columnKey = columnFeatureDO.getString("number").toLowerCase();
        }
        DynamicObjectCollection showMatrixEntryDOC = model.getEntryEntity(SHOW_MATRIX_ENTRY);

        DataEntityPropertyCollection properties = showMatrixEntryDOC.getDynamicObjectType().getProperties();

        for (int i = 0; i < showMatrixEntryDOC.size(); i++) {

            DynamicObject showMatrixEntryDO = showMatrixEntryDOC.get(i);

            if (showMatrixEntryDO != null) {
                String group_show = showMatrixEntryDO.getString("group_show");
                if (StringUtils.equals(group_show, groupShow) && properties.containsKey(columnKey)) {
                    model.setValue(columnKey, "", i);
                    model.setValue(columnKey + "_id", "", i);
                    model.setValue(columnKey + "_name", "", i);
                }
            }
        }

    }

    /**
     * In grid mode the i-th value fills the i-th row of the group, and extra values insert rows
     * right after the group's last row. Example: group rows 2 and 3 and four values fill 2 and 3,
     * then insert at 3+(2-1)=4 and 3+(3-1)=5. With no group rows every insert goes at row.
     * Leftover empty group rows are removed at the end.
     */
    private void callBackWriteFeatureValue(IFormView view, IDataModel model, DynamicObject featureDO, List<Map<String, Object>> dataList, int row, boolean isStore) {

        if (view == null || model == null || dataList == null || featureDO == null) {
            return;
        }
        // 字段name
        String number = featureDO.getString("number");
        String fieldKey = "";
        if (StringUtils.isNotEmpty(number)) {
            fieldKey = number.toLowerCase();
        }

        String groupShow = getGroupShowRowData(model, row);

        List<Integer> rowList = getGroupRowList(model, groupShow, row);
        for (int i = 0; i < dataList.size(); i++) {

            Map<String, Object> dataMap = dataList.get(i);
            Object entryValue = dataMap.get("entryvalue");
            Object entryValueName = dataMap.get("entryvaluename");
            Object entryid = dataMap.get("entryid");

            if (isStore) {

                // In cell-row mode the first value overwrites the current matrixentry row. Each
                // further value gets its own row inserted directly below it, at row + i, with the
                // current row's column and group and a new grid row after the last one. Each
                // written row is copied into the grid, which is what save stores.
                if (i == 0) {
                    setMatrixEntryVal(fieldKey, entryid, entryValue, entryValueName, row);
                } else {
                    model.insertEntryRow(MATRIX_ENTRY, row + i);
                    setMatrixEntryVal(fieldKey, entryid, entryValue, entryValueName, row + i);
                    // Example: with 5 grid rows the second value gets rowindex 6;
                    // writeShoMatrixEntry then grows the grid to 6 rows, so a third value gets 7.
                    model.setValue("rowindex", model.getEntryRowCount(SHOW_MATRIX_ENTRY) + 1, row + i);
                    model.setValue("featurecolumnid", model.getValue("featurecolumnid", row), row + i);
                    model.setValue("columnname", model.getValue("columnname", row), row + i);
                    model.setValue("group", model.getValue("group", row), row + i);
                }
                writeShoMatrixEntry(model.getEntryRowEntity(MATRIX_ENTRY, row + i));
            } else {

                if (rowList.size() > 0 && i < rowList.size()) {

                    // 设置数据到matrix中

                    setMatrixEntryValue(fieldKey, entryid, entryValue, entryValueName, rowList.get(i));
                } else {
                    int rowIndex = row;
                    if (rowList.size() > 0) {
                        rowIndex = rowList.get(rowList.size() - 1) + (i - (rowList.size() - 1));

                    }

                    model.insertEntryRow(SHOW_MATRIX_ENTRY, rowIndex);
                    setMatrixEntryValue(fieldKey, entryid, entryValue, entryValueName, rowIndex);
                    // group_show is set after the insert so the new row joins the clicked row's
                    // group.
                    model.setValue("group_show", groupShow, rowIndex);
                }

            }
        }
        // 删除分组中多余的空行
        deleteShowMatrixEmptyRow(model, rowList, dataList.size());

    }

    /**
     * Acts only when the group had more rows than values were written. Rows from position size on
     * (from 1 when no values came back, so the group keeps one row) are deleted if every cell
     * other than group_show, seq and id is empty. Example: group rows 2, 3, 4, 5 and two values
     * check rows 4 and 5.
     */
    private void deleteShowMatrixEmptyRow(IDataModel model, List<Integer> rowList, int size) {
        if (rowList == null || rowList.isEmpty()) {
            return;
        }

        if (rowList.size() <= size) {
            return;
        }
        int start = 1;
        if (size > 0) {

            start = size;
        }

        DynamicObjectCollection showMatrixEntryDO = model.getEntryEntity(SHOW_MATRIX_ENTRY);

        DataEntityPropertyCollection properties = showMatrixEntryDO.getDynamicObjectType().getProperties();
        List<Integer> deleteRows = new ArrayList<>(4);
        for (int i = start; i < rowList.size(); i++) {
            boolean flag = false;
            for (int j = 0; j < properties.size(); j++) {
                IDataEntityProperty property = properties.get(j);
                String name = property.getName();
                if (StringUtils.equals("group_show", name) || StringUtils.equals("seq", name) || StringUtils.equals("id", name)) {
                    continue;
                }
                Object value = model.getValue(name, rowList.get(i));
                if (value == null || StringUtils.isEmpty(value.toString())) {
                    continue;
                } else {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                deleteRows.add(rowList.get(i));
            }
        }

        deleteRowData(model, deleteRows);
    }

    /**
     * Collects the indexes of grid rows with nothing beyond group_show, seq and id filled and
     * deletes them in one call, so the indexes stay valid.
     */
    private void deleteAllEmptyRowToShowEntry() {
        IDataModel model = getModel();
        DynamicObjectCollection showEntryDOC = model.getEntryEntity(SHOW_MATRIX_ENTRY);
        if (showEntryDOC == null || showEntryDOC.isEmpty()) {
            return;
        }

        DataEntityPropertyCollection properties = showEntryDOC.getDynamicObjectType().getProperties();

        List<Integer> deleteRows = new ArrayList<>(4);

        for (int i = 0; i < showEntryDOC.size(); i++) {

            DynamicObject showMatrixDO = showEntryDOC.get(i);

            if (isEmptyRow(showMatrixDO, properties)) {
                deleteRows.add(i);
            }

        }

        deleteRowData(model, deleteRows);
    }

    private boolean isEmptyRow(DynamicObject showMatrixDO, DataEntityPropertyCollection properties) {
        // A null row or a type with no properties counts as not empty, so such rows are kept.
        if (showMatrixDO == null || properties == null || properties.isEmpty()) {
            return false;
        }
        boolean emptyRow = true;
        for (int j = 0; j < properties.size(); j++) {

            String propName = properties.get(j).getName();
            if (StringUtils.equals("group_show", propName) || StringUtils.equals("seq", propName) || StringUtils.equals("id", propName)) {
                continue;
            }
            Object value = showMatrixDO.get(propName);
            if (value == null || StringUtils.isEmpty(String.valueOf(value))) {
                continue;
            } else {
                emptyRow = false;
                break;
            }

        }

        return emptyRow;
    }

    /**
     * Unboxes the list into the int array deleteEntryRows takes; it always acts on the grid.
     */
    private void deleteRowData(IDataModel model, List<Integer> deleteRows) {
        if (deleteRows == null || deleteRows.isEmpty()) {

            return;
        }

        Integer[] deleteRowInteger = deleteRows.toArray(new Integer[deleteRows.size()]);

        int[] deleteRowIndexs = new int[deleteRowInteger.length];
        for (int i = 0; i < deleteRowInteger.length; i++) {
            deleteRowIndexs[i] = deleteRowInteger[i];

        }
        model.deleteEntryRows(SHOW_MATRIX_ENTRY, deleteRowIndexs);
    }

    /**
     * Indexes, in ascending order, of every grid row whose group_show equals groupShow.
     */
    private List<Integer> getGroupRowList(IDataModel model, String groupShow, int row) {

        List<Integer> rowList = new ArrayList<>(4);
        DynamicObjectCollection showMatrixEntryDOC = model.getEntryEntity(SHOW_MATRIX_ENTRY);
        for (int i = 0; i < showMatrixEntryDOC.size(); i++) {

            DynamicObject showMatrixEntryDO = showMatrixEntryDOC.get(i);

            if (showMatrixEntryDO != null) {
                String group_show = showMatrixEntryDO.getString("group_show");
                if (StringUtils.equals(group_show, groupShow)) {
                    rowList.add(i);
                }
            }

        }

        return rowList;
    }

    /**
     * Writes the value, _id and _name cells of column number on a grid row; an entry id that is
     * not all digits is stored as 0.
     */
    private void setMatrixEntryValue(String number, Object entryid, Object entryValue, Object entryValueName, int row) {
        IDataModel model = getModel();
        Long entryPK = 0L;
        if (entryid != null && StringUtils.isNotEmpty(entryid.toString()) && Pattern.matches("^[0-9]*$", entryid.toString())) {

            entryPK = Long.parseLong(entryid.toString());
        }
        model.setValue(number, entryValue, row);
        model.setValue(number + "_id", entryPK, row);
        model.setValue(number + "_name", entryValueName, row);
    }

    /**
     * matrixentry counterpart of setMatrixEntryValue: the same three values go to featurevalue,
     * featurevalueid and featurevaluename.
     */
    private void setMatrixEntryVal(String number, Object entryid, Object entryValue, Object entryValueName, int row) {
        IDataModel model = getModel();
        Long entryPK = 0L;
        if (entryid != null && StringUtils.isNotEmpty(entryid.toString()) && Pattern.matches("^[0-9]*$", entryid.toString())) {

            entryPK = Long.parseLong(entryid.toString());
        }
        model.setValue("featurevalue", entryValue, row);
        model.setValue("featurevalueid", entryPK, row);
        model.setValue("featurevaluename", entryValueName, row);
    }

    /**
     * Linear search of the cached features for the one whose id equals featurePkValue; null when
     * none matches or no map is cached.
     */
    private DynamicObject getFeatureToMap(Map<String, DynamicObject> featureMap, Long featurePkValue) {

        DynamicObject featureDO = null;
        if (featureMap != null) {
            for (Map.Entry<String, DynamicObject> entry : featureMap.entrySet()) {
                DynamicObject entryValue = entry.getValue();
                if (entryValue == null) {
                    continue;
                }
                long pkValue = entryValue.getLong("id");
                if (featurePkValue == pkValue) {
                    featureDO = entryValue;
                    return featureDO;
                }
            }
        }

        return featureDO;
    }

    /**
     * Stores the returned manual list as JSON under the feature's primary key, an underscore and
     * the row's group, the key queryFeatureValueCacheManualData reads back; a value that is not a
     * list stores nothing.
     */
    private void recordCacheManualData(IFormView view, IDataModel model, Object cacheManualData, Long featurePkValue, int row) {

        if (view == null || model == null || cacheManualData == null) {
            return;

        }
        List<Map<String, Object>> cacheManualDataList = new ArrayList<>(8);

        DynamicObject colFeatureDO = getColumnFeatureDO(featurePkValue);
        if (colFeatureDO == null) {
            return;
        }
        String featurePkStr = "";

        if (colFeatureDO.getPkValue() != null) {
            featurePkStr = String.valueOf(colFeatureDO.getPkValue());
        }

        String groupShow = getGroupShowRowData(model, row);
        if (cacheManualData instanceof List) {
            cacheManualDataList = (List<Map<String, Object>>) cacheManualData;

            String cacheManualDataJson = JSONObject.toJSONString(cacheManualDataList);
            view.getPageCache().put(featurePkStr + "_" + groupShow, cacheManualDataJson);

        }

    }

    /**
     * Only a String group_show is returned; a negative row or any other type gives an empty
     * string.
     */
    private String getGroupShowRowData(IDataModel model, int row) {
        String groupShow = "";
        if (model == null || row < 0) {

            return groupShow;
        }

        Object groupShowObj = model.getValue("group_show", row);
        if (groupShowObj instanceof String) {
            groupShow = String.valueOf(groupShowObj);
        }

        return groupShow;
    }

    /**
     * Same lookup as getFeatureToMap, reading the cached map itself; null when nothing matches.
     */
    private DynamicObject getColumnFeatureDO(Long featurePkValue) {
        Map<String, DynamicObject> pageCacheFeatue = getPageCacheFeatue();
        if (pageCacheFeatue != null) {

            for (Map.Entry<String, DynamicObject> entry : pageCacheFeatue.entrySet()) {

                DynamicObject value = entry.getValue();
                if (value == null) {
                    continue;
                }
                if (value.getLong("id") == featurePkValue) {
                    return value;
                }

            }
        }

        return null;
    }

    /**
     * Reads the list saved by recordCacheManualData for this feature and group; a missing key
     * gives an empty list, and fastjson returns the maps as parsed JSON objects.
     */
    private List<Map<String, Object>> queryFeatureValueCacheManualData(DynamicObject featureDO, String group_show) {

        List<Map<String, Object>> cacheManualDataList = new ArrayList<>(2);
        IFormView view = this.getView();
        IDataModel model = getModel();

        String featurePkStr = "";
        if (featureDO != null && featureDO.getPkValue() != null) {
            featurePkStr = String.valueOf(featureDO.getPkValue());
        }
        String cacheManualDataJSON = view.getPageCache().get(featurePkStr + "_" + group_show);

        if (StringUtils.isNotEmpty(cacheManualDataJSON)) {

            cacheManualDataList = JSONObject.parseObject(cacheManualDataJSON, List.class);
        }

        return cacheManualDataList;
    }

    /**
     * 获取当前分组中该特征已填写的数据
     *
     * @param featureDO
     * @param row
     * @return
     */
    private List<Map<String, Object>> getFeatureDOList(DynamicObject featureDO, int row) {

        // Builds the selector's preselected list from grid rows in the same group as row, taking
        // this feature's value, id and name; rows where both value and id are empty are left out,
        // and the id is passed as the cell's text.
        List<Map<String, Object>> paramList = new ArrayList<>(4);

        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(SHOW_MATRIX_ENTRY);

        if (featureDO == null || entryEntity == null || entryEntity.isEmpty()) {

            return paramList;
        }

        // 根据groupShow进行过滤
        String groupShow = getGroupShowRowData(model, row);

        // Column presence is checked against the first row's type.
        DataEntityPropertyCollection properties = entryEntity.get(0).getDynamicObjectType().getProperties();
        // 根据特征定义name进行过滤, 列标识为小写编码
        String number = featureDO.getString("number").toLowerCase();

        for (int i = 0; i < entryEntity.size(); i++) {

            DynamicObject entryEntityDO = entryEntity.get(i);
            String group_show = entryEntityDO.getString("group_show");
            if (StringUtils.equals(groupShow, group_show) && properties.containsKey(number)) {

                String featureValue = entryEntityDO.getString(number);
                String featureValueID = entryEntityDO.getString(number + "_id");
                String featureValueName = entryEntityDO.getString(number + "_name");

                if (StringUtils.isNotEmpty(featureValueID) || StringUtils.isNotEmpty(featureValue)) {

                    Map<String, Object> param = new HashMap<>(4);

                    param.put("entryid", featureValueID);
                    param.put("entryvalue", featureValue);
                    param.put("entryvaluename", featureValueName);
                    paramList.add(param);
                }

            }

        }

        return paramList;

    }

}

/*
 * Part of the platform stand-in (the host's part): one session of the host. It keeps the store, the
 * open forms and the current one, and carries out what a user does (open, type, click, pick,
 * answer, close); every tip, message, confirm, shown form and operation result is recorded in the
 * log, one line each, and echoed when the runner asks for it. Tests drive the same methods.
 */
package kd.bos.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class Host {
    private static Host current;
    private final Store store = new Store();
    private final List<String> log = new ArrayList<>();
    private final List<FormView> views = new ArrayList<>();
    private Consumer<String> echo;
    private FormView view;
    private FormView shownBy;
    private FormShowParameter shown;
    private FormView confirmView;
    private ConfirmCallBackListener confirmListener;
    private MessageBoxOptions confirmOptions;
    private int pages;
    private final java.util.Map<String, DynamicObject> cachedPages = new java.util.HashMap<>();
    private final java.util.Set<String> copies = new java.util.HashSet<>();

    /** The current session, started on first use. */
    public static synchronized Host get() {
        if (current == null) {
            current = new Host();
        }
        return current;
    }

    /** A new, empty session. */
    public static synchronized Host start() {
        current = new Host();
        return current;
    }

    public Store store() {
        return store;
    }

    public void setEcho(Consumer<String> echo) {
        this.echo = echo;
    }

    public void print(String line) {
        log.add(line);
        if (echo != null) {
            echo.accept(line);
        }
    }

    public List<String> log() {
        return log;
    }

    /** The last line of the log that starts with the prefix, or null. */
    public String last(String prefix) {
        for (int i = log.size() - 1; i >= 0; i--) {
            if (log.get(i).startsWith(prefix)) {
                return log.get(i);
            }
        }
        return null;
    }

    /** Data made for a page that a form opens later (e.g. the target bill of a push). */
    public void cachePage(String pageId, DynamicObject data) {
        cachedPages.put(pageId, data);
    }

    public DynamicObject cachedPage(String pageId) {
        return cachedPages.remove(pageId);
    }

    /**
     * Opens a new page of the form on a copy of its data without ids, its bill number cleared and its
     * status back to A (the copy operation): the page gets afterCopyData, not afterCreateNewData.
     */
    public FormView copy(FormView from) {
        DynamicObject copy = Values.copy(from.getModel().getDataEntity(), true);
        if (copy.containsProperty("billno")) {
            copy.set("billno", "");
        }
        if (copy.containsProperty("billstatus")) {
            copy.set("billstatus", "A");
        }
        FormShowParameter param = from.getFormShowParameter() instanceof BillShowParameter ? new BillShowParameter()
                : from.getFormShowParameter() instanceof BaseShowParameter ? new BaseShowParameter() : new FormShowParameter();
        param.setFormId(from.getEntityId());
        param.setPageId(newPageId());
        cachePage(param.getPageId(), copy);
        copies.add(param.getPageId());
        print("form: " + from.getEntityId() + " (copy)");
        return open(param, from);
    }

    /** Whether the page was made by the copy operation (asked once, when the page opens). */
    public boolean copied(String pageId) {
        return copies.remove(pageId);
    }

    public FormView view() {
        return view;
    }

    public FormView findView(String pageId) {
        for (FormView v : views) {
            if (pageId != null && pageId.equals(v.getPageId())) {
                return v;
            }
        }
        return null;
    }

    // ----- data

    public void data(String file) {
        try {
            store.loadJson(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("data file " + file + ": " + e.getMessage(), e);
        }
    }

    public void dataJson(String json) {
        store.loadJson(json);
    }

    // ----- forms

    public FormView open(String formId) {
        return open(formId, null);
    }

    public FormView open(String formId, Object pk) {
        return open(showParameter(formId, pk), null);
    }

    /** Opens a form from the current one (its parent page), with custom parameters. */
    public FormView openFrom(String formId, Object pk, Map<String, Object> customParams) {
        FormShowParameter param = showParameter(formId, pk);
        param.setCustomParams(customParams);
        return open(param, view);
    }

    private static FormShowParameter showParameter(String formId, Object pk) {
        Meta meta = Meta.get(formId);
        FormShowParameter param = "bill".equals(meta.type) ? new BillShowParameter()
                : "base".equals(meta.type) ? new BaseShowParameter() : new FormShowParameter();
        param.setFormId(formId);
        if (pk != null && param instanceof BaseShowParameter) {
            ((BaseShowParameter) param).setPkId(pk);
        }
        return param;
    }

    /** Opens a form new with custom parameters, as another form would show it. */
    public FormView openWith(String formId, Map<String, Object> customParams) {
        FormShowParameter param = showParameter(formId, null);
        param.setCustomParams(customParams);
        return open(param, null);
    }

    /** Opens a form from its show parameter (a BaseShowParameter's pk loads the record). */
    public FormView open(FormShowParameter param, FormView parent) {
        Meta meta = Meta.get(param.getFormId());
        if (param.getPageId() == null) {
            param.setPageId(newPageId());
        }
        if (parent != null) {
            param.setParentPageId(parent.getPageId());
        }
        FormView v;
        Object pk = param instanceof BaseShowParameter ? ((BaseShowParameter) param).getPkId() : null;
        if (param instanceof ListShowParameter && !"list".equals(meta.type)) {
            String billId = ((ListShowParameter) param).getBillFormId();
            Meta bill = Meta.get(billId == null ? meta.id : billId);
            v = new ListView(this, bill, param, parent, bill.listPlugins);
        } else {
            v = new FormView(this, meta, param, parent, meta.plugins);
        }
        views.add(v);
        view = v;
        v.open(pk instanceof String && ((String) pk).matches("\\d+") ? Long.valueOf((String) pk) : pk);
        return v;
    }

    public ListView list(String formId) {
        return list(formId, Collections.emptyMap());
    }

    /** Opens an entity's list with custom parameters (as a menu entry passes them). */
    public ListView list(String formId, Map<String, Object> customParams) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId(formId);
        param.setCustomParams(new LinkedHashMap<>(customParams));
        return (ListView) open(param, null);
    }

    /** Opens a row of the current list in its bill form, as a child of the list. */
    public FormView edit(Object pk) {
        String billId = ((ListView) view).getBillFormId();
        BaseShowParameter param = "bill".equals(Meta.get(billId).type) ? new BillShowParameter() : new BaseShowParameter();
        param.setFormId(billId);
        param.setPkId(pk);
        return open(param, view);
    }

    /** The current form's title, where a plug-in set one. */
    public String title() {
        print("title: " + view.getTitle());
        return view.getTitle();
    }

    /** A new page id, for a form opened or a show parameter made. */
    public String newPageId() {
        return "page" + (++pages);
    }

    public void shown(FormView by, FormShowParameter param) {
        shownBy = by;
        shown = param;
        print("form: " + param.describe());
    }

    public FormShowParameter lastShown() {
        return shown;
    }

    /** Opens the form that was shown last, as a child of the form that showed it. */
    public FormView child() {
        if (shown == null) {
            throw new IllegalStateException("no form was shown");
        }
        FormShowParameter param = shown;
        shown = null;
        return open(param, shownBy);
    }

    /** Closes the current form, handing the data back to the form that opened it (a list: its selection). */
    public void returnData(Object data) {
        if (data == null && view instanceof ListView) {
            data = ((ListView) view).getSelectedRows();
        }
        view.returnDataToParent(data);
        view.close();
    }

    public void close() {
        view.close();
    }

    /** Closes the current list (a picker's OK), handing its selected rows back. */
    public void returnRows() {
        returnData(((ListView) view).getSelectedRows());
    }

    /** Goes back to the form that opened the current one, leaving the current one open. */
    public void parent() {
        if (view.getParentView() == null) {
            throw new IllegalStateException("the current form has no parent");
        }
        view = (FormView) view.getParentView();
    }

    public void closed(FormView v, boolean unsaved) {
        views.remove(v);
        print("closed: " + v.getEntityId() + (unsaved ? " (unsaved changes)" : ""));
        FormView parent = (FormView) v.getParentView();
        view = parent != null ? parent : views.isEmpty() ? null : views.get(views.size() - 1);
        CloseCallBack callBack = v.getFormShowParameter().getCloseCallBack();
        if (parent != null && callBack != null) {
            for (AbstractFormPlugin p : parent.getPlugins()) {
                if (p.getClass().getName().equals(callBack.getClassName())) {
                    p.closedCallBack(new ClosedCallBackEvent(v, callBack.getActionId(), v.getReturnData()));
                }
            }
        }
    }

    public void confirm(FormView by, String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmView = by;
        confirmOptions = options;
        confirmListener = listener;
        print("confirm: " + msg);
    }

    /**
     * Answers the last confirm: the answer goes to the listener's plug-in (all plug-ins if none); the
     * OK button of an OK/Cancel box arrives as Yes.
     */
    public void answer(MessageBoxResult result) {
        if (confirmListener == null) {
            throw new IllegalStateException("no confirm to answer");
        }
        ConfirmCallBackListener l = confirmListener;
        FormView v = confirmView;
        confirmListener = null;
        if (confirmOptions == MessageBoxOptions.OKCancel && result == MessageBoxResult.OK) {
            result = MessageBoxResult.Yes;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(v, l.getCallBackId(), result);
        for (AbstractFormPlugin p : new ArrayList<>(v.getPlugins())) {
            if (l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        }
    }

    // ----- what a user does on the current form

    public void set(String field, Object value) {
        set(field, value, -1);
    }

    /**
     * Types or picks a value: a click into an entry row's cell first, then beforeFieldPostBack (a cancel
     * drops it), then the model's setValue.
     */
    public void set(String field, Object value, int row) {
        IDataEntityProperty p = view.getModel().getProperty(field);
        if (p == null) {
            throw new IllegalArgumentException(view.getEntityId() + " has no field " + field);
        }
        clickCell(p, row);
        if (p instanceof DynamicProperty && ((DynamicProperty) p).isBasedata() && value instanceof String
                && !((String) value).matches("\\d+")) {
            List<DynamicObject> found = store.find(baseEntityId((DynamicProperty) p, row),
                    new QFilter("number", "=", value));
            value = found.isEmpty() ? null : found.get(0);
        }
        if (p instanceof DynamicProperty && ((DynamicProperty) p).isMulBasedata() && value instanceof String) {
            value = java.util.Arrays.asList(((String) value).split(","));
        }
        Control editor = view.getControl(field);
        if (editor instanceof kd.bos.form.field.DateTimeEdit && value instanceof String
                && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}")) {
            // a bare date on a date-time field is midnight of that day, posted in the field's format
            value = value + " 00:00:00";
        }
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(editor != null ? editor : view, field, value, row);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeFieldPostBack(e);
        }
        if (!e.isCancel()) {
            view.getModel().setValue(field, value, row);
        }
    }

    /**
     * A click into a cell of an entry row makes the row the selected, current one, with a row click
     * when it was not both already.
     */
    private void clickCell(IDataEntityProperty p, int row) {
        if (row < 0 || !(p.getParent() instanceof kd.bos.entity.EntryType)) {
            return;
        }
        String entry = p.getParent().getName();
        AbstractGrid grid = view.getControl(entry);
        if (view.getModel().getEntryCurrentRowIndex(entry) != row || !java.util.Arrays.equals(grid.getSelectRows(), new int[] {row})) {
            row(entry, row);
        }
    }

    public int addRow(String entry) {
        return view.getModel().createNewEntryRow(entry);
    }

    public int insertRow(String entry, int parentRow) {
        return view.getModel().insertEntryRow(entry, parentRow);
    }

    public void delRow(String entry, int row) {
        view.getModel().deleteEntryRow(entry, row);
    }

    /** Clicks a grid row: it becomes the current row and the selection, then entryRowClick. */
    public void row(String entry, int row) {
        view.getModel().setEntryCurrentRowIndex(entry, row);
        AbstractGrid grid = view.getControl(entry);
        grid.selectRows(row);
        grid.fireRowClick(row);
    }

    /** Selects grid rows (by index), or list rows by "pk" or "pk/entryPk". */
    public void selectRows(String entry, String... rows) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            list.clearSelection();
            for (String token : rows) {
                String[] parts = token.split("/");
                Object pk = Long.valueOf(parts[0]);
                ListSelectedRow row = new ListSelectedRow(pk);
                if (parts.length > 1) {
                    row.setEntryPrimaryKeyValue(Long.valueOf(parts[1]));
                }
                DynamicObject record = store.load(list.getBillFormId(), pk);
                if (record != null) {
                    for (String org : new String[] {"org", "createorg", "useorg"}) {
                        if (record.containsProperty(org)) {
                            row.setMainOrgId(Values.toLong(record.getRefPk(org)));
                            break;
                        }
                    }
                    if (record.containsProperty("billno")) {
                        row.setBillNo(record.getString("billno"));
                    }
                    if (record.containsProperty("number")) {
                        row.setNumber(record.getString("number"));
                    }
                }
                list.getSelectedRows().add(row);
            }
            return;
        }
        int[] indexes = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            indexes[i] = Integer.parseInt(rows[i]);
        }
        ((AbstractGrid) view.getControl(entry)).selectRows(indexes);
    }

    public void click(String key) {
        Control c = view.getControl(key);
        if (c == null) {
            c = view.controlOrGeneric(key);
        }
        c.fireClick();
    }

    /** Clicks a toolbar item: each item listener of the form's toolbars hears it once. */
    public void item(String itemKey) {
        item(itemKey, itemKey);
    }

    public void item(String itemKey, String operationKey) {
        Map<ItemClickListener, Control> listeners = new LinkedHashMap<>();
        for (Control c : view.createdControls()) {
            for (ItemClickListener l : c.getItemClickListeners()) {
                listeners.putIfAbsent(l, c);
            }
        }
        for (Map.Entry<ItemClickListener, Control> e : listeners.entrySet()) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(e.getValue(), itemKey, operationKey);
            e.getKey().beforeItemClick(before);
            if (before.isCancel()) {
                print("item " + itemKey + ": cancelled");
                return;
            }
        }
        for (Map.Entry<ItemClickListener, Control> e : listeners.entrySet()) {
            e.getKey().itemClick(new ItemClickEvent(e.getValue(), itemKey, operationKey));
        }
    }

    /** Clicks a hyperlink cell of a grid: the grid's hyperlink listeners hear it. */
    public void link(String entry, String field, int row) {
        AbstractGrid grid = view.getControl(entry);
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row);
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperLinkListeners())) {
            l.hyperLinkClick(e);
        }
    }

    /** Runs an operation of the current form; returns its option, with the variables its plug-ins set. */
    public kd.bos.dataentity.OperateOption op(String operateKey) {
        kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();
        view.invokeOperation(operateKey, option);
        return option;
    }

    /** The entity a base-data field refers to; an item-class field's is named by its type field in the row. */
    private String baseEntityId(DynamicProperty p, int row) {
        return p.getTypeField() == null ? p.getBaseEntityId() : (String) view.getModel().getValue(p.getTypeField(), row);
    }

    public void tab(String tabKey, String pageKey) {
        ((Tab) view.getControl(tabKey)).fireTabSelected(pageKey);
    }

    /**
     * Opens a picker (in an entry row: a click into its cell first): fires the before-picker events and
     * prints the filters and the rows they let through.
     */
    public List<QFilter> f7(String field, int row) {
        List<QFilter> filters;
        String ref;
        if (view instanceof ListView) {
            String base = field.split("\\.")[0];
            ref = ((DynamicProperty) view.getModel().getProperty(base)).getBaseEntityId();
            filters = new ArrayList<>();
            for (Control c : allControls()) {
                if (c instanceof FilterContainer) {
                    for (BeforeFilterF7SelectListener l : ((FilterContainer) c).getF7Listeners()) {
                        l.beforeF7Select(new BeforeFilterF7SelectEvent(c, field, ref, filters));
                    }
                }
            }
        } else {
            DynamicProperty p = (DynamicProperty) view.getModel().getProperty(field);
            clickCell(p, row);
            ref = baseEntityId(p, row);
            BasedataEdit edit = view.getControl(field);
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_listf7");
            lsp.setBillFormId(ref);
            lsp.setLookUp(true);
            lsp.getListFilterParameter().getQFilters().addAll(edit.getQFilters());
            BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, row, lsp);
            for (BeforeF7SelectListener l : edit.getF7Listeners()) {
                l.beforeF7Select(e);
            }
            if (e.isCancel()) {
                print("f7 " + field + ": cancelled");
                return Collections.emptyList();
            }
            filters = new ArrayList<>(((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().all());
            filters.addAll(e.getCustomQFilters());
        }
        List<String> shownRows = new ArrayList<>();
        for (DynamicObject obj : store.find(ref, filters.toArray(new QFilter[0]))) {
            shownRows.add(obj.containsProperty("number") ? obj.getString("number") : String.valueOf(obj.getPkValue()));
        }
        print("f7 " + field + ": " + ref + " filters " + filters + " rows " + shownRows);
        return filters;
    }

    private List<Control> allControls() {
        List<Control> all = new ArrayList<>();
        for (String key : view.getMeta().controls.keySet()) {
            all.add(view.getControl(key));
        }
        return all;
    }

    // ----- import

    /**
     * Imports source rows (JSON objects, entries as arrays of rows) into a form's entity, as the
     * import does: initImportData once for the batch, then per row beforeImportData (a cancel skips
     * it), the values bound to a new record (or, for override/overridenew, to the stored one of the
     * same number; entry rows with a known id update it, others are added with id 0), afterImportData
     * (a cancel skips it) and save.
     */
    public List<String> importRows(String formId, String importType, String json) {
        Meta meta = Meta.get(formId);
        FormShowParameter param = "bill".equals(meta.type) ? new BillShowParameter() : new BaseShowParameter();
        param.setFormId(formId);
        FormView v = new FormView(this, meta, param, null, meta.plugins);
        views.add(v);
        view = v;
        for (AbstractFormPlugin p : v.getPlugins()) {
            p.initialize();
        }
        for (AbstractFormPlugin p : v.getPlugins()) {
            p.registerListener(new java.util.EventObject(v));
        }
        v.model().createNewData();
        List<Map<String, Object>> rows = new ArrayList<>();
        int rowNum = 0;
        for (Object o : com.alibaba.fastjson.JSON.parseArray(json)) {
            com.alibaba.fastjson.JSONObject row = (com.alibaba.fastjson.JSONObject) o;
            rows.add(row);
            row.putIfAbsent("rowNum", rowNum);
            int height = 1;
            for (Object value : row.values()) {
                if (value instanceof com.alibaba.fastjson.JSONArray) {
                    com.alibaba.fastjson.JSONArray entry = (com.alibaba.fastjson.JSONArray) value;
                    for (int i = 0; i < entry.size(); i++) {
                        entry.getJSONObject(i).putIfAbsent("rowNum", rowNum + i);
                    }
                    height = Math.max(height, entry.size());
                }
            }
            rowNum += height;
        }
        Map<String, Object> option = new java.util.HashMap<>();
        option.put("importtype", importType);
        kd.bos.entity.datamodel.events.InitImportDataEventArgs init =
                new kd.bos.entity.datamodel.events.InitImportDataEventArgs(v, rows, option);
        for (AbstractFormPlugin p : v.getPlugins()) {
            p.initImportData(init);
        }
        List<String> lines = new ArrayList<>();
        String entity = meta.entityType.getName();
        for (Map<String, Object> row : rows) {
            String prefix = "import " + formId + " row " + row.get("rowNum") + ": ";
            kd.bos.entity.datamodel.events.BeforeImportDataEventArgs before =
                    new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(v, row, option);
            for (AbstractFormPlugin p : v.getPlugins()) {
                p.beforeImportData(before);
            }
            if (before.isCancel()) {
                lines.add(prefix + "cancelled " + before.getCancelMessages());
                continue;
            }
            DynamicObject data = null;
            if (!"new".equals(importType) && row.get("number") != null) {
                List<DynamicObject> found = store.find(entity, new QFilter("number", "=", row.get("number")));
                data = found.isEmpty() ? null : found.get(0);
            }
            if (data == null) {
                data = new DynamicObject(meta.entityType);
            }
            bind(data, row);
            v.model().setDataEntity(data);
            kd.bos.entity.datamodel.events.ImportDataEventArgs after =
                    new kd.bos.entity.datamodel.events.ImportDataEventArgs(v, option);
            if (before.isFireAfterImportData()) {
                for (AbstractFormPlugin p : v.getPlugins()) {
                    p.afterImportData(after);
                }
            }
            if (after.isCancel()) {
                lines.add(prefix + "cancelled " + after.getCancelMessages());
                continue;
            }
            kd.bos.entity.operate.result.OperationResult result = Operations.apply("save", entity, data);
            lines.add(prefix + (result.isSuccess() ? "saved " + data.getPkValue() : result.toString()));
        }
        for (String line : lines) {
            print(line);
        }
        return lines;
    }

    /** Binds source values to an object: base data given by number, or by id where "importprop" is "id". */
    @SuppressWarnings("unchecked")
    private void bind(DynamicObject obj, Map<String, Object> source) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            IDataEntityProperty ip = obj.getDynamicObjectType().getProperty(e.getKey());
            if (!(ip instanceof DynamicProperty) || ("id".equals(e.getKey()) && obj.getParent() == null)) {
                continue;
            }
            DynamicProperty p = (DynamicProperty) ip;
            Object value = e.getValue();
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object item : (List<Object>) value) {
                    Map<String, Object> src = (Map<String, Object>) item;
                    DynamicObject target = null;
                    for (DynamicObject r : rows) {
                        if (src.get("id") != null && Values.same(r.getPkValue(), src.get("id"))) {
                            target = r;
                        }
                    }
                    if (target == null) {
                        target = new DynamicObject(((EntryProp) p).getItemType());
                        target.setParent(obj);
                        rows.add(target);
                        if (target.containsProperty("seq")) {
                            target.set("seq", rows.size());
                        }
                    }
                    bind(target, src);
                }
            } else if ((p.isBasedata() || p.isMulBasedata()) && value instanceof Map) {
                Map<String, Object> ref = (Map<String, Object>) value;
                if ("id".equals(ref.get("importprop"))) {
                    value = p.isMulBasedata() ? java.util.Arrays.asList(String.valueOf(ref.get("id")).split(","))
                            : ref.get("id");
                } else {
                    List<Object> pks = new ArrayList<>();
                    for (String number : String.valueOf(ref.get("number")).split(",")) {
                        for (DynamicObject found : store.find(p.getBaseEntityId(), new QFilter("number", "=", number))) {
                            pks.add(found.getPkValue());
                        }
                    }
                    value = p.isMulBasedata() ? pks : (pks.isEmpty() ? null : pks.get(0));
                }
                obj.set(p.getName(), value);
            } else {
                obj.set(p.getName(), value);
            }
        }
    }

    // ----- showing values

    public List<String> printValues(String entry) {
        return printValues(entry, null);
    }

    /** Prints the header ("head" or null) or the entry's rows, only the given fields when there are any. */
    public List<String> printValues(String entry, List<String> fields) {
        List<String> lines = new ArrayList<>();
        if (entry == null || "head".equals(entry) || "header".equals(entry)) {
            lines.add(describe(view.getModel().getDataEntity(), fields));
        } else {
            DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
            for (int i = 0; i < rows.size(); i++) {
                lines.add(entry + "[" + i + "] " + describe(rows.get(i), fields));
            }
        }
        for (String line : lines) {
            print(line);
        }
        return lines;
    }

    public static String describe(DynamicObject obj) {
        return describe(obj, null);
    }

    public static String describe(DynamicObject obj, List<String> fields) {
        StringBuilder sb = new StringBuilder("{");
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp || (fields != null && !fields.contains(p.getName()))) {
                continue;
            }
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(p.getName()).append('=').append(text(obj.get(p.getName())));
        }
        return sb.append('}').toString();
    }

    public static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return d.containsProperty("number") && !d.getString("number").isEmpty() ? d.getString("number")
                    : String.valueOf(d.getPkValue());
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                items.add(text(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row.getPkValue()));
            }
            return items.toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        return String.valueOf(v);
    }

    /**
     * A control as the client shows it: visible, enabled (on the form or in a row), a grid's selection,
     * a tree's focus and nodes, and what the plug-ins set on it.
     */
    public String state(String key, int row) {
        Control c = view.controlOrGeneric(key);
        StringBuilder sb = new StringBuilder("state " + key + (row >= 0 ? "[" + row + "]" : "") + ": visible="
                + view.isVisible(key) + " enabled=" + (row >= 0 ? view.isEnabled(key, row) : view.isEnabled(key)));
        if (c instanceof AbstractGrid) {
            sb.append(" selected=").append(java.util.Arrays.toString(((AbstractGrid) c).getSelectRows()));
        }
        if (c instanceof TreeView) {
            sb.append(" focus=").append(((TreeView) c).getFocusNodeId()).append(' ');
            for (TreeNode n : ((TreeView) c).getNodes()) {
                describe(n, sb);
            }
        }
        Map<String, Object> state = new LinkedHashMap<>();
        IDataEntityProperty p = row >= 0 ? view.getModel().getProperty(key) : null;
        if (p != null && p.getParent() != null && view.getControl(p.getParent().getName()) instanceof EntryGrid) {
            // a cell: what its grid keeps for that row first
            state.putAll(((EntryGrid) view.getControl(p.getParent().getName())).getCellState(key, row));
        }
        state.putAll(c.getState());
        sb.append(' ').append(state);
        print(sb.toString());
        return sb.toString();
    }

    public List<String> storeLines(String entity, QFilter filter) {
        List<String> lines = store.dump(entity, filter);
        for (String line : lines) {
            print(entity + " " + line);
        }
        return lines;
    }

    // ----- trees, search boxes and the client's state

    /** Clicks a tree node: it takes the focus and the tree's listeners hear it. */
    public void treeClick(String treeKey, String nodeId) {
        ((TreeView) view.getControl(treeKey)).treeNodeClick("", nodeId);
    }

    public void treeDoubleClick(String treeKey, String nodeId) {
        ((TreeView) view.getControl(treeKey)).treeNodeDoubleClick("", nodeId);
    }

    /** Types into a search box: the suggestions asked for while typing are printed, then Enter. */
    public List<String> search(String key, String text) {
        List<String> list = ((Search) view.getControl(key)).fireSearchList(text);
        print("search " + key + ": " + list);
        ((Search) view.getControl(key)).fireSearch(text);
        return list;
    }

    /** Sets what the client reports for a control (e.g. the cursor: {"focus":{"formula":3}}). */
    public void viewState(String key, Object state) {
        view.getProxy().viewStates.put(key, state);
    }

    /** Prints the actions sent to the client since the last time, and forgets them. */
    public List<String> actions() {
        List<String> lines = new ArrayList<>();
        for (Object[] a : view.getProxy().actions) {
            lines.add("action: " + a[0] + " " + a[1]);
        }
        view.getProxy().actions.clear();
        lines.forEach(this::print);
        return lines;
    }

    private static void describe(TreeNode n, StringBuilder sb) {
        sb.append(n.getId()).append('(').append(n.getText()).append(')');
        if (n.getChildren() != null && !n.getChildren().isEmpty()) {
            sb.append('[');
            for (int i = 0; i < n.getChildren().size(); i++) {
                sb.append(i > 0 ? ", " : "");
                describe(n.getChildren().get(i), sb);
            }
            sb.append(']');
        }
    }
}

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
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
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

    /** Opens a new page of the form on a copy of a bill's data (the copy operation): afterCopyData, not afterCreateNewData. */
    public FormView openCopy(String formId, DynamicObject copy, FormView by) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(formId);
        param.setPageId("page" + (++pages));
        cachePage(param.getPageId(), copy);
        copies.add(param.getPageId());
        print("form: " + formId + " (copy)");
        return open(param, by);
    }

    public boolean isCopy(String pageId) {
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
        Meta meta = Meta.get(formId);
        FormShowParameter param = "bill".equals(meta.type) ? new BillShowParameter()
                : "base".equals(meta.type) ? new BaseShowParameter() : new FormShowParameter();
        param.setFormId(formId);
        if (pk != null && param instanceof BaseShowParameter) {
            ((BaseShowParameter) param).setPkId(pk);
        }
        return open(param, null);
    }

    /** Opens a form from its show parameter (a BaseShowParameter's pk loads the record). */
    public FormView open(FormShowParameter param, FormView parent) {
        Meta meta = Meta.get(param.getFormId());
        if (param.getPageId() == null) {
            param.setPageId("page" + (++pages));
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
        return list(formId, null);
    }

    /** Opens an entity's list with custom parameters (as another form would open it). */
    public ListView list(String formId, Map<String, Object> customParams) {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("bos_list");
        param.setBillFormId(formId);
        if (customParams != null) {
            param.setCustomParams(customParams);
        }
        return (ListView) open(param, null);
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

    /** Closes the current form, handing the data back to the form that opened it. */
    public void returnData(Object data) {
        view.returnDataToParent(data);
        view.close();
    }

    public void close() {
        view.close();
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

    public void confirm(FormView by, String msg, ConfirmCallBackListener listener) {
        confirmView = by;
        confirmListener = listener;
        print("confirm: " + msg);
    }

    /** Answers the last confirm: the answer goes to the listener's plug-in (all plug-ins if none). */
    public void answer(MessageBoxResult result) {
        if (confirmListener == null) {
            throw new IllegalStateException("no confirm to answer");
        }
        ConfirmCallBackListener l = confirmListener;
        FormView v = confirmView;
        confirmListener = null;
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

    /** Types or picks a value: beforeFieldPostBack (a cancel drops it), then the model's setValue. */
    public void set(String field, Object value, int row) {
        IDataEntityProperty p = view.getModel().getProperty(field);
        if (p == null) {
            throw new IllegalArgumentException(view.getEntityId() + " has no field " + field);
        }
        if (p instanceof DynamicProperty && ((DynamicProperty) p).isBasedata() && value instanceof String
                && !((String) value).matches("\\d+")) {
            List<DynamicObject> found = store.find(((DynamicProperty) p).getBaseEntityId(),
                    new QFilter("number", "=", value));
            value = found.isEmpty() ? null : found.get(0);
        }
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(view, field, value, row);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeFieldPostBack(e);
        }
        if (!e.isCancel()) {
            view.getModel().setValue(field, value, row);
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
                return;
            }
        }
        for (Map.Entry<ItemClickListener, Control> e : listeners.entrySet()) {
            e.getKey().itemClick(new ItemClickEvent(e.getValue(), itemKey, operationKey));
        }
    }

    public void op(String operateKey) {
        view.invokeOperation(operateKey);
    }

    public void tab(String tabKey, String pageKey) {
        ((Tab) view.getControl(tabKey)).fireTabSelected(pageKey);
    }

    /** Opens a picker: fires the before-picker events and prints the filters and the rows they let through. */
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
            ref = p.getBaseEntityId();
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

    // ----- showing values

    /** Prints the option variables of the last operation finished on the current form. */
    public String option() {
        kd.bos.form.operate.FormOperate op = view.lastOperation();
        String line = op == null ? "option: no operation" : "option " + op.getOperateKey() + ": " + op.getOption().getVariables();
        print(line);
        return line;
    }

    /** Prints a control's state: visible, enabled (on the form, and in the row if given) and what the plug-ins set on it. */
    public String control(String key, int row) {
        Control c = view.getControl(key);
        StringBuilder sb = new StringBuilder("control ").append(key).append(": visible=").append(view.isVisible(key))
                .append(" enabled=").append(view.isEnabled(key));
        if (row >= 0) {
            sb.append(" row ").append(row).append(" enabled=").append(view.isEnabled(key, row));
        }
        if (c != null && !c.getState().isEmpty()) {
            sb.append(" state=").append(c.getState());
        }
        print(sb.toString());
        return sb.toString();
    }

    public List<String> printValues(String entry) {
        return printValues(entry, null);
    }

    /** Prints the header ("head" or null) or the entry's rows, only the given fields when there are any. */
    public List<String> printValues(String entry, List<String> fields) {
        List<String> lines = new ArrayList<>();
        if (entry == null || "head".equals(entry)) {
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

    public List<String> storeLines(String entity, QFilter filter) {
        List<String> lines = store.dump(entity, filter);
        for (String line : lines) {
            print(entity + " " + line);
        }
        return lines;
    }
}

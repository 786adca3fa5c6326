/*
 * Part of the platform stand-in (the host's part): an open form. It runs the form's plug-ins in
 * the order of the metadata file, builds its controls from the metadata, keeps the page cache and
 * hands every notification, confirm, shown form and operation result to the host, which prints it.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UnitEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.standin.Host;
import kd.bos.standin.Meta;
import kd.bos.standin.Operations;

public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.container.",
        "kd.bos.form.field.", "kd.bos.filter.", "kd.bos.list."};
    protected final Host host;
    protected final Meta meta;
    protected final FormShowParameter param;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final AbstractFormDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final ClientProxy proxy = new ClientProxy();
    private final java.util.Set<String> customKeys = new java.util.HashSet<>();
    private OperationStatus status;
    private Object returnData;
    private String title;
    private FormOperate lastOperation;

    public FormView(Host host, Meta meta, FormShowParameter param, FormView parent, List<String> pluginClasses) {
        this.host = host;
        this.meta = meta;
        this.param = param;
        this.parent = parent;
        this.status = param.getStatus();
        this.model = new Model(meta.entityType);
        for (String cls : pluginClasses) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
                model.addDataModelListener(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + cls + " of " + meta.id + ": " + e, e);
            }
        }
    }

    private static final class Model extends AbstractFormDataModel {
        Model(MainEntityType type) {
            super(type);
        }
    }

    /** The client's side as the host plays it: view states set by the runner, actions recorded. */
    public static final class ClientProxy implements IClientViewProxy {
        public final Map<String, Object> viewStates = new LinkedHashMap<>();
        public final List<Object[]> actions = new ArrayList<>();

        @Override
        public Object getViewState(String key) {
            return viewStates.get(key);
        }

        @Override
        public void addAction(String action, Object param) {
            actions.add(new Object[] {action, param});
        }

        @Override
        public void appendRow(String entryKey, List<Object> rowValues) {
            actions.add(new Object[] {"appendRow", new Object[] {entryKey, rowValues}});
        }
    }

    // ----- lifecycle

    /** Opens the form: initialize, registerListener, the entity-type hook, new or loaded data, binding. */
    public void open(Object pk) {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(meta.entityType);
        for (AbstractFormPlugin p : plugins) {
            p.getEntityType(typeArgs);
        }
        if (typeArgs.getNewEntityType() != null) {
            model.setDataEntityType(typeArgs.getNewEntityType());
        }
        DynamicObject cached = host.cachedPage(param.getPageId());
        if (cached != null) {
            model.setDataEntity(cached);
            if (host.copied(param.getPageId())) {
                model.fire((l, ev) -> l.afterCopyData(ev));
            } else {
                model.fire((l, ev) -> l.afterCreateNewData(ev));
            }
        } else if (pk != null) {
            model.load(pk);
            status = param.getStatus() == OperationStatus.ADDNEW ? OperationStatus.EDIT : param.getStatus();
            model.fire((l, ev) -> l.afterLoadData(ev));
        } else {
            model.createNewData();
            newDataDefaults();
            model.fire((l, ev) -> l.afterCreateNewData(ev));
        }
        bind();
        model.setDataChanged(false);
    }

    /**
     * What the platform puts in a new bill before afterCreateNewData: the main org field (metadata
     * "mainOrg") takes the current org.
     */
    private void newDataDefaults() {
        DynamicObject data = model.getDataEntity();
        String mainOrg = meta.json.getString("mainOrg");
        if (mainOrg != null && host.store().contains("bos_org", kd.bos.context.RequestContext.get().getOrgId())) {
            data.set(mainOrg, kd.bos.context.RequestContext.get().getOrgId());
        }
    }

    public void bind() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public Meta getMeta() {
        return meta;
    }

    public Object getReturnData() {
        return returnData;
    }

    public ClientProxy getProxy() {
        return proxy;
    }

    // ----- controls

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            // custom controls and fields the metadata lacks (columns added at run time) come from the
            // plug-ins first
            boolean asked = customKeys.contains(key) || !meta.controls.containsKey(key)
                    && meta.entityType.findProperty(key) == null && meta.entry(key) == null;
            c = asked ? null : create(key);
            if (c == null) {
                OnGetControlArgs args = new OnGetControlArgs(this, key);
                for (AbstractFormPlugin p : plugins) {
                    p.onGetControl(args);
                }
                c = args.getControl();
            }
            if (c == null && asked) {
                c = create(key);
            }
            if (c != null) {
                if (c.getKey() == null) {
                    c.setKey(key);
                }
                c.setView(this);
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    /** The control, or a plain one for a key the metadata does not name (toolbars, panels). */
    public Control controlOrGeneric(String key) {
        Control c = getControl(key);
        if (c == null) {
            c = new Container();
            c.setKey(key);
            c.setView(this);
            controls.put(key, c);
        }
        return c;
    }

    public List<Control> createdControls() {
        return new ArrayList<>(controls.values());
    }

    private Control create(String key) {
        String cls = meta.controls.get(key);
        if (cls != null) {
            for (String pkg : CONTROL_PACKAGES) {
                try {
                    return (Control) Class.forName(pkg + cls).getDeclaredConstructor().newInstance();
                } catch (ClassNotFoundException e) {
                    continue;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            throw new IllegalStateException("unknown control class " + cls + " for " + key);
        }
        MainEntityType type = model.getDataEntityType();
        EntryType entry = type.getAllEntities().get(key);
        if (entry != null) {
            if (entry.isTree()) {
                return new TreeEntryGrid();
            }
            return entry.getParent() == type ? new EntryGrid() : new SubEntryGrid();
        }
        IDataEntityProperty ip = model.getProperty(key);
        if (!(ip instanceof DynamicProperty) || ip instanceof EntryProp) {
            return null;
        }
        DynamicProperty p = (DynamicProperty) ip;
        if (p.isMulBasedata()) {
            return new MulBasedataEdit();
        }
        if (p.isBasedata()) {
            String ref = p.getBaseEntityId();
            return "bos_org".equals(ref) ? new OrgEdit() : "bd_measureunits".equals(ref) ? new UnitEdit() : new BasedataEdit();
        }
        switch (p.getKind()) {
            case "text":
                return new TextEdit();
            case "date":
                return new DateEdit();
            default:
                return new FieldEdit();
        }
    }

    // ----- IFormView

    @Override
    public IDataModel getModel() {
        return model;
    }

    public AbstractFormDataModel model() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            // the host keeps text: each read hands back a new String
            public String get(String key) {
                String value = cache.get(key);
                return value == null ? null : new String(value);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void put(Map<String, String> values) {
                cache.putAll(values);
            }

            public void remove(String key) {
                cache.remove(key);
            }

            public Map<String, String> getAll() {
                return cache;
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == IClientViewProxy.class) {
            return (T) proxy;
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) param;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return host.findView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return host.findView(pageId);
    }

    @Override
    public String getEntityId() {
        return meta.id;
    }

    @Override
    public String getPageId() {
        return param.getPageId();
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            visible.put(k, show);
        }
    }

    /** Whether a control is enabled (by default it is), on the form or in an entry row. */
    public boolean isEnabled(String key, int... row) {
        Boolean b = row.length > 0 ? enabled.get(key + "#" + row[0]) : null;
        return b != null ? b : !Boolean.FALSE.equals(enabled.get(key));
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void showTipNotification(String msg) {
        host.print("tip: " + msg);
    }

    @Override
    public void showTipNotification(String msg, Integer delay) {
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        host.print("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        host.print("success: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg, Integer delay) {
        showSuccessNotification(msg);
    }

    @Override
    public void showMessage(String msg) {
        host.print("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        host.print("message: " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showErrMessage(String msg, String detail) {
        host.print("error message: " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        host.confirm(this, msg, options, listener);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        host.confirm(this, msg, options, listener);
    }

    /**
     * This stub ignores the confirm type and the button captions and passes the host only the
     * text, options and listener, unlike the platform, which shows the given captions on the
     * buttons.
     */
    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
            Map<Integer, String> btnNameMaps) {
        host.confirm(this, msg, options, listener);
    }

    @Override
    public void showForm(FormShowParameter formParam) {
        host.shown(this, formParam);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        host.print("operation result: " + result);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeClosed(e);
        }
        if (e.isCancel()) {
            host.print("close cancelled: " + meta.id);
            return;
        }
        host.closed(this, e.isCheckDataChange() && model.getDataChanged());
    }

    /**
     * The three updateView calls do nothing in this stub, unlike the platform, which sends the
     * form's or the control's current values to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    /**
     * This does nothing in this stub, unlike the platform, which sends the given view's pending
     * client actions so that changes made to another page, such as the parent, reach its client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void setFormTitle(LocaleString formTitle) {
        this.title = formTitle == null ? null : formTitle.getLocaleValue();
    }

    public String getTitle() {
        return title;
    }

    // ----- operations

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation on every plug-in (a cancel stops), the operation's work, then afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, this, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                host.print("op " + operateKey + ": cancelled");
                lastOperation = op;
                OperationResult cancelled = new OperationResult();
                cancelled.setSuccess(false);
                return cancelled;
            }
        }
        String[] service = meta.operations.getOrDefault(operateKey, operateKey).split(":", 2);
        OperationResult result = "service".equals(service[0]) ? Operations.service(service[1], this, option)
                : work(operateKey);
        host.print("op " + operateKey + ": " + result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        lastOperation = op;
        return result;
    }

    /** The last operation finished on this form (an operation invoked inside another finishes first), with its option variables. */
    public FormOperate lastOperation() {
        return lastOperation;
    }

    protected OperationResult work(String operateKey) {
        DynamicObject data = model.getDataEntity();
        String[] parts = meta.operations.getOrDefault(operateKey, operateKey).split(":");
        if (Operations.isStoreWork(parts[0])) {
            OperationResult result = Operations.apply(parts[0], model.getDataEntityType().getName(), data);
            if (result.isSuccess() && "save".equals(parts[0])) {
                status = OperationStatus.EDIT;
            }
            if (result.isSuccess() && ("save".equals(parts[0]) || "submit".equals(parts[0]))) {
                model.setDataChanged(false);
            }
            return result;
        }
        AbstractGrid grid = parts.length > 1 ? getControl(parts[1]) : null;
        int[] selected = grid == null ? new int[0] : grid.getSelectRows();
        int current = grid == null ? -1 : model.getEntryCurrentRowIndex(parts[1]);
        switch (parts[0]) {
            case "refresh":
                if (host.store().contains(model.getDataEntityType().getName(), data.getPkValue())) {
                    model.load(data.getPkValue());
                    model.fire((l, ev) -> l.afterLoadData(ev));
                    bind();
                }
                break;
            case "copy":
                host.copy(this);
                break;
            case "newentry":
                grid.selectRows(model.createNewEntryRow(parts[1]));
                break;
            case "insertentry":
                grid.selectRows(model.insertEntryRow(parts[1], selected.length > 0 ? selected[0] : current));
                break;
            case "deleteentry":
                model.deleteEntryRows(parts[1], selected.length > 0 ? selected : new int[] {current});
                break;
            case "previousentry":
            case "nextentry":
                if (grid == null) {
                    break;
                }
                int at = (selected.length > 0 ? selected[0] : -1) + ("nextentry".equals(parts[0]) ? 1 : -1);
                if (at >= 0 && at < model.getEntryRowCount(parts[1])) {
                    model.setEntryCurrentRowIndex(parts[1], at);
                    grid.selectRows(at);
                }
                break;
            case "copyentryrow":
                if (grid == null) {
                    break;
                }
                grid.selectRows(model.copyEntryRow(parts[1], selected, false));
                break;
            default:
                break;
        }
        return new OperationResult();
    }

    @Override
    public void addCustomControls(String[] keys) {
        customKeys.addAll(java.util.Arrays.asList(keys));
    }

    /** New metadata for a control; a custom control is then asked for again, keeping its state and selection. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Control c = getControl(key);
        if (c != null && customKeys.contains(key)) {
            controls.remove(key);
            Control again = getControl(key);
            if (again != null && again != c) {
                again.getState().putAll(c.getState());
                if (c instanceof AbstractGrid && again instanceof AbstractGrid) {
                    ((AbstractGrid) again).selectRows(((AbstractGrid) c).getSelectRows());
                }
                c = again;
            }
        }
        if (c != null) {
            c.getState().putAll(metadata);
        }
    }
}

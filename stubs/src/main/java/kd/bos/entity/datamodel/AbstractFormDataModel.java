/*
 * Stand-in for the platform's form data model, with the host's behaviour: setValue converts the
 * value to the field's type and fires propertyChanged at once, only on a real change and not
 * between beginInit and endInit; row changes fire afterAddRow, beforeDeleteRow and afterDeleteRow;
 * sub-entry rows follow the current row of their parent entry.
 */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Values;

public abstract class AbstractFormDataModel implements IDataModel {
    private MainEntityType type;
    private DynamicObject dataEntity;
    private final List<IDataModelListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean init;
    private boolean dataChanged;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
    }

    public void setDataEntityType(MainEntityType type) {
        this.type = type;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public void createNewData() {
        setDataEntity(new DynamicObject(type));
        for (EntryType et : type.getAllEntities().values()) {
            for (int i = 0; et.getParent() == type && i < et.getDefaultRows(); i++) {
                dataEntity.getDynamicObjectCollection(et.getName()).add(newRow(et));
            }
            if (et.getParent() == type && et.getDefaultRows() > 0) {
                renumber(dataEntity.getDynamicObjectCollection(et.getName()));
            }
        }
    }

    /** Loads the stored record with this pk into the model. */
    public void load(Object pk) {
        DynamicObject obj = Host.get().store().load(type, pk);
        if (obj == null) {
            throw new IllegalArgumentException("no " + type.getName() + " record with id " + pk);
        }
        setDataEntity(obj);
    }

    @Override
    public void addDataModelListener(IDataModelListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<IDataModelListener> getListeners() {
        return listeners;
    }

    // ----- where fields and entries live

    /** The entry that holds a field, or null for a header field. */
    private EntryType ownerOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (EntryType et : type.getAllEntities().values()) {
            if (et.getProperty(key) != null) {
                return et;
            }
        }
        return null;
    }

    private EntryType entryType(String entryKey) {
        EntryType et = type.getAllEntities().get(entryKey);
        if (et == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no entry " + entryKey);
        }
        return et;
    }

    /** The rows of an entry; a sub-entry's are those under the given (or current) row of its parent. */
    private DynamicObjectCollection rows(String entryKey, int parentRow) {
        EntryType et = entryType(entryKey);
        DynamicObjectType parentType = et.getParent();
        if (parentType == type) {
            return dataEntity.getDynamicObjectCollection(entryKey);
        }
        String parentKey = parentType.getName();
        int row = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parentKey);
        DynamicObjectCollection parentRows = rows(parentKey, -1);
        if (row < 0 || row >= parentRows.size()) {
            return new DynamicObjectCollection(et, null);
        }
        return parentRows.get(row).getDynamicObjectCollection(entryKey);
    }

    private DynamicObject target(String key, int row, int parentRow) {
        String head = key.contains(".") && type.getProperty(key) == null ? key.split("\\.")[0] : key;
        EntryType owner = key.contains(".") && type.getAllEntities().containsKey(head)
                ? type.getAllEntities().get(head) : ownerOf(head);
        if (owner == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = rows(owner.getName(), parentRow);
        int r = row >= 0 ? row : getEntryCurrentRowIndex(owner.getName());
        return r >= 0 && r < rows.size() ? rows.get(r) : null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p != null) {
            return p;
        }
        EntryType owner = ownerOf(key);
        if (owner != null) {
            return owner.getProperty(key);
        }
        EntryType et = type.getAllEntities().get(key);
        return et == null ? null : et.getParent().getProperty(key);
    }

    // ----- values

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    /** "entry.field" (e.g. "sumentry.id") reads the field of that entry's row. */
    @Override
    public Object getValue(String key, int row, int parentRow) {
        int dot = key.indexOf('.');
        if (dot > 0 && type.getProperty(key) == null && type.getAllEntities().containsKey(key.substring(0, dot))) {
            String entryKey = key.substring(0, dot);
            DynamicObject rowObj = getEntryRowEntity(entryKey, row >= 0 ? row : getEntryCurrentRowIndex(entryKey),
                    parentRow);
            return rowObj == null ? null : rowObj.get(key.substring(dot + 1));
        }
        DynamicObject obj = target(key, row, parentRow);
        if (obj != null && key.startsWith(obj.getDynamicObjectType().getName() + ".")) {
            key = key.substring(obj.getDynamicObjectType().getName().length() + 1);
        }
        return obj == null ? null : obj.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        int dot = key.indexOf('.');
        if (dot > 0 && type.getAllEntities().containsKey(key.substring(0, dot))) {
            // "entry.id": the pk of an entry row, set without a change event
            DynamicObject entryRow = getEntryRowEntity(key.substring(0, dot),
                    row >= 0 ? row : getEntryCurrentRowIndex(key.substring(0, dot)), parentRow);
            if (entryRow != null) {
                entryRow.set(key.substring(dot + 1), value);
            }
            return;
        }
        DynamicObject obj = target(key, row, parentRow);
        if (obj == null) {
            return;
        }
        DynamicProperty p = obj.getDynamicObjectType().getProperty(key);
        if (p == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no field " + key);
        }
        Object old = obj.get(key);
        obj.set(key, value);
        Object now = obj.get(key);
        if (same(old, now)) {
            return;
        }
        if (p.getBaseQtyLink() != null) {
            deriveBaseQty(obj, p.getBaseQtyLink(), (BigDecimal) now);
        }
        if (init) {
            return;
        }
        dataChanged = true;
        int r = ownerOf(key) == null ? -1 : (row >= 0 ? row : getEntryCurrentRowIndex(ownerOf(key).getName()));
        PropertyChangedArgs args = new PropertyChangedArgs(p,
                new ChangeData[] {new ChangeData(obj, r, parentRow, old, now)});
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.propertyChanged(args);
        }
    }

    /**
     * The host's part of a quantity field with a base-quantity link: the row's base quantity follows
     * its quantity, converted from the unit to the base unit by bd_measureunitconv (the material's own
     * record before a general one, a reverse record inverted) and rounded as the base unit says
     * (precisionaccount 2 down, 3 up, else half up). No change event fires for it.
     */
    private static void deriveBaseQty(DynamicObject row, Map<String, String> link, BigDecimal qty) {
        Object unit = row.getRefPk(link.get("unit"));
        Object baseUnit = row.getRefPk(link.get("baseUnit"));
        if (qty == null || unit == null || baseUnit == null) {
            return;
        }
        BigDecimal baseQty = qty;
        if (!Values.same(unit, baseUnit)) {
            BigDecimal[] rate = rate(unit, baseUnit, link.get("material") == null ? null : row.getRefPk(link.get("material")));
            if (rate == null) {
                return;
            }
            DynamicObject u = Host.get().store().load("bd_measureunits", baseUnit);
            String account = u == null ? "" : u.getString("precisionaccount");
            int mode = "2".equals(account) ? BigDecimal.ROUND_DOWN
                    : "3".equals(account) ? BigDecimal.ROUND_UP : BigDecimal.ROUND_HALF_UP;
            baseQty = qty.multiply(rate[0]).divide(rate[1], u == null ? 10 : u.getInt("precision"), mode);
        }
        row.set(link.get("baseQty"), baseQty);
    }

    /** Numerator and denominator from a unit to another: the material's own record first, then a general one; a reverse record inverted. */
    private static BigDecimal[] rate(Object unit, Object toUnit, Object material) {
        for (Object m : material == null ? new Object[] {null} : new Object[] {material, null}) {
            for (boolean reverse : new boolean[] {false, true}) {
                QFilter f = new QFilter("srcmuid", "=", reverse ? toUnit : unit)
                        .and(new QFilter("desmuid", "=", reverse ? unit : toUnit))
                        .and(m == null ? new QFilter("material", "is null", null) : new QFilter("material", "=", m));
                for (DynamicObject conv : Host.get().store().find("bd_measureunitconv", f)) {
                    BigDecimal numerator = conv.getBigDecimal("numerator");
                    BigDecimal denominator = conv.getBigDecimal("denominator");
                    if (numerator.signum() != 0 && denominator.signum() != 0) {
                        return reverse ? new BigDecimal[] {denominator, numerator} : new BigDecimal[] {numerator, denominator};
                    }
                }
            }
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return pks(a).equals(pks(b));
        }
        return Values.same(a, b);
    }

    private static List<Object> pks(Object v) {
        List<Object> pks = new ArrayList<>();
        if (v instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                pks.add(row.getDynamicObjectType().getProperty("fbasedataid") != null
                        ? row.getRefPk("fbasedataid") : row.getPkValue());
            }
        }
        return pks;
    }

    @Override
    public void setItemValueByID(String key, Object pk) {
        setValue(key, pk);
    }

    @Override
    public void setItemValueByID(String key, Object pk, int row) {
        setValue(key, pk, row);
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, -1);
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        DynamicProperty p = (DynamicProperty) getProperty(key);
        List<DynamicObject> found = Host.get().store().find(p.getBaseEntityId(),
                new kd.bos.orm.query.QFilter("number", "=", number));
        setValue(key, found.isEmpty() ? null : found.get(0), row);
    }

    // ----- entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey, -1).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryRowEntity(entryKey, row, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow) {
        DynamicObjectCollection rows = rows(entryKey, parentRow);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return rows(entryKey, -1).isEmpty() ? -1 : 0;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
        for (EntryType et : type.getAllEntities().values()) {
            if (et.getParent().getName().equals(entryKey)) {
                currentRows.remove(et.getName());
            }
        }
    }

    private DynamicObject newRow(EntryType et) {
        DynamicObject row = new DynamicObject(et);
        row.set("id", Host.get().store().nextId());
        return row;
    }

    private void renumber(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType() != null && rows.getDynamicObjectType().getProperty("seq") != null) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    private EntryProp entryProp(String entryKey) {
        EntryType et = entryType(entryKey);
        return (EntryProp) et.getParent().getProperty(entryKey);
    }

    private void fireAdded(String entryKey, DynamicObjectCollection rows, int[] indexes) {
        dataChanged = dataChanged || !init;
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            added[i] = new RowDataEntity(indexes[i], rows.get(indexes[i]));
        }
        EntryType et = entryType(entryKey);
        int parentRow = et.getParent() == type ? -1 : getEntryCurrentRowIndex(et.getParent().getName());
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added, parentRow);
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.afterAddRow(args);
        }
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, null);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        DynamicObject row = rowData != null ? rowData : newRow(entryType(entryKey));
        rows.add(row);
        renumber(rows);
        int index = rows.size() - 1;
        setEntryCurrentRowIndex(entryKey, index);
        fireAdded(entryKey, rows, new int[] {index});
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.add(newRow(entryType(entryKey)));
            indexes[i] = rows.size() - 1;
        }
        renumber(rows);
        if (count > 0) {
            fireAdded(entryKey, rows, indexes);
        }
        return indexes;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] indexes = new int[setter.getCount()];
        for (int i = 0; i < setter.getCount(); i++) {
            DynamicObject row = newRow(entryType(entryKey));
            for (Map.Entry<String, Object> e : setter.getRow(i).entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
            rows.add(row);
            indexes[i] = rows.size() - 1;
        }
        renumber(rows);
        if (indexes.length > 0) {
            fireAdded(entryKey, rows, indexes);
        }
        return indexes;
    }

    /** Inserts a row: in a tree entry a child of the given row, after its last descendant; else before it. */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        EntryType et = entryType(entryKey);
        DynamicObjectCollection rows = rows(entryKey, -1);
        DynamicObject added = newRow(et);
        int index;
        if (et.isTree() && row >= 0 && row < rows.size()) {
            Object parentId = rows.get(row).getPkValue();
            added.set("pid", parentId);
            index = row + 1;
            List<Object> family = new ArrayList<>(Arrays.asList(parentId));
            while (index < rows.size() && family.contains(rows.get(index).get("pid"))) {
                family.add(rows.get(index).getPkValue());
                index++;
            }
        } else {
            index = row < 0 || row > rows.size() ? rows.size() : row;
        }
        rows.add(index, added);
        renumber(rows);
        setEntryCurrentRowIndex(entryKey, index);
        fireAdded(entryKey, rows, new int[] {index});
        return index;
    }

    /** Copies the rows to the end of the entry, with new ids. */
    @Override
    public int[] copyEntryRow(String entryKey, int[] rowIndexes, boolean withChildren) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] indexes = new int[rowIndexes.length];
        for (int i = 0; i < rowIndexes.length; i++) {
            DynamicObject copy = Values.copy(rows.get(rowIndexes[i]), true);
            copy.set("id", Host.get().store().nextId());
            rows.add(copy);
            indexes[i] = rows.size() - 1;
        }
        renumber(rows);
        if (indexes.length > 0) {
            fireAdded(entryKey, rows, indexes);
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entryKey), rowIndexes);
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        int current = getEntryCurrentRowIndex(entryKey);
        if (current >= rows.size()) {
            setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        }
        dataChanged = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entryKey), rowIndexes);
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.afterDeleteRow(after);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        rows(entryKey, -1).clear();
        setEntryCurrentRowIndex(entryKey, -1);
    }

    // ----- state

    @Override
    public void beginInit() {
        init = true;
    }

    @Override
    public void endInit() {
        init = false;
    }

    @Override
    public boolean isInitialized() {
        return !init;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    /**
     * This is empty in this stub, so blank entry rows stay in the data, unlike the platform, which
     * removes the entry rows that hold no data.
     */
    @Override
    public void clearNoDataRow() {
    }

    /**
     * This is also empty in this stub, so nothing is removed here, unlike the platform, which
     * clears the entry rows that hold no data.
     */
    @Override
    public void forceClearNoDataRow() {
    }

    /** Takes in rows added straight to the data (DynamicObjectCollection.addNew): their seq is renumbered. */
    @Override
    public void updateCache() {
        for (EntryType et : type.getAllEntities().values()) {
            if (et.getParent() == type) {
                renumber(dataEntity.getDynamicObjectCollection(et.getName()));
            }
        }
    }

    /** Fires a lifecycle event of the model (afterCreateNewData, afterLoadData, ...) to its listeners. */
    public void fire(java.util.function.BiConsumer<IDataModelListener, EventObject> event) {
        EventObject e = new EventObject(this);
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            event.accept(l, e);
        }
    }
}

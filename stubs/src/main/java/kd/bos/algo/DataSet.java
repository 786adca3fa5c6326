/* Stand-in for the platform's data set: the rows of a query, read once with an iterator. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Values;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<String> fields;
    private final List<Map<String, Object>> rows;
    private int next;

    public DataSet(Collection<String> fields, List<Map<String, Object>> rows) {
        this.fields = new ArrayList<>(fields);
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return new MapRow(rows.get(next++));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(fields, rows.subList(next, rows.size()));
    }

    /**
     * Closing does nothing in this stub, while the platform's data set releases its resources on
     * close.
     */
    @Override
    public void close() {
    }

    private final class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        public Object get(String field) {
            return values.get(field);
        }

        public Object get(int index) {
            return values.get(fields.get(index));
        }

        public String getString(String field) {
            Object v = values.get(field);
            return v == null ? null : v.toString();
        }

        public Long getLong(String field) {
            Object v = values.get(field);
            return v == null ? null : Values.toLong(v);
        }

        public Integer getInteger(String field) {
            Object v = values.get(field);
            return v == null ? null : (int) Values.toLong(v);
        }

        public BigDecimal getBigDecimal(String field) {
            Object v = values.get(field);
            return v == null ? null : Values.toDecimal(v);
        }

        public Boolean getBoolean(String field) {
            Object v = values.get(field);
            return v == null ? null : Values.toBoolean(v);
        }

        public Date getDate(String field) {
            return Values.toDate(values.get(field));
        }
    }
}

/* Stand-in of the ERP platform that loads these plug-ins: a forward-only set of rows over query results. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<DynamicObject> rows;
    private int next;

    public DataSet(List<DynamicObject> rows) {
        this.rows = new ArrayList<>(rows);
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
        return new Row(rows.get(next++));
    }

    public DataSet copy() {
        return new DataSet(rows.subList(next, rows.size()));
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        next = rows.size();
    }
}

/* Stand-in of the ERP platform that loads these plug-ins: a forward-only set of rows over query results. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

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

    /** Joins the rows still to come with those of the other set. */
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public void close() {
        next = rows.size();
    }

    /** A join being set up: the fields matched and the fields kept, the left row's value first. */
    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private final JoinType type;
        private String leftField;
        private String rightField;
        private String[] fields;

        JoinDataSet(DataSet left, DataSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public JoinDataSet select(String[] fields) {
            this.fields = fields;
            return this;
        }

        public DataSet finish() {
            List<DynamicObject> joined = new ArrayList<>();
            List<DynamicObject> rights = right.rows.subList(right.next, right.rows.size());
            for (DynamicObject l : left.rows.subList(left.next, left.rows.size())) {
                List<DynamicObject> matches = new ArrayList<>();
                for (DynamicObject r : rights) {
                    if (l.get(leftField) != null && QFilter.compare(l.get(leftField), r.get(rightField)) == 0) {
                        matches.add(r);
                    }
                }
                if (matches.isEmpty() && type == JoinType.LEFT) {
                    matches.add(new DynamicObject("join"));
                }
                for (DynamicObject r : matches) {
                    DynamicObject row = new DynamicObject("join");
                    for (String field : fields) {
                        row.set(field, l.containsProperty(field) ? l.get(field) : r.get(field));
                    }
                    joined.add(row);
                }
            }
            return new DataSet(joined);
        }
    }
}

/* Stand-in of the ERP platform that loads these plug-ins: the in-memory entity store behind the service helpers; rows per entity, references held as objects. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class EntityStore {
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000L);
    /** What plug-ins saved and deleted, in order, for the runner to print. */
    public static final List<String> JOURNAL = new ArrayList<>();
    /** The last bill number the code rule gave per entity, saved or not. */
    public static final Map<String, Integer> NUMBERS = new HashMap<>();

    public static synchronized void clear() {
        TABLES.clear();
        JOURNAL.clear();
        NUMBERS.clear();
    }

    public static synchronized List<DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        for (DynamicObject row : rows(entity)) {
            if (QFilter.compare(row.getPkValue(), pk) == 0) {
                return row;
            }
        }
        return null;
    }

    /** Puts a row in as it is, replacing the row with the same id. */
    public static synchronized void put(String entity, DynamicObject row) {
        if (row.getPkValue() == null || QFilter.compare(row.getPkValue(), 0L) == 0) {
            row.set("id", NEXT_ID.incrementAndGet());
        }
        List<DynamicObject> rows = rows(entity);
        rows.removeIf(old -> QFilter.compare(old.getPkValue(), row.getPkValue()) == 0);
        rows.add(row);
    }

    public static synchronized Object save(DynamicObject row) {
        String entity = row.getDataEntityType().getName();
        entryIds(row);
        DynamicObject copy = copy(row);
        put(entity, copy);
        row.set("id", copy.getPkValue());
        JOURNAL.add("saved " + entity + " " + HostRunner.describe(copy));
        return copy.getPkValue();
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> gone = load(entity, filters);
        rows(entity).removeAll(gone);
        for (DynamicObject row : gone) {
            JOURNAL.add("deleted " + entity + " " + row.getPkValue());
        }
        return gone.size();
    }

    /** Gives each entry row without an id its own, as saving does on the platform. */
    private static void entryIds(DynamicObject row) {
        for (Object v : row.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    if (entryRow.getPkValue() == null) {
                        entryRow.set("id", NEXT_ID.incrementAndGet());
                    }
                    entryIds(entryRow);
                }
            }
        }
    }

    /** Copies a row and its entry rows; referenced objects stay shared. */
    public static DynamicObject copy(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getDataEntityType().getName());
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(e.getKey());
                ((DynamicObjectCollection) v).forEach(r -> rows.add(copy(r)));
                v = rows;
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }

    /** Copies of the whole rows that pass all filters. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (test(filters, path -> value(row, path))) {
                found.add(row);
            }
        }
        return found;
    }

    /** Rows of the selected fields ("path", "path alias" or "path as alias"); paths that cross an entry give a row per entry row,
     * or one row with empty entry fields where the entry has none. */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> fields = fields(selectFields);
        List<String> hidden = new ArrayList<>();
        for (String part : orderBy == null || orderBy.isBlank() ? new String[0] : orderBy.split(",")) {
            String path = part.trim().split("\\s+")[0];
            if (fields.stream().noneMatch(f -> f[1].equals(path))) {
                fields.add(new String[] { path, path });
                hidden.add(path);
            }
        }
        DynamicObjectCollection result = new DynamicObjectCollection(entity);
        for (DynamicObject row : rows(entity)) {
            for (Map<String, DynamicObject> chain : expand(row, "", fields)) {
                Function<String, Object> resolver = path -> resolve(row, chain, path);
                if (!test(filters, resolver)) {
                    continue;
                }
                DynamicObject out = new DynamicObject(entity);
                for (String[] field : fields) {
                    Object v = resolver.apply(field[0]);
                    out.set(field[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                result.add(out);
            }
        }
        sort(result, orderBy);
        result.forEach(row -> hidden.forEach(row.values()::remove));
        return top >= 0 && result.size() > top ? new DynamicObjectCollection(entity, result.subList(0, top)) : result;
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0]));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            order = order == null ? one : order.thenComparing(one);
        }
        rows.sort(order);
    }

    /** The entry rows a result row stands on, by entry path: one chain per row of the entries the selected paths cross. */
    private static List<Map<String, DynamicObject>> expand(DynamicObject obj, String prefix, List<String[]> fields) {
        for (String[] field : fields) {
            String rest = field[0].startsWith(prefix) ? field[0].substring(prefix.length()) : "";
            int dot = rest.indexOf('.');
            if (obj != null && dot > 0 && obj.get(rest.substring(0, dot)) instanceof DynamicObjectCollection) {
                String key = prefix + rest.substring(0, dot);
                DynamicObjectCollection subs = (DynamicObjectCollection) obj.get(rest.substring(0, dot));
                List<Map<String, DynamicObject>> chains = new ArrayList<>();
                for (DynamicObject sub : subs.isEmpty() ? Collections.<DynamicObject>singletonList(null) : subs) {
                    for (Map<String, DynamicObject> tail : expand(sub, key + ".", fields)) {
                        tail.put(key, sub);
                        chains.add(tail);
                    }
                }
                return chains;
            }
        }
        return new ArrayList<>(List.of(new HashMap<>()));
    }

    /** A path under an entry is read on the chain's row of that entry, empty where the entry has none. */
    private static Object resolve(DynamicObject row, Map<String, DynamicObject> chain, String path) {
        String entry = null;
        for (String key : chain.keySet()) {
            if (path.startsWith(key + ".") && (entry == null || key.length() > entry.length())) {
                entry = key;
            }
        }
        if (entry == null) {
            return value(row, path);
        }
        return chain.get(entry) == null ? null : value(chain.get(entry), path.substring(entry.length() + 1));
    }

    private static boolean test(QFilter[] filters, Function<String, Object> resolver) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    static List<String[]> fields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String part : selectFields.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                fields.add(new String[] { words[0], words[words.length - 1] });
            }
        }
        return fields;
    }

    /** Value of a dotted path; a path through a collection gives the list of the rows' values. */
    public static Object value(Object from, String path) {
        if (from instanceof DynamicObject && ((DynamicObject) from).containsProperty(path)) {
            return ((DynamicObject) from).get(path);
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        if (from instanceof Collection) {
            List<Object> values = new ArrayList<>();
            for (Object one : (Collection<?>) from) {
                Object v = value(one, path);
                if (v instanceof Collection) {
                    values.addAll((Collection<?>) v);
                } else {
                    values.add(v);
                }
            }
            return values;
        }
        if (!(from instanceof DynamicObject)) {
            return "id".equals(path) ? from : null;
        }
        DynamicObject obj = (DynamicObject) from;
        Object v = "id".equals(head) ? obj.getPkValue() : obj.get(head);
        return dot < 0 ? v : value(v, path.substring(dot + 1));
    }
}

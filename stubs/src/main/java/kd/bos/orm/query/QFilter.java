/* Stand-in of the ERP platform that loads these plug-ins: a query condition on a property path, joined with and/or, tested against rows. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] { "and", filter });
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] { "or", filter });
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Tests the condition; the resolver gives a path's value, a collection where the path crosses rows. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = matchAny(resolver.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matchAny(Object actual) {
        if (actual instanceof Collection && !cp.contains("null")) {
            for (Object one : (Collection<?>) actual) {
                if (match(one)) {
                    return true;
                }
            }
            return cp.startsWith("not") || cp.equals("!=") || cp.equals("<>") ? ((Collection<?>) actual).isEmpty() : false;
        }
        return match(actual);
    }

    private boolean match(Object actual) {
        switch (cp) {
        case "is null":
            return isEmpty(actual);
        case "is not null":
            return !isEmpty(actual);
        case "in":
            return contains(actual);
        case "not in":
            return !contains(actual);
        case "like":
            return actual != null && String.valueOf(actual).matches(
                    ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
        case "=":
            return compare(actual, value) == 0;
        case "!=":
        case "<>":
            return compare(actual, value) != 0;
        case ">":
            return compare(actual, value) > 0;
        case "<":
            return compare(actual, value) < 0;
        case ">=":
            return compare(actual, value) >= 0;
        case "<=":
            return compare(actual, value) <= 0;
        default:
            throw new IllegalArgumentException("unknown compare type: " + cp);
        }
    }

    private static boolean isEmpty(Object actual) {
        Object v = plain(actual);
        return v == null || v.toString().isEmpty() || (actual instanceof Collection && ((Collection<?>) actual).isEmpty());
    }

    private boolean contains(Object actual) {
        Collection<?> options = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof long[] ? Arrays.stream((long[]) value).boxed().toList() : List.of(value);
        for (Object option : options) {
            if (compare(actual, option) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof java.util.Date) {
            return ((java.util.Date) v).getTime();
        }
        return v;
    }

    /** Compares numerically where either side is a number and both read as numbers, else as text. */
    public static int compare(Object left, Object right) {
        Object a = plain(left);
        Object b = plain(right);
        // A null on either side still gives an order here: null equals null and sorts below any
        // value. In SQL, any comparison with NULL is unknown, so it matches no row.
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + (value == null ? "" : " " + valueText()));
        for (Object[] nest : nests) {
            text.append(" ").append(nest[0]).append(" (").append(nest[1]).append(")");
        }
        return text.toString();
    }

    private String valueText() {
        return value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
    }
}

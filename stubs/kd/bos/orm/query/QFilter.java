// Stand-in for the host platform's QFilter: a condition evaluated in memory on DynamicObjects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * property cp value, joined with and/or left to right. A dotted property follows references and
 * entry collections: a row matches when one of its entries matches.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** All the filters hold for the row; null filters are skipped. */
    public static boolean matchAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.match(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean match(DynamicObject row) {
        boolean result = test(row, property);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).match(row);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean test(DynamicObject row, String path) {
        String key = path.toLowerCase(Locale.ROOT);
        if (!row.containsProperty(key)) {
            int dot = key.indexOf('.');
            Object head = dot < 0 ? null : row.get(key.substring(0, dot));
            if (head instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) head) {
                    if (test(entry, key.substring(dot + 1))) {
                        return true;
                    }
                }
                return false;
            }
        }
        return compare(row.get(key));
    }

    private boolean compare(Object actual) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (cp) {
            case "is null":
                return isEmpty(actual);
            case "is not null":
                return !isEmpty(actual);
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "like":
                String pattern = String.valueOf(value).replace("%", ".*").replace("_", ".");
                return actual != null && String.valueOf(actual).matches(pattern);
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            default:
                Integer order = order(actual, value);
                if (order == null) {
                    return false;
                }
                switch (cp) {
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    default:
                        throw new IllegalArgumentException("QFilter: unknown operator " + cp);
                }
        }
    }

    private static boolean isEmpty(Object actual) {
        return actual == null || "".equals(actual);
    }

    private boolean inValues(Object actual) {
        for (Object each : values(value)) {
            if (same(actual, each)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        Integer order = order(actual, expected);
        return order != null ? order == 0 : String.valueOf(actual).equals(String.valueOf(expected));
    }

    /** Numbers, booleans, dates and numeric text compare by value; other text by its characters. */
    private static Integer order(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return null;
        }
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        if (actual instanceof Date || expected instanceof Date) {
            BigDecimal a = DynamicObject.toDecimal(DynamicObject.toDate(actual));
            BigDecimal e = DynamicObject.toDecimal(DynamicObject.toDate(expected));
            return a == null || e == null ? null : a.compareTo(e);
        }
        try {
            return DynamicObject.toDecimal(actual).compareTo(DynamicObject.toDecimal(expected));
        } catch (RuntimeException notNumbers) {
            return String.valueOf(actual).compareTo(String.valueOf(expected));
        }
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}

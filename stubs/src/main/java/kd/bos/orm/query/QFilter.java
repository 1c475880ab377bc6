/*
 * Stand-in for the platform's query filter: property, compare and value, with and/or filters
 * chained on it (they change this filter and return it). test() evaluates it on a stored object:
 * a path through an entry or multi-basedata collection matches when any row matches.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A filter from an expression; only the always-true "1==1" and the never-true "1!=1" are known here. */
    public static QFilter of(String expression, Object... params) {
        String plain = expression.replace(" ", "");
        if (plain.matches("1==?1")) {
            return new QFilter(null, "=", null);
        }
        if ("1!=1".equals(plain)) {
            return new QFilter(null, "!=", null);
        }
        throw new IllegalArgumentException("unsupported filter expression: " + expression);
    }

    /** Like on a plain value matches it anywhere. */
    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", value.contains("%") ? value : "%" + value + "%");
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        chain.add(new Object[]{true, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        chain.add(new Object[]{false, filter});
        return this;
    }

    /** Whether the object passes this filter and the filters chained on it, from left to right. */
    public boolean test(DynamicObject object) {
        boolean result = property == null ? "=".equals(cp) : valuesAt(object, property).stream().anyMatch(this::compare);
        for (Object[] link : chain) {
            boolean next = ((QFilter) link[1]).test(object);
            result = (Boolean) link[0] ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(DynamicObject object, QFilter... filters) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(object));
    }

    private static List<Object> valuesAt(DynamicObject object, String path) {
        int dot = path.indexOf('.');
        if (dot > 0 && object.get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
            List<Object> values = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) object.get(path.substring(0, dot))) {
                values.addAll(valuesAt(row, path.substring(dot + 1)));
            }
            return values;
        }
        return Collections.singletonList(object.get(path));
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return items().stream().anyMatch(item -> same(actual, item));
            case "not in":
                return items().stream().noneMatch(item -> same(actual, item));
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return actual != null && !"".equals(actual);
            case "like":
                return actual != null && text(actual).matches(likePattern(text(value)));
            case "not like":
                return actual == null || !text(actual).matches(likePattern(text(value)));
            case "ftlike":
                return actual != null && text(actual).contains(text(value));
            case ">":
                return actual != null && order(actual, value) > 0;
            case ">=":
                return actual != null && order(actual, value) >= 0;
            case "<":
                return actual != null && order(actual, value) < 0;
            case "<=":
                return actual != null && order(actual, value) <= 0;
            default:
                throw new IllegalArgumentException("unknown compare: " + cp);
        }
    }

    private Collection<?> items() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private static String likePattern(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }

    private static String text(Object value) {
        Object plain = plain(value);
        return plain == null ? "" : plain.toString();
    }

    private static BigDecimal number(Object value) {
        Object plain = plain(value);
        if (plain instanceof Number) {
            return new BigDecimal(plain.toString());
        }
        return null;
    }

    private static boolean same(Object actual, Object expected) {
        if (plain(actual) == null || plain(expected) == null) {
            return plain(actual) == null && plain(expected) == null;
        }
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        if (a != null && b != null) {
            return a.compareTo(b) == 0;
        }
        return text(actual).equals(text(expected));
    }

    private static int order(Object actual, Object expected) {
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).compareTo((Date) expected);
        }
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        return a != null && b != null ? a.compareTo(b) : text(actual).compareTo(text(expected));
    }
}

/* Part of the host stand-in (no host type of this name): evaluates OJB queries on the beans of a
   BeanStore, as the host's database would. */
package com.lanvalix.fsc.core.k12.beans;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.ojb.broker.metadata.FieldHelper;
import org.apache.ojb.broker.query.Criteria;
import org.apache.ojb.broker.query.Query;
import org.apache.ojb.broker.query.QueryByCriteria;
import org.apache.ojb.broker.query.ReportQueryByCriteria;
import org.apache.ojb.broker.query.SelectionCriteria;

/**
 * Selects, filters and orders the beans of a store by an OJB query. Attributes are bean paths
 * (<code>person.lastName</code>), optionally inside <code>upper(...)</code>. Comparisons follow
 * SQL: a null value matches only IS NULL; elements of a criteria are joined by AND, a nested
 * criteria added by <code>addOrCriteria</code> by OR, AND binding tighter than OR.
 */
final class QueryEvaluator {
    private final BeanStore m_store;

    QueryEvaluator(BeanStore store) {
        m_store = store;
    }

    /**
     * Returns the beans of the query's class that match its criteria, in its order (by OID when
     * it names none).
     */
    List<X2BaseBean> select(Query query) {
        QueryByCriteria byCriteria = (QueryByCriteria) query;
        List<X2BaseBean> beans = new ArrayList<>();
        for (String oid : m_store.getOids(query.getBaseClass())) {
            X2BaseBean bean = m_store.load(query.getBaseClass(), oid);
            if (bean != null && matches(bean, byCriteria.getCriteria())) {
                beans.add(bean);
            }
        }
        final List<FieldHelper> orderBy = byCriteria.getOrderBy();
        if (orderBy != null && !orderBy.isEmpty()) {
            Collections.sort(beans, new Comparator<X2BaseBean>() {
                @Override
                public int compare(X2BaseBean b1, X2BaseBean b2) {
                    for (FieldHelper field : orderBy) {
                        int i = compareNullsFirst(value(b1, field.name), value(b2, field.name));
                        if (i != 0) {
                            return field.isAscending ? i : -i;
                        }
                    }
                    return 0;
                }
            });
        }
        return beans;
    }

    /**
     * Returns the rows of a column query: for each selected bean, the values of its attributes.
     */
    List<Object[]> selectRows(ReportQueryByCriteria query) {
        String[] attributes = query.getAttributes();
        List<Object[]> rows = new ArrayList<>();
        for (X2BaseBean bean : select(query)) {
            Object[] row = new Object[attributes.length];
            for (int i = 0; i < attributes.length; i++) {
                row[i] = value(bean, attributes[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Returns true if the bean meets the criteria (an empty or null criteria is met by all).
     */
    boolean matches(X2BaseBean bean, Criteria criteria) {
        if (criteria == null) {
            return true;
        }
        boolean any = false;
        boolean group = true;
        boolean first = true;
        for (Enumeration e = criteria.getElements(); e.hasMoreElements();) {
            Object element = e.nextElement();
            boolean orBefore = !first && element instanceof Criteria && ((Criteria) element).getType() == Criteria.OR;
            if (orBefore) {
                any |= group;
                group = true;
            }
            if (group) {
                group = element instanceof Criteria ? matches(bean, (Criteria) element)
                        : matches(bean, (SelectionCriteria) element);
            }
            first = false;
        }
        return first || any || group;
    }

    private boolean matches(X2BaseBean bean, SelectionCriteria criterion) {
        String clause = criterion.getClause().trim().toUpperCase();
        Object actual = value(bean, (String) criterion.getAttribute());
        Object expected = criterion.getValue();
        if (clause.equals("IS NULL")) {
            return actual == null;
        }
        if (actual == null) {
            return false;
        }
        switch (clause) {
            case "=":
                return expected != null && compare(actual, expected) == 0;
            case ">=":
                return expected != null && compare(actual, expected) >= 0;
            case "<=":
                return expected != null && compare(actual, expected) <= 0;
            case "LIKE":
                return expected != null && like(actual, expected);
            default:
                // Only =, >=, <=, LIKE and IS NULL are evaluated here. Other OJB clauses, such as
                // >, <, <> or IN, throw in this stub, while a database would run them.
                throw new UnsupportedOperationException("The stand-in broker cannot evaluate " + criterion);
        }
    }

    /**
     * The value of an attribute: a bean path, or <code>upper(path)</code>.
     */
    static Object value(X2BaseBean bean, String attribute) {
        String trimmed = attribute.trim();
        if (trimmed.toLowerCase().startsWith("upper(") && trimmed.endsWith(")")) {
            Object value = value(bean, trimmed.substring(6, trimmed.length() - 1));
            return value == null ? null : value.toString().toUpperCase();
        }
        return bean.getFieldValueByBeanPath(trimmed);
    }

    private static boolean like(Object actual, Object pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    /**
     * Orders two values, nulls first.
     */
    static int compareNullsFirst(Object v1, Object v2) {
        if (v1 == null || v2 == null) {
            return v1 == null ? (v2 == null ? 0 : -1) : 1;
        }
        return compare(v1, v2);
    }

    /**
     * Compares two non-null values: numbers by value, booleans with "1"/"0", dates by time,
     * anything else as comparables of one class or else as strings.
     */
    static int compare(Object v1, Object v2) {
        if (v1 instanceof Boolean || v2 instanceof Boolean) {
            return Boolean.compare(toBoolean(v1), toBoolean(v2));
        }
        if (v1 instanceof Number && v2 instanceof Number) {
            return new BigDecimal(v1.toString()).compareTo(new BigDecimal(v2.toString()));
        }
        if (v1 instanceof Number || v2 instanceof Number) {
            try {
                return new BigDecimal(v1.toString().trim()).compareTo(new BigDecimal(v2.toString().trim()));
            } catch (NumberFormatException e) {
                return v1.toString().compareTo(v2.toString());
            }
        }
        if (v1 instanceof Date && v2 instanceof Date) {
            return Long.compare(((Date) v1).getTime(), ((Date) v2).getTime());
        }
        if (v1 instanceof Comparable && v1.getClass().isInstance(v2)) {
            return ((Comparable) v1).compareTo(v2);
        }
        return v1.toString().compareTo(v2.toString());
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        String s = value.toString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }
}

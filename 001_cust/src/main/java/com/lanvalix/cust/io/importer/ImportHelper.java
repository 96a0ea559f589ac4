package com.lanvalix.cust.io.importer;

import com.lanvalix.cust.io.format.FormatUtils;
import com.lanvalix.cust.io.format.ParameterizedFormat;
import com.lanvalix.cust.reports.SaveBroker;
import com.lanvalix.cust.util.ReflectionUtils;
import com.lanvalix.fsc.core.framework.persistence.BeanQuery;
import com.lanvalix.fsc.core.framework.persistence.X2Criteria;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.beans.path.BeanColumnPath;
import com.lanvalix.fsc.core.k12.beans.path.BeanPath;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionaryField;
import com.x2dev.utils.KeyValuePair;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.beanutils.PropertyUtils;

/**
 * A class that makes it easier to write logic for bean importers.
 * 
 */
public class ImportHelper {

    protected Map<Class<? extends X2BaseBean>, Collection<X2BaseBean>> cachedBeans;

    protected X2Broker broker;

    protected ImportResults results;

    protected SaveBroker saveBroker;

    public ImportHelper(X2Broker broker, SaveBroker saveBroker, ImportResults results) {
        super();

        cachedBeans = new HashMap<Class<? extends X2BaseBean>, Collection<X2BaseBean>>();

        if (broker == null) {
            throw new NullPointerException();
        }

        // A missing save broker falls back to one built on the same broker. A null results
        // collector is allowed and changes how truncation warnings are reported in set.
        if (saveBroker == null) {
            this.saveBroker = new SaveBroker(broker);
        } else {
            this.saveBroker = saveBroker;
        }

        this.results = results;
        this.broker = broker;
    }

    public void cache(Class<? extends X2BaseBean> beanType) {
        // An empty criteria loads every row of the type into memory. Later lookups for this type
        // read only this collection.
        BeanQuery query = new BeanQuery(beanType, new X2Criteria());

        Collection<X2BaseBean> beanCollection = broker.getCollectionByQuery(query);
        cachedBeans.put(beanType, beanCollection);
    }

    /**
     * Obtain a bean.
     * 
     *
     * @param <T>
     * @param beanType
     * @param createIfMissing
     * @param columnName
     * @param value
     * @return the bean or null
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public <T extends X2BaseBean> T getBean(Class<T> beanType,
                                            boolean createIfMissing,
                                            String columnName,
                                            Object value)
            throws Exception {
        /*
         * Calls the variable-length method with a single requirement.
         */
        KeyValuePair<CharSequence, Object>[] pairs =
                new KeyValuePair[] {new KeyValuePair(columnName, value)};
        // A null value is looked up as an is-null match rather than ignored.
        return getBean(beanType, createIfMissing, pairs);
    }

    /**
     * Get a bean by the requirements. If <tt>createIfMissing</tt> is
     * <tt>true</tt> and no bean can be found, then an instance of the bean will
     * be made.
     * 
     *
     * @param <T>
     * @param beanType
     * @param createIfMissing may add the bean during the call if it is missing
     * @param requirements the properties that must apply to the desired bean
     * @return the bean or null
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public <T extends X2BaseBean> T getBean(Class<T> beanType,
                                            boolean createIfMissing,
                                            KeyValuePair<CharSequence, Object>... requirements)
            throws Exception {
        // At least one requirement is needed; with none, every cached bean would match.
        if (requirements.length == 0) {
            throw new IllegalArgumentException();
        }

        // Keys are checked up front because both the matching and the error text call toString on
        // every key.
        for (int i = 0; i < requirements.length; i++) {
            if (requirements[i] == null) {
                throw new NullPointerException("requirements[" + i + "] was null");
            }

            if (requirements[i].getKey() == null) {
                throw new NullPointerException("requirements[" + i + "].getKey() was null");
            }
        }

        // The cache is keyed by the exact class passed to cache(). Types that were never cached go
        // to the database on every call.
        Collection<X2BaseBean> beans = cachedBeans.get(beanType);

        Collection<T> returnCollection = new HashSet<T>();

        // Get all the beans that match the requirements
        if (beans != null) {
            for (X2BaseBean bean : beans) {
                boolean pass = true;

                for (int i = 0; i < requirements.length && pass; i++) {
                    String key = requirements[i].getKey().toString();

                    Object beanValue = PropertyUtils.getProperty(bean, key);

                    // In the cached path a null requirement value matches only a bean whose
                    // property is null. This mirrors the addIsNull branch used when the type is
                    // not cached.
                    if (!Objects.equals(beanValue, requirements[i].getValue())) {
                        pass = false;
                    }
                }

                if (pass) {
                    returnCollection.add((T) bean);
                }
            }
        } else {
            X2Criteria criteria = new X2Criteria();

            for (KeyValuePair<CharSequence, Object> pair : requirements) {
                if (pair.getValue() != null) {
                    criteria.addEqualTo(pair.getKey().toString(), pair.getValue());
                } else {
                    criteria.addIsNull(pair.getKey().toString());
                }
            }

            BeanQuery query = new BeanQuery(beanType, criteria);

            returnCollection.addAll((Collection) broker.getCollectionByQuery(query));
        }

        if (returnCollection.size() == 0 && createIfMissing) {
            T newBean = (T) X2BaseBean.newInstance(beanType, this.broker.getPersistenceKey());

            for (KeyValuePair<CharSequence, Object> pair : requirements) {
                // A null requirement value is not copied onto the new bean, so that property keeps
                // the bean's default. The new bean is not saved or cached here; saveBean does
                // both.
                if (pair.getValue() != null) {
                    PropertyUtils.setProperty(newBean, pair.getKey().toString(), pair.getValue());
                }

            }

            returnCollection.add(newBean);
        }

        T returnValue = null;

        // Zero matches (and createIfMissing false) gives null. More than one match throws, so
        // callers can rely on a single bean. Beans that are equal collapse in the HashSet before
        // counting.
        if (returnCollection.size() == 1) {
            returnValue = returnCollection.iterator().next();
        } else if (returnCollection.size() > 1) {
            StringBuffer sb = new StringBuffer();

            for (KeyValuePair<CharSequence, Object> pair : requirements) {
                sb.append(pair.getKey().toString() + "=" + pair.getValue() + " ");
            }

            throw new ReflectionUtils.MultipleMatchException("Querying for a "
                    + beanType.getName() +
                    " for returned " + returnCollection.size() + " matches. Query: "
                    + sb.toString().trim(), returnCollection);
        }

        return returnValue;
    }

    /**
     * <p>
     * Transfer a column from the input file to the y2 database. The y2 database
     * path should be a java bean path (see {@link BeanPath}). If the value is a
     * String, it will be converted to the type of the target property before
     * being set. Values that cannot be converted or set result in an
     * ImportException.
     * </p>
     * <p>
     * If <tt>required</tt> is <tt>false</tt> and a missing value cannot be set,
     * null is returned.
     * </p>
     * 
     *
     * @param bean
     * @param rowData row values keyed by column name (MapImporter#rowID holds the row ID)
     * @param inputSpreadsheetColumnName e.g. "firstname"
     * @param beanPath e.g. "nameView"
     * @param required
     * @return the bean that the value was transferred to, or null if a missing
     *         optional value could not be set
     * @throws ImportException
     */
    public X2BaseBean set(X2BaseBean bean, Map rowData, String inputSpreadsheetColumnName,
                          String beanPath, boolean required)
            throws ImportException {
        // The row ID travels under this reserved key so every error can name its row.
        String rowID = (String) rowData.get("MapImporter#rowID");
        Object value = rowData.get(inputSpreadsheetColumnName);

        return set(rowID, bean, inputSpreadsheetColumnName, beanPath, value, required);
    }

    /**
     * {@link #set(X2BaseBean,Map,String,String,boolean) } with the value
     * provided for the named column instead. Note: the column name should still
     * be provided.
     * 
     *
     * @param rowID (MapImporter#rowID)
     * @param bean
     * @param inputSpreadsheetColumnName e.g. "firstname"
     * @param beanPath e.g. "nameView"
     * @param value
     * @param required
     * @return the bean that the value was transferred to, or null if a missing
     *         optional value could not be set
     * @throws ImportException
     */
    public X2BaseBean set(String rowID, X2BaseBean bean, String inputSpreadsheetColumnName,
                          String beanPath, Object value,
                          boolean required)
            throws ImportException {
        if (bean == null) {
            throw new NullPointerException();
        }

        boolean missingError = false;

        if (value instanceof String) {
            // Check the length of the string by the column length.
            String text = (String) value;

            BeanColumnPath path = (BeanColumnPath) BeanPath.get(bean.getClass(), beanPath);
            DataDictionaryField field = path.getField(broker);

            Class<?> javaType;

            try {
                javaType = Class.forName(field.getJavaObjectType());
            } catch (ClassNotFoundException e) {
                ImportException error =
                        new ImportException(rowID, "An error occurred interpreting a "
                                + field.getJavaObjectType() + ".",
                                e, new String[] {inputSpreadsheetColumnName});

                throw error;
            }

            if (String.class.equals(javaType)) {
                int length = field.getDatabaseLength();

                // Database types "X" and "T" skip the length limit. Any other String column is
                // held to getDatabaseLength.
                boolean noLimit = "X".equals(field.getDatabaseType()) ||
                        "T".equals(field.getDatabaseType());

                if (text.length() > length && !noLimit) {
                    // See if we can shorten the text.
                    if (required) {
                        // Fail
                        ImportException error =
                                new ImportException(rowID,
                                        "The property \""
                                                + inputSpreadsheetColumnName
                                                + "\" can only be " + length
                                                + " characters, but the input file provided "
                                                + text.length()
                                                + " characters.",
                                        "Text was too long.", new String[] {inputSpreadsheetColumnName});

                        throw error;
                    } else {
                        // Shorten it
                        ImportException warning =
                                new ImportException(rowID, "I shortened the property \""
                                        + inputSpreadsheetColumnName + "\" to " + length
                                        + " characters (it was " + text.length() + " characters).",
                                        "Text was too long and had to be truncated.",
                                        new String[] {inputSpreadsheetColumnName}, true);

                        // For example, a limit of 10 and a 14-character input keep the first 10
                        // characters.
                        text = text.substring(0, length);

                        // With no results collector the truncated text is stored by a recursive
                        // call, which now fits the length check, and the warning is then thrown.
                        // The caller gets the value set and the warning as an exception. With a
                        // collector the warning is recorded and the truncated value carries on to
                        // the path walk below.
                        if (results == null) {
                            set(rowID, bean, inputSpreadsheetColumnName, beanPath, text, required);
                            throw warning;
                        } else {
                            results.addThrowable(results.getImportDataItem(), warning);
                            value = text;
                        }
                    }
                } else if (required && text.trim().length() == 0) {
                    missingError = true;
                }
            } else {
                // Try to convert the string into the appropriate type.
                ParameterizedFormat[] format = FormatUtils.getFormat(javaType);

                try {
                    // Only the first format for the type is tried. Any text it cannot parse is an
                    // error, even for optional columns.
                    value = format[0].parse(text);
                } catch (ParseException e) {
                    // Trouble parsing
                    ImportException error =
                            new ImportException(rowID,
                                    "An error occurred converting a value from a String to a "
                                            + javaType.getSimpleName() + ".",
                                    e, new String[] {inputSpreadsheetColumnName});

                    throw error;
                }
            }
        } else if (value == null) {
            if (required) {
                missingError = true;
            }
        }

        if (missingError) {
            ImportException error = new ImportException(rowID,
                    "The property \"" + inputSpreadsheetColumnName + "\" is required.",
                    "A required property is missing.", new String[] {inputSpreadsheetColumnName});
            throw error;
        } else {
            /*
             * Everything checks out. Now place the value if possible.
             */

            try {
                // Let's walk down the table (as in, a.b.c.prop1 means we have to do a.getB().getC().setProp1())
                String[] terms = split(beanPath, '.');

                X2BaseBean target = bean;

                // This holds the terms already walked before the one that came back null, so it is
                // empty when the first relationship is undefined.
                StringBuilder stablePath = new StringBuilder();

                for (int i = 0; i < terms.length - 1; i++) {
                    target = (X2BaseBean) PropertyUtils.getProperty(target, terms[i]);

                    if (target == null) {
                        throw new ImportException(rowID,
                                "The path \"" + stablePath.toString() +
                                        "\" is not defined for this record.",
                                "One or more relationships point to an empty/undefined record.",
                                new String[] {inputSpreadsheetColumnName});
                    }

                    if (i != 0) {
                        stablePath.append('.');
                    }

                    stablePath.append(terms[i]);
                }

                PropertyUtils.setProperty(target, terms[terms.length - 1], value);

                // The value is returned on the bean that owns the final property, which is the
                // passed bean only for a single-term path.
                return target;
            } catch (Exception e) {
                // Every failure above lands here, including the undefined-relationship
                // ImportException and a ClassCastException from a path term that is not a bean.
                // When the value is null and optional, these are all swallowed and null is
                // returned. Otherwise they are wrapped in a new ImportException.
                if (value == null && !required) {
                    // This should be a null value being transferred to a nullable column
                    return null;
                } else {
                    ImportException error =
                            new ImportException(rowID, "An error occurred transferring the column \""
                                    + inputSpreadsheetColumnName + "\" to the attribute "
                                    +
                                    bean.getClass() + "#" + beanPath + ".",
                                    "An error occurred transferring data.", e,
                                    new String[] {inputSpreadsheetColumnName});

                    throw error;
                }
            }
        }
    }

    /*
     * Splits the string on the separator character, skipping empty terms.
     */
    private String[] split(String str, char separatorChar) {
        List<String> list = new ArrayList<String>();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);

            if (ch == separatorChar) {
                if (sb.length() > 0) {
                    list.add(sb.toString());
                }

                sb = new StringBuilder();
                continue;
            }

            sb.append(ch);
        }

        if (sb.length() > 0) {
            list.add(sb.toString());
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * Obtain a bean by looking in the input map by column "inputColumnId" for a
     * value and attempting to obtain it from the database by looking in the y2
     * column "colId".
     * 
     *
     * @param <T>
     * @param beanType
     * @param row data map (MapImporter#rowID should be included)
     * @param createIfMissing whether the bean should be created if it is not found
     * @param inputColumnId the ID column of the input file (e.g. STUDENT_ID)
     * @param colId the ID column of the y2 database (e.g. stdStudentID)
     * @return the bean
     * @throws ImportException
     */
    @SuppressWarnings("unchecked")
    public <T extends X2BaseBean> T getBean(Class<T> beanType,
                                            Map row,
                                            boolean createIfMissing,
                                            String inputColumnId, String colId)
            throws ImportException {
        String rowID = (String) row.get("MapImporter#rowID");

        String id = (String) row.get(inputColumnId);

        // A missing or empty id is an error even when createIfMissing is true. No bean is looked
        // up or created without it.
        if (id != null && id.length() != 0) {
            T bean = null;

            try {
                bean = getBean(beanType, createIfMissing, colId, id);
            } catch (ImportException e) {
                throw e;
            } catch (Exception e) {
                throw new ImportException(rowID, "An unknown error occurred preparing the bean.",
                        e, new String[] {inputColumnId});
            }

            return bean;
        } else {
            throw new ImportException(rowID,
                    "The \"" + inputColumnId + "\" column is required.",
                    "A required column was missing or empty.", new String[] {inputColumnId});
        }
    }

    public void saveBean(X2BaseBean bean) {
        // Clean beans are not re-saved, but they are still added to the cache.
        if (bean.isDirty()) {
            saveBroker.saveBean(bean);
        }

        Class<?> beanClass = bean.getClass();

        // The cache is keyed by runtime class, so a bean is added only when cache() was called
        // with that exact class. Later getBean calls can then find beans created during the
        // import. The contains check keeps the same bean from being added twice.
        Collection<X2BaseBean> otherBeans = cachedBeans.get(beanClass);

        if (otherBeans != null && !otherBeans.contains(bean)) {
            otherBeans.add(bean);
        }
    }
}

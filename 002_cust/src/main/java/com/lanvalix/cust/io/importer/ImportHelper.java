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
 * An ImportHelper assists in the process of creating beans from user input.
 *
 */
public class ImportHelper {

    protected Map<Class<? extends X2BaseBean>, Collection<X2BaseBean>> cachedBeans = new HashMap();

    protected X2Broker broker;

    protected ImportResults results;

    protected SaveBroker saveBroker;

    /**
     * Create an ImportHelper that generates reads from and generates records against the specified data broker.
     */
    public ImportHelper(X2Broker broker, SaveBroker saveBroker, ImportResults results) {

        // A broker is required. The results collector may be null, and set() then reports
        // truncation warnings by throwing.
        if (broker == null) {
            throw new NullPointerException();
        }

        if (saveBroker == null) {
            // With no save broker given, one is built over the same data broker.
            this.saveBroker = new SaveBroker(broker);
        } else {
            this.saveBroker = saveBroker;
        }

        this.results = results;
        this.broker = broker;
    }

    /**
     * Cache all of the specified kind of bean for later.
     */
    public void cache(Class<? extends X2BaseBean> beanType) {
        BeanQuery query = new BeanQuery(beanType, new X2Criteria());
        // The empty criteria load every record of the type. Once a type is cached, getBean
        // searches only this collection and never queries the broker for it, so records not added
        // through saveBean stay invisible.
        Collection beans = broker.getCollectionByQuery(query);
        cachedBeans.put(beanType, beans);
    }

    /**
     * Utility override for using a single parameter in {@link #getBean(Class, boolean, KeyValuePair...)}.
     */
    public <T extends X2BaseBean> T getBean(Class<T> beanType, boolean createIfMissing, String columnName,
            Object value) throws Exception {
        KeyValuePair[] pairs = new KeyValuePair[] { new KeyValuePair(columnName, value) };

        return getBean(beanType, createIfMissing, pairs);
    }

    /**
     * <p>
     * Finds a bean by its requirements.
     * </p>
     * 
     * @param beanType record type to find
     * @param createIfMissing if true, create a new record if the data can not be found, else an existing record will be
     *        returned
     * @param requirements a list of bean attributes (keyed to
     *        {@link com.lanvalix.fsc.core.k12.beans.path.BeanPath#get(Class, String) paths}) mapped against required
     *        value.
     * 
     * @throws IllegalArgumentException if no requirements are provided.
     * @return the single matching (or newly created) bean, or null if there is none
     */
    public <T extends X2BaseBean> T getBean(Class<T> beanType, boolean createIfMissing,
            KeyValuePair<CharSequence, Object>... requirements) throws Exception {
        /*
         * Require at least one requirement.
         */

        if (requirements.length == 0) {
            // An empty requirement list would match every record, so it is refused.
            throw new IllegalArgumentException();
        }

        /*
         * Check for null keys.
         */

        for (int i = 0; i < requirements.length; i++) {
            if (requirements[i] == null) {
                throw new NullPointerException("requirements[" + i + "] was null");
            }

            if (requirements[i].getKey() == null) {
                throw new NullPointerException("requirements[" + i + "].getKey() was null");
            }
        }

        /**
         * Refine possible beans in the broker.
         */
        Collection<X2BaseBean> beans = (Collection<X2BaseBean>) cachedBeans.get(beanType);
        // A set, so the same instance cannot be counted twice toward the multiple-match check.
        Collection<T> returnCollection = new HashSet<T>();

        if (beans != null) {
            /*
             * Search through the memory cache.
             */

            for (X2BaseBean bean : beans) {
                boolean pass = true;

                // Stops at the first requirement the bean fails.
                for (int i = 0; i < requirements.length && pass; i++) {
                    String key = requirements[i].getKey().toString();
                    Object beanValue = PropertyUtils.getProperty(bean, key);

                    // Values are compared without conversion, so a String requirement never
                    // matches a numeric property of equal text. A null requirement matches a null
                    // property.
                    if (!Objects.equals(beanValue, requirements[i].getValue())) {
                        pass = false;
                    }
                }

                if (pass) {
                    returnCollection.add((T) bean);
                }
            }
        } else {
            /*
             * Search through the broker.
             */

            X2Criteria criteria = new X2Criteria();

            // A null requirement becomes an is-null criterion, so broker results match the
            // in-memory rule above.
            for (KeyValuePair<CharSequence, Object> pair : requirements) {
                if (pair.getValue() != null) {
                    criteria.addEqualTo(pair.getKey().toString(), pair.getValue());
                } else {
                    criteria.addIsNull(pair.getKey().toString());
                }
            }

            BeanQuery query = new BeanQuery(beanType, criteria);
            returnCollection.addAll(broker.getCollectionByQuery(query));
        }

        /*
         * If nothing is found, create a new record, if desired.
         */

        if (returnCollection.size() == 0 && createIfMissing) {
            // The new bean is neither saved nor added to the cache here; saveBean does both.
            T newBean = (T) X2BaseBean.newInstance(beanType, broker.getPersistenceKey());

            // Null requirements are skipped, leaving those properties at the new bean's defaults.
            for (KeyValuePair<CharSequence, Object> pair : requirements) {
                if (pair.getValue() != null) {
                    PropertyUtils.setProperty(newBean, pair.getKey().toString(), pair.getValue());
                }
            }

            returnCollection.add(newBean);
        }

        /*
         * Interpret result.
         */

        T returnValue = null;

        // Zero matches with createIfMissing false falls through and returns null.
        if (returnCollection.size() == 1) {
            returnValue = returnCollection.iterator().next();
        } else if (returnCollection.size() > 1) {
            StringBuffer sb = new StringBuffer();

            for (KeyValuePair<CharSequence, Object> pair : requirements) {
                sb.append(pair.getKey().toString() + "=" + pair.getValue() + " ");
            }

            /*
             * MultipleMatchExceptions get thrown when there are several matches.
             */
            throw new ReflectionUtils.MultipleMatchException(
                    "Querying for a " + beanType.getName() + " for returned " + returnCollection.size()
                            + " matches. Query: " + sb.toString().trim(),
                    returnCollection);
        }

        return returnValue;
    }

    /**
     * Set a property on the target bean equal to the value from the spreadsheet column. Take care of formatting and
     * possible validation problems giving informative ImportExceptions on failure.
     * 
     * This method uses Apache BeansUtils's PropertyUtils for reflection.
     * 
     * String values are converted to the type of the target field. You can pass in null for the value, and it
     * will be set to null as long as required=false.
     */
    public X2BaseBean set(X2BaseBean bean,
                          Map rowData,
                          String inputSpreadsheetColumnName,
                          String beanPath,
                          boolean required)
            throws ImportException {
        // The row map carries its row identifier under this key, which is used to label any
        // errors.
        String rowID = (String) rowData.get("MapImporter#rowID");
        Object value = rowData.get(inputSpreadsheetColumnName);

        return set(rowID, bean, inputSpreadsheetColumnName, beanPath, value, required);
    }

    /**
     * Override of {@link #set(X2BaseBean, Map, String, String, boolean)}. inputSpreadsheetColumnName is only for
     * informational purposes.
     */
    public X2BaseBean set(String rowID, X2BaseBean bean, String inputSpreadsheetColumnName, String beanPath,
            Object value, boolean required) throws ImportException {
        boolean missingError = false;

        if (bean == null) {
            throw new NullPointerException();
        }

        if (value instanceof String) {
            String text = (String) value;
            // beanPath must resolve to a column path on the bean's class so that its dictionary
            // field can give the target type.
            BeanColumnPath path = (BeanColumnPath) BeanPath.get(bean.getClass(), beanPath);
            DataDictionaryField field = path.getField(broker);
            Class<?> type;

            try {
                type = Class.forName(field.getJavaObjectType());
            } catch (ClassNotFoundException e) {
                ImportException error = new ImportException(rowID,
                        "An error occurred interpreting a " + field.getJavaObjectType() + ".", e,
                        new String[] { inputSpreadsheetColumnName });

                throw error;
            }

            if (String.class.equals(type)) {
                int length = field.getDatabaseLength();
                // Fields whose database type is "X" or "T" are exempt from the length check below.
                boolean noLimit = "X".equals(field.getDatabaseType()) || "T".equals(field.getDatabaseType());

                // For example, with a limit of 10 and 14 characters of input, a required column
                // fails, while an optional one keeps the first 10 characters and records a
                // warning.
                if (text.length() > length && !noLimit) {
                    if (required) {
                        ImportException error = new ImportException(rowID, "The property \"" + inputSpreadsheetColumnName
                                + "\" can only be " + length + " characters, but the input file provided "
                                + text.length() + " characters.",

                                "Text was too long.", new String[] { inputSpreadsheetColumnName });
                        throw error;
                    } else {
                        ImportException warning = new ImportException(rowID, "I shortened the property \""
                                + inputSpreadsheetColumnName + "\" to "
                                + length + " characters (it was " + text.length() + " characters).",

                                "Text was too long and had to be truncated.", new String[] { inputSpreadsheetColumnName
                        },
                                true);

                        text = text.substring(0, length);

                        // Without a results collector the truncated text is still written to the
                        // bean by the nested call, and the warning is then thrown so the caller
                        // learns of it. The nested call cannot truncate again because the text now
                        // fits the limit.
                        if (results == null) {
                            set(rowID, bean, inputSpreadsheetColumnName, beanPath, text, required);
                            throw warning;
                        }

                        results.addThrowable(results.getImportDataItem(), warning);

                        value = text;
                    }
                } else {
                    // Whitespace-only text counts as missing for a required column. This check
                    // runs only when the text is within the length limit.
                    if (required && text.trim().length() == 0) {
                        missingError = true;
                    }
                }
            } else {
                ParameterizedFormat[] format = FormatUtils.getFormat(type);

                try {
                    // Only the first format registered for the type is tried. A parse failure is
                    // reported against this column.
                    value = format[0].parse(text);
                } catch (ParseException e) {
                    ImportException error = new ImportException(rowID,
                            "An error occurred converting a value from a String to a " + type.getSimpleName() + ".", e,
                            new String[] { inputSpreadsheetColumnName });

                    throw error;
                }
            }
        } else if (value == null && required) {
            missingError = true;
        }

        if (missingError) {
            ImportException error = new ImportException(rowID, "The property \"" + inputSpreadsheetColumnName
                    + "\" is required.", "A required property is missing.",
                    new String[] { inputSpreadsheetColumnName });

            throw error;
        } else {
            try {
                // Empty segments are dropped, so "a..b" and ".a.b" both walk a then b.
                String[] terms = split(beanPath, '.');
                X2BaseBean target = bean;
                StringBuilder stablePath = new StringBuilder();

                // Every term except the last must lead to a related bean. The last term is the
                // property that is set, so the returned target is the bean that owns it, not
                // necessarily the bean passed in.
                for (int i = 0; i < terms.length - 1; i++) {
                    target = (X2BaseBean) PropertyUtils.getProperty(target, terms[i]);

                    if (i != 0) {
                        stablePath.append('.');
                    }
                    stablePath.append(terms[i]);

                    if (target == null) {
                        throw new ImportException(rowID, "The path \"" + stablePath.toString()
                                + "\" is not defined for this record.",
                                "One or more relationships point to an empty/undefined record.",
                                new String[] { inputSpreadsheetColumnName });
                    }
                }

                PropertyUtils.setProperty(target, terms[terms.length - 1], value);

                return target;
            } catch (Exception e) {
                // When an optional column is null, any failure while walking or setting the path
                // is ignored and null is returned instead of the target.
                if (value == null && !required) {
                    return null; // Permitted failure.
                }

                ImportException error = new ImportException(rowID,
                        "An error occurred transferring the column \"" + inputSpreadsheetColumnName
                                + "\" to the attribute " + bean.getClass() + "#" + beanPath + ".",

                        "An error occurred transferring data.", e, new String[] { inputSpreadsheetColumnName });

                throw error;
            }
        }
    }

    /**
     * Split a String separated by regular characters into its component parts. Omit empty String.
     * 
     * @param text String to split into parts
     * @param separatorChar separator between parts
     * @return the non-empty parts of the String
     */
    private String[] split(String text, char separatorChar) {
        List<String> list = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == separatorChar) {
                if (sb.length() > 0) {
                    list.add(sb.toString());
                }
                sb = new StringBuilder();
            } else {
                sb.append(ch);
            }
        }

        if (sb.length() > 0) {
            list.add(sb.toString());
        }

        return list.toArray(new String[list.size()]);
    }

    /**
     * A simple overload for {@linkplain #getBean(Class, boolean, KeyValuePair...)} that works with a MapImporter row.
     */
    public <T extends X2BaseBean> T getBean(Class<T> beanType, Map row,
            boolean createIfMissing, String inputColumnId,
            String colId)
            throws ImportException {
        /*
         * Read ID
         */
        String rowID = (String) row.get("MapImporter#rowID");
        String id = (String) row.get(inputColumnId);

        // An absent or empty ID is rejected before any lookup. Whitespace-only IDs are passed
        // through.
        if (id == null || id.length() == 0) {

            throw new ImportException(rowID, "The \"" + inputColumnId + "\" column is required.",
                    "A required column was missing or empty.", new String[] { inputColumnId });

        }

        /*
         * Get bean
         */

        T bean = null;

        try {
            bean = getBean(beanType, createIfMissing, colId, id);

            return bean;
        } catch (ImportException e) {
            // ImportExceptions are rethrown unchanged so their row and column details are not
            // wrapped in the generic error below.
            throw e;
        } catch (Exception e) {
            throw new ImportException(rowID, "An unknown error occurred preparing the bean.", e,
                    new String[] { inputColumnId });
        }
    }

    /**
     * If the bean is dirty, save the bean. If it's in a cache, update it.
     */
    public void saveBean(X2BaseBean bean) {
        // Only changed beans are written, but the cache is updated either way.
        if (bean.isDirty()) {
            saveBroker.saveBean(bean);
        }

        Class<?> beanClass = bean.getClass();
        Collection<X2BaseBean> otherBeans = (Collection<X2BaseBean>) cachedBeans.get(beanClass);

        if (otherBeans != null) {
            // Membership uses the bean's equals, so an equal bean already in the cache is left in
            // place.
            if (!otherBeans.contains(bean)) // If identical instance exists, no need to change object.
            {
                otherBeans.add(bean);
            }
        }
    }
}

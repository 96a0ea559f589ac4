/*
 * Base for loaders that each turn one import row into one attribute value and then check it
 * against the district data dictionary. The load method stores the loader in the shared
 * OperationContext, asks the subclass for the raw value through doLoad, then passes it through
 * validateOrCorrect, which may shorten it. Every ImportException escaping that path is recorded in
 * the ImportResults before it is rethrown. The matching dictionary field is looked up once per
 * context and cached there, with a sentinel marking a failed lookup. The loader's Importance
 * decides whether a problem is ignored, recorded as a warning, or treated as an error.
 */
package com.lanvalix.cust.io.importer.app;

import com.lanvalix.cust.data.Importance;
import com.lanvalix.cust.io.OperationContext;
import com.lanvalix.cust.io.importer.ImportException;
import com.lanvalix.cust.io.importer.ImportResults;
import com.lanvalix.cust.util.CaseInsensitiveMap;
import com.lanvalix.cust.util.Key;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionary;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionaryField;

import java.util.List;
import java.util.Map;

public abstract class AttributeLoader<T, B> {
	/**
	 * Cached in the context when no field was found, so a null from the context still means "not
	 * looked up yet" and later calls skip the dictionary scan.
	 */
	private static Object FAILED_TO_FIND = new Object();
	
	private Key<Object> m_dataDictionaryFieldKey;
    
	protected String m_attributeName;
    
	protected Class<? extends X2BaseBean> m_container;
    
	protected Importance m_importance;
    
	private Key<AttributeLoader<?,?>> m_thisLoaderKey;
    
	protected String[] m_relatedColumns;
    
    protected AttributeLoader(Importance importance, String attributeName, Class<? extends X2BaseBean> dictionaryContainerClass, String[] relatedColumns) {
        // Both keys are built from the runtime class name, so within one context the cache entries
        // are per subclass, not per instance.
        m_dataDictionaryFieldKey = new Key<Object>(getClass().getName() + "#dataDictionaryField", Object.class);
        m_thisLoaderKey = new Key<AttributeLoader<?,?>>(getClass().getName() + "#loader");
        
        m_attributeName = attributeName;
        m_container = dictionaryContainerClass;
        m_importance = importance;
        m_relatedColumns = relatedColumns;
    }
    
    public final String getAttributeName() {
        return m_attributeName;
    }

    public final Class<? extends X2BaseBean> getContainer() {
        return m_container;
    }

    /**
     * Scans the container's dictionary fields and takes the first whose Java name matches the
     * attribute name under CaseInsensitiveMap.isKeySimilar. It returns null when there is no
     * broker, no match, or the dictionary throws a RuntimeException.
     */
    public DataDictionaryField getDataDictionaryField(OperationContext context) {
    	Object toReturn = context.get(m_dataDictionaryFieldKey);
    	if (toReturn == null) {
            X2Broker broker = context.getBroker();
            
            if (broker != null) {
            	try {
                    DataDictionary dataDictionary = DataDictionary.getDistrictDictionary(broker.getPersistenceKey());
                    List<DataDictionaryField> allFields = dataDictionary.getFieldsForContext(getContainer().getName());
                    for (DataDictionaryField field : allFields) {
                    	String fieldName = field.getJavaName();
                    	// A null Java name is replaced so that the similarity check is never
                    	// handed null.
                    	if (fieldName == null) {fieldName = "";}
                    	if (CaseInsensitiveMap.isKeySimilar(fieldName, m_attributeName)) {
                    		toReturn = field;
                    		break;
                    	}
                    }
	            } catch(RuntimeException e) {
	            	// if there is some issue with the data dictionary, it is safe to simply say we don't have it.
	            }
            }
            if (toReturn == null) {
            	toReturn = FAILED_TO_FIND;
            }
            // Failures are cached as well, so a context without a broker keeps answering null for
            // this subclass.
            context.set(m_dataDictionaryFieldKey, toReturn);
    	}
    	
    	if (toReturn == FAILED_TO_FIND) {
    		return null;
    	}
    	else {
    		return (DataDictionaryField) toReturn;
    	}
    }

    public final Importance getImportance() {
        return m_importance;
    }

    public String[] getRelatedInputColumns() {
        return m_relatedColumns;
    }
    
    public T load(String id, Map<String,String> row, OperationContext context, ImportResults results, B toReturn) throws ImportException  {
        // Registers this loader in the context before doLoad runs.
        context.set(m_thisLoaderKey, this);
        try {
            T value = doLoad(id, row, context, results, toReturn);
            value = validateOrCorrect(id, context, value, results);
            return value;
        } catch(ImportException e) {
            // RECOMMENDED and OPTIONAL loaders mark the exception as a warning, and REQUIRED
            // loaders leave it as an error. In every case it is recorded and rethrown.
            e.setWarning(Importance.RECOMMENDED == m_importance || Importance.OPTIONAL == m_importance);
            results.addThrowable(results.getImportDataItem(), e);
            throw e;
        } catch(RuntimeException e) {
            // Unexpected runtime failures are wrapped, using the message as both the friendly and
            // the technical text, and carry the related columns. They are not marked as warnings.
            ImportException ie = new ImportException(id, e.getMessage(),e.getMessage(), e, getRelatedInputColumns());
            results.addThrowable(results.getImportDataItem(), ie);
            throw ie;
        }
    }

    /**
     * Subclasses produce the raw value here. The B argument is passed through unchanged from load.
     */
    protected abstract T doLoad(String id, Map<String,String> row, OperationContext context, ImportResults results, B toReturn)  throws ImportException;    

    /**
     * On null or empty text, OPTIONAL does nothing and RECOMMENDED records a warning and
     * continues. REQUIRED throws without recording; when called from doLoad, load's catch records
     * the exception.
     */
    protected void validateNonemptyText(String text, ImportResults results, String id, String attributeName) throws ImportException {
        if (text == null || text.length() == 0) {
            String friendlyMessage = "the attribute " + attributeName + " evaluated as an empty string.";
            switch (getImportance()) {
                case OPTIONAL:
                    // nothing to do.
                    break;

                case RECOMMENDED:
                    // columns were empty, so add a warning to the results
                    ImportException warning = new ImportException(id,
                            friendlyMessage,
                            "One or more recommended columns are empty.",
                            getRelatedInputColumns(),
                            true);
                    results.addThrowable(results.getImportDataItem(), warning);
                    break;
                case REQUIRED:
                    throw new ImportException(id, 
                            friendlyMessage,
                            "One or more required columns are empty.",
                            getRelatedInputColumns());
            }
        }
    }
    
    /**
     * Only string fields with a limited length are checked. An overlong value is cut to the field
     * length and returned.
     */
    protected T validateOrCorrect(String id, OperationContext context, T attributeValue, ImportResults results) {
        //
        // we'll first check to confirm that length constraints, if any, are met.
        //   if the value is too long, it is shortened to the field length.
        //   recommended attributes add a warning, required attributes add an error to the results.
        //
        DataDictionaryField field = getDataDictionaryField(context);
        if (field == null) {
            return attributeValue; // we don't have a dictionary field for this attribute, skip this check.
        }
        
        Importance importance = getImportance();
        int length = field.getLength();
        // A field is treated as having no length limit when its database type is "X" or its length
        // is 0.
        boolean lengthIsZero = "X".equals(field.getDatabaseType()) || length == 0;
        boolean lengthTooShort = field.isString() && !lengthIsZero;
        if (lengthTooShort) {
            String str = attributeValue.toString();
            // With a field length of 10 and a 13-character value, the first 10 characters are kept
            // and a message is added for RECOMMENDED or REQUIRED.
            if (str.length() > length) {
                str = str.substring(0,length);
                ImportException warning = null;

                if (importance == Importance.RECOMMENDED) {
                    warning = new ImportException(id,
                            "The value \"" + m_attributeName + "\" can only be " + length + " characters, so I will shorten it to \"" + str + "\".",
                            "One or more recommended columns result in a database field that is too long.",
                            m_relatedColumns,
                            true);

                } else if (importance == Importance.REQUIRED) {
                    // For REQUIRED this message is an error, not a warning, but it is only
                    // recorded and the shortened value is still returned. OPTIONAL values are
                    // shortened silently.
                    warning = new ImportException(id,
                            "The value \"" + m_attributeName + "\" can only be " + length + " characters, but it was given " + attributeValue.toString().length() + " (\""+attributeValue+"\").",
                            "One or more required columns result in a database field that is too long.",
                            m_relatedColumns);

                }

                if (warning != null) {
                    results.addThrowable(results.getImportDataItem(), warning);
                }

                // The shortened String is returned cast to T.
                return (T) str;
            }
        }
        // Values that are not strings, that have no length limit, or that fit within the limit
        // come back unchanged.
        return attributeValue;
    }
}

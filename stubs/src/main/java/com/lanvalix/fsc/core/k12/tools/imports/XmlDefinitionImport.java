/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionImport: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools.imports;

import com.lanvalix.fsc.core.k12.beans.ImportExportDefinition;
import com.lanvalix.fsc.core.k12.beans.X2BaseBean;
import com.lanvalix.fsc.core.k12.business.ModelProperty;
import com.lanvalix.fsc.core.k12.business.ValidationError;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionaryField;
import com.x2dev.utils.X2BaseException;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.ConvertUtils;

/**
 * Imports a text file as the job's import/export definition (the job's tool, see
 * {@link XmlDefinitionManager}) describes it: each record becomes a new bean of the definition's
 * class, each value set at its direct field's bean path, and the bean is saved. A bean the broker
 * does not save (validation errors) is noted as an invalid record and skipped.
 */
public class XmlDefinitionImport extends TextImportJavaSource {
    private static final long serialVersionUID = 1L;

    private transient XmlDefinitionManager m_xmlManager;

    /**
     * Reads the definition.
     *
     * @see com.lanvalix.fsc.core.k12.tools.ToolJavaSource#initialize()
     */
    @Override
    protected void initialize() throws X2BaseException {
        super.initialize();
        m_xmlManager = new XmlDefinitionManager(((ImportExportDefinition) getJob().getTool()).getDefinition());
        if (m_xmlManager.isUseValueDelimiters()) {
            setValueDelimiter(m_xmlManager.getValueDelimiter());
        }
        if (m_xmlManager.isUseValueWrappers()) {
            setValueWrapper(m_xmlManager.getValueWrapper());
        } else {
            setValueWrappingMode(VALUE_WRAPPING_MODE.NONE);
        }
    }

    /**
     * Returns the definition.
     *
     * @return XmlDefinitionManager
     */
    protected XmlDefinitionManager getXmlManager() {
        return m_xmlManager;
    }

    /**
     * Returns the number of direct fields.
     *
     * @see com.lanvalix.fsc.core.k12.tools.imports.TextImportJavaSource#getFieldCount()
     */
    @Override
    protected int getFieldCount() {
        return m_xmlManager.getDirectFields().size();
    }

    /**
     * Splits at the definition's delimiter, or, for a fixed-width definition, cuts the fields'
     * widths (trimmed).
     *
     * @see com.lanvalix.fsc.core.k12.tools.imports.TextImportJavaSource#splitLine(java.lang.String, int)
     */
    @Override
    protected List<String> splitLine(String line, int lineNumber) {
        if (m_xmlManager.isUseValueDelimiters()) {
            return super.splitLine(line, lineNumber);
        }
        List<String> values = new ArrayList<>();
        int start = 0;
        for (int length : m_xmlManager.getFieldLengths()) {
            int end = Math.min(line.length(), start + length);
            values.add(start < end ? line.substring(start, end).trim() : "");
            start = end;
        }
        return values;
    }

    /**
     * Saves a new bean with the record's values.
     *
     * @param record List
     * @param lineNumber int
     * @throws Exception if a value cannot be set
     */
    @Override
    protected void importRecord(List record, int lineNumber) throws Exception {
        X2BaseBean bean = X2BaseBean.newInstance(m_xmlManager.getBeanClass(), getBroker().getPersistenceKey());
        List<ModelProperty> fields = m_xmlManager.getDirectFields();
        for (int i = 0; i < fields.size() && i < record.size(); i++) {
            ModelProperty field = fields.get(i);
            if (field != null) {
                bean.setFieldValueByBeanPath(field.toString(), convert((String) record.get(i), field));
            }
        }
        List<ValidationError> errors = getBroker().saveBean(bean);
        if (errors.isEmpty()) {
            incrementInsertCount();
        } else {
            logInvalidRecord(lineNumber, "Not saved", errors);
            incrementSkipCount();
        }
    }

    /**
     * Converts a value's text to the type of its field: empty text is null, a date is read as
     * yyyy-MM-dd, other types by commons-beanutils.
     */
    private static Object convert(String text, ModelProperty field) throws ReflectiveOperationException,
            IntrospectionException {
        DataDictionaryField dictionaryField = field.getField();
        if (dictionaryField == null) {
            return text;
        }
        Class type = String.class;
        for (PropertyDescriptor descriptor : Introspector.getBeanInfo(dictionaryField.getBeanClass())
                .getPropertyDescriptors()) {
            if (descriptor.getName().equals(dictionaryField.getJavaName())) {
                type = descriptor.getPropertyType();
            }
        }
        if (type == String.class) {
            return text;
        }
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        if (Date.class.isAssignableFrom(type)) {
            return type.getConstructor(Date.class).newInstance(java.sql.Date.valueOf(text.trim()));
        }
        return ConvertUtils.convert(text.trim(), type);
    }
}

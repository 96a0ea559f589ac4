package com.lanvalix.cust.reports;

import com.lanvalix.fsc.core.k12.beans.ImportExportDefinition;
import com.lanvalix.fsc.core.k12.business.ModelProperty;
import com.lanvalix.fsc.core.k12.business.dictionary.DataDictionaryField;
import com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionImport;
import com.x2dev.utils.X2BaseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This is an XmlDefinitionImport with the extra capability to map a column
 * name header row to the fields defined by the xml definition.
 */
public abstract class XmlColumnNameImport extends XmlDefinitionImport {
    private static final long serialVersionUID = 1L;

    /**
     * The xml element for a single direct field.
     */
    public static final String DIRECT_FIELD_ELEMENT = "direct-field";

    /**
     * The xml element that contains all of the direct fields for the definition.
     */
    public static final String DIRECT_FIELDS_ELEMENT = "direct-fields";

    /**
     * The id (or alias) of {@link DataDictionaryField}.
     */
    public static final String FIELD_ID_ATTRIBUTE = "id";

    /**
     * The name of the column in the spreadsheet, used for the customized header rows.
     */
    public static final String FIELD_COLUMN_NAME_ATTRIBUTE = "column-name";

    /**
     * A class used to escape the importRecord parsing flow.
     */
    static class AbortParseHeaderException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    private boolean m_parsingHeader;
    private List<String> m_headerRow;

    /**
     * Creates the import with no header row parsed yet.
     */
    public XmlColumnNameImport() {
        super();
        m_parsingHeader = false;
        m_headerRow = null;
    }

    /**
     * Create a map of spreadsheet column names to XML identified fields.
     *
     * @return Map
     * @throws X2BaseException exception
     */
    protected Map<String, String> createColumnToIdMap() throws X2BaseException {
        Map<String, String> returnValue = new HashMap<String, String>();
        ImportExportDefinition bean = (ImportExportDefinition) getJob().getTool();

        try {
            byte[] xmlDefinitionByteArray = bean.getDefinition().getBytes();
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(xmlDefinitionByteArray);
            SAXBuilder builder = new SAXBuilder();
            Document document = builder.build(byteInputStream);
            Element root = document.getRootElement();

            // Locate the direct field definitions
            Element elements = root.getChild(DIRECT_FIELDS_ELEMENT);
            if (elements != null) {
                Collection fields = elements.getChildren();

                Iterator iterator = fields.iterator();
                while (iterator.hasNext()) {
                    Element element = (Element) iterator.next();
                    String column = element.getAttributeValue(FIELD_COLUMN_NAME_ATTRIBUTE);
                    if (column != null) {
                        String definitionId = element.getAttributeValue(FIELD_ID_ATTRIBUTE);
                        returnValue.put(column, definitionId);
                    }
                }
            }
        } catch (IOException ioe) {
            throw new X2BaseException(ioe);
        } catch (JDOMException jde) {
            throw new X2BaseException(jde);
        }

        return returnValue;
    }

    /**
     * Normal importRecord method complete with a line number value.
     *
     * @param record List
     * @param lineNumber int
     * @throws Exception exception
     */
    protected abstract void doImportRecord(List record, int lineNumber) throws Exception;

    /**
     * Returns the header row of the file given in the 'file' parameter.
     *
     * @return List
     * @throws X2BaseException exception
     */
    protected List<String> getHeaderRow() throws X2BaseException {
        if (m_headerRow == null) {
            File file = (File) getParameter("file");
            m_parsingHeader = true;
            try {
                this.importData(file);
                if (m_headerRow == null) {
                    throw new NullPointerException(
                            "An error occurred parsing the first line of " + file.getAbsolutePath());
                }
            } catch (AbortParseHeaderException e) {
                return m_headerRow;
            } catch (Exception e) {
                throw new X2BaseException(e);
            } finally {
                m_parsingHeader = false;
            }
        }

        return new ArrayList<String>(m_headerRow);
    }

    /**
     * Custom implementation override of importRecord. This does not call the super.
     * While the header is parsed, the first record is kept as the header row and the
     * flow is escaped with an AbortParseHeaderException on the next record; otherwise
     * the record is passed to doImportRecord. Subclasses cannot redefine this routine.
     *
     * @param record List
     * @param lineNumber int
     * @throws Exception exception
     */
    @Override
    protected final void importRecord(List record, int lineNumber) throws Exception {
        if (m_parsingHeader) {
            if (m_headerRow != null) {
                throw new AbortParseHeaderException();
            }
            m_headerRow = new ArrayList<String>();
            m_headerRow.addAll(record);
        } else {
            this.doImportRecord(record, lineNumber);
        }
    }

    /**
     * Override initialize with a reordering of the direct fields.
     *
     * @throws X2BaseException exception
     * @see com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionImport#initialize()
     */
    @Override
    protected void initialize() throws X2BaseException {
        super.initialize();

        reorderXmlManagerFields();
    }

    /**
     * Reorder the ModelProperty list retrieved from the XMLManager to match the ordering of
     * the columns in the spreadsheet to import.
     *
     * @throws X2BaseException exception
     */
    @SuppressWarnings("unchecked")
    protected void reorderXmlManagerFields() throws X2BaseException {
        Map<String, String> columnMap = this.createColumnToIdMap();
        List<String> columnHeaderRow = this.getHeaderRow();

        for (String column : columnHeaderRow) {
            String id = columnMap.get(column);
            if (id == null) {
                throw new RuntimeException("The column \"" + column + "\" is not defined as a \""
                        + FIELD_COLUMN_NAME_ATTRIBUTE + "\" in the input xml. ("
                        + columnMap.keySet() + ")");
            }
        }

        List<ModelProperty> directFields = getXmlManager().getDirectFields();
        List<ModelProperty> reordered = new ArrayList<ModelProperty>();
        for (int i = 0; i < columnHeaderRow.size(); i++) {
            String column = columnHeaderRow.get(i);
            String id = columnMap.get(column);

            ModelProperty property = null;
            for (int j = 0; j < directFields.size() && property == null; j++) {
                ModelProperty p = directFields.get(j);
                DataDictionaryField field = p.getField();
                if (id.equals(p.toString()) || (field != null && id.equals(field.getAlias()))) {
                    property = p;
                }
            }

            if (property == null) {
                throw new RuntimeException("The column \"" + column
                        + "\" mapped to \"" + id + "\", but that id wasn't resolved.");
            }
            reordered.add(property);
        }

        directFields.clear();
        directFields.addAll(reordered);
    }

}

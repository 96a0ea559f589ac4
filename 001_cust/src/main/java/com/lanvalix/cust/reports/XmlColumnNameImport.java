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
 * Add support for column names for import definitions that use the XmlManager as its interpreter.
 * Imports that subclass this tool will be processed in the order that the columns appear in the
 * header row of the import file.
 * <p>
 * Usage:
 * <ul>
 * <li>Change the parent class to XmlColumnNameImport.
 * <li>Implement doImportRecord(List, int) instead of importRecord(List, int).
 * <li>Make sure to call the super call for initialize, if it is overridden.
 * </ul>
 * Example definition of direct fields:
 * 
 * <code><xmp>
 * 	<direct-fields>
 *       <direct-field column-name="Student OID" id="student:StudentOid" default-value="0" source-index="0"/>
 *       <direct-field column-name="Grade" id="rtbGradLvGdlv:GradLv" source-index="10"/>
 *       ...
 *   </direct-fields>
 * </xmp></code>
 */
public abstract class XmlColumnNameImport extends XmlDefinitionImport {
	private static final long serialVersionUID = 1L;

	/**
	 * The definition element name representing a field imported into the table defined by the
	 * class.
	 */
	public static final String DIRECT_FIELD_ELEMENT = "direct-field";

	/**
	 * The element of the definition file that contains descriptions of fields imported into the
	 * table defined by the class.
	 */
	public static final String DIRECT_FIELDS_ELEMENT = "direct-fields";

	/**
	 * The direct field element attribute that contains the column id.
	 */
	public static final String FIELD_ID_ATTRIBUTE = "id";
	/**
	 * The direct field element attribute that holds the name of the column in the import file's
	 * header row.
	 */
	public static final String FIELD_COLUMN_NAME_ATTRIBUTE = "column-name";

	// Implementation
	private boolean m_parsingHeader = false;
	private List<String> m_headerRow = null;
	
	/**
	 * Read the import definition and map each direct field's column name to its field id.
	 * 
	 * @return Map<String, String>
	 * @throws X2BaseException exception
	 */
	protected Map<String, String> createColumnToIdMap() throws X2BaseException {
		// A map with a column name as the key and the field id as the value.
		Map<String, String> returnValue = new HashMap<>();

		ImportExportDefinition bean = (ImportExportDefinition) getJob().getTool();
		try {
			byte[] xmlDefinitionByteArray = bean.getDefinition().getBytes();
			ByteArrayInputStream stream = new ByteArrayInputStream(xmlDefinitionByteArray);

			// Create an SAX parser builder and build a JDOM document of the import definition.
			SAXBuilder builder = new SAXBuilder();
			// Keep external entities and DTDs out of the parsed definition.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = builder.build(stream);
			Element root = document.getRootElement();

			// Find the direct fields of the definition.
			Element directFieldsElement = root.getChild(DIRECT_FIELDS_ELEMENT);
			if (directFieldsElement != null) {
				// Map the column name of each direct field that defines one to its id.
				Collection directFields = directFieldsElement.getChildren();
				Iterator children = directFields.iterator();
				while (children.hasNext()) {
					Element child = (Element) children.next();

					String columnName = child.getAttributeValue(FIELD_COLUMN_NAME_ATTRIBUTE);
					if (columnName != null) {
						String id = child.getAttributeValue(FIELD_ID_ATTRIBUTE);
						returnValue.put(columnName, id);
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
	 * Stub method for
	 * {@link com.lanvalix.cust.reports.XmlColumnNameImport#importRecord(List, int)}.
	 * This
	 * method will be called for each defined record in the import file and does the actual work of
	 * importing the data into the application.
	 * 
	 * @param record List<String>
	 * @param lineNumber int
	 * @throws Exception exception
	 */
	protected abstract void doImportRecord(List record, int lineNumber) throws Exception;

	/**
	 * Parse and return the header row.
	 * 
	 * @return List<String>
	 * @throws X2BaseException exception
	 */
	@SuppressWarnings("unchecked")
	protected List<String> getHeaderRow() throws X2BaseException {
		if (m_headerRow == null) {
			File file = (File) getParameter("file");

			// Set the parsing header flag to true
			m_parsingHeader = true;

			try {
				importData(file);

				// Make sure the header was set.
				if (m_headerRow == null) {
					NullPointerException e =
							new NullPointerException("An error occurred parsing the first line of " + file.getAbsolutePath());
					throw e;
				}
			} catch (AbortParseHeaderException e) {
				return m_headerRow;

			} catch (Exception e) {
				throw new X2BaseException(e);
			} finally {
				// Set the parsing header flag to false
				m_parsingHeader = false;
			}
		}

		return new ArrayList<String>(m_headerRow);
	}

	/**
	 * While the header is being parsed, stores the first record as the header row and stops
	 * parsing at the next one. Otherwise passes the record on to
	 * {@link #doImportRecord(List, int)}.
	 * 
	 * @param record List
	 * @param lineNumber int
	 * @throws java.lang.Exception exception
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected final void importRecord(List record, int lineNumber) throws Exception {
		if (m_parsingHeader) {
			if (m_headerRow != null) {
				// Break out of the parser. We've successfully parsed the header row already.
				throw new AbortParseHeaderException();
			} else {
				m_headerRow = new ArrayList<>();
				m_headerRow.addAll(record);
			}
		} else
			doImportRecord(record, lineNumber);
	}

	/**
	 * Overridden to fixup the field order.
	 * 
	 * @throws X2BaseException exception
	 *
	 */
	@Override
	protected void initialize() throws X2BaseException {
		super.initialize();
		reorderXmlManagerFields();
	}
	
	/**
	 * Update the field order to match the order of the column name in the file that the column
	 * names represent.
	 * 
	 * @throws X2BaseException exception
	 */
	protected void reorderXmlManagerFields() throws X2BaseException {
		Map<String, String> columnToId = createColumnToIdMap();

		List<String> columnNames = getHeaderRow();
		for (String column : columnNames) {
			if (columnToId.get(column) == null) {
				throw new RuntimeException("The column \"" + column + "\" is not defined as a \""
						+ FIELD_COLUMN_NAME_ATTRIBUTE + "\" in the input xml. (" + columnToId.keySet() + ")");
			}
		}
	
		List<ModelProperty> directFields = getXmlManager().getDirectFields();
		List<ModelProperty> newDirectFields = new ArrayList<>();
		for (int columnIndex = 0; columnIndex < columnNames.size(); columnIndex++) {
			String column = columnNames.get(columnIndex);
			String id = columnToId.get(column);
	
			// Look for the id in the direct fields.
			ModelProperty directField = null;
			for (int directFieldIndex = 0; directFieldIndex < directFields.size() && directField == null; ++directFieldIndex) {
				ModelProperty modelProperty = directFields.get(directFieldIndex);
				DataDictionaryField field = modelProperty.getField();
				if (id.equals(modelProperty.toString()) || (field != null && id.equals(field.getAlias()))) {
					directField = modelProperty;
				}
			}
	
			// Make sure the id was found for the column.
			if (directField == null) {
				throw new RuntimeException("The column \"" + column + "\" mapped to \"" + id + "\", but that id wasn't resolved.");
			}
	
			newDirectFields.add(directField);
	
		}
		directFields.clear();
		directFields.addAll(newDirectFields);
	}

	/**
	 * Exception thrown when we have already successfully parsed the header row and we don't need to
	 * parse additional rows.
	 */
	static class AbortParseHeaderException extends RuntimeException {
		private static final long serialVersionUID = 1L;

	}
}

/* Stand-in for the host's com.lanvalix.fsc.core.k12.tools.imports.XmlDefinitionManager: only the members the cust program calls. */
package com.lanvalix.fsc.core.k12.tools.imports;

import com.lanvalix.fsc.core.k12.business.ModelProperty;
import com.x2dev.utils.X2BaseException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads the XML of an import/export definition (an ImportExportDefinition bean). The stand-in's
 * definitions look like this:
 *
 * <pre>
 * &lt;definition bean-class="com.lanvalix.fsc.core.k12.beans.Person"
 *             value-delimiter="," value-wrapper="&amp;quot;" header="..." comment="..."&gt;
 *   &lt;direct-fields&gt;
 *     &lt;direct-field id="lastName" column-name="Last Name" length="20"/&gt;
 *     &lt;direct-field id="firstName" column-name="First Name" length="20"/&gt;
 *   &lt;/direct-fields&gt;
 * &lt;/definition&gt;
 * </pre>
 *
 * The root element's name does not matter. <code>bean-class</code> names the class of the beans
 * read or written; each direct field's <code>id</code> is a bean path from that class and its
 * <code>column-name</code> the column's name in the file. Without <code>value-delimiter</code>
 * the file has fixed-width values of the fields' <code>length</code>s; without
 * <code>value-wrapper</code> values are not wrapped. <code>header</code> (a line before the data
 * of an export) and <code>comment</code> (the comment of an export's result) are optional.
 */
public class XmlDefinitionManager {
    private final Class m_beanClass;
    private final List<ModelProperty> m_directFields = new ArrayList<>();
    private final Map<ModelProperty, String> m_columnNames = new IdentityHashMap<>();
    private final Map<ModelProperty, Integer> m_lengths = new IdentityHashMap<>();
    private final String m_valueDelimiter;
    private final String m_valueWrapper;
    private final String m_header;
    private final String m_comment;

    /**
     * Reads a definition.
     *
     * @param definition the definition's XML
     * @throws X2BaseException if the XML cannot be read or names an unknown bean class
     */
    public XmlDefinitionManager(String definition) throws X2BaseException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(definition)))
                    .getDocumentElement();
            m_beanClass = Class.forName(root.getAttribute("bean-class"));
            m_valueDelimiter = attribute(root, "value-delimiter");
            m_valueWrapper = attribute(root, "value-wrapper");
            m_header = attribute(root, "header");
            m_comment = attribute(root, "comment");
            for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
                if ("direct-fields".equals(node.getNodeName())) {
                    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child instanceof Element) {
                            Element field = (Element) child;
                            ModelProperty property = new ModelProperty(m_beanClass, field.getAttribute("id"));
                            m_directFields.add(property);
                            String columnName = attribute(field, "column-name");
                            m_columnNames.put(property, columnName == null ? property.toString() : columnName);
                            String length = attribute(field, "length");
                            m_lengths.put(property, Integer.valueOf(length == null ? "0" : length));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new X2BaseException(e);
        }
    }

    /**
     * Returns an attribute, or null if the element lacks it.
     */
    private static String attribute(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * Returns the class of the beans the definition reads or writes.
     *
     * @return Class
     */
    public Class getBeanClass() {
        return m_beanClass;
    }

    /**
     * Returns the direct fields in file order (the manager's own list: reordering it reorders the
     * file's columns).
     *
     * @return List<ModelProperty>
     */
    public List<ModelProperty> getDirectFields() {
        return m_directFields;
    }

    /**
     * Returns the name of a direct field's column in the file.
     *
     * @param field ModelProperty
     * @return String
     */
    public String getColumnName(ModelProperty field) {
        return m_columnNames.get(field);
    }

    /**
     * Returns true if values are separated by a delimiter, false if they have fixed widths.
     *
     * @return boolean
     */
    public boolean isUseValueDelimiters() {
        return m_valueDelimiter != null;
    }

    /**
     * Returns the value delimiter.
     *
     * @return char
     */
    public char getValueDelimiter() {
        return m_valueDelimiter.charAt(0);
    }

    /**
     * Returns true if values may be wrapped.
     *
     * @return boolean
     */
    public boolean isUseValueWrappers() {
        return m_valueWrapper != null;
    }

    /**
     * Returns the value wrapper.
     *
     * @return char
     */
    public char getValueWrapper() {
        return m_valueWrapper.charAt(0);
    }

    /**
     * Returns the widths of the direct fields, in their current order.
     *
     * @return int[]
     */
    public int[] getFieldLengths() {
        int[] lengths = new int[m_directFields.size()];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = m_lengths.get(m_directFields.get(i)).intValue();
        }
        return lengths;
    }

    /**
     * Returns the header line of an export, or null.
     *
     * @return String
     */
    public String getHeader() {
        return m_header;
    }

    /**
     * Returns the comment of an export's result, or null.
     *
     * @return String
     */
    public String getComment() {
        return m_comment;
    }
}

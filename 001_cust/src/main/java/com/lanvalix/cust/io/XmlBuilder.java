package com.lanvalix.cust.io;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This is a convenience class. It makes it much easier to define XML documents.
 * Pseudo example:
 * 
 * <pre>
 * 
 * XmlBuilder root = new XmlBuilder(&quot;root&quot;);
 * XmlBuilder child1 = root.add(&quot;node&quot;);
 * child1.value(&quot;Hello World&quot;);
 * child1.attribute(&quot;foo&quot;, &quot;bar&quot;).attribute(&quot;baz&quot;, &quot;buz&quot;);
 * String xml = root.toXml(false, &quot;UTF-8&quot;);
 * // xml will be something like:
 * // <root>
 * // <node foo="bar" baz="buz">Hello World</node>
 * // </root>
 * 
 * </pre>
 */
public class XmlBuilder {

    protected final Element e;
    protected final Document dom;
    protected final XmlBuilder parent;

    /**
     * Called to start a new XML document building session. The more common way
     * to invoke this constructor is to create an instance of this class with the
     * tag name for the root node of the document. For example
     * 
     * <pre>
     * 
     * XmlBuilder root = new XmlBuilder(&quot;root&quot;);
     * 
     * </pre>
     * 
     * 
     * @param tagName the name of the root document tag
     * 
     * @throws ParserConfigurationException if there is an error creating the
     *             XML writer
     */
    public XmlBuilder(final String tagName) throws ParserConfigurationException {
        final DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        this.dom = db.newDocument();
        this.e = dom.createElement(tagName);
        this.dom.appendChild(e);
        this.parent = null;
    }

    /**
     * Private constructor. This allows the instance to create a child node
     * 
     * @param parent the XmlBuilder parent of this node
     * @param tagName document tag name
     */
    private XmlBuilder(final XmlBuilder parent, final String tagName) {
        this.parent = parent;
        this.dom = parent.dom;
        this.e = dom.createElement(tagName);
    }

    /**
     * Used set an attribute on an XML tag created with
     * {@link #XmlBuilder(String)} or {@link #add(String)}
     * 
     * @param attrName attribute name
     * @param attrValue attribute value
     * @return the current node
     */
    public XmlBuilder attribute(final String attrName, final String attrValue) {
        this.e.setAttribute(attrName, attrValue);
        return this;
    }

    /**
     * Creates a child node
     * 
     * @param tagName the name of the child node
     * @return the new child node
     */
    public XmlBuilder add(final String tagName) {
        final XmlBuilder child = new XmlBuilder(this, tagName);
        this.e.appendChild(child.e);
        return child;
    }

    /**
     * Returns this node's parent
     * 
     * @return this node's parent
     */
    public XmlBuilder parent() {
        return this.parent;
    }

    /**
     * Sets the text value of this node.
     * 
     * @param value node value
     * @return this node
     */
    public XmlBuilder value(final String value) {
        this.e.setTextContent(value);
        return this;
    }

    /**
     * To be invoked on the root node only. Returns the XML described by this
     * XmlBuilder. This triggers the entire tree to be serialized as XML.
     * 
     * @param includeHeader - false to exclude &lt;?xml version=1.0
     *        encoding=XYZ&gt; string prefix
     * @param encoding - if non-null specifies the encoding to apply to the XML.
     *        (which gets embedded into the &lt;?xml version=1.0>. If null, the
     *        default encoding: ISO-8859-1 is applied.
     * 
     * @return the XML String
     * @throws IOException
     * @throws TransformerException
     * @throws TransformerFactoryConfigurationError
     */
    public String toXml(final boolean includeHeader, String encoding) throws TransformerFactoryConfigurationError, IOException, TransformerException {

        if (this.parent != null) {
            throw new RuntimeException("This method should only be invoked for the root of an ElementWriter hierarchy.");
        }

        final DOMSource domSource = new DOMSource(this.dom);
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();

        // specify type of our output
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");

        // set up the encoding
        if (encoding == null) {
            encoding = "ISO-8859-1";
        }
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);

        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        // here is our output
        try (StringWriter writer = new StringWriter();) {
            final StreamResult sr = new StreamResult(writer);
            // perform the transformation
            transformer.transform(domSource, sr);
            String allText = writer.toString();
            if (!includeHeader) {
                final int i = allText.indexOf("?>");
                if (i != -1) {
                    allText = allText.substring(i + 2);
                }
            }
            return allText;
        }
    }

    /**
     * Adds a copy of an existing Element as a child of this node. Useful for
     * concatenating two XmlBuilder instances together.
     * 
     * @param otherElement the element to copy
     * @return this node
     */
    public XmlBuilder add(final Element otherElement) {
        final XmlBuilder newChild = add(otherElement.getTagName());

        final NamedNodeMap map = otherElement.getAttributes();
        for (int index = 0; index < map.getLength(); index++) {
            final Node node = map.item(index);
            if (node instanceof Attr) {
                final Attr attr = (Attr) node;
                newChild.attribute(attr.getName(), attr.getValue());
            }
        }

        final StringBuilder content = new StringBuilder();
        for (Node node = otherElement.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Text) {
                content.append(node.getNodeValue());
            }
        }
        if (content.length() > 0) {
            newChild.value(content.toString());
        }

        final NodeList nl = otherElement.getChildNodes();
        for (int index = 0; index < nl.getLength(); index++) {
            final Node node = nl.item(index);
            if (node instanceof Element) {
                newChild.add((Element) node);
            }
        }

        return this;
    }
}

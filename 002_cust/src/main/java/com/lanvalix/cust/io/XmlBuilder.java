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
 * A utility API for constructing an XML document, without requiring
 * the user to deal with any DOM-related classes. 
 */
public class XmlBuilder {
    protected final Element e;
    protected final Document dom;
    protected final XmlBuilder parent; 
    
    /**
     * Construct a new XmlBuilder with a root element of a particular tag name.
     */
    public XmlBuilder(String elementTagName) throws ParserConfigurationException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        dom = builder.newDocument();
        e = dom.createElement(elementTagName);
        dom.appendChild(e);
        parent = null;
    }
    /**
     * Child builders share the parent's Document, and the new element stays detached until
     * add(String) appends it.
     */
    private XmlBuilder(XmlBuilder parent, String elementTagName) {
        this.parent = parent;
        dom = parent.dom;
        e = dom.createElement(elementTagName);
    }    

    public XmlBuilder attribute(String name, String value) {
        e.setAttribute(name, value);
        return this;
    }
    
    public XmlBuilder add(String elementTagName) {
        XmlBuilder child = new XmlBuilder(this, elementTagName);
        e.appendChild(child.e);
        return child;
    }
    
    /**
     * Returns null on the root, so callers can climb back up after add(String), which returns the
     * child.
     */
    public XmlBuilder parent() {
        return parent;
    }

    /**
     * setTextContent replaces every existing child of this element, including elements added
     * earlier, so call it before add() on the same builder.
     */
    public XmlBuilder value(String text) {
        e.setTextContent(text);
        return this;
    }
    
    public String toXml(boolean includeHeader, String encoding) throws TransformerFactoryConfigurationError, IOException, TransformerException {
        // All builders in a hierarchy share one Document, so serializing is allowed only from the
        // root, where parent is null.
        if (parent != null) {
            throw new RuntimeException("This method should only be invoked for the root of an ElementWriter hierarchy.");
        }
        
        DOMSource domSource = new DOMSource(dom);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        // With no encoding given, output is declared and written as ISO-8859-1.
        if (encoding == null) {
            encoding = "ISO-8859-1";
        }
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        // Indent width of 4 spaces, for transformers that recognize this property.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        String returnValue = null;
        try (StringWriter writer = new StringWriter()) {
            StreamResult sr = new StreamResult(writer);
            transformer.transform(domSource, sr);
            returnValue = writer.toString();
            if (!includeHeader) {
                // Drops everything up to and including the first "?>", which is the declaration;
                // output without one is left unchanged.
                int i = returnValue.indexOf("?>"); // remove "<?xml version='1.0' ?>"
                if (i != -1) {
                    returnValue = returnValue.substring(i+2);
                }
            }
        } // close writer
        return returnValue;
    }
    
    /**
     * Copy another XML Element (DOM) into this XmlBuilder context, adding as
     * a new child element. All XML structure of the child Element will also be
     * copied. 
     * @return This XmlBuilder object (for method chaining.)
     */
    public XmlBuilder add(Element otherE) {
        // Add an element with the same tag to this XML hierarchy
        XmlBuilder newChild = add(otherE.getTagName());
        
        // Copy attributes from otherE
        NamedNodeMap map = otherE.getAttributes();
        // Only Attr nodes are copied, each by name and value.
        for (int i = 0; i < map.getLength(); i++) {
            Node node = map.item(i);
            if (node instanceof Attr) {
                Attr attr = (Attr)node;
                newChild.attribute(attr.getName(), attr.getValue());
            }
        }

        // Recursively copy all child elements and direct text content from otherE
        NodeList nl = otherE.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                // Recursion depth follows the nesting depth of otherE.
                newChild.add((Element)node);
            } else if (node instanceof Text) {
                // Text nodes are copied as plain text and empty ones skipped; comments and other
                // node types are not copied.
                String textContent = node.getNodeValue();
                if (textContent != null && textContent.length() > 0) {
                    newChild.e.appendChild(dom.createTextNode(textContent));
                }
            }
        }
        
        // Unlike add(String), this returns this builder, not the new child, so chaining stays at
        // the current level.
        return this;
    }
}

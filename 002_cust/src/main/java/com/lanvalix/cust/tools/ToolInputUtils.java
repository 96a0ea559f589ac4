package com.lanvalix.cust.tools;

import com.lanvalix.fsc.core.k12.beans.Report;
import com.lanvalix.fsc.core.k12.beans.ToolSourceCode;
import com.lanvalix.fsc.core.k12.business.ValidationError;
import com.lanvalix.fsc.core.k12.business.X2Broker;
import com.lanvalix.fsc.core.k12.tools.Tool;
import com.lanvalix.fsc.core.k12.web.UserDataContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Static methods that deal with ToolInput which use {@link UserDataContainer}.
 *
 */
public class ToolInputUtils
{
    /**
     * Read the parameters that are passed into this report and store them in the XML record's
     * "default-value".
     *
     * If a parameter is not in the XML, throw an exception.
     *
     * @param broker the broker to store the value
     * @param tool the report which contains the XML input
     * @param parameters The parameters are passed to the application
     * @param paramsToSave List<String> the list of params to save. Note The caller must specify all
     *        parameters to save.
     * @return the input definition in XML form.
     * @throws JDOMException exception
     * @throws IOException exception
     */
    public static String updateInputParameters(X2Broker broker,
                                               Tool tool,
                                               Map<String, Object> parameters,
                                               String... paramsToSave)
            throws JDOMException, IOException {
        // A null or empty definition returns null. Nothing is parsed, checked or saved, even when
        // paramsToSave names parameters.
        String inputDefinition = tool.getFullInputDefinition();
        String returnValue = null;
        if (inputDefinition != null && inputDefinition.length() > 0) {
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = builder.build(new ByteArrayInputStream(inputDefinition.getBytes("UTF-8")));
            Element root = document.getRootElement();
            // The recursion removes each name as it is written. Whatever is left names inputs
            // missing from the XML, and duplicate arguments collapse to one.
            Collection<String> paramsToSaveSet = new HashSet<String>(Arrays.asList(paramsToSave));
            updateInputParameters(root, parameters, paramsToSaveSet);

            // Throws before saving, so a partial update is never persisted.
            if (paramsToSaveSet.size() > 0) {
                throw new IllegalArgumentException(
                        "One or more parameters were not identified in the XML: " + paramsToSaveSet);
            }

            // Pretty format rewrites the whitespace of the whole stored definition, not only the
            // changed attributes.
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            ByteArrayOutputStream oStream = new ByteArrayOutputStream();
            outputter.output(document, oStream);
            returnValue = new String(oStream.toByteArray(), "UTF-8");

            // The tool must be a Report, or this cast throws.
            ToolSourceCode sourceCode = ((Report) tool).getSourceCode();
            sourceCode.setInputDefinition(returnValue);

            List<ValidationError> errors = broker.saveBean(sourceCode);
            // Validation errors abort with a RuntimeException and the definition is not reported
            // as saved.
            if (errors.size() > 0) {
                throw new RuntimeException(errors.toString());
            }
        }
        return returnValue;
    }

    /**
     * Update input parameters.
     *
     * @param element Element
     * @param parameters Map<String,Object>
     * @param paramsToSave Collection<String>
     */
    private static void updateInputParameters(Element element,
                                              Map<String, Object> parameters,
                                              Collection<String> paramsToSave) {
        if ("input".equals(element.getName())) {
            String name = element.getAttributeValue("name");
            // Only the first input with a given name, in document order, is updated. The name is
            // then removed, so later duplicates keep their values.
            if (paramsToSave.contains(name)) {
                Object newValue = parameters.get(name);
                // A missing or null parameter is stored as an empty default.
                String newValueStr = newValue == null ? "" : newValue.toString();
                // Dropping default-value-source makes the saved default-value a literal value
                // rather than one resolved from a source.
                element.removeAttribute("default-value-source");
                element.setAttribute("default-value", newValueStr);
                paramsToSave.remove(name);
            }
        }

        for (Element child : (Collection<Element>) element.getChildren()) {
            updateInputParameters(child, parameters, paramsToSave);
        }
    }

    /**
     * Save the parameters to UserDataContainer's session preferences.
     *
     * @param userData UserDataContainer
     * @param tool the tool whose input definition is read
     * @param parameters the parameter values to save
     * @throws JDOMException exception
     * @throws IOException exception
     */
    public static void saveParameters(UserDataContainer userData, Tool tool, Map<String, Object> parameters)
            throws JDOMException, IOException {
        Map<String, Element> inputs = getInputs(tool);
        for (Element element : inputs.values()) {
            String defaultValueSource = element.getAttributeValue("default-value-source");
            String defaultValue = element.getAttributeValue("default-value");
            if (defaultValue != null) {
                defaultValue = defaultValue.trim();
            }

            // Expects the form sessionPref(key). The prefix and the final character are stripped,
            // e.g. "sessionPref(term)" gives "term". The last character is removed whatever it is.
            if ("session".equals(defaultValueSource) && defaultValue != null
                    && defaultValue.startsWith("sessionPref(")) {
                defaultValue = defaultValue.substring("sessionPref(".length());
                defaultValue = defaultValue.substring(0, defaultValue.length() - 1);

                String name = element.getAttributeValue("name");
                Object param = parameters.get(name);
                // Null parameters leave the existing session preference unchanged.
                if (param != null) {
                    userData.setSessionPref(defaultValue, param.toString());
                }
            }
        }
    }

    /**
     * Looks in the tool's input definition to find the inputs that the tool knows about.
     *
     * @param tool the report with the input info
     * @return a Map where the keys are the NAMES of parameters. The values are the JDOM Elements
     *         for that input type. (e.g. those with "default-value" attributes, those with
     *         something else, etc).
     * @throws JDOMException exception
     * @throws IOException exception
     */
    public static Map<String, Element> getInputs(Tool tool) throws JDOMException, IOException {
        String inputDefinition = tool.getFullInputDefinition();
        Map<String, Element> inputs = new HashMap<String, Element>();
        // A null or empty definition yields an empty map.
        if (inputDefinition != null && inputDefinition.length() > 0) {
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document document = builder.build(new ByteArrayInputStream(inputDefinition.getBytes("UTF-8")));
            Element element = document.getRootElement();
            storeInputs(element, inputs);
        }
        return inputs;
    }

    /**
     * Store inputs.
     *
     * @param element Element
     * @param map Map<String,Element>
     */
    private static void storeInputs(Element element, Map<String, Element> map) {
        if ("input".equals(element.getName())) {
            String name = element.getAttributeValue("name");
            // Inputs without a name attribute are stored under a null key. Two inputs with the
            // same name, including two unnamed ones, throw.
            Element oldValue = map.put(name, element);
            if (oldValue != null) {
                throw new RuntimeException(
                        "Two Elements shared the name \"" + name + "\", but names are expected to be unique.");
            }
        }

        for (Element child : (Collection<Element>) element.getChildren()) {
            storeInputs(child, map);
        }
    }

    /**
     * Gets the input defaults.
     *
     * @param tool the tool whose input definition is read
     * @return Map of input names to their non-empty default values
     * @throws JDOMException exception
     * @throws IOException exception
     */
    public static Map<String, String> getInputDefaults(Tool tool) throws JDOMException, IOException {
        Map<String, Element> inputs = getInputs(tool);

        Map<String, String> returnValue = new HashMap<String, String>();
        for (Element element : inputs.values()) {
            String name = element.getAttributeValue("name");
            String defaultValue = element.getAttributeValue("default-value");
            // Inputs whose default is missing or empty are left out of the map.
            if (!StringUtils.isEmpty(defaultValue)) {
                returnValue.put(name, defaultValue);
            }
        }
        return returnValue;
    }
}

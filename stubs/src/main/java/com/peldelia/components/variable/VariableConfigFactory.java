/*
 * Builds a variables config from an XML file, reading the name, type and value of each variable
 * element. int and boolean values are trimmed and converted, case-insensitively by type, and the
 * rest are kept as text. update replaces the name and map only after the whole file has been read.
 */
package com.peldelia.components.variable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the variables component: reads a variables file of the form
 * {@code <variables name="..."><variable name="..." type="string|int|boolean" value="..."/></variables>},
 * converting each value to its type.
 */
public class VariableConfigFactory {

    public static IVariableConfig createVariableConfig(String uri) throws VariableException {
        FileVariableConfig config = new FileVariableConfig(uri);
        config.update();
        return config;
    }

    private static class FileVariableConfig implements IVariableConfig {

        private final String uri;
        private String name;
        private Map<String, IVariable> variables = new HashMap<String, IVariable>();

        FileVariableConfig(String uri) {
            this.uri = uri;
        }

        public String getName() {
            return name;
        }

        public String getUri() {
            return uri;
        }

        public Map<String, IVariable> getVariables() {
            return variables;
        }

        public void update() throws VariableException {
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new File(uri)).getDocumentElement();
                Map<String, IVariable> read = new HashMap<String, IVariable>();
                NodeList nodes = root.getElementsByTagName("variable");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element e = (Element) nodes.item(i);
                    read.put(e.getAttribute("name"), new Variable(e.getAttribute("type"), e.getAttribute("value")));
                }
                name = root.getAttribute("name");
                variables = read;
            } catch (Exception e) {
                throw new VariableException("Can't read variables file [" + uri + "].", e);
            }
        }
    }

    private static class Variable implements IVariable {

        private final String type;
        private final Object value;

        Variable(String type, String text) {
            this.type = type;
            if ("int".equalsIgnoreCase(type)) {
                value = Integer.valueOf(text.trim());
            } else if ("boolean".equalsIgnoreCase(type)) {
                value = Boolean.valueOf(text.trim());
            } else {
                value = text;
            }
        }

        public String getType() {
            return type;
        }

        public Object getValue() {
            return value;
        }
    }
}

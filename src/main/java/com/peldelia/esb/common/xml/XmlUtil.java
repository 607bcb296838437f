/*
 * Parses an XML file into a DOM document, optionally with a custom entity resolver, and reads
 * child elements, attributes and text from it. Each getter takes a null element and answers null,
 * so calls can be chained over optional parts of a document without null checks in between.
 */
package com.peldelia.esb.common.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;

/**
 * DOM helpers; the getters answer null for an element or attribute that is absent.
 */
public class XmlUtil {

    public static Document toDoc(File file, EntityResolver resolver) throws Exception {
        // A new factory and builder are made on each call, so no parser state is shared between
        // calls.
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        if (resolver != null) {
            builder.setEntityResolver(resolver);
        }
        return builder.parse(file);
    }

    public static Element findSubElement(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only direct children are searched, and the first match in document order wins; the
            // name is compared with the node name, prefix included, and a null name throws
            // NullPointerException.
            if (node instanceof Element && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    public static String getAttribute(Element element, String name) {
        // DOM getAttribute returns an empty string for an absent attribute, so hasAttribute is
        // checked first to tell absent (null) from empty ("").
        if (element == null || !element.hasAttribute(name)) {
            return null;
        }
        return element.getAttribute(name);
    }

    public static String getText(Element element) {
        // getTextContent joins the text of all descendants, and trim drops surrounding whitespace,
        // so "<a> x </a>" gives "x".
        return element == null ? null : element.getTextContent().trim();
    }
}

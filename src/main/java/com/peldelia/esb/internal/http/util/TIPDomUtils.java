package com.peldelia.esb.internal.http.util;

import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

/**
 * DOM helpers for the HTTP parsers.
 */
public class TIPDomUtils {

    /**
     * @return the first child element with the name, or null
     */
    public static Element getChildElementByTagName(Element element, String name) {
        // Only direct children are searched, not deeper descendants.
        return DomUtils.getChildElementByTagName(element, name);
    }
}

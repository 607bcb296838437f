package com.peldelia.esb.internal.core.parser;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * Helpers for the bus's namespace parsers.
 */
public class TIPIntegrationNamespaceUtils {

    /**
     * Sets the attribute's value on the property of the same name, when the element has it.
     */
    public static void setValueIfAttributeDefined(BeanDefinitionBuilder builder, Element element, String attributeName) {
        setValueIfAttributeDefined(builder, element, attributeName, attributeName);
    }

    /**
     * DOM reads a missing attribute as an empty string. Missing, empty and whitespace-only values
     * are therefore all skipped, and the property keeps its bean default.
     */
    public static void setValueIfAttributeDefined(BeanDefinitionBuilder builder, Element element, String attributeName,
            String propertyName) {
        String value = element.getAttribute(attributeName);
        if (StringUtils.hasText(value)) {
            builder.addPropertyValue(propertyName, value);
        }
    }
}

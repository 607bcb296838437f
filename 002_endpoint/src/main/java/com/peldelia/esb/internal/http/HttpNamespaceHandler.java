package com.peldelia.esb.internal.http;

import com.peldelia.esb.internal.http.endpoint.parser.EndpointParser;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * The Spring XML namespace of the HTTP parts: endpoint elements.
 */
public class HttpNamespaceHandler extends NamespaceHandlerSupport implements HttpParserConstants {

    public void init() {
        registerBeanDefinitionParser(ENDPOINT_ELEMENT, new EndpointParser());
    }
}

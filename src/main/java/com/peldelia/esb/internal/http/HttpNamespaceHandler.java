package com.peldelia.esb.internal.http;

import com.peldelia.esb.internal.http.endpoint.parser.EndpointParser;
import com.peldelia.esb.internal.http.transport.parser.HttpTransportParser;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * The Spring XML namespace of the HTTP parts: endpoint and transport elements.
 */
public class HttpNamespaceHandler extends NamespaceHandlerSupport implements HttpParserConstants {

    /**
     * Each element name of the namespace gets its own parser; an element not registered here has
     * no parser.
     */
    public void init() {
        registerBeanDefinitionParser(ENDPOINT_ELEMENT, new EndpointParser());
        registerBeanDefinitionParser(TRANSPORT_ELEMENT, new HttpTransportParser());
    }
}

/*
 * Tests the Spring namespace parser for http:endpoint elements. It loads bean XML into a fresh
 * bean factory and reads back the HttpClientEndpoint defined there, or the exception the load
 * throws.
 */
package com.peldelia.esb.internal.http.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldelia.esb.internal.common.exception.TIPRuntimeException;
import com.peldelia.esb.internal.http.endpoint.model.impl.HttpClientEndpoint;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.parsing.BeanDefinitionParsingException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ByteArrayResource;

public class EndpointParserTest {

    /**
     * Wraps the elements in a beans root that declares the http namespace and its schema location.
     * Definitions are parsed during loadBeanDefinitions, so parse errors surface from this call.
     */
    public static DefaultListableBeanFactory load(String elements) {
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ByteArrayResource((
                "<beans xmlns=\"http://www.springframework.org/schema/beans\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:http=\"http://www.peldelia.com/schema/esb/http\" xsi:schemaLocation=\""
                + "http://www.springframework.org/schema/beans https://www.springframework.org/schema/beans/spring-beans.xsd"
                + " http://www.peldelia.com/schema/esb/http http://www.peldelia.com/schema/esb/http/esb-http.xsd\">"
                + elements + "</beans>").getBytes()));
        return factory;
    }

    @Test
    void givesAClientEndpointWithItsConnectionReference() {
        HttpClientEndpoint endpoint = load("<http:endpoint id=\"ep\" type=\"SOAP/HTTP\" host=\"localhost\" port=\"9090\""
                + " desc=\"echo backend\"><http:connections-ref reference=\"conn\"/></http:endpoint>")
                .getBean("ep", HttpClientEndpoint.class);
        assertEquals("ep", endpoint.getId());
        assertEquals("SOAP/HTTP", endpoint.getEndpointType());
        assertEquals("localhost", endpoint.getHost());
        // The port stays the text given in the attribute.
        assertEquals("9090", endpoint.getPort());
        assertEquals("echo backend", endpoint.getDesc());
        // The connections-ref reference becomes the endpoint's config id.
        assertEquals("conn", endpoint.getConfigId());
    }

    @Test
    void refusesAMissingOrEmptyConnectionReference() {
        // Without any connections-ref, the load fails as a parsing error.
        assertThrows(BeanDefinitionParsingException.class, () -> load("<http:endpoint id=\"ep\" host=\"localhost\"/>"));
        // An empty reference gets past that check but fails as a store exception whose cause is a
        // TIPRuntimeException carrying the expected code as its message.
        Exception e = assertThrows(BeanDefinitionStoreException.class,
                () -> load("<http:endpoint id=\"ep\"><http:connections-ref reference=\"\"/></http:endpoint>"));
        assertEquals("200015004", assertInstanceOf(TIPRuntimeException.class, e.getCause()).getMessage());
    }
}

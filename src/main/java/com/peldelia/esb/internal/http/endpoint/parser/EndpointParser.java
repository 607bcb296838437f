/*
 * Turns a Spring XML endpoint element into a bean definition for HttpClientEndpoint. The type,
 * host, port, desc and id attributes are passed to the bean as properties, with type stored as
 * endpointType. The required connections-ref child supplies the configId that the endpoint's start
 * method uses to find its configuration.
 */
package com.peldelia.esb.internal.http.endpoint.parser;

import com.peldelia.esb.common.util.Util;
import com.peldelia.esb.internal.common.exception.TIPRuntimeException;
import com.peldelia.esb.internal.core.parser.TIPIntegrationNamespaceUtils;
import com.peldelia.esb.internal.http.HttpParserConstants;
import com.peldelia.esb.internal.http.endpoint.model.impl.HttpClientEndpoint;
import com.peldelia.esb.internal.http.util.TIPDomUtils;

import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class EndpointParser extends AbstractBeanDefinitionParser implements HttpParserConstants{
	
	protected AbstractBeanDefinition parseInternal(Element element, ParserContext parserContext) {

        BeanDefinitionBuilder metadataBuilder = BeanDefinitionBuilder.genericBeanDefinition(HttpClientEndpoint.class.getName());
        
        // type is the one attribute whose property name differs from the attribute name.
        TIPIntegrationNamespaceUtils.setValueIfAttributeDefined(metadataBuilder, element, "type","endpointType");
        TIPIntegrationNamespaceUtils.setValueIfAttributeDefined(metadataBuilder, element, "host");
        TIPIntegrationNamespaceUtils.setValueIfAttributeDefined(metadataBuilder, element, "port");

        TIPIntegrationNamespaceUtils.setValueIfAttributeDefined(metadataBuilder, element, "desc");
        TIPIntegrationNamespaceUtils.setValueIfAttributeDefined(metadataBuilder, element, "id");
        
       Element connectionRefElement = TIPDomUtils.getChildElementByTagName(element, "connections-ref");

        // A missing child is reported as a parse error against this element through the reader
        // context instead of being thrown here.
        if (connectionRefElement == null) {
        	parserContext.getReaderContext().error(
            "Exactly one of 'connections-ref' element is required.", element);
        } else {
        	parseConnectionRefElement(connectionRefElement, parserContext, metadataBuilder);
        }

        return metadataBuilder.getBeanDefinition();
    }

	protected void parseConnectionRefElement(Element element,
			ParserContext parserContext, BeanDefinitionBuilder builder) {
		 if (element != null) {
             String  reference = element.getAttribute("reference");
             // DOM getAttribute returns an empty string for an absent attribute, so both a missing
             // and an empty reference fail the parse with a runtime exception instead of leaving
             // configId unset.
             if( Util.isNotNullOrEmpty(reference)){
                 
                 // configId is the only property taken from the child element; its other
                 // attributes are ignored.
                 builder.addPropertyValue("configId", reference);
             }
             else{
                 throw new TIPRuntimeException("200015004");
             }
         }
	}

}

/*
 * Turns the HTTP transport XML element into a Spring bean definition for HttpTransport.
 */
package com.peldelia.esb.internal.http.transport.parser;

import com.peldelia.esb.internal.core.parser.TIPIntegrationNamespaceUtils;
import com.peldelia.esb.internal.http.transport.model.impl.HttpTransport;

import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class HttpTransportParser extends AbstractBeanDefinitionParser {

	@Override
	protected AbstractBeanDefinition parseInternal(Element element, ParserContext parserContext) {
		// The attributes id, desc and displayName are passed to the namespace helper under their
		// own names, while server is paired with serverId; the definition is returned without
		// further checks.
		BeanDefinitionBuilder metadataBuilder = BeanDefinitionBuilder.genericBeanDefinition(HttpTransport.class.getName());
		TIPIntegrationNamespaceUtils.setValueIfAttributeDefined(metadataBuilder, element, "id");
		TIPIntegrationNamespaceUtils.setValueIfAttributeDefined(metadataBuilder, element, "desc");
		TIPIntegrationNamespaceUtils.setValueIfAttributeDefined(metadataBuilder, element, "displayName");
		TIPIntegrationNamespaceUtils.setValueIfAttributeDefined(metadataBuilder, element, "server", "serverId");
		return metadataBuilder.getBeanDefinition();
	}

}

/*
 * Declares the accessors a mutable proxy service exposes to the SOAP layer: its sensitive flag,
 * URL, the request and reply message channels, and the WSDL helper. SoapMessageDispatcher reads
 * the WSDL file path, service name and port name from that helper.
 */
package com.peldelia.esb.soap.inbound.model;

import com.peldelia.esb.model.module.biz.IMutableProxyService;

import org.springframework.messaging.MessageChannel;

public interface IWebServiceProxyService extends IMutableProxyService {
	
	/**
	 * Operation name that SoapMessageDispatcher returns for an HTTP GET whose only query parameter
	 * is WSDL, in any letter case.
	 */
	public static final String OPER_GET_WSDL = "GET_WSDL";

	/**
	 * 是否敏感
	 */
	public boolean isSensitive() ;
	
	public void setSensitive(boolean sensitive) ;

	public String getURL() ;

	public void setURL(String url) ;
	
	public WSDLUtil getWSDLBean();

	public MessageChannel getRequstChannel() ;
	
	public void setRequestChannel(MessageChannel channel) ;
	
	public MessageChannel getReplyChannel() ;

	public void setReplyChannel(MessageChannel channel) ;
	
}

/*
 * Declares the accessors that a mutable inbound exposes to the SOAP layer for its sensitive flag
 * and operation name.
 */
package com.peldelia.esb.soap.inbound.model;

import com.peldelia.esb.model.inbound.IMutableInbound;

public interface IWebServiceInbound extends IMutableInbound {
	
	/**
	 * 是否敏感
	 */
	public boolean isSensitive() ;
	
	public void setSensitive(boolean sensitive) ;
	
	public String getOperation();
	
	public void setOperation(String operation);

}

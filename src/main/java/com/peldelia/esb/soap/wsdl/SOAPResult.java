package com.peldelia.esb.soap.wsdl;

import org.w3c.dom.Element;

/**
 * What a SOAP request's body says: its operation and the body element.
 */
public class SOAPResult {

    /**
     * The operation the request body names. It is null until set, as is the body element.
     */
    private String operationName;

    private Element bodyElement;

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void setBodyElement(Element bodyElement) {
        this.bodyElement = bodyElement;
    }
}

package com.peldelia.esb.soap.wsdl.metadata;

import javax.xml.namespace.QName;

/**
 * An operation of a WSDL port and the element of its input message.
 */
public class OperationModel {

    private final String name;

    /**
     * The first part element of the input message. When there is none, it is the operation name
     * with no namespace.
     */
    private final QName messageElement;

    public OperationModel(String name, QName messageElement) {
        this.name = name;
        this.messageElement = messageElement;
    }

    public String getName() {
        return name;
    }

    public QName getMessageElement() {
        return messageElement;
    }
}

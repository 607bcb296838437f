package com.peldelia.esb.soap.util;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Builds SOAP messages.
 */
public class SoapMessageUtils {

    /**
     * A SOAP 1.1 envelope holding a server fault with the text, and the detail when one is given.
     */
    public static String buildSOAPMessageWithFault11(String faultString, String detail) {
        // Fault text and detail are XML-escaped, so markup in them shows as text. A null detail
        // leaves out the detail element, but an empty one gives an empty element.
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Server</faultcode><faultstring>" + StringEscapeUtils.escapeXml(faultString)
                + "</faultstring>" + (detail == null ? "" : "<detail>" + StringEscapeUtils.escapeXml(detail) + "</detail>")
                + "</soap:Fault></soap:Body></soap:Envelope>";
    }
}

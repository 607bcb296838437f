/*
 * Parses a WSDL with the javax.wsdl reader and stores, for each port of the services whose local
 * name matches, the list of its binding operations, each with its input element, in
 * WSDLOperationCache. The URL pattern and service name form the key of a parsed set that is
 * checked and filled under the class lock, so a second call for the same pair returns at once.
 */
package com.peldelia.esb.soap.wsdl.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

/**
 * Reads, once per proxy service, the operations of each port of a WSDL service, each with the
 * element of its input message, into the WSDLOperationCache.
 */
public class WsdlOperationParser {

    private static final Set<String> parsed = ConcurrentHashMap.newKeySet();

    public static synchronized void parseWsdlOperation(String urlPattern, String wsdlLocation, String serviceName)
            throws WSDLException {
        if (parsed.contains(urlPattern + "#" + serviceName)) {
            return;
        }
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        Definition definition = reader.readWSDL(wsdlLocation);
        for (Object s : definition.getAllServices().values()) {
            Service service = (Service) s;
            // Only the local part is compared, so matching services in any namespace are all read;
            // when none matches, nothing is cached but the pair is still marked parsed.
            if (!service.getQName().getLocalPart().equals(serviceName)) {
                continue;
            }
            for (Object p : ((Map<?, ?>) service.getPorts()).values()) {
                Port port = (Port) p;
                List<OperationModel> models = new ArrayList<OperationModel>();
                for (Object o : port.getBinding().getBindingOperations()) {
                    BindingOperation operation = (BindingOperation) o;
                    QName element = null;
                    // The first ordered part's element names the input. With no input, no parts,
                    // or a part without an element, the operation name in no namespace stands in,
                    // e.g. QName("echo") for an operation echo.
                    if (operation.getOperation().getInput() != null) {
                        for (Object part : operation.getOperation().getInput().getMessage().getOrderedParts(null)) {
                            element = ((Part) part).getElementName();
                            break;
                        }
                    }
                    models.add(new OperationModel(operation.getName(),
                            element != null ? element : new QName(operation.getName())));
                }
                WSDLOperationCache.putOperationModels(urlPattern, serviceName, port.getName(), models);
            }
        }
        // The pair is marked only after the read succeeds, so a WSDLException leaves it to be
        // tried again.
        parsed.add(urlPattern + "#" + serviceName);
    }
}

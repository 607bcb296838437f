package com.peldelia.esb.soap.wsdl.metadata;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The operations of each proxy service's WSDL ports, by proxy, service and port.
 */
public class WSDLOperationCache {

    /**
     * Static, so it is shared by every proxy in the JVM. Entries are replaced by a later put, and
     * this class never removes them.
     */
    private static final Map<String, List<OperationModel>> cache = new ConcurrentHashMap<String, List<OperationModel>>();

    private static String key(String urlPattern, String serviceName, String portName) {
        // Parts are joined with "#", so names holding "#" can meet: ("a#b","c","d") and
        // ("a","b#c","d") both give "a#b#c#d".
        return urlPattern + "#" + serviceName + "#" + portName;
    }

    public static void putOperationModels(String urlPattern, String serviceName, String portName, List<OperationModel> models) {
        cache.put(key(urlPattern, serviceName, portName), models);
    }

    /**
     * @return the operations, or null when the port is not known
     */
    public static List<OperationModel> getOperationModels(String urlPattern, String serviceName, String portName) {
        return cache.get(key(urlPattern, serviceName, portName));
    }
}

/*
 * Produces an httpEndpointConnetions file in the namespaces the endpoint config handler reads. The
 * id goes in as given, and parentId serves as both the parent and the required variable config.
 */
package com.peldelia.esb.internal.http.endpoint;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes endpoint connection config files for tests; a null setting is left out.
 */
public class EndpointConfigs {

    public static Path write(Path file, String id, String parentId, String connectionTimeOut, String timeout,
            String retryTimes, String requestEncoding, String replyEncoding) throws Exception {
        StringBuilder s = new StringBuilder("<config xmlns=\"http://www.peldelia.com/tip/compile/tip\">"
                + "<httpEndpointConnetions xmlns=\"http://www.peldelia.com/tip/compile/destmodel/config\" id=\"" + id
                + "\" parentId=\"" + parentId + "\" requiredVarConfigId=\"" + parentId + "\">");
        String[] names = { "connectionTimeOut", "timeout", "retryTimes", "requestEncoding", "replyEncoding" };
        String[] values = { connectionTimeOut, timeout, retryTimes, requestEncoding, replyEncoding };
        // Settings are written in the fixed order of names. Values are pasted as text, so ${...}
        // variables pass through.
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null) {
                s.append('<').append(names[i]).append('>').append(values[i]).append("</").append(names[i]).append('>');
            }
        }
        return Files.writeString(file, s.append("</httpEndpointConnetions></config>").toString());
    }
}

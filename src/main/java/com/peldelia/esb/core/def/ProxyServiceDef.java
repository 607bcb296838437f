/*
 * A mutable bean holding a proxy service's id, resource path, transport, parameters and inbounds
 * keyed by name, read through IProxyServiceDef. Both maps start empty and getters return the
 * stored maps themselves, so entries can be added in place; setters replace them with the map
 * given.
 */
package com.peldelia.esb.core.def;

import java.util.HashMap;
import java.util.Map;

/**
 * A proxy service definition, as a bean of a service file; the loader sets its resource path to
 * that file.
 */
public class ProxyServiceDef implements IProxyServiceDef {

    private String id;

    private String resourcePath;

    /**
     * Read through getTranpsort, the name IProxyServiceDef declares, and written through
     * setTransport.
     */
    private String transport;

    private Map<String, String> parameters = new HashMap<String, String>();

    /**
     * Maps an inbound's key to its definition; it starts empty, so a service without inbounds has
     * an empty map, not null.
     */
    private Map<String, IInboundDef> inbounds = new HashMap<String, IInboundDef>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * Returns the transport field, the same one setTransport writes.
     */
    public String getTranpsort() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public Map<String, IInboundDef> getInbounds() {
        return inbounds;
    }

    public void setInbounds(Map<String, IInboundDef> inbounds) {
        this.inbounds = inbounds;
    }
}

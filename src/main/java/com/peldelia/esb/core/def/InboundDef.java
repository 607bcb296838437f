/*
 * A mutable bean holding an inbound's id, parameter map, next service name and type, and extension
 * properties, read through IInboundDef. Both maps start empty, and each getter returns the stored
 * map itself, so callers can add entries in place. The setters replace a map outright with the one
 * given, so later changes to that map by its caller show through here.
 */
package com.peldelia.esb.core.def;

import java.util.HashMap;
import java.util.Map;

/**
 * An inbound definition, as a bean of a service file.
 */
public class InboundDef implements IInboundDef {

    private String id;

    /**
     * Starts empty, so a definition with no parameters reads as an empty map rather than null.
     */
    private Map<String, String> parameters = new HashMap<String, String>();

    private String nextService;

    private String nextServiceType;

    /**
     * Starts empty like the parameters; only a null passed to setExtProperties makes the getter
     * answer null.
     */
    private Map<String, String> extProperties = new HashMap<String, String>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public String getNextService() {
        return nextService;
    }

    public void setNextService(String nextService) {
        this.nextService = nextService;
    }

    public String getNextServiceType() {
        return nextServiceType;
    }

    public void setNextServiceType(String nextServiceType) {
        this.nextServiceType = nextServiceType;
    }

    public Map<String, String> getExtProperties() {
        return extProperties;
    }

    public void setExtProperties(Map<String, String> extProperties) {
        this.extProperties = extProperties;
    }
}

package com.peldelia.esb.model;

/**
 * A basic object with a type, a protocol and the path of the resource it was defined in; start
 * and stop do nothing here.
 */
public class BasicConcept extends BasicObject implements IBasicConcept {

    /**
     * All three fields start null and change only through their setters.
     */
    private String type;

    private String protocol;

    private String resourcePath;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public void start() {
    }

    public void stop() {
    }
}

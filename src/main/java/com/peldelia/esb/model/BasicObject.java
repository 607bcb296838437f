/*
 * Plain holder of the identity and text of a bus object, plus string properties open to any use.
 */
package com.peldelia.esb.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Id, display name, description and free-form properties of an object on the bus.
 */
public class BasicObject implements IBasicObject {

    private String id;

    private String displayName;

    private String desc;

    /**
     * The getter returns this map itself, so puts through it change the object, and
     * setExtProperties swaps in the caller's own map.
     */
    private Map<String, String> extProperties = new HashMap<String, String>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Map<String, String> getExtProperties() {
        return extProperties;
    }

    public void setExtProperties(Map<String, String> extProperties) {
        this.extProperties = extProperties;
    }
}

/*
 * Shared identity contract for definition entities: an id, display name, description and a
 * string-to-string map of extra properties, each with a getter and setter. It also defines three
 * string names for request, reply and error interceptors.
 */
package com.peldelia.esb.model;

import java.util.Map;

/**
 * 基础对象，包括获取该 Definition 实体的唯一ID，展示名称和描述信息
 * 
 * 
 */
public interface IBasicObject {
    public static final String INTERCEPTOR_REQUEST = "interceptorRequest";
    public static final String INTERCEPTOR_REPLY = "interceptorReply";
    public static final String INTERCEPTOR_ERROR = "interceptorError";

    String getId();

    String getDisplayName();

    String getDesc();

    void setId(String id);

    void setDisplayName(String displayName);

    void setDesc(String desc);

    Map<String, String> getExtProperties();

    void setExtProperties(Map<String, String> extProperties);

}

package com.peldelia.esb.model;

/**
 * 综合 ServiceDefinition/TransportEntry 类型实体，其中包括封装 type 和 协议 属性，对外暴露相应 getter/setter方法
 * 
 * 
 */
public interface IBasicConcept extends IBasicObject {

    /**
     * Type and protocol are plain strings; values are set by implementations.
     */
    void setType(String type);

    String getType();

    /**
     * 设置协议类型
     * 
     */
    void setProtocol(String protocol);

    /**
     * 获取协议类型
     * 
     */
    String getProtocol();

    String getResourcePath();

    void setResourcePath(String resourcePath);

}

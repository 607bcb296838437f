/*
 * Minimal interceptor contract: an open or closed switch, with type parameters for the message and
 * its context.
 */
package com.peldelia.esb.model;

/**
 * 拦截器定义
 * 
 * 
 */
public interface IInterceptor<MSG, CTX> {

    /**
     * 拦截器是否处于工作状态：是 / 否
     * 
     */
    boolean isOpen();

    void open();

    void close();

}

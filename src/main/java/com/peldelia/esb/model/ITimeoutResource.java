package com.peldelia.esb.model;

/**
 * 代理层本地资源，需要考虑超时时间
 * 
 * 一般用于，代理层消息需要关联计算超时等待的情况
 * 
 * 
 */
public interface ITimeoutResource {

    /**
     * 获取该资源的超时时限
     * 
     * 时间单位：毫秒
     * 
     * @return 资源超时时限
     */
    long getTimeout();

    /**
     * 获取该资源的声明起始时间
     * 
     * 时间单位：毫秒
     * 
     * @return 资源的声明起始时间
     */
    long getBeginTime();

    /**
     * 根据资源超时的处理
     * 
     */
    void handleTimeout();

}

package com.peldelia.esb.model;

/**
 * 可管理对象
 * 
 */
public interface IManageableObject {

    /**
     * 停止服务
     * 
     */
    void stop();

    /**
     * 启动服务
     * 
     */
    void start();
}

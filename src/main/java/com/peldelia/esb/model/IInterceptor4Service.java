/*
 * Interceptor with hooks that run before and after a message is handled. Each hook returns one of
 * the integer codes declared here, and only beforeHandle may throw checked exceptions.
 */
package com.peldelia.esb.model;

/**
 * 处理器Handler 父接口定义
 * 
 * 包括获取处理器类型等基本信息，执行前 / 执行后操作定义等
 * 
 * 
 */
public interface IInterceptor4Service<MSG, CTX> extends IInterceptor<MSG, CTX> {
    public final static int BLOCK = -1;// 中断整个ESB调用
    public final static int WARN_IP = 1;// 把他的ip加入到拦截队列中
    public final static int CONTINUE = 0;// 继续ESB调用

    int beforeHandle(MSG msg, CTX headers) throws Exception;

    int afterHandle(MSG msg, CTX headers);
    
}

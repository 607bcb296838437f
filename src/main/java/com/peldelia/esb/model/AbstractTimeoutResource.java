/*
 * Base class for a timeout resource that stores a continuation id, a timeout and a begin time,
 * both in milliseconds, and leaves handleTimeout to subclasses. Both longs stay zero until their
 * setters run, so set them before the resource is handed to a manager.
 */
package com.peldelia.esb.model;

public abstract class AbstractTimeoutResource implements ITimeoutResource {
    protected String continuationId;
    private long timeout;
    private long beginTime;
    public AbstractTimeoutResource(String cid) {
        continuationId = cid;
    }
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
    public void setBeginTime(long beginTime) {
        this.beginTime  = beginTime;
    }
    /**
     * 获取该资源的超时时限
     * 
     * 时间单位：毫秒
     * 
     * @return 资源超时时限
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * 获取该资源的声明起始时间
     * 
     * 时间单位：毫秒
     * 
     * @return 资源的声明起始时间
     */
    public long getBeginTime() {
        return beginTime;
    }
}

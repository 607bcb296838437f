package com.peldelia.esb.model;

import java.util.Collection;
import java.util.Set;

/**
 * 超时资源管理器，对需要计算超时时间的资源进行统一托管
 * 
 * 同时维护资源是否超时的计算等
 * 
 * 
 */
public interface ITimeoutResourceManager<ID> {

    /**
     * 获取目前资源管理器内所有资源的唯一标识
     * 
     * @return 资源管理器中所有资源的唯一标识
     */
    Set<ID> getResourceIdSet();

    /**
     * 根据资源的唯一标识，获取该资源
     * 
     * @param id 资源的唯一标识
     * @return 该资源的实际实体
     */
    ITimeoutResource getResourceById(ID id);

    /**
     * 获取本地资源管理器持有的所有本地资源
     * 
     * @return 所有本地资源集合
     */
    Collection<ITimeoutResource> getResourceCollection();

    /**
     * 管理器中添加资源
     * 
     * @param id 待添加的资源唯一标识
     * @param rs 待添加资源的实体
     */
    void addResource(ID id, ITimeoutResource rs);

    /**
     * 清空资源管理器
     * 
     */
    void clearAllResource();

    /**
     * 资源管理器中根据唯一标识删除指定资源
     * 
     * @param id 待删除的资源唯一标识
     */
    void removeResource(ID id);

    /**
     * 启动定时器
     * 
     */
    void startChecking(long interval, long maxTimeout);

    /**
     * 停止定时器
     * 
     */
    void stopChecking();

}

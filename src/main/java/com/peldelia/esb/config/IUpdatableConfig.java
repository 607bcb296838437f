package com.peldelia.esb.config;

/**
 * 
 * <p>
 * 支持更新操作的接口
 * </p>.
 */
public interface IUpdatableConfig {

    /**
     * 
     * <p>
     * 获得对象ID
     * </p>.
     *
     * @return id
     */
    String getId();

    /**
     * 
     * <p>
     * 添加监听器
     * </p>.
     *
     * @param listener 监听器
     */
    void addListener(IConfigListener listener);

    /**
     * 
     * <p>
     * 删除监听器
     * </p>.
     *
     * @param listener
     */
    void removeListener(IConfigListener listener);

    /**
     * 
     * <p>
     * 更新对象，当对象更新后，会自动触发其监听器
     * </p>.
     *
     */
    void update();
}

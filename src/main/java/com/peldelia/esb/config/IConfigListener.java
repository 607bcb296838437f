package com.peldelia.esb.config;

/**
 * 
 * <p>
 * 配置监听器接口
 * </p>.
 */
public interface IConfigListener {

    /**
     * 
     * <p>
     * 当监听的对象有更新时，会触发此方法，
     * 此方法会在监听对象更新后进行触发，故在此方法内可以操作最新数据
     * </p>.
     *
     * @param config 更新的对象
     */
    void onChange(IUpdatableConfig config);
}

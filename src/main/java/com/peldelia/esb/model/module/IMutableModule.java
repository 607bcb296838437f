package com.peldelia.esb.model.module;

/**
 * 可修改模块接口.
 */
public interface IMutableModule extends IModule {

    /**
     * 设置模块url.
     * 
     * @param url
     *            模块url
     */
    public void setUrl(String url);

    /**
     * 设置模块状态.
     * 
     * @param state
     *            模块状态
     */
    public void setState(ModuleState state);

    /**
     * 设置类型.
     * 
     * @param type
     *            类型
     */
    @Override
    public void setType(String type);

    /**
     * 设置id.
     * 
     * @param id
     *            id
     */
    @Override
    public void setId(String id);

    /**
     * 设置类加载器.
     * 
     * @param classLoader
     *            类加载器
     */
    public void setClassLoader(ClassLoader classLoader);

}

package com.peldelia.esb.model.module;

/**
 * 资源加载管理接口.
 */
public interface IResourceLoaderManager {

    /**
     * 得到业务模块加载器.
     * 
     * @return 加载器
     */
    public IBizModuleResourceLoader getBizModuleLoader();

    /**
     * 得到公共模块加载器.
     * 
     * @return 加载器
     */
    public ICommonModuleResourceLoader getCommonModuleLoader();
}

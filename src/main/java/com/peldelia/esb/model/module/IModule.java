package com.peldelia.esb.model.module;

import com.peldelia.esb.model.IBasicConcept;
import com.peldelia.esb.model.IManageableObject;

import java.util.List;

/**
 * 模块接口.
 */
public interface IModule extends IBasicConcept, IManageableObject {

    /**
     * 得到模块url.
     * 
     * @return 模块url
     */
    public String getUrl();

    /**
     * 得到模块状态.
     * 
     * @return 模块状态
     */
    public ModuleState getState();

    /**
     * 得到id.
     * 
     * @return id
     */
    @Override
    public String getId();

    /**
     * 得到类型.
     * 
     * @return 类型
     */
    @Override
    public String getType();

    /**
     * 得到类加载器.
     * 
     * @return 类加载器
     */
    public ClassLoader getClassLoader();

    /**
     * 加载模块.
     * 
     * @param moduleResources
     *            资源文件
     */
    public void load(List<String> moduleResources);

    /**
     * 更新模块.
     * 
     * @param moduleResources
     *            资源文件
     */
    public void update(List<String> moduleResources);

    /**
     * 刷新模块.
     * 
     * @param moduleResources
     *            资源文件
     */
    public void refresh(List<String> moduleResources);

}

package com.peldelia.esb.model.module;

import java.util.List;
import java.util.Map;

/**
 * 模块管理.
 */
public interface IModuleManager {

    /**
     * 添加模块.
     * 
     * @param module
     *            模块
     */
    public void addModule(IModule module);

    /**
     * 得到模块.
     * 
     * @param moduleId
     *            模块ID
     * @return 模块
     */
    public IModule getModule(String moduleId);

    /**
     * 得到全部模块集合.
     * 
     * @return 模块集合
     */
    public Map<String, IModule> getAllModules();

    /**
     * 销毁模块.
     * 
     * @param moduleId
     *            模块ID
     * @return true 表示销毁成功，false 表示销毁失败
     */
    public boolean destroyModule(String moduleId);

    /**
     * 销毁全部模块.
     */
    public void destroyAllModules();

    /**
     * 停止全部模块.
     */
    public void stopAllModules();

    /**
     * 添加变化监听器.
     * 
     * @param listener
     *            监听器
     */
    public void addModuleChangeListener(IModuleChangeListener listener);

    /**
     * 移除变化监听器.
     * 
     * @param listener
     *            监听器
     */
    public void removeModuleChangeListener(IModuleChangeListener listener);

    /**
     * 加载模块.
     * 
     * @param moduleId
     *            模块ID
     * @param moduleType
     *            模块类型
     * @param moduleUrl
     *            模块url
     * @param moduleResources
     *            模块资源文件
     * @return true 表示成功
     */
    public boolean loadModule(String moduleId, String moduleType, String moduleUrl, List<String> moduleResources);

    /**
     * 更新模块.
     * 
     * @param moduleId
     *            模块ID
     * @param moduleResources
     *            模块资源文件
     * @return true 表示成功
     */
    public boolean updateModule(String moduleId, List<String> moduleResources);

    /**
     * 刷新模块.
     * 
     * @param moduleId
     *            模块ID
     * @param moduleResources
     *            模块资源文件
     * @return true 表示成功
     */
    public boolean refreshModule(String moduleId, List<String> moduleResources);

    /**
     * 重新加载模块
	 *
     * @param moduleId
     *            模块ID
     * @param moduleType
     *            模块类型
     * @return true 表示成功
     */
    public boolean reloadModule(String moduleId, String moduleType);
}

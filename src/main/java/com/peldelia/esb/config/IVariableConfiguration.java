package com.peldelia.esb.config;

import com.peldelia.components.variable.IVariableConfig;
import com.peldelia.components.variable.VariableException;

/**
 * 
 * <p>
 * 描述：全局变量管理
 * </p>.
 */
public interface IVariableConfiguration extends IUpdatableConfig {

    /**
     * 
     * <p>
     * 描述：更新本地环境变量
     * </p>.
     *
     * @throws VariableException
     */
    public void updateLocalVariable() throws VariableException;

    /**
     * 
     * <p>
     * 描述：更新全局变量
     * </p>.
     *
     * @throws VariableException
     */
    public void updateGlobalVariable() throws VariableException;

    /**
     * 
     * <p>
     * 描述：设置全局环境变量配置
     * </p>.
     *
     * @param globalVariableConfig
     */
    public void setGlobalVariableConfig(IVariableConfig globalVariableConfig);

    /**
     * 
     * <p>
     * 描述：设置本地环境变量
     * </p>.
     *
     * @param config
     */
    public void setLocalVariableConfig(IVariableConfig config);

    /**
     * 
     * <p>
     * 描述：同时设置本地环境变量和全局环境变量，注意，只有此次才回触发对应的事件
     * </p>.
     *
     * @param localVarConfig 本地环境变量
     * @param globalVarConfig 全局环境变量
     */
    public void setLocalAndGlobalVariableConfig(IVariableConfig localVarConfig,
            IVariableConfig globalVarConfig);
    
    /**
     * The argument is the plain variable name, with the marker already removed by the support
     * config.
     */
    public Object getVariableValue(String config);

    public Integer getIntVarValue(String config);

    public Boolean getBoolVarValue(String config);
    
    /**
     * Clears only the global part; the local variable config is kept.
     */
    public void cleanGlobalVariableConfig();

    public String getStrVarValue(String config);
    
    public IVariableConfig getLocalVariableConfig();
    
    public IVariableConfig getGlobalVariableConfig();
}

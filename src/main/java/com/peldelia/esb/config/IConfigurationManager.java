/*
 * Declares a registry that pairs each variable configuration with the configurations that read
 * variables from it, keyed by id, with lookups by id or uri and removal by module.
 */
package com.peldelia.esb.config;

import java.util.List;
import java.util.Map;

public interface IConfigurationManager {

  public void registerConfig(String moduleId, String uri, ISupportVarConfig supportConfig);

  public void unregisterSupportVarConfig(String moduleId, String supportVarConfigId);

  public void unregisterSupportVarConfigByModuleId(String moduleId);

  /**
   * Overload for the variable configuration itself; because both registerConfig forms differ only
   * in the third parameter's type, passing a literal null there is ambiguous at compile time.
   */
  public void registerConfig(String moduleId, String uri, IVariableConfiguration globalVarConfig);

  public void unregisterVarConfig(String moduleId, String varConfigId);

  public ISupportVarConfig getSupportVarConfigByUri(String uri);

  public ISupportVarConfig getSupportVarConfigById(String id);

  public IVariableConfiguration getVariableConfigByUri(String uri);

  public IVariableConfiguration getVariableConfigById(String id);
  /**  
   * <p>描述： 获得全局变量配置Id</p>
   * @return
   */
  public List<String> getAllConfigIds();
  /** 
   * <p>描述：　获得所有全局变量配置文件</p>
   * @return
   */
  public Map<String, IVariableConfiguration> getAllVariableConfiguration();
}

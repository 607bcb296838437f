package com.peldelia.esb.model.module;

import java.util.List;

/**
 * 公共模块零时的IMutableCommonModule资源加载器接口.
 */
public interface ICommonModuleResourceLoader {

	/**
	 * 加载模块.
	 * 
	 * @param commonModule
	 *            可修改公共模块
	 * @param commonModulResources
	 *            公共模块资源
	 * @throws Throwable
	 *             异常
	 */
	public void loadModuleResource(IMutableCommonModule commonModule, List<String> commonModulResources)
			throws Throwable;

}

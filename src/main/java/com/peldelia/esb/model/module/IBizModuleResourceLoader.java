package com.peldelia.esb.model.module;

import java.util.List;

/**
 * 业务模块零时的IMutableBusinessModule资源加载器接口.
 */
public interface IBizModuleResourceLoader {

	/**
	 * 加载模块.
	 * 
	 * @param module
	 *            可修改商务模块
	 * @param bizModulResources
	 *            业务模块资源
	 * @throws Throwable
	 *             异常
	 */
	public void loadModuleResouce(IMutableBusinessModule module, List<String> bizModulResources) throws Throwable;
}

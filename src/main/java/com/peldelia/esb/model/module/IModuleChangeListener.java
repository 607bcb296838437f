package com.peldelia.esb.model.module;

/**
 * 模块变化监听者接口.
 */
public interface IModuleChangeListener {
	/**
	 * 当模块变化时发生的事件处理.
	 * 
	 * @param event
	 *            模块变化事件
	 */
	public void onChanged(ModuleChangeEvent event);
}

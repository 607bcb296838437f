package com.peldelia.esb.model.exception;

/**
 * 可变的异常通道
 * 
 */
public interface IMutableExceptionChannel extends IExceptionChannel {

	/**
	 * 代理异常通道的所在的异常服务
	 * 
	 * @param service
	 */
	void setExceptionService(IExceptionService service);

}

package com.peldelia.esb.model.exception;

import com.peldelia.esb.model.module.IBusinessModule;

/**
 * Write side of an exception service, used while wiring a business module before it is read.
 */
public interface IMutableExceptionService extends IExceptionService {

	/**
	 * 设置异常服务所在的业务模块
	 * 
	 * @param module
	 */
	void setModule(IBusinessModule module);

	/**
	 * 设置实现异常服务的 消息端点 id
	 * 
	 * @param endpointId
	 */
	void setEndpointId(String endpointId);

	/**
	 * 设置默认代理异常通道
	 * 
	 * @param channel
	 */
	void setDefaultChannel(IExceptionChannel channel);

}

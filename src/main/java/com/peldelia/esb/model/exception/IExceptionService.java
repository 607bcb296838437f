package com.peldelia.esb.model.exception;

import com.peldelia.esb.model.IBasicConcept;
import com.peldelia.esb.model.IManageableObject;
import com.peldelia.esb.model.module.IBusinessModule;

/**
 * 代理异常服务 一个 Module 有一个异常Service。 一个异常Service 含有具有相同注入内容的异常通道
 * 
 * 
 */
public interface IExceptionService extends IManageableObject, IBasicConcept {

	/**
	 * 实现异常服务的 消息端点 id
	 * 
	 * @return
	 */
	String getEndpointId();

	/**
	 * 异常服务所在的业务模块
	 * 
	 * @return
	 */
	IBusinessModule getModule();

	/**
	 * 获取默认代理异常通道
	 * 
	 * @return
	 */
	IExceptionChannel getDefaultChannel();

}

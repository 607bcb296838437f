package com.peldelia.esb.model.inbound;

import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.model.IBasicObject;
import com.peldelia.esb.model.IManageableObject;
import com.peldelia.esb.model.module.biz.IProxyService;

import org.springframework.messaging.MessageChannel;

/**
 * 代理服务的入站服务
 * 
 * 
 */
public interface IInbound extends IBasicObject, IManageableObject {

	/**
	 * 获取流出异常消息通道
	 * 
	 * @return
	 */
	MessageChannel getOutgoingErrorChannel();

	/**
	 * 获取流出返回消息通道
	 * 
	 * @return
	 */
	MessageChannel getOutgoingReplyChannel();

	/**
	 * 获取流出请求消息通道
	 * 
	 * @return
	 */
	MessageChannel getOutgoingRequestChannel();

	/**
	 * 获取进入请求消息通道
	 * 
	 * @return
	 */
	MessageChannel getIncomingRequestChannel();

	/**
	 * 获取进入返回消息通道
	 * 
	 * @return
	 */
	MessageChannel getIncomingReplyChannel();

	/**
	 * 获取进入异常消息通道
	 * 
	 * @return
	 */
	MessageChannel getIncomingErrorChannel();

	/**
	 * 此inbound是否为第一级的inbound 如果是第一级的，在call back时会有callback
	 * 
	 * @return
	 */
	boolean isGateway();

	/**
	 * 获取代理服务
	 * 
	 * @return
	 */
	IProxyService getProxyService();
	
	/**
	 * 获取代理服务下级服务id
	 * @return
	 */
	String getNextService();
	
	/**
	 * 获取代理服务下级服务类型
	 * @return
	 */
	String getNextServiceType();
	
	/**
	 * 获取消息打包类的类名
	 * @return
	 */
	String getMessagePackerClassName();

	/**
	 * 网关入站接收传输层的请求，应答交给 callback
	 * 
	 * @param in 传输层上下文
	 * @param callback 应答回调
	 */
	void call(Object in, ICallback callback);
}

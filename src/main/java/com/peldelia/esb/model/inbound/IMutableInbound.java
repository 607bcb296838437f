package com.peldelia.esb.model.inbound;

import com.peldelia.esb.model.IInterceptorChainManager;
import com.peldelia.esb.model.module.biz.IProxyService;

import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;

/**
 * 可变的入站服务
 * 
 * 
 */
public interface IMutableInbound extends IInbound {

	/**
	 * 设置代理服务
	 * 
	 * @param proxyService
	 */
	void setProxyService(IProxyService proxyService);

	/**
	 * 设置此inbound是否为网关服务
	 * 
	 * @param isGateway
	 */
	void setGateway(boolean isGateway);

	/**
	 * 设置进入异常消息通道
	 * 
	 * @param channel
	 */
	void setIncomingErrorChannel(MessageChannel channel);

	/**
	 * 设置进入返回消息通道
	 * 
	 * @param channel
	 */
	void setIncomingReplyChannel(MessageChannel channel);

	/**
	 * 设置进入请求消息通道
	 * 
	 * @param channel
	 */
	void setIncomingRequestChannel(MessageChannel channel);

	/**
	 * 设置流出异常消息通道
	 * 
	 * @param channel
	 */
	void setOutgoingErrorChannel(MessageChannel channel);

	/**
	 * 设置流出返回消息通道
	 * 
	 * @param channel
	 */
	void setOutgoingReplyChannel(MessageChannel channel);

	/**
	 * 设置流出请求消息通道
	 * 
	 * @param channel
	 */
	void setOutgoingRequestChannel(MessageChannel channel);

	/**
	 * 获得消息拦截器管理器
	 * 
	 * @return
	 */
	IInterceptorChainManager<Message<?>, IInbound> getInterceptorChainManager();
	
	/**
	 * 设置代理服务下级服务
	 * @param nextService
	 */
	void setNextService(String nextService);
	
	/**
	 * 设置代理服务下级服务类型
	 * @param nextServiceType
	 */
	void setNextServiceType(String nextServiceType);
	
	/**
	 * 设置打包类类名
	 * @param msgPackerClassName
	 */
	void setMessagePackerClassName(String msgPackerClassName);
	
}

package com.peldelia.esb.model.mediation;

import com.peldelia.esb.model.module.IBusinessModule;

import org.springframework.messaging.MessageChannel;

/**
 * 可修改中介服务接口.
 */
public interface IMutableMediation extends IMediationService {

	/**
	 * 设置入站故障消息通道.
	 * 
	 * @param incomingErrorChannel
	 *            消息通道
	 */
	public void setIncomingErrorChannel(MessageChannel incomingErrorChannel);

	/**
	 * 设置入站回复消息通道.
	 * 
	 * @param incomingReplyChannel
	 *            消息通道
	 */
	public void setIncomingReplyChannel(MessageChannel incomingReplyChannel);

	/**
	 * 设置入站请求消息通道.
	 * 
	 * @param incomingRequestChannel
	 *            消息通道
	 */
	public void setIncomingRequestChannel(MessageChannel incomingRequestChannel);

	/**
	 * 设置出站故障消息通道.
	 * 
	 * @param outgoingErrorChannel
	 *            消息通道
	 */
	public void setOutgoingErrorChannel(MessageChannel outgoingErrorChannel);

	/**
	 * 设置出站回复消息通道.
	 * 
	 * @param outgoingReplyChannel
	 *            消息通道
	 */
	public void setOutgoingReplyChannel(MessageChannel outgoingReplyChannel);

	/**
	 * 设置出站请求消息通道.
	 * 
	 * @param outgoingRequestChannel
	 *            消息通道
	 */
	public void setOutgoingRequestChannel(MessageChannel outgoingRequestChannel);

	/**
	 * 设置模块.
	 * 
	 * @param module
	 *            模块对象
	 */
	public void setModule(IBusinessModule module);

	/**
	 * 设置中介服务唯一名称.
	 * 
	 * @param meidaQName
	 *            唯一名称
	 */
	public void setMediaQName(String meidaQName);

}

package com.peldelia.esb.model.mediation;

import com.peldelia.esb.model.IBasicConcept;
import com.peldelia.esb.model.IManageableObject;
import com.peldelia.esb.model.module.IBusinessModule;

import org.springframework.messaging.MessageChannel;

/**
 * 中介服务对象接口.
 */
public interface IMediationService extends IBasicConcept, IManageableObject {

	/**
	 * 得到入站请求消息通道.
	 * 
	 * @return 消息通道
	 */
	public MessageChannel getIncomingRequestChannel();

	/**
	 * 得到出站回复消息通道.
	 * 
	 * @return 消息通道
	 */
	public MessageChannel getOutgoingReplyChannel();

	/**
	 * 得到出站故障消息通道.
	 * 
	 * @return 消息通道
	 */
	public MessageChannel getOutgoingErrorChannel();

	/**
	 * 得到出站请求消息通道.
	 * 
	 * @return 消息通道
	 */
	public MessageChannel getOutgoingRequestChannel();

	/**
	 * 得到入站回复消息通道.
	 * 
	 * @return 消息通道
	 */
	public MessageChannel getIncomingReplyChannel();

	/**
	 * 得到入站故障消息通道.
	 * 
	 * @return 消息通道
	 */
	public MessageChannel getIncomingErrorChannel();

	/**
	 * 得到模块.
	 * 
	 * @return 模块对象
	 */
	public IBusinessModule getModule();

	/**
	 * 得到中介服务唯一名称.
	 * 
	 * @return 唯一名称
	 */
	public String getMediaQName();

}

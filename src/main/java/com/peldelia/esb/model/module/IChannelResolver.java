package com.peldelia.esb.model.module;

import org.springframework.messaging.MessageChannel;

/**
 * 通道处理接口.
 */
public interface IChannelResolver {
	/**
	 * 根据id得到通道对象.
	 * 
	 * @param id
	 *            通道ID
	 * @return 通道对象
	 */
	public MessageChannel resolve(String id);
}

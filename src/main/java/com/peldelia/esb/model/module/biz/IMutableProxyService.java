package com.peldelia.esb.model.module.biz;

import com.peldelia.esb.model.inbound.IInbound;
import com.peldelia.esb.model.module.IBusinessModule;

import java.util.Map;

/**
 * 可修改代理服务接口.
 */
public interface IMutableProxyService extends IProxyService {

	/**
	 * 设置模块.
	 * 
	 * @param module
	 *            模块对象
	 */
	public void setModule(IBusinessModule module);

	/**
	 * 添加入站集合.
	 * 
	 * @param inbounds
	 *            入站集合
	 */
	public void addInbounds(Map<String, IInbound> inbounds);

	/**
	 * 设置传输器ID.
	 * 
	 * @param transportId
	 *            传输器ID
	 */
	public void setTransport(String transportId);

	/**
	 * 添加入站.
	 * 
	 * @param inbound
	 *            入站对象
	 */
	public void addInbound(IInbound inbound);

}

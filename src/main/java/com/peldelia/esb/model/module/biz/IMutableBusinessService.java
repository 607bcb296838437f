package com.peldelia.esb.model.module.biz;

import com.peldelia.esb.model.module.IBusinessModule;
import com.peldelia.esb.model.outbound.IOutbound;

import java.util.Map;

/**
 * 可修改商务服务接口.
 */
public interface IMutableBusinessService extends IBusinessService {

	/**
	 * 设置模块.
	 * 
	 * @param module
	 *            模块
	 */
	public void setModule(IBusinessModule module);

	/**
	 * 设置端点ID.
	 * 
	 * @param endpointId
	 *            端点ID
	 */
	public void setEndpointId(String endpointId);

	/**
	 * 添加出站集合.
	 * 
	 * @param outbounds
	 *            出站集合
	 */
	public void addOutbounds(Map<String, IOutbound> outbounds);

	/**
	 * 添加出站.
	 * 
	 * @param outbound
	 *            出站
	 */
	public void addOutbound(IOutbound outbound);

}

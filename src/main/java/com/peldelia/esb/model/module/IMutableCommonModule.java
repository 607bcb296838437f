package com.peldelia.esb.model.module;

import com.peldelia.esb.model.endpoint.IEndpoint;
import com.peldelia.esb.model.transport.ITransport;

import java.util.Map;

/**
 * 可修改公共模块接口.
 */
public interface IMutableCommonModule extends ICommonModule {

	/**
	 * 添加传输.
	 * 
	 * @param transport
	 *            传输对象
	 */
	public void addTransport(ITransport transport);

	/**
	 * 添加传输集合.
	 * 
	 * @param transports
	 *            传输集合
	 */
	public void addTransports(Map<String, ITransport> transports);

	/**
	 * 添加端点
	 * 
	 * @param endpoint
	 *            端点对象
	 */
	public void addEndpoint(IEndpoint endpoint);

	/**
	 * 添加端点集合.
	 * 
	 * @param endpoints
	 *            端点集合
	 */
	public void addEndpoints(Map<String, IEndpoint> endpoints);

}

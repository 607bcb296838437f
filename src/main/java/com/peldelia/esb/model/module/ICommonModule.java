package com.peldelia.esb.model.module;

import com.peldelia.esb.model.endpoint.IEndpoint;
import com.peldelia.esb.model.transport.ITransport;

import java.util.Map;

/**
 * 公共模块接口.
 */
public interface ICommonModule extends IMutableModule {

	/**
	 * 得到传输集合.
	 * 
	 * @return 传输集合
	 */
	public Map<String, ITransport> getTransports();

	/**
	 * 根据传输ID得到传输对象.
	 * 
	 * @param id
	 *            传输ID
	 * @return 传输对象
	 */
	public ITransport getTransport(String id);

	/**
	 * 得到端点集合.
	 * 
	 * @return 端点集合
	 */
	public Map<String, IEndpoint> getEndpoints();

	/*
	 * 根据端点ID得到端点对象.
	 * 
	 * @param id 端点ID 
	 * @return 端点对象
	 */
	public IEndpoint getEndpoint(String id);
}

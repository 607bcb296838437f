package com.peldelia.esb.model.module.biz;

import com.peldelia.esb.model.IBasicConcept;
import com.peldelia.esb.model.IManageableObject;
import com.peldelia.esb.model.module.IBusinessModule;
import com.peldelia.esb.model.outbound.IOutbound;

import java.util.Map;

/**
 * 商务服务接口.
 */
public interface IBusinessService extends IManageableObject, IBasicConcept {

	/**
	 * 得到端点ID.
	 * 
	 * @return 端点ID
	 */
	public String getEndpointId();

	/**
	 * 得到出站集合.
	 * 
	 * @return 出站集合
	 */
	public Map<String, IOutbound> getOutbounds();

	/**
	 * 根据出站ID得到出站对象.
	 * 
	 * @param outboundId
	 *            出站ID
	 * @return 出站对象
	 */
	public IOutbound getOutbound(String outboundId);

	/**
	 * 得到模块.
	 * 
	 * @return 模块对象
	 */
	public IBusinessModule getModule();

}

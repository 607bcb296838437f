package com.peldelia.esb.model.module;

import com.peldelia.esb.model.exception.IExceptionService;
import com.peldelia.esb.model.mediation.IMediationService;
import com.peldelia.esb.model.module.biz.IBusinessService;
import com.peldelia.esb.model.module.biz.IProxyService;

import java.util.Map;

/**
 * 业务模块接口.
 */
public interface IBusinessModule extends IMutableModule {

	/**
	 * 得到代理服务集合.
	 * 
	 * @return 代理服务集合
	 */
	public Map<String, IProxyService> getProxyServices();

	/**
	 * 根据代理服务ID得到代理服务对象.
	 * 
	 * @param id
	 *            代理服务ID
	 * @return 代理服务对象
	 */
	public IProxyService getProxyService(String id);

	/**
	 * 得到商务服务集合.
	 * 
	 * @return 商务服务集合
	 */
	public Map<String, IBusinessService> getBusinessServices();

	/**
	 * 根据商务服务ID得到商务服务对象.
	 * 
	 * @param id
	 *            商务服务ID
	 * @return 商务服务对象
	 */
	public IBusinessService getBusinessService(String id);

	/**
	 * 根据中介服务ID得到中介服务对象.
	 * 
	 * @param id
	 *            中介服务ID
	 * @return 中介服务对象
	 */
	public IMediationService getMediationService(String id);

	/**
	 * 得到中介服务集合.
	 * 
	 * @return 中介服务集合
	 */
	public Map<String, IMediationService> getMediationServices();

	/**
	 * 根据异常服务ID得到异常服务对象.
	 * 
	 * @param id
	 *            异常服务ID
	 * @return 异常服务对象
	 */
	public IExceptionService getExceptionService(String id);

	/**
	 * 得到异常服务集合.
	 * 
	 * @return 异常服务集合
	 */
	public Map<String, IExceptionService> getExceptionServices();

}

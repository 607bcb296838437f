package com.peldelia.esb.model.module;

import com.peldelia.esb.model.exception.IExceptionService;
import com.peldelia.esb.model.mediation.IMediationService;
import com.peldelia.esb.model.module.biz.IBusinessService;
import com.peldelia.esb.model.module.biz.IProxyService;

import java.util.Map;

/**
 * 可修改业务模块接口.
 */
public interface IMutableBusinessModule extends IBusinessModule {

    /**
     * 添加代理服务对象.
     * 
     * @param service
     *            代理服务对象
     */
    public void addProxyService(IProxyService service);

    /**
     * 添加代理服务集合.
     * 
     * @param services
     *            代理服务集合
     */
    public void addProxyServices(Map<String, IProxyService> services);

    /**
     * 添加商务服务对象.
     * 
     * @param service
     *            商务服务对象
     */
    public void addBusinessService(IBusinessService service);

    /**
     * 添加商务服务集合.
     * 
     * @param services
     *            商务服务集合
     */
    public void addBusinessServices(Map<String, IBusinessService> services);

    /**
     * 添加中介服务对象.
     * 
     * @param service
     *            中介服务对象
     */
    public void addMediationService(IMediationService service);

    /**
     * 添加中介服务集合.
     * 
     * @param services
     *            中介服务集合
     */
    public void addMediationServices(Map<String, IMediationService> services);

    /**
     * 添加异常服务集合.
     * 
     * @param services
     *            异常服务集合
     */
    public void addExceptionServices(Map<String, IExceptionService> services);

    /**
     * 添加异常服务对象.
     * 
     * @param service
     *            异常服务对象
     */
    public void addExceptionService(IExceptionService service);

}

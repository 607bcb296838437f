package com.peldelia.esb.model.module.biz;

import com.peldelia.esb.model.IBasicConcept;
import com.peldelia.esb.model.IManageableObject;
import com.peldelia.esb.model.IMessageReceiver;
import com.peldelia.esb.model.inbound.IInbound;
import com.peldelia.esb.model.module.IBusinessModule;

import java.util.Map;

/**
 * 代理服务接口.
 */
public interface IProxyService extends IManageableObject, IBasicConcept {

    /**
     * 得到入站集合.
     * 
     * @return 入站集合
     */
    public Map<String, IInbound> getInbounds();

    /**
     * 得到传输器ID.
     * 
     * @return 传输器ID
     */
    public String getTransportId();

    /**
     * 根据入站ID得到入站对象.
     * 
     * @param inboundId
     *            入站ID
     * @return 入站对象
     */
    public IInbound getInbound(String inboundId);

    /**
     * 得到模块.
     * 
     * @return 模块对象
     */
    public IBusinessModule getModule();

    /**
     * 得到消息接收器.
     * 
     * @return 消息接收器集合
     */
    public Map<String, IMessageReceiver> getMessageReceivers();

}

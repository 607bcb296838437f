package com.peldelia.esb.model.module.biz.impl;

import com.peldelia.esb.model.BasicConcept;
import com.peldelia.esb.model.IMessageReceiver;
import com.peldelia.esb.model.inbound.IInbound;
import com.peldelia.esb.model.module.IBusinessModule;
import com.peldelia.esb.model.module.biz.IMutableProxyService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 代理服务定义类.
 */
public abstract class AbstractProxyService extends BasicConcept implements IMutableProxyService {

  /**
   * Holds a transport id, not a transport object.
   */
  private String transport;

  /**
   * ConcurrentHashMap rejects null keys and values, so an inbound with a null id throws.
   */
  private Map<String, IInbound> inbounds = new ConcurrentHashMap<String, IInbound>();

  private IBusinessModule module;

  /**
   * Receivers are only added through addReceiver by subclasses; getMessageReceivers returns this
   * live map.
   */
  private Map<String, IMessageReceiver> receivers = new ConcurrentHashMap<String, IMessageReceiver>();

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IProxyService#getTransportId()
   */
  @Override
  public String getTransportId() {
    return transport;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IMutableProxyService#setTransport(java.lang.String)
   */
  @Override
  public void setTransport(String transport) {
    this.transport = transport;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IProxyService#getInbounds()
   */
  @Override
  public Map<String, IInbound> getInbounds() {
    return inbounds;
  }

  /**
   * 设置入站集合.
   * 
   * @param inbounds 入站集合
   */
  public void setInbounds(Map<String, IInbound> inbounds) {
    // Replaces the concurrent map with the caller's map, so the thread safety and null rejection
    // of the default map may no longer hold.
    this.inbounds = inbounds;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IProxyService#getInbound(java.lang.String)
   */
  @Override
  public IInbound getInbound(String id) {
    return inbounds.get(id);
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IProxyService#getModule()
   */
  @Override
  public IBusinessModule getModule() {
    return module;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IMutableProxyService#setModule(com.peldelia.esb.model.module.IBusinessModule)
   */
  @Override
  public void setModule(IBusinessModule module) {
    this.module = module;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IMutableProxyService#addInbound(com.peldelia.esb.model.inbound.IInbound)
   */
  @Override
  public void addInbound(IInbound inbound) {
    // An inbound with an existing id replaces the earlier one.
    this.getInbounds().put(inbound.getId(), inbound);
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IMutableProxyService#addInbounds(java.util.Map)
   */
  @Override
  public void addInbounds(Map<String, IInbound> inbounds) {
    // Merges into the current map, as AbstractBusinessService.addOutbounds does.
    this.getInbounds().putAll(inbounds);
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IProxyService#getMessageReceivers()
   */
  @Override
  public Map<String, IMessageReceiver> getMessageReceivers() {
    return this.receivers;
  }

  /**
   * 添加接收器.
   * 
   * @param id 接收器Id
   * @param reciever 接收器
   */
  protected void addReceiver(String id, IMessageReceiver reciever) {
    // Same id replaces the earlier receiver; a null id or receiver throws.
    this.receivers.put(id, reciever);
  }
}

package com.peldelia.esb.model.module.biz.impl;

import com.peldelia.esb.model.BasicConcept;
import com.peldelia.esb.model.module.IBusinessModule;
import com.peldelia.esb.model.module.biz.IMutableBusinessService;
import com.peldelia.esb.model.outbound.IOutbound;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务对象扩展类.
 */
public abstract class AbstractBusinessService extends BasicConcept implements IMutableBusinessService {

  /**
   * Holds an endpoint id, not an endpoint object.
   */
  private String endpoint;

  /**
   * Plain HashMap; concurrent writes need outside locking.
   */
  private Map<String, IOutbound> outbounds = new HashMap<String, IOutbound>();

  private IBusinessModule module;

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IBusinessService#getEndpointId()
   */
  @Override
  public String getEndpointId() {
    return endpoint;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IMutableBusinessService#setEndpointId(java.lang.String)
   */
  @Override
  public void setEndpointId(String endpoints) {
    this.endpoint = endpoints;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IBusinessService#getOutbounds()
   */
  @Override
  public Map<String, IOutbound> getOutbounds() {
    return outbounds;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IMutableBusinessService#addOutbounds(java.util.Map)
   */
  @Override
  public void addOutbounds(Map<String, IOutbound> outbounds) {
    // Merges into the current map; an outbound under a key already held replaces the old one.
    this.outbounds.putAll(outbounds);
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IMutableBusinessService#addOutbound(com.peldelia.esb.model.outbound.IOutbound)
   */
  @Override
  public void addOutbound(IOutbound outbound) {
    // Keyed by the outbound's id; an outbound with the same id replaces the old one, and a null
    // outbound throws.
    outbounds.put(outbound.getId(), outbound);
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IBusinessService#getOutbound(java.lang.String)
   */
  @Override
  public IOutbound getOutbound(String id) {
    return outbounds.get(id);
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.BasicConcept#start()
   */
  @Override
  public void start() {
    for (IOutbound outbound : outbounds.values()) {
      outbound.start();
    }
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.BasicConcept#stop()
   */
  @Override
  public void stop() {
    for (IOutbound outbound : outbounds.values()) {
      outbound.stop();
    }
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IBusinessService#getModule()
   */
  @Override
  public IBusinessModule getModule() {
    return this.module;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.module.biz.IMutableBusinessService#setModule(com.peldelia.esb.model.module.IBusinessModule)
   */
  @Override
  public void setModule(IBusinessModule module) {
    this.module = module;
  }

  /**
   * 设置出站集合.
   * 
   * @param outbounds 出站集合
   */
  public void setOutbounds(Map<String, IOutbound> outbounds) {
    // Unlike addOutbounds, the passed map replaces the current one.
    this.outbounds = outbounds;
  }

}

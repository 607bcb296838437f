/*
 * Holds the state shared by mediation services: six Spring message channels, the owning business
 * module and a qualified name, each exposed through a plain getter and setter pair. The channels
 * split into incoming and outgoing sides for request, reply and error traffic, matching the pairs
 * declared by IMediationService and IMutableMediation. Nothing here sends or receives messages, or
 * links one channel to another. Until a setter runs, its getter returns null.
 */
package com.peldelia.esb.model.module.biz.impl;

import com.peldelia.esb.model.BasicConcept;
import com.peldelia.esb.model.mediation.IMutableMediation;
import com.peldelia.esb.model.module.IBusinessModule;

import org.springframework.messaging.MessageChannel;

/**
 * 中介服务扩展类.
 */
public abstract class AbstractMediationService extends BasicConcept implements IMutableMediation {

  /**
   * None of the six channel fields has a default, so each getter returns null until its matching
   * setter has run. No setter checks for null, so passing null clears that channel.
   */
  private MessageChannel outgoingRequestChannel;

  private MessageChannel incomingReplyChannel;

  private MessageChannel incomingErrorChannel;

  private MessageChannel outgoingReplyChannel;

  private MessageChannel outgoingErrorChannel;

  private MessageChannel incomingRequestChannel;

  /**
   * This is set only by setModule, which makes no link back, so putting this service into the
   * module's mediation map is a separate step.
   */
  private IBusinessModule module;

  /**
   * This is stored exactly as passed to setMediaQName, including null, and this class does nothing
   * to keep it unique.
   */
  private String mediaQName;

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.mediation.IMediationService#getIncomingErrorChannel()
   */
  @Override
  public MessageChannel getIncomingErrorChannel() {
    // Returns the stored reference itself, so every caller gets the same channel object that was
    // set.
    return incomingErrorChannel;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.mediation.IMutableMediation#setIncomingErrorChannel(org.springframework.messaging.MessageChannel)
   */
  @Override
  public void setIncomingErrorChannel(MessageChannel incomingErrorChannel) {
    // Replaces any earlier channel outright; nothing is done to the old one.
    this.incomingErrorChannel = incomingErrorChannel;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.mediation.IMediationService#getIncomingReplyChannel()
   */
  @Override
  public MessageChannel getIncomingReplyChannel() {
    return incomingReplyChannel;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.mediation.IMutableMediation#setIncomingReplyChannel(org.springframework.messaging.MessageChannel)
   */
  @Override
  public void setIncomingReplyChannel(MessageChannel incomingReplyChannel) {
    this.incomingReplyChannel = incomingReplyChannel;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.mediation.IMediationService#getIncomingRequestChannel()
   */
  @Override
  public MessageChannel getIncomingRequestChannel() {
    return incomingRequestChannel;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.mediation.IMutableMediation#setIncomingRequestChannel(org.springframework.messaging.MessageChannel)
   */
  @Override
  public void setIncomingRequestChannel(MessageChannel incomingRequestChannel) {
    this.incomingRequestChannel = incomingRequestChannel;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.mediation.IMediationService#getOutgoingErrorChannel()
   */
  @Override
  public MessageChannel getOutgoingErrorChannel() {
    return outgoingErrorChannel;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.mediation.IMutableMediation#setOutgoingErrorChannel(org.springframework.messaging.MessageChannel)
   */
  @Override
  public void setOutgoingErrorChannel(MessageChannel outgoingErrorChannel) {
    this.outgoingErrorChannel = outgoingErrorChannel;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.mediation.IMediationService#getOutgoingReplyChannel()
   */
  @Override
  public MessageChannel getOutgoingReplyChannel() {
    return outgoingReplyChannel;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.mediation.IMutableMediation#setOutgoingReplyChannel(org.springframework.messaging.MessageChannel)
   */
  @Override
  public void setOutgoingReplyChannel(MessageChannel outgoingReplyChannel) {
    this.outgoingReplyChannel = outgoingReplyChannel;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.mediation.IMediationService#getOutgoingRequestChannel()
   */
  @Override
  public MessageChannel getOutgoingRequestChannel() {
    return outgoingRequestChannel;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.mediation.IMutableMediation#setOutgoingRequestChannel(org.springframework.messaging.MessageChannel)
   */
  @Override
  public void setOutgoingRequestChannel(MessageChannel outgoingRequestChannel) {
    this.outgoingRequestChannel = outgoingRequestChannel;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.mediation.IMediationService#getModule()
   */
  @Override
  public IBusinessModule getModule() {
    // This is null until setModule has run, so code that reaches the module through a mediation
    // service must allow for that.
    return module;
  }

  /* (非 Javadoc) 
   * @see com.peldelia.esb.model.mediation.IMutableMediation#setModule(com.peldelia.esb.model.module.IBusinessModule)
   */
  @Override
  public void setModule(IBusinessModule module) {
    this.module = module;
  }

  /* (non-Javadoc)
   * @see com.peldelia.esb.model.mediation.IMutableMediation#setMediaQName(java.lang.String)
   */
  @Override
  public void setMediaQName(String meidaQName) {
    this.mediaQName = meidaQName;
  }

  /* (non-Javadoc)
   * @see com.peldelia.esb.model.mediation.IMediationService#getMediaQName()
   */
  @Override
  public String getMediaQName() {
    return mediaQName;
  }

}

/*
 * Business module that keeps four id-keyed registries (proxy, business, mediation and exception
 * services) and ties their lifecycle to the shared ChannelRepository singleton. Loading delegates
 * to the injected IBizModuleResourceLoader through doLoad. start then starts business services,
 * mediation services and proxy services in that order, registering each one's message channels by
 * name. stop walks them in the reverse order, stopping each component and unregistering the same
 * channels, and stops exception services last. Every channel handled here is cast to
 * IESBMessageChannel to obtain the name it is registered under.
 */
package com.peldelia.esb.model.module.impl;

import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.model.IMessageReceiver;
import com.peldelia.esb.model.channel.ChannelRepository;
import com.peldelia.esb.model.channel.IESBMessageChannel;
import com.peldelia.esb.model.exception.IExceptionService;
import com.peldelia.esb.model.inbound.IInbound;
import com.peldelia.esb.model.mediation.IMediationService;
import com.peldelia.esb.model.module.IBizModuleResourceLoader;
import com.peldelia.esb.model.module.IModuleConstants;
import com.peldelia.esb.model.module.IMutableBusinessModule;
import com.peldelia.esb.model.module.ModuleState;
import com.peldelia.esb.model.module.biz.IBusinessService;
import com.peldelia.esb.model.module.biz.IProxyService;
import com.peldelia.esb.model.outbound.IOutbound;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.messaging.MessageChannel;

/**
 * 业务模块，管理代理、业务、中介及错误处理组件，并在启停时注册/注销其通道
 */
public class BusinessModule extends AbstractModule implements
        IMutableBusinessModule {

    //存放生成代理信息
    private Map<String, IProxyService> proxyServices = new HashMap<String, IProxyService>();

    //存放业务组件信息
    private Map<String, IBusinessService> businessServices = new HashMap<String, IBusinessService>();

    //存放中介组件信息
    private Map<String, IMediationService> mediationServices = new HashMap<String, IMediationService>();

    //存放业务错误处理组件信息
    private Map<String, IExceptionService> exceptionServices = new HashMap<String, IExceptionService>();

    private static final ILogger logger = LoggerFactory.getInstance().getLogger(BusinessModule.class);
    
    /**
     * Obtained from the singleton, so channels registered by every module end up in the same
     * name-keyed repository.
     */
    private ChannelRepository channelRepository = ChannelRepository.getInstance();
    
    //资源加载器
    private IBizModuleResourceLoader loader;
    
    @SuppressWarnings("unused")
    private Map entry;
    
    /**
     * Fixes the type to BUSINESS_MODULE in place of the "user" default, and builds the display
     * name from that constant, a dash and the runtime class's simple name, so a subclass shows its
     * own name.
     */
    public BusinessModule(Map entry, String id, IBizModuleResourceLoader resourceLoader) {
        super(id);
        this.setType(IModuleConstants.BUSINESS_MODULE);
        this.setDisplayName(IModuleConstants.BUSINESS_MODULE + "-" + getClass().getSimpleName());
        this.loader = resourceLoader;     
        this.entry = entry;
    }

    /**
     * Keyed by the service's own id; adding a second service with the same id replaces the first.
     */
    public void addBusinessService(IBusinessService businessService) {
        businessServices.put(businessService.getId(), businessService);
    }

    public void addProxyService(IProxyService proxyService) {
        proxyServices.put(proxyService.getId(), proxyService);
    }

    /**
     * Returns null when no service was added under that id.
     */
    public IBusinessService getBusinessService(String id) {
        return businessServices.get(id);
    }

    /**
     * Returns the live internal map, not a copy, so entries a caller adds or removes change what
     * start and stop iterate over.
     */
    public Map<String, IBusinessService> getBusinessServices() {
        return businessServices;
    }

    public IProxyService getProxyService(String id) {
        return proxyServices.get(id);
    }

    public Map<String, IProxyService> getProxyServices() {
        return proxyServices;
    }

    /**
     * Any throwable from starting a component or registering a channel aborts the rest of start.
     * The catch then sets INITIAL_STATE, not LOADED_STATE, so a later load call will run doLoad
     * again. RUNNING_STATE is reached only if all three loops finish.
     */
    public void start() {
        try {
            Iterator<IBusinessService> it = businessServices.values().iterator();
            while (it.hasNext()) {
                IBusinessService service = it.next();
                // Each component is started before its channels are registered, so a component
                // whose start throws gets none of its channels registered.
                service.start();
                Map<String, IOutbound> outboundMap = service.getOutbounds();
                for (IOutbound outbound : outboundMap.values()) {
                    MessageChannel incomingRequestChannel = outbound.getIncomingRequestChannel();
                    // An outbound always contributes its incoming request channel; only a gateway
                    // outbound also contributes incoming error and reply channels, so a plain
                    // outbound registers one channel and a gateway three.
                    channelRepository.registerChannel(((IESBMessageChannel)incomingRequestChannel).getName(), incomingRequestChannel);
                    if (outbound.isGateway()) {
                        MessageChannel incomingErrorChannel = outbound.getIncomingErrorChannel();
                        channelRepository.registerChannel(((IESBMessageChannel)incomingErrorChannel).getName(), incomingErrorChannel);
                        
                        MessageChannel incomingReplyChannel = outbound.getIncomingReplyChannel();
                        channelRepository.registerChannel(((IESBMessageChannel)incomingReplyChannel).getName(), incomingReplyChannel);
                    }
                }
            }

            Iterator<IMediationService> its = mediationServices.values().iterator();
            while (its.hasNext()) {
                IMediationService service = its.next();
                service.start();
                
                MessageChannel incomingRequestChannel = service.getIncomingRequestChannel();
                MessageChannel incomingErrorChannel = service.getIncomingErrorChannel();
                MessageChannel incomingReplyChannel = service.getIncomingReplyChannel();
                
                MessageChannel outgoingRequestChannel = service.getOutgoingRequestChannel();
                MessageChannel outgoingErrorChannel = service.getOutgoingErrorChannel();
                MessageChannel outgoingReplyChannel = service.getOutgoingReplyChannel();
                
                // A mediation service always registers all six channels, incoming and outgoing
                // request, error and reply, with no gateway check. A channel that is not an
                // IESBMessageChannel makes the cast throw ClassCastException, which the outer
                // catch turns into INITIAL_STATE.
                channelRepository.registerChannel(((IESBMessageChannel)incomingRequestChannel).getName(), incomingRequestChannel);
                channelRepository.registerChannel(((IESBMessageChannel)incomingErrorChannel).getName(), incomingErrorChannel);
                channelRepository.registerChannel(((IESBMessageChannel)incomingReplyChannel).getName(), incomingReplyChannel);
                
                channelRepository.registerChannel(((IESBMessageChannel)outgoingRequestChannel).getName(), outgoingRequestChannel);
                channelRepository.registerChannel(((IESBMessageChannel)outgoingErrorChannel).getName(), outgoingErrorChannel);
                channelRepository.registerChannel(((IESBMessageChannel)outgoingReplyChannel).getName(), outgoingReplyChannel);
            }

            Iterator<IProxyService> itp = proxyServices.values().iterator();
            while (itp.hasNext()) {
                IProxyService service = itp.next();
                service.start();
                Map<String, IMessageReceiver> receivers = service.getMessageReceivers();
                Iterator<Map.Entry<String, IMessageReceiver>> it3 = receivers.entrySet().iterator();
                while (it3.hasNext()) {
                    Map.Entry<String, IMessageReceiver> entry = it3.next();
                    IMessageReceiver receiver = entry.getValue();
                    // A receiver's channel comes from its detail under the RECEIVER_CHANNEL key; a
                    // missing value, or one that is not a MessageChannel, is skipped rather than
                    // treated as an error.
                    Object obj = receiver.getDetail().getDetailInfo(IMessageReceiver.IMessageReceiverDetail.RECEIVER_CHANNEL);
                    if (obj != null && obj instanceof MessageChannel) {
                        MessageChannel channel = (MessageChannel)obj;
                        channelRepository.registerChannel(((IESBMessageChannel)channel).getName(), channel);
                    }
                }
                
                // Inbounds follow the same rule as outbounds above: the request channel always,
                // the error and reply channels only for gateways.
                Map<String, IInbound> inboundMap = service.getInbounds();
                for (IInbound inbound : inboundMap.values()) {
                    MessageChannel incomingRequestChannel = inbound.getIncomingRequestChannel();
                    channelRepository.registerChannel(((IESBMessageChannel)incomingRequestChannel).getName(), incomingRequestChannel);
                    if (inbound.isGateway()) {
                        MessageChannel incomingErrorChannel = inbound.getIncomingErrorChannel();
                        channelRepository.registerChannel(((IESBMessageChannel)incomingErrorChannel).getName(), incomingErrorChannel);
                        
                        MessageChannel incomingReplyChannel = inbound.getIncomingReplyChannel();
                        channelRepository.registerChannel(((IESBMessageChannel)incomingReplyChannel).getName(), incomingReplyChannel);
                    }
                }
            }

            setState(ModuleState.RUNNING_STATE);
        } catch (Throwable e) {
            setState(ModuleState.INITIAL_STATE);
            logger.error("start business module error, module id[" + this.getId() + "].", e);
        }
    }

    /**
     * Shuts down in the reverse of start's order: proxies, then mediation, then business, then
     * exception services. It ends in UNLOADED_STATE whatever state the module was in. Nothing here
     * catches exceptions, so a throw from a component's stop or from a cast leaves the remaining
     * components running and the state unchanged.
     */
    public void stop() {
    	Iterator<IProxyService> itp = proxyServices.values().iterator();
        while (itp.hasNext()) {
            IProxyService service = itp.next();
            service.stop();
            for (IMessageReceiver receiver : service.getMessageReceivers().values()) {
                Object obj = receiver.getDetail().getDetailInfo(IMessageReceiver.IMessageReceiverDetail.RECEIVER_CHANNEL);
                // Mirrors the check in start: only a MessageChannel value was registered, so only
                // that is unregistered, under the name got by casting the same value to
                // IESBMessageChannel.
                if (obj instanceof MessageChannel) {
                    channelRepository.unregisterChannel(((IESBMessageChannel) obj).getName());
                }
            }
            
            Map<String, IInbound> inboundMap = service.getInbounds();
            for (IInbound inbound : inboundMap.values()) {
                MessageChannel incomingRequestChannel = inbound.getIncomingRequestChannel();
                // Gateway error and reply channels are removed before the request channel, the
                // reverse of the order start registered them in.
                if (inbound.isGateway()) {
                    MessageChannel incomingErrorChannel = inbound.getIncomingErrorChannel();
                    MessageChannel incomingReplyChannel = inbound.getIncomingReplyChannel();
                    channelRepository.unregisterChannel(((IESBMessageChannel)incomingErrorChannel).getName());
                    channelRepository.unregisterChannel(((IESBMessageChannel)incomingReplyChannel).getName());
                }
                channelRepository.unregisterChannel(((IESBMessageChannel)incomingRequestChannel).getName());
            }
        }


        Iterator<IMediationService> its = mediationServices.values().iterator();
        while (its.hasNext()) {
            IMediationService service = its.next();
            service.stop();
            
            MessageChannel inErrorChannel = service.getIncomingErrorChannel();
            MessageChannel inReplyChannel = service.getIncomingReplyChannel();
            MessageChannel inRequestChannel = service.getIncomingRequestChannel();
            MessageChannel outErrorChannel = service.getOutgoingErrorChannel();
            MessageChannel outReplyChannel = service.getOutgoingReplyChannel();
            MessageChannel outRequestChannel = service.getOutgoingRequestChannel();
            
            // All six mediation channels are unregistered unconditionally, matching the six
            // registrations in start.
            channelRepository.unregisterChannel(((IESBMessageChannel)inErrorChannel).getName());
            channelRepository.unregisterChannel(((IESBMessageChannel)inReplyChannel).getName());
            channelRepository.unregisterChannel(((IESBMessageChannel)inRequestChannel).getName());
            channelRepository.unregisterChannel(((IESBMessageChannel)outErrorChannel).getName());
            channelRepository.unregisterChannel(((IESBMessageChannel)outReplyChannel).getName());
            channelRepository.unregisterChannel(((IESBMessageChannel)outRequestChannel).getName());
        }


        Iterator<IBusinessService> it = businessServices.values().iterator();
        while (it.hasNext()) {
            IBusinessService service = it.next();
            service.stop();
            // This mirrors start, as for the inbounds above.
            for (IOutbound outbound : service.getOutbounds().values()) {
                if (outbound.isGateway()) {
                    channelRepository.unregisterChannel(((IESBMessageChannel) outbound.getIncomingErrorChannel()).getName());
                    channelRepository.unregisterChannel(((IESBMessageChannel) outbound.getIncomingReplyChannel()).getName());
                }
                channelRepository.unregisterChannel(((IESBMessageChannel) outbound.getIncomingRequestChannel()).getName());
            }
        }

        // Exception services are only stopped; no channels are unregistered for them.
        Iterator<IExceptionService> ite = exceptionServices.values().iterator();
        while (ite.hasNext()) {
            IExceptionService service = ite.next();
            service.stop();
        }

        setState(ModuleState.UNLOADED_STATE);
    }

    /**
     * Copies each entry under the given map's key, not the service's getId, so services are stored
     * under whatever keys the caller used. Existing keys are overwritten, and an empty map adds
     * nothing.
     */
    public void addBusinessServices(Map<String, IBusinessService> businessServices) {
        Iterator<String> it = businessServices.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            this.businessServices.put(key, businessServices.get(key));
        }
    }

    public void addProxyServices(Map<String, IProxyService> proxyServices) {
        Iterator<String> it = proxyServices.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            this.proxyServices.put(key, proxyServices.get(key));
        }
    }

    public void addMediationService(IMediationService mediationService) {
        mediationServices.put(mediationService.getId(), mediationService);
    }

    public void addMediationServices(Map<String, IMediationService> aMediationServices) {
        Iterator<String> it = aMediationServices.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            mediationServices.put(key, aMediationServices.get(key));
        }
    }
    
    /**
     * Hands this module and the resource list to the loader; whatever the loader throws reaches
     * load in AbstractModule, which logs it and keeps INITIAL_STATE.
     */
    @Override
    protected void doLoad(List<String> resources) throws Throwable {
    	this.loader.loadModuleResouce(this, resources);
    }

    public IMediationService getMediationService(String id) {
        return mediationServices.get(id);
    }

    public Map<String, IMediationService> getMediationServices() {
        return mediationServices;
    }

    public void addExceptionService(IExceptionService exceptionService) {
        exceptionServices.put(exceptionService.getId(), exceptionService);
    }

    /**
     * Same key-copying rule as addBusinessServices: the caller's keys are used and existing
     * entries with those keys are overwritten.
     */
    public void addExceptionServices(
            Map<String, IExceptionService> exceptionServices) {
        Iterator<String> it = exceptionServices.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            this.exceptionServices.put(key, exceptionServices.get(key));
        }
    }

    public IExceptionService getExceptionService(String id) {
        return exceptionServices.get(id);
    }

    public Map<String, IExceptionService> getExceptionServices() {
        return exceptionServices;
    }

	/**
	 * Left empty, so update and refresh have no effect on a business module.
	 */
	@Override
	protected void doUpdate(List<String> resources) {
	}

	@Override
	protected void doRefresh(List<String> resources) {
	}
}

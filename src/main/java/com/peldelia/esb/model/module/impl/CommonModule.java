/*
 * Common module that holds the shared transports and endpoints, each in an id-keyed map, and loads
 * them through the injected ICommonModuleResourceLoader. start starts all transports and then all
 * endpoints. It registers each one's request channel in the shared ChannelRepository under the
 * name from IESBMessageChannel, and for gateways also the error and reply channels. stop calls
 * stop on each transport and endpoint and sets UNLOADED_STATE.
 */
package com.peldelia.esb.model.module.impl;

import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.model.channel.ChannelRepository;
import com.peldelia.esb.model.channel.IESBMessageChannel;
import com.peldelia.esb.model.endpoint.IEndpoint;
import com.peldelia.esb.model.module.ICommonModuleResourceLoader;
import com.peldelia.esb.model.module.IModuleConstants;
import com.peldelia.esb.model.module.IMutableCommonModule;
import com.peldelia.esb.model.module.ModuleState;
import com.peldelia.esb.model.transport.ITransport;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.messaging.MessageChannel;

/**
 * 负责管理通用资源（传输组件与端点组件）
 */
public class CommonModule extends AbstractModule implements IMutableCommonModule {

	private static final ILogger logger = LoggerFactory.getInstance().getLogger(CommonModule.class);

    //资源加载器
    private ICommonModuleResourceLoader loader;

    //存放所有传输组件信息
    private Map<String, ITransport> transports = new HashMap<String, ITransport>();

    //存放所有端点组件信息
    private Map<String, IEndpoint> endpoints = new HashMap<String, IEndpoint>();

    private ChannelRepository channelRepository = ChannelRepository.getInstance();
    
    @SuppressWarnings("unused")
	private Map entry;

    /**
     * 构造器
     * 
     * @param entry 模块配置项
     * @param id 模块ID
     * @param resourceLoader 资源加载器
     */
    public CommonModule(Map entry, String id, ICommonModuleResourceLoader resourceLoader) {
        // The type becomes COMMON_MODULE in place of the "user" default, and the display name
        // joins that constant, a dash and the runtime class's simple name.
        super(id);

        this.setType(IModuleConstants.COMMON_MODULE);
        this.setDisplayName(IModuleConstants.COMMON_MODULE + "-" + getClass().getSimpleName());
        
        this.loader = resourceLoader;
        this.entry = entry; 
    }

    public Map<String, ITransport> getTransports() {
        return this.transports;
    }
    
    public ITransport getTransport(String id) {
        return this.transports.get(id);
    }

    public Map<String, IEndpoint> getEndpoints() {
        return this.endpoints;
    }
    
    public IEndpoint getEndpoint(String id) {
        return this.endpoints.get(id);
    }
    
    /**
     * Keyed by the transport's own id, so a duplicate id replaces the earlier entry.
     */
    public void addTransport(ITransport transport) {
        this.transports.put(transport.getId(), transport);
    }

    public void addEndpoint(IEndpoint endpoint) {
        this.endpoints.put(endpoint.getId(), endpoint);
    }

    /**
     * A throwable from a component's start, a cast or a registration stops the loop and is logged.
     * The state is set to INITIAL_STATE, so a later load reruns doLoad. RUNNING_STATE is set only
     * after every transport and endpoint has started. Transports go first, so their channels are
     * registered before any endpoint starts.
     */
    public void start() {
        try {			
            Iterator<ITransport> itp = transports.values().iterator();
            while (itp.hasNext()) {
                ITransport transport = itp.next();
                transport.start();
                MessageChannel requestChannel = transport.getRequestChannel();
                channelRepository.registerChannel(((IESBMessageChannel)requestChannel).getName(), requestChannel);
                // A non-gateway transport registers one channel, its request channel; a gateway
                // adds its error and reply channels, three in all.
                if (transport.isGateway()) {
                    MessageChannel errorChannel = transport.getErrorChannel();
                    MessageChannel replyChannel = transport.getReplyChannel();
                    channelRepository.registerChannel(((IESBMessageChannel)errorChannel).getName(), errorChannel);
                    channelRepository.registerChannel(((IESBMessageChannel)replyChannel).getName(), replyChannel);
                }
            }

            Iterator<IEndpoint> its = endpoints.values().iterator();
            while (its.hasNext()) {
                IEndpoint endpoint = its.next();
                endpoint.start();
                MessageChannel requestChannel = endpoint.getRequestChannel();
                channelRepository.registerChannel(((IESBMessageChannel)requestChannel).getName(), requestChannel);
                if(endpoint.isGateway()){
	                MessageChannel errorChannel = endpoint.getErrorChannel();
	                MessageChannel replyChannel = endpoint.getReplyChannel();
	                channelRepository.registerChannel(((IESBMessageChannel)errorChannel).getName(),  errorChannel);
	                channelRepository.registerChannel(((IESBMessageChannel)replyChannel).getName(),  replyChannel);
                }
            }
            
            setState(ModuleState.RUNNING_STATE);
        } catch (Throwable e) {
            setState(ModuleState.INITIAL_STATE);
            logger.error("start common module error", e);
        }
    }
    
    /**
     * No exceptions are caught here, so a throw from one component's stop leaves the later ones
     * running and the state unchanged.
     */
    public void stop() {
        Iterator<ITransport> itp = transports.values().iterator();
        while (itp.hasNext()) {
            ITransport transport = itp.next();
            transport.stop();
        }

        Iterator<IEndpoint> its = endpoints.values().iterator();
        while (its.hasNext()) {
            IEndpoint endpoint = its.next();
            endpoint.stop();
        }

        setState(ModuleState.UNLOADED_STATE);
        
    }

    /**
     * Replaces the whole endpoint map with the caller's map rather than merging into it. Endpoints
     * added earlier are dropped, and later changes to the caller's map are seen by start and stop.
     */
    public void addEndpoints(Map<String, IEndpoint> endpoints) {
        this.endpoints = endpoints;
    }

    /**
     * Same replacing behaviour as addEndpoints, applied to transports.
     */
    public void addTransports(Map<String, ITransport> transports) {
        this.transports = transports;
    }

    /**
     * Delegates to the loader with this module and the resources; a throwable here reaches
     * AbstractModule.load, which logs it and stays in INITIAL_STATE.
     */
    @Override
    protected void doLoad(List<String> resources) throws Throwable {
    	this.loader.loadModuleResource(this, resources);
    }

	@Override
	protected void doUpdate(List<String> resources) {
	}

	@Override
	protected void doRefresh(List<String> resources) {
	}
}

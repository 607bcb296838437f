package com.peldelia.esb.runtime.factory;

import com.peldelia.esb.config.ConfigurationManagerFactory;
import com.peldelia.esb.config.ISupportVarConfig;
import com.peldelia.esb.config.IThreadPoolConfig;
import com.peldelia.esb.core.def.IProxyServiceDef;
import com.peldelia.esb.model.channel.ChannelRouter;
import com.peldelia.esb.model.channel.ChannelUtil;
import com.peldelia.esb.model.channel.ESBMessageChannel;
import com.peldelia.esb.model.inbound.IInbound;
import com.peldelia.esb.model.inbound.IMutableInbound;
import com.peldelia.esb.model.module.biz.IMutableProxyService;

import java.util.Map;

import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.SubscribableChannel;

/**
 * Makes proxy services from their definitions: the concept with the id and resource path of its
 * definition and its own parameters, then each inbound with its channels. An inbound's incoming
 * channels are named after its id; its outgoing ones carry the router.
 */
public abstract class AbstractProxyServiceConceptFactory<T extends IMutableProxyService> {

    /** Channels of this protocol type hand messages on in the sender's thread, or a thread pool's. */
    public static final String DIRECT_PROTOCOL = "direct";

    /**
     * The order is relied on twice: index i goes to the setter for c[i] and becomes channelKind i
     * + 1, so 1 to 6, and indexes 3 to 5 are the outgoing channels that get the router.
     */
    private static final String[] INBOUND_CHANNELS = { ChannelUtil.INCOMING_REQUEST, ChannelUtil.INCOMING_REPLY,
            ChannelUtil.INCOMING_ERROR, ChannelUtil.OUTGOING_REQUEST, ChannelUtil.OUTGOING_REPLY, ChannelUtil.OUTGOING_ERROR };

    protected final Map<String, Object> conceptExtension;

    public AbstractProxyServiceConceptFactory(Map<String, Object> conceptExtension) {
        this.conceptExtension = conceptExtension;
    }

    public abstract T newInstance(IProxyServiceDef conceptDef);

    protected abstract void setConceptParameters(T concept, IProxyServiceDef conceptDef);

    public T createConcept(IProxyServiceDef conceptDef) {
        T concept = newInstance(conceptDef);
        concept.setId(conceptDef.getId());
        concept.setResourcePath(conceptDef.getResourcePath());
        // Parameters are set before the inbound loop, so inbounds they add get channels here,
        // while inbounds added later get none.
        setConceptParameters(concept, conceptDef);
        for (IInbound inbound : concept.getInbounds().values()) {
            MessageChannel[] c = new MessageChannel[INBOUND_CHANNELS.length];
            for (short i = 0; i < c.length; i++) {
                // Every channel of every inbound gets the same protocol type, serviceKind 2 and no
                // thread pool config id.
                c[i] = newChannel(ChannelUtil.getChannelName(inbound.getId(), INBOUND_CHANNELS[i]),
                        getChannelProtocolType(conceptDef), (short) 2, (short) (i + 1), null);
            }
            // Each inbound must also be an IMutableInbound, or this cast throws
            // ClassCastException.
            IMutableInbound mutable = (IMutableInbound) inbound;
            mutable.setIncomingRequestChannel(c[0]);
            mutable.setIncomingReplyChannel(c[1]);
            mutable.setIncomingErrorChannel(c[2]);
            mutable.setOutgoingRequestChannel(c[3]);
            mutable.setOutgoingReplyChannel(c[4]);
            mutable.setOutgoingErrorChannel(c[5]);
            // The channels returned by newChannel must be SubscribableChannel, or the cast in
            // subscribeReplyRouter throws ClassCastException.
            for (int i = 3; i < c.length; i++) {
                subscribeReplyRouter(c[i]);
            }
        }
        return concept;
    }

    /**
     * A channel of the concept; it runs on a thread pool when the config id names an enabled thread
     * pool config.
     *
     * @param serviceKind the kind of service the channel belongs to
     * @param channelKind the channel's place in that service
     */
    protected MessageChannel newChannel(String name, String protocolType, short serviceKind, short channelKind,
            String threadPoolConfigId) {
        // With a null id no configuration is looked up. An id whose config is missing or is not an
        // IThreadPoolConfig also gives a channel with no thread pool.
        ISupportVarConfig config = threadPoolConfigId == null ? null
                : ConfigurationManagerFactory.getConfigurationManager().getSupportVarConfigById(threadPoolConfigId);
        return new ESBMessageChannel(name, config instanceof IThreadPoolConfig ? (IThreadPoolConfig) config : null);
    }

    protected String getChannelProtocolType(IProxyServiceDef conceptDef) {
        return DIRECT_PROTOCOL;
    }

    /**
     * Routes what is sent to the channel on to the channel its request channel header names.
     */
    protected void subscribeReplyRouter(MessageChannel channel) {
        ((SubscribableChannel) channel).subscribe(new ChannelRouter());
    }
}

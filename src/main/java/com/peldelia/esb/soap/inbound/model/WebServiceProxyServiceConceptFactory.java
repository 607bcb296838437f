/*
 * Creates WebServiceProxyService instances and configures them from a proxy service definition. It
 * sets the URL, transport and sensitivity flag, the dispatcher request and reply channels, and one
 * gateway WebServiceInbound per inbound definition. The reply channel is subscribed to the reply
 * router, and each inbound is linked back to its proxy so the proxy's handler can reach it.
 */
package com.peldelia.esb.soap.inbound.model;

import com.peldelia.esb.core.def.IInboundDef;
import com.peldelia.esb.core.def.IProxyServiceDef;
import com.peldelia.esb.model.channel.ChannelUtil;
import com.peldelia.esb.runtime.factory.AbstractProxyServiceConceptFactory;

import java.util.Map;

import org.springframework.messaging.MessageChannel;

public class WebServiceProxyServiceConceptFactory extends
        AbstractProxyServiceConceptFactory<IWebServiceProxyService> {

    /**
     * 构造函数：WebServiceProxyServiceConceptFactory。
     * @param conceptExtension
     */
    public WebServiceProxyServiceConceptFactory(Map<String, Object> conceptExtension) {
        super(conceptExtension);
    }

    @Override
    public IWebServiceProxyService newInstance(IProxyServiceDef conceptDef) {
        IWebServiceProxyService proxyService = new WebServiceProxyService();
        return proxyService;
    }

    @Override
    protected void setConceptParameters(IWebServiceProxyService concept,
            IProxyServiceDef conceptDef) {
        // With null parameters, URL, transport and channels stay unset, but inbounds are still
        // added below.
        Map<String, String> parameters = conceptDef.getParameters();
        if (null != parameters) {
            String url = parameters.get("uri");
            concept.setURL(url);
            concept.setTransport(conceptDef.getTranpsort());

            String sensitive = parameters.get("sensitive");
            // parseBoolean is true only for "true" in any case, so "yes" gives false; an absent
            // parameter leaves the proxy's default of true.
            boolean isSensitive = Boolean.parseBoolean(sensitive);
            // isSensitive ：SOAP 方法严格模式，默认为true。若开启，严格校验wsdl SOAP方法是否一致。如果设成false，将不对传入的SOAP方法进行检查
            if (null != sensitive) {
                concept.setSensitive(isSensitive);
            }

            // 初始化请求转发通道
            MessageChannel dispatcherRequestChannel = this.newChannel(
                    ChannelUtil.getDispatcherRequestChannel(conceptDef.getId()),
                    this.getChannelProtocolType(conceptDef), (short) 2, (short) 7, parameters
                            .get("dispatcherRequestChannelConfigId"));

            concept.setRequestChannel(dispatcherRequestChannel);

            // 初始化响应转发通道
            MessageChannel dispatcherReplyChannel = this.newChannel(
                    ChannelUtil.getDispatcherReplyChannel(conceptDef.getId()),
                    this.getChannelProtocolType(conceptDef), (short) 2, (short) 8, parameters
                            .get("dispatcherReplyChannelConfigId"));
            concept.setReplyChannel(dispatcherReplyChannel);

            // Replies sent to this channel, including the faults and WSDL documents the proxy
            // builds, reach callers through the reply router.
            this.subscribeReplyRouter(dispatcherReplyChannel);
        }

        Map<String, IInboundDef> inboundDefs = conceptDef.getInbounds();
        for (Map.Entry<String, IInboundDef> entry : inboundDefs.entrySet()) {
            IInboundDef inboundDef = entry.getValue();
            IWebServiceInbound webServiceInbound = new WebServiceInbound();
            webServiceInbound.setId(inboundDef.getId());
            webServiceInbound.setDesc("");
            webServiceInbound.setDisplayName("");
            Map<String, String> inboundParameters = inboundDef.getParameters();
            // In sensitive mode this "operation" value must equal the parsed SOAP operation for
            // the inbound to be chosen.
            webServiceInbound.setOperation(inboundParameters.get("operation"));
            webServiceInbound.setNextService(inboundDef.getNextService());
            webServiceInbound.setNextServiceType(inboundDef.getNextServiceType());
            webServiceInbound.setGateway(true);
            webServiceInbound.setExtProperties(inboundDef.getExtProperties());

            // The back reference is set before addInbound, so the inbound already knows its proxy
            // when it is registered.
            webServiceInbound.setProxyService(concept);

            concept.addInbound(webServiceInbound);
        }
    }
}

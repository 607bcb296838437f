package com.peldelia.esb.internal.http.inbound.model;

import com.peldelia.esb.internal.model.transport.ITransportContext;
import com.peldelia.esb.model.inbound.IInbound;
import com.peldelia.esb.model.module.biz.IProxyService;

/**
 * A proxy service served over HTTP: the transport finds it by its URI pattern.
 */
public interface IHttpProxyService extends IProxyService {

    /**
     * HttpTransport compares this pattern against the request path, adding a leading slash when it
     * is missing.
     */
    TipMapping getTipMapping();

    /**
     * @return the inbound that takes the request, or null
     */
    IInbound resolver(ITransportContext context);
}

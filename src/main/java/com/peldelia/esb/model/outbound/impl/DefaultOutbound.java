package com.peldelia.esb.model.outbound.impl;

import com.peldelia.esb.message.ITipMessagePayload;

/**
 * The outbound of a business service. Its "url" ext property goes with each request as a system
 * header, where the endpoint reads the path to post to.
 */
public class DefaultOutbound extends AbstractStandardOutbound {

    @Override
    protected void buildRequestPayloadAfterPack(ITipMessagePayload payload) {
        // Overwrites any "url" system header already on the payload with the configured value, on
        // every request.
        payload.getSystemHeaders().put("url", getExtProperties().get("url"));
    }

    /**
     * The failure reaches here as a FaultMessagePayload and is passed on as it is.
     */
    @Override
    protected ITipMessagePayload buildErrorPayload(ITipMessagePayload payload) {
        return payload;
    }
}

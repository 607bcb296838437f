package com.peldelia.esb.core.def;

import java.util.Map;

/**
 * The definition of a proxy service, as its service file gives it.
 */
public interface IProxyServiceDef {

    String getId();

    String getResourcePath();

    String getTranpsort();

    Map<String, String> getParameters();

    /**
     * Each value describes one inbound of this proxy service.
     */
    Map<String, IInboundDef> getInbounds();
}

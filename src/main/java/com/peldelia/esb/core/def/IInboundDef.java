package com.peldelia.esb.core.def;

import java.util.Map;

/**
 * The definition of an inbound of a proxy service.
 */
public interface IInboundDef {

    String getId();

    Map<String, String> getParameters();

    String getNextService();

    String getNextServiceType();

    /**
     * Extra properties beyond the fixed fields, as string pairs.
     */
    Map<String, String> getExtProperties();
}

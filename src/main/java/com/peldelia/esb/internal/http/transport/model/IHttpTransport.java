/*
 * Marker type for HTTP transports, adding nothing to IMutableTransport.
 */
package com.peldelia.esb.internal.http.transport.model;

import com.peldelia.esb.model.transport.IMutableTransport;

public interface IHttpTransport extends IMutableTransport {
}

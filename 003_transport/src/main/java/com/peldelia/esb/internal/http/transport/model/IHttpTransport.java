package com.peldelia.esb.internal.http.transport.model;

import com.peldelia.esb.internal.model.transport.IMutableTransport;

public interface IHttpTransport extends IMutableTransport {
}

package com.peldelia.esb.internal.http.util;

import com.peldelia.esb.model.DefaultTimeoutResourceManager;
import com.peldelia.esb.model.ITimeoutResourceManager;

/**
 * The one timeout manager of the HTTP endpoints' calls; it checks twice a second.
 */
public class TimeoutResourceContextManager {

    private static final DefaultTimeoutResourceManager<String> instance = new DefaultTimeoutResourceManager<String>();

    static {
        // 500 ms between passes; 10 * 60 * 1000 is ten minutes, the longest any resource is kept
        // whatever its own timeout.
        instance.startChecking(500, 10 * 60 * 1000);
    }

    public static ITimeoutResourceManager<String> getInstence() {
        return instance;
    }
}

/*
 * Gives out one interceptor chain per type string. It creates an empty DefaultInterceptorChain the
 * first time a type is asked for and returns that same instance on later calls.
 */
package com.peldelia.esb.model;

import java.util.HashMap;
import java.util.Map;

public class DefaultInterceptorChainManager<MSG, CTX> implements IInterceptorChainManager<MSG, CTX> {

    private Map<String, IInterceptorChain<MSG, CTX>> chains = new HashMap<String, IInterceptorChain<MSG, CTX>>();

    @Override
    public IInterceptorChain<MSG, CTX> getInterceptorChain(String type) {
        // HashMap accepts a null key, so a null type also gets its own chain.
        IInterceptorChain<MSG, CTX> chain = chains.get(type);
        if (chain == null) {
            chain = new DefaultInterceptorChain<MSG, CTX>();
            chains.put(type, chain);
        }
        return chain;
    }

}

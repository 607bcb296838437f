/*
 * Looks up an interceptor chain by a type string.
 */
package com.peldelia.esb.model;

public interface IInterceptorChainManager<MSG, CTX> {

    IInterceptorChain<MSG, CTX> getInterceptorChain(String type);
}

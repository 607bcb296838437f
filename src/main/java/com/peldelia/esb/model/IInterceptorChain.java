/*
 * Contract for a mutable, indexed set of interceptors, with count, lookup by index or as a list,
 * add, remove and clear.
 */
package com.peldelia.esb.model;

import java.util.List;

public interface IInterceptorChain<MSG, CTX> {
    int getInterceptorNum();
    
    IInterceptor<MSG, CTX> getInterceptor(int index);
    
    List<IInterceptor<MSG, CTX>> getInterceptorList();
    
    void addInterceptor(IInterceptor<MSG, CTX> interceptor);
    
    void removeInterceptor(IInterceptor<MSG, CTX> interceptor);
    
    void clearInterceptorList();
}

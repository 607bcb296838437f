/*
 * Interceptor chain backed by an ArrayList, so interceptors keep the order they were added in,
 * indexes follow that order and the same interceptor can appear twice.
 */
package com.peldelia.esb.model;

import java.util.ArrayList;
import java.util.List;

public class DefaultInterceptorChain<MSG, CTX> implements IInterceptorChain<MSG, CTX> {

    private List<IInterceptor<MSG, CTX>> interceptorList = new ArrayList<IInterceptor<MSG, CTX>>();

    @Override
    public int getInterceptorNum() {
        return interceptorList.size();
    }

    @Override
    public IInterceptor<MSG, CTX> getInterceptor(int index) {
        // Valid indexes run from zero to getInterceptorNum() minus one; any other index makes the
        // list throw IndexOutOfBoundsException.
        return interceptorList.get(index);
    }

    @Override
    public List<IInterceptor<MSG, CTX>> getInterceptorList() {
        // Returns the backing list itself, so changes made through it change this chain.
        return interceptorList;
    }

    @Override
    public void addInterceptor(IInterceptor<MSG, CTX> interceptor) {
        interceptorList.add(interceptor);
    }

    @Override
    public void removeInterceptor(IInterceptor<MSG, CTX> interceptor) {
        // Removes only the first entry equal to the argument by equals; if none matches, the chain
        // is unchanged.
        interceptorList.remove(interceptor);
    }

    @Override
    public void clearInterceptorList() {
        interceptorList.clear();
    }

}

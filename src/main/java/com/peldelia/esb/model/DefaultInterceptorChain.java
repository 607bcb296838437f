package com.peldelia.esb.model;

import java.util.ArrayList;
import java.util.List;

public class DefaultInterceptorChain<MSG, CTX> implements IInterceptorChain<MSG, CTX> {

    /**
     * Insertion order is chain order; duplicates are allowed and remove() drops only the first
     * match.
     */
    private List<IInterceptor<MSG, CTX>> intercaiporLst = new ArrayList<IInterceptor<MSG, CTX>>();

    @Override
    public int getInterceptorNum() {
        return intercaiporLst.size();
    }

    @Override
    public IInterceptor<MSG, CTX> getInterceptor(int index) {
        return intercaiporLst.get(index);
    }

    @Override
    public List<IInterceptor<MSG, CTX>> getInterceptorList() {
        // Returns the live list, so callers that modify it change the chain itself.
        return intercaiporLst;
    }

    @Override
    public void addInterceptor(IInterceptor<MSG, CTX> interceptor) {
        intercaiporLst.add(interceptor);
    }

    @Override
    public void removeInterceptor(IInterceptor<MSG, CTX> interceptor) {
        intercaiporLst.remove(interceptor);
    }

    @Override
    public void clearInterceptorList() {
        intercaiporLst.clear();
    }

}

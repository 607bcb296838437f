package com.peldelia.esb.internal.runtime.context;

import com.peldelia.esb.internal.model.ICallback;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps, per continuation id, the callbacks waiting at the transport and at the endpoint. A
 * session is dropped once its last callback is popped.
 */
public class ContextManager {

    private static final ContextManager instance = new ContextManager();

    private final Map<String, Session> transportSessions = new ConcurrentHashMap<String, Session>();

    private final Map<String, Session> endpointSessions = new ConcurrentHashMap<String, Session>();

    public static ContextManager getInstance() {
        return instance;
    }

    public Session getTransportSession(String continuationId) {
        // computeIfAbsent makes concurrent callers for one id get the same Session.
        return transportSessions.computeIfAbsent(continuationId, id -> new Session(transportSessions, id));
    }

    public Session getEndpointSession(String continuationId) {
        return endpointSessions.computeIfAbsent(continuationId, id -> new Session(endpointSessions, id));
    }

    /**
     * A stack of callbacks.
     */
    public static class Session {

        private final Deque<ICallback> callbacks = new ArrayDeque<ICallback>();

        private final Map<String, Session> owner;

        private final String continuationId;

        Session(Map<String, Session> owner, String continuationId) {
            this.owner = owner;
            this.continuationId = continuationId;
        }

        /**
         * push and pop share the session lock, so only one thread changes the stack at a time.
         */
        public synchronized void push(ICallback callback) {
            callbacks.push(callback);
        }

        /**
         * @return the last callback pushed, or null when none is left
         */
        public synchronized ICallback pop() {
            // poll returns null on an empty stack instead of throwing.
            ICallback callback = callbacks.poll();
            if (callbacks.isEmpty()) {
                // The two-argument remove drops the entry only while it still maps to this
                // session; popping a never-pushed session drops it too.
                owner.remove(continuationId, this);
            }
            return callback;
        }
    }
}

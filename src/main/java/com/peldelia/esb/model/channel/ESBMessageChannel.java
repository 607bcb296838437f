/*
 * Provides the bus's named channel, whose sends go through the base class to the dispatcher chosen
 * once in the constructor. Without a config, or with a disabled one, the subscriber runs in the
 * sending thread; otherwise an executor built from the config runs it.
 */
package com.peldelia.esb.model.channel;

import com.peldelia.esb.config.IThreadPoolConfig;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.integration.channel.AbstractSubscribableChannel;
import org.springframework.integration.dispatcher.MessageDispatcher;
import org.springframework.integration.dispatcher.UnicastingDispatcher;

/**
 * A subscribable channel that hands each message to one subscriber: in the sender's thread, or in
 * a thread pool when it is given an enabled thread pool config.
 */
public class ESBMessageChannel extends AbstractSubscribableChannel implements IESBMessageChannel {

    private final String name;

    private final UnicastingDispatcher dispatcher;

    public ESBMessageChannel(String name) {
        this(name, null);
    }

    public ESBMessageChannel(String name, IThreadPoolConfig pool) {
        this.name = name;
        if (pool != null && pool.isEnable()) {
            // Each channel gets its own executor: core threads first, then up to queue-capacity
            // waiting tasks, then extra threads up to the max size, and only then the rejection
            // policy.
            dispatcher = new UnicastingDispatcher(new ThreadPoolExecutor(pool.getCoreSize(), pool.getMaxSize(),
                    pool.getKeepAliveSeconds(), TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(pool.getQueueCapacity()), rejectionHandler(pool)));
        } else {
            dispatcher = new UnicastingDispatcher();
        }
    }

    private static RejectedExecutionHandler rejectionHandler(IThreadPoolConfig pool) {
        String policy = pool.getRejectionPolicy();
        // Comparing from the constant's side keeps a null policy from throwing; null or any
        // unknown name falls back to CallerRunsPolicy, so a full pool makes the sender run the
        // task itself.
        if (IThreadPoolConfig.ABORT.equals(policy)) {
            return new ThreadPoolExecutor.AbortPolicy();
        } else if (IThreadPoolConfig.DISCARD.equals(policy)) {
            return new ThreadPoolExecutor.DiscardPolicy();
        } else if (IThreadPoolConfig.DISCARD_OLDEST.equals(policy)) {
            return new ThreadPoolExecutor.DiscardOldestPolicy();
        }
        return new ThreadPoolExecutor.CallerRunsPolicy();
    }

    public String getName() {
        return name;
    }

    @Override
    protected MessageDispatcher getDispatcher() {
        return dispatcher;
    }
}

/*
 * Keeps timeout resources by id in a ConcurrentHashMap. Once startChecking runs, a daemon thread
 * scans every id, calls handleTimeout on each expired resource, removes those ids, then sleeps for
 * the interval. A resource counts as expired when the time since its begin time exceeds its own
 * timeout or the maxTimeout shared by all resources. startChecking and stopChecking synchronize on
 * the manager, so the field holds at most one checking thread. stopChecking interrupts that
 * thread, which ends its loop.
 */
package com.peldelia.esb.model;

import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DefaultTimeoutResourceManager<ID> implements ITimeoutResourceManager<ID> {
    private static final ILogger logger = LoggerFactory.getInstance().getLogger(DefaultTimeoutResourceManager.class);
    // 资源以ConcurrentHashMap的方式进行管理
    private ConcurrentHashMap<ID, ITimeoutResource> rsMap = new ConcurrentHashMap<ID, ITimeoutResource>();
    // 维护定时器实例变量
    private Thread checkingThread;

    public Set<ID> getResourceIdSet() {
        // Returns the map's live key view, so later adds and removes show through it, and
        // iterating it never throws ConcurrentModificationException.
        return rsMap.keySet();
    }

    public ITimeoutResource getResourceById(ID id) {
        return rsMap.get(id);
    }

    public Collection<ITimeoutResource> getResourceCollection() {
        return rsMap.values();
    }

    public void addResource(ID id, ITimeoutResource rs) {
        // If the id is already present, the old resource stays and rs is ignored; a null id or
        // null rs makes ConcurrentHashMap throw NullPointerException.
        rsMap.putIfAbsent(id, rs);
    }

    public void clearAllResource() {
        rsMap.clear();
    }

    public void removeResource(ID id) {
        // A null id is skipped because ConcurrentHashMap.remove throws NullPointerException on a
        // null key.
        if (id != null) {
            rsMap.remove(id);
        }
    }

    /**
     * Returns true only when the resource is still in the map and has expired; a resource removed
     * after its id was read counts as not expired.
     */
    private boolean checkResourceTimeout(ID id, long maxTimeout) {
        // 判断资源是否超时
        ITimeoutResource rs = rsMap.get(id);
        if (rs == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        long checkTime = now - rs.getBeginTime();
        // Example: begin 1000 and now 6500 give 5500; a timeout of 5000 expires it, and so does a
        // timeout of 10000 with a maxTimeout of 3000. The comparison is strict, so exactly
        // reaching a limit does not expire the resource.
        if (checkTime > rs.getTimeout() || checkTime > maxTimeout) {
            // Runs on the checking thread; an unchecked exception from handleTimeout is not caught
            // and ends the thread.
            rs.handleTimeout();
            return true;
        }
        return false;
    }

    public synchronized void startChecking(long interval, long maxTimeout) {
        // A second call while a checker is held does nothing, so the interval and maxTimeout of
        // the first call stay in force.
        if (checkingThread == null) {
            DefaultTimeoutResourceManager_TimeoutChecking checking = new DefaultTimeoutResourceManager_TimeoutChecking();
            checking.interval = interval;
            checking.maxTimeout = maxTimeout;
            checkingThread = new Thread(checking, "DefaultTimeoutResourceManager_TimeoutChecking");
            // A daemon thread does not keep the JVM running.
            checkingThread.setDaemon(true);
            checkingThread.start();
        }
    }

    public synchronized void stopChecking() {
        if (checkingThread != null) {
            // Interrupting wakes the sleep and ends the loop.
            checkingThread.interrupt();
            // Cleared without waiting for the thread to end, so a later startChecking can start a
            // new thread while the old one finishes its current pass.
            checkingThread = null;
        }
    }

    /**
     * TimeoutChecking内部类，定时检验资源是否超时
     * 
     */
    class DefaultTimeoutResourceManager_TimeoutChecking implements Runnable {
        /**
         * Set by startChecking before Thread.start, which makes these values visible to the new
         * thread.
         */
        long interval;
        long maxTimeout;
        public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    // 获取资源管理器内所有待检测资源
                    Set<ID> rsSet = getResourceIdSet();
                    // 维护待检测资源迭代器，实际上只做遍历用
                    Iterator<ID> it = rsSet.iterator();
                    // 检测资源列表，记录已经超时的资源，准备从资源管理器内删除掉
                    List<ID> dels = new ArrayList<ID>();
                    while (it.hasNext()) {
                        // 获取待检测资源ID
                        ID id = it.next();
                        boolean ok = checkResourceTimeout(id, maxTimeout);
                        if (ok) {
                            dels.add(id);
                        }
                    }
                    if (dels.size()>0) {
                    for (ID id : dels) {
                        removeResource(id);
                    }}
                    try {
                        // A negative interval makes sleep throw IllegalArgumentException, which
                        // ends the thread; zero gives back-to-back scans.
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                        logger.warn("The thread is interrupted!", e);
                        // Restores the interrupt flag, which ends the loop.
                        Thread.currentThread().interrupt();
                    }
                }
    }
}
}

/*
 * Checks that DefaultTimeoutResourceManager, once checking starts, calls handleTimeout on each
 * resource whose own timeout or the manager's maximum has passed, and drops it from its
 * collection. It also checks that nothing times out after checking stops.
 */
package com.peldelia.esb.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class TimeoutResourceManagerTest {

    List<String> timedOut = new CopyOnWriteArrayList<String>();

    ITimeoutResource resource(String id, long timeout) {
        AbstractTimeoutResource resource = new AbstractTimeoutResource(id) {
            public void handleTimeout() {
                // Records the id the resource was built with, so the order of the list shows which
                // resource timed out first.
                timedOut.add(continuationId);
            }
        };
        resource.setTimeout(timeout);
        resource.setBeginTime(System.currentTimeMillis());
        return resource;
    }

    @Test
    void timesOutByOwnLimitOrMaximumRemovesAndStops() throws Exception {
        DefaultTimeoutResourceManager<String> manager = new DefaultTimeoutResourceManager<String>();
        manager.addResource("short", resource("short", 50));
        manager.addResource("capped", resource("capped", 60000));
        // The second argument acts as a cap: "capped" asks for 60 s but is expected to time out
        // within 550 ms, past the 300 ms limit.
        manager.startChecking(20, 300);
        Thread.sleep(150);
        assertEquals(List.of("short"), timedOut);
        Thread.sleep(400);
        assertEquals(List.of("short", "capped"), timedOut);
        assertEquals(0, manager.getResourceCollection().size());

        manager.stopChecking();
        Thread.sleep(50);
        // A zero timeout would expire on the next check if checking still ran, so a count still at
        // 2 shows that stopChecking ended it.
        manager.addResource("after", resource("after", 0));
        Thread.sleep(150);
        assertEquals(2, timedOut.size());
    }
}

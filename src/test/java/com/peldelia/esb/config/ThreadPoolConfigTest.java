/*
 * Tests ThreadPoolConfig read from a task-executor XML file: the settings it reads, the defaults
 * that replace values it rejects, the variables it resolves once a variable config is registered,
 * and rereading the file on update with listener notices. Each test writes to the same
 * pool.threadpool in its own temporary folder.
 */
package com.peldelia.esb.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldelia.components.variable.VariableConfigFactory;
import com.peldelia.esb.config.impl.DefaultConfigurationManager;
import com.peldelia.esb.config.impl.ThreadPoolConfig;
import com.peldelia.esb.config.impl.VariableConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ThreadPoolConfigTest {

    @TempDir
    Path dir;

    /**
     * Builds the file text for one pool. Every setting is passed as text, so tests can give bad
     * numbers or ${...} variables; the required variable config is always vars.
     */
    public static String pool(String id, String enable, String max, String core, String keepAlive, String queue, String policy) {
        return "<config><task-executor id=\"" + id + "\" requiredVarConfigId=\"vars\" enable=\"" + enable + "\">"
                + "<maxSize>" + max + "</maxSize><coreSize>" + core + "</coreSize><keepAliveSeconds>" + keepAlive
                + "</keepAliveSeconds><queueCapacity>" + queue + "</queueCapacity><rejectionPolicy>" + policy
                + "</rejectionPolicy></task-executor></config>";
    }

    ThreadPoolConfig load(String content) throws Exception {
        return new ThreadPoolConfig(Files.writeString(dir.resolve("pool.threadpool"), content).toString());
    }

    static void assertPool(IThreadPoolConfig c, boolean enable, int max, int core, int keepAlive, int queue, String policy) {
        assertEquals(enable, c.isEnable());
        assertEquals(max, c.getMaxSize());
        assertEquals(core, c.getCoreSize());
        assertEquals(keepAlive, c.getKeepAliveSeconds());
        assertEquals(queue, c.getQueueCapacity());
        assertEquals(policy, c.getRejectionPolicy());
    }

    @Test
    void readsThePoolSettings() throws Exception {
        ThreadPoolConfig config = load(pool("pool1", "true", "20", "10", "30", "100", "ABORT"));
        assertEquals("pool1", config.getId());
        assertEquals("vars", config.getRequiredVarConfigId());
        // The parent id is expected to equal the required variable config id.
        assertEquals("vars", config.getParentId());
        assertPool(config, true, 20, 10, 30, 100, "ABORT");
    }

    @Test
    void badValuesFallBackToTheirDefaults() throws Exception {
        // Expected fallbacks: max 500 gives 60, core abc gives 30, keep-alive 999 gives 60, queue
        // 0 gives 1000, and policy FOO gives CALLER_RUNS.
        assertPool(load(pool("p", "true", "500", "abc", "999", "0", "FOO")), true, 60, 30, 60, 1000, "CALLER_RUNS");
        // Max 40 with core 90 come back as 60 and 30, while keep-alive 1, queue 1500 and DISCARD
        // are kept.
        assertPool(load(pool("p", "true", "40", "90", "1", "1500", "DISCARD")), true, 60, 30, 1, 1500, "DISCARD");
        // A disabled pool reports the default for every size and the CALLER_RUNS policy, though
        // its values would be accepted when enabled.
        assertPool(load(pool("p", "false", "20", "10", "30", "100", "ABORT")), false, 60, 30, 60, 1000, "CALLER_RUNS");
    }

    @Test
    void variablesResolveThroughTheVariableConfigUnderTheLicenceFallback() throws Exception {
        ThreadPoolConfig config = load(pool("p", "true", "${pool.max}", "10", "${pool.keep}", "${pool.queue}", "ABORT"));
        // No variable config is registered yet, so the three unresolved variables take the
        // defaults 60, 60 and 1000, while the literal core size 10 is kept.
        assertPool(config, true, 60, 10, 60, 1000, "ABORT");

        Path vars = Files.writeString(dir.resolve("vars.variables"), VariableConfigurationTest.vars("vars",
                "int", "pool.max", "50", "int", "pool.keep", "45", "int", "pool.queue", "200"));
        IConfigurationManager manager = new DefaultConfigurationManager(new HashMap<String, Object>());
        // The variables resolve once the pool and then its variable config are registered, with no
        // update call.
        manager.registerConfig("m", "pool.threadpool", config);
        manager.registerConfig("m", vars.toString(),
                new VariableConfiguration(VariableConfigFactory.createVariableConfig(vars.toString()), null));

        // No licence is installed, so the pool runs at the licence fallback size.
        assertPool(config, true, 5, 1, 45, 200, "ABORT");
    }

    @Test
    void updateRereadsAChangedFileAndRefusesAnotherId() throws Exception {
        ThreadPoolConfig config = load(pool("p", "true", "20", "10", "30", "100", "ABORT"));
        AtomicInteger told = new AtomicInteger();
        config.addListener(changed -> told.incrementAndGet());
        // Reset so that the count covers only the updates below, whatever adding the listener did.
        told.set(0);

        // Rewrites the file the config was loaded from; update rereads it and notifies once.
        load(pool("p", "true", "25", "12", "30", "100", "DISCARD"));
        config.update();
        assertPool(config, true, 25, 12, 30, 100, "DISCARD");
        assertEquals(1, told.get());

        // A file with another id is ignored: the old max size stays and no listener is told.
        load(pool("other", "true", "30", "12", "30", "100", "DISCARD"));
        config.update();
        assertEquals(25, config.getMaxSize());
        assertEquals(1, told.get());

        // Turning the pool off counts as a change and notifies once more.
        load(pool("p", "false", "25", "12", "30", "100", "DISCARD"));
        config.update();
        assertFalse(config.isEnable());
        assertEquals(2, told.get());

        load(pool("p", "true", "25", "12", "30", "100", "DISCARD"));
        config.update();
        assertTrue(config.isEnable());
    }
}

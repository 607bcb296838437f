/*
 * Tests DefaultConfigurationManager against thread pool and variable files written to a temporary
 * folder. Support configs must pick up their variables whether they are registered before or after
 * the variable config, and lookups and removals by id, URI and module must hold. JUnit makes a new
 * instance per test, so each test has its own manager and folder.
 */
package com.peldelia.esb.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.peldelia.components.variable.VariableConfigFactory;
import com.peldelia.esb.config.impl.DefaultConfigurationManager;
import com.peldelia.esb.config.impl.ThreadPoolConfig;
import com.peldelia.esb.config.impl.VariableConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationManagerTest {

    @TempDir
    Path dir;

    IConfigurationManager manager = new DefaultConfigurationManager(new HashMap<String, Object>());

    /**
     * Writes <id>.threadpool, whose queue capacity is the variable ${queue} and whose required
     * variable config is vars, as ThreadPoolConfigTest.pool sets it.
     */
    ThreadPoolConfig pool(String id) throws Exception {
        Path file = Files.writeString(dir.resolve(id + ".threadpool"),
                ThreadPoolConfigTest.pool(id, "true", "20", "10", "30", "${queue}", "ABORT"));
        return new ThreadPoolConfig(file.toString());
    }

    /**
     * Every call writes the same vars_srv.variables: a config named vars with one int variable,
     * queue.
     */
    VariableConfiguration vars(String queue) throws Exception {
        Path file = Files.writeString(dir.resolve("vars_srv.variables"),
                VariableConfigurationTest.vars("vars", "int", "queue", queue));
        return new VariableConfiguration(VariableConfigFactory.createVariableConfig(file.toString()), null);
    }

    @Test
    void joinsSupportAndVariableConfigsWhicheverComesFirst() throws Exception {
        ThreadPoolConfig before = pool("before");
        // This pool is registered before any variable config exists, so its queue can only resolve
        // once vars arrives.
        manager.registerConfig("m1", "before.threadpool", before);
        VariableConfiguration vars = vars("200");
        manager.registerConfig("m1", "/deploy/vars_srv.variables", vars);
        ThreadPoolConfig after = pool("after");
        manager.registerConfig("m2", "after.threadpool", after);

        assertEquals(200, before.getQueueCapacity());
        assertEquals(200, after.getQueueCapacity());
        assertSame(before, manager.getSupportVarConfigById("before"));
        assertSame(after, manager.getSupportVarConfigByUri("after.threadpool"));
        assertSame(vars, manager.getVariableConfigById("vars"));
        // The URI given has another directory than the registered one, yet the same config is
        // expected back.
        assertSame(vars, manager.getVariableConfigByUri("/other/vars_srv.variables"));
        // Only the variable config's id is listed; the thread pool configs are not.
        assertEquals(List.of("vars"), manager.getAllConfigIds());
    }

    @Test
    void unregistersVariableAndSupportConfigs() throws Exception {
        ThreadPoolConfig first = pool("first");
        ThreadPoolConfig second = pool("second");
        ThreadPoolConfig third = pool("third");
        VariableConfiguration vars = vars("200");
        manager.registerConfig("m1", "/deploy/vars_srv.variables", vars);
        manager.registerConfig("m1", "first.threadpool", first);
        manager.registerConfig("m2", "second.threadpool", second);
        manager.registerConfig("m2", "third.threadpool", third);

        manager.unregisterSupportVarConfig("m1", "first");
        // Dropping by module is expected to remove both m2 configs, second and third.
        manager.unregisterSupportVarConfigByModuleId("m2");
        assertNull(manager.getSupportVarConfigById("first"));
        assertNull(manager.getSupportVarConfigById("third"));

        // first is registered again so the effect of removing the variable config can be seen on
        // it.
        manager.registerConfig("m1", "first.threadpool", first);
        manager.unregisterVarConfig("m1", "vars");
        assertNull(manager.getVariableConfigById("vars"));
        // The support config was handed a null variable config, so its variable falls back.
        assertEquals(1000, first.getQueueCapacity());
        // A support config whose variable config is gone is unregistered all the same.
        manager.unregisterSupportVarConfig("m1", "first");
        assertNull(manager.getSupportVarConfigById("first"));
    }
}

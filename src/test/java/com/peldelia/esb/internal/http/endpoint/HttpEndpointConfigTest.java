/*
 * Checks how an HTTP endpoint connection file is read: the handler picks files by name, loads them
 * into the shared configuration manager, and the stored config is fetched back by id. One test
 * registers a variables file first so a ${...} placeholder resolves, another shows invalid numbers
 * falling back to defaults and an absent setting leaving fields unset, and the last rereads a file
 * in place and expects listeners to hear only the changes that are accepted.
 */
package com.peldelia.esb.internal.http.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldelia.components.variable.VariableConfigFactory;
import com.peldelia.esb.config.ConfigurationManagerFactory;
import com.peldelia.esb.config.VariableConfigurationTest;
import com.peldelia.esb.config.impl.VariableConfiguration;
import com.peldelia.esb.internal.http.endpoint.config.impl.HttpEndpointConfig;
import com.peldelia.esb.internal.http.endpoint.config.impl.HttpEndpointConfigHandler;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpEndpointConfigTest {

    @TempDir
    Path dir;

    HttpEndpointConfigHandler handler = new HttpEndpointConfigHandler();

    /**
     * Asserts the handler accepts the file by its bare name, loads it under the "endpoints" group,
     * then looks the result up by id in the process-wide configuration manager, so the id must
     * match the one written into the file.
     */
    HttpEndpointConfig handle(String id, Path file) {
        assertTrue(handler.isMatched(file.getFileName().toString()));
        handler.handleConfig("endpoints", file.toString());
        return (HttpEndpointConfig) ConfigurationManagerFactory.getConfigurationManager().getSupportVarConfigById(id);
    }

    @Test
    void readsAndRegistersTheFileResolvingVariables() throws Exception {
        Path vars = Files.writeString(dir.resolve("connVars.variables"),
                VariableConfigurationTest.vars("connVars", "int", "conn.timeout", "1500"));
        // The variables config must be registered before the endpoint file is handled, since the
        // endpoint names "connVars" as its parent and its "${conn.timeout}" placeholder is
        // resolved against it, giving 1500.
        ConfigurationManagerFactory.getConfigurationManager().registerConfig("endpoints", vars.toString(),
                new VariableConfiguration(VariableConfigFactory.createVariableConfig(vars.toString()), null));
        HttpEndpointConfig config = handle("conn1", EndpointConfigs.write(dir.resolve("a.endpoint_http_conn"),
                "conn1", "connVars", "${conn.timeout}", "2000", "2", "GBK", "UTF-8"));

        assertEquals(1500, config.getConnectionTimeOut());
        assertEquals(2000, config.getSendTimeOut());
        assertEquals(2, config.getRetrytimes());
        assertEquals("GBK", config.getRequestEncoding());
        assertEquals("UTF-8", config.getReplyEncoding());
        assertFalse(handler.isMatched("a.threadpool"));
    }

    @Test
    void badValuesFallBackAndAMissingSettingFailsTheLoad() throws Exception {
        // "abc" is not a number, "-5" is negative and "0" retries is too few, so the expectations
        // below are the defaults 30000, 30000 and 3.
        HttpEndpointConfig config = handle("conn2", EndpointConfigs.write(dir.resolve("b.endpoint_http_conn"),
                "conn2", "none", "abc", "-5", "0", "UTF-8", "UTF-8"));
        assertEquals(30000, config.getConnectionTimeOut());
        assertEquals(30000, config.getSendTimeOut());
        assertEquals(3, config.getRetrytimes());

        // With no connection timeout written, the load stops early: the config is still found by
        // id, but its later fields keep their Java defaults, 0 and null.
        HttpEndpointConfig missing = handle("conn3", EndpointConfigs.write(dir.resolve("c.endpoint_http_conn"),
                "conn3", "none", null, "100", "1", "UTF-8", "UTF-8"));
        assertEquals(0, missing.getSendTimeOut());
        assertNull(missing.getRequestEncoding());
    }

    @Test
    void updateRereadsAChangedFileAndRefusesAnotherIdOrParent() throws Exception {
        Path file = EndpointConfigs.write(dir.resolve("d.endpoint_http_conn"), "conn4", "none", "100", "200", "1", "UTF-8", "UTF-8");
        HttpEndpointConfig config = new HttpEndpointConfig(file.toString());
        AtomicInteger told = new AtomicInteger();
        config.addListener(changed -> told.incrementAndGet());
        // Resets the count so only notifications raised by update are counted, whatever
        // addListener itself did.
        told.set(0);

        EndpointConfigs.write(file, "conn4", "none", "150", "200", "1", "UTF-8", "UTF-8");
        config.update();
        assertEquals(150, config.getConnectionTimeOut());
        assertEquals(1, told.get());

        // A file whose id or parent no longer matches is not applied: after both updates the
        // timeout stays at 150 and the listener has still been told only once.
        EndpointConfigs.write(file, "other", "none", "175", "200", "1", "UTF-8", "UTF-8");
        config.update();
        EndpointConfigs.write(file, "conn4", "otherParent", "175", "200", "1", "UTF-8", "UTF-8");
        config.update();
        assertEquals(150, config.getConnectionTimeOut());
        assertEquals(1, told.get());
    }
}

/*
 * Tests VariableConfiguration built from a local and a global variable file. Lookups prefer the
 * local value and convert it by its declared type; each update rereads one file and notifies
 * listeners.
 */
package com.peldelia.esb.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.peldelia.components.variable.VariableConfigFactory;
import com.peldelia.esb.config.impl.VariableConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class VariableConfigurationTest {

    @TempDir
    Path dir;

    /**
     * Takes type, name and value in triples, one variable element each; callers must pass a
     * multiple of three arguments.
     */
    public static String vars(String name, String... typeNameValue) {
        StringBuilder s = new StringBuilder("<variables name=\"" + name + "\">");
        for (int i = 0; i < typeNameValue.length; i += 3) {
            s.append("<variable type=\"").append(typeNameValue[i]).append("\" name=\"").append(typeNameValue[i + 1])
                    .append("\" value=\"").append(typeNameValue[i + 2]).append("\"/>");
        }
        return s.append("</variables>").toString();
    }

    static Path write(Path file, String content) throws Exception {
        return Files.writeString(file, content);
    }

    @Test
    void localValuesOverrideGlobalOnesAndKeepTheirTypes() throws Exception {
        Path global = write(dir.resolve("global.variables"),
                vars("global", "int", "timeout", "30", "boolean", "trace", "true", "string", "host", "g.local"));
        Path local = write(dir.resolve("local.variables"), vars("local", "int", "timeout", "10", "string", "empty", "",
                "INT", "retries", "4", "long", "size", "7"));
        VariableConfiguration config = new VariableConfiguration(
                VariableConfigFactory.createVariableConfig(local.toString()),
                VariableConfigFactory.createVariableConfig(global.toString()));

        // The id comes from the local file's name attribute.
        assertEquals("local", config.getId());
        // Local 10 wins over global 30; trace and host exist only in the global file and are still
        // found.
        assertEquals(Integer.valueOf(10), config.getIntVarValue("timeout"));
        assertEquals(Boolean.TRUE, config.getBoolVarValue("trace"));
        assertEquals("g.local", config.getStrVarValue("host"));
        // An empty value reads as null.
        assertNull(config.getVariableValue("empty"));
        // A getter for another type returns null rather than converting; here the string getter is
        // used on the int timeout.
        assertNull(config.getStrVarValue("timeout"));
        // Type names match in any case, and a value of an unknown type is kept as it was read.
        assertEquals(Integer.valueOf(4), config.getIntVarValue("retries"));
        assertEquals("7", config.getVariableValue("size"));
    }

    @Test
    void updatesRereadTheFilesAndTellTheListeners() throws Exception {
        Path global = write(dir.resolve("global.variables"), vars("global", "int", "retries", "3"));
        Path local = write(dir.resolve("local.variables"), vars("local", "int", "timeout", "10"));
        VariableConfiguration config = new VariableConfiguration(
                VariableConfigFactory.createVariableConfig(local.toString()),
                VariableConfigFactory.createVariableConfig(global.toString()));
        List<Object> seen = new ArrayList<Object>();
        // The listener records the timeout as each notice sees it.
        config.addListener(changed -> seen.add(((IVariableConfiguration) changed).getIntVarValue("timeout")));

        write(local, vars("local", "int", "timeout", "20"));
        config.updateLocalVariable();
        write(global, vars("global", "int", "retries", "5"));
        config.updateGlobalVariable();

        // The first entry, 10, was seen before the local file changed. The two 20s follow the
        // local and the global update, so the global update notifies as well.
        assertEquals(List.of(10, 20, 20), seen);
        // The global update is read: retries went from 3 to 5.
        assertEquals(Integer.valueOf(5), config.getIntVarValue("retries"));
    }
}

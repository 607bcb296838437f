package com.peldelia.components.variable;

import java.util.Map;

/**
 * Stand-in for the variables component: a named set of variables read from a file.
 */
public interface IVariableConfig {

    String getName();

    String getUri();

    Map<String, IVariable> getVariables();

    /**
     * Reads the file at the uri again.
     */
    void update() throws VariableException;
}

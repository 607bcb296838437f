package com.peldelia.components.variable;

/**
 * Stand-in for the variables component: one typed variable of a variables file.
 */
public interface IVariable {

    String getType();

    Object getValue();
}

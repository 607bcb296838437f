/*
 * Defines a fixed set of module states. Each state is an instance built by the private
 * constructor, pairing a distinct power-of-two value with a display name. Both equals and hashCode
 * rest on that value alone.
 */
package com.peldelia.esb.model.module;

/**
 * 模块状态类定义.
 */
public class ModuleState {

    /**
     * The values are distinct single bits, from 1 through 32, one for each state.
     */
    private static final int MODULE_STATE_INITIAL = 1;
    private static final int MODULE_STATE_LOADED = 2;
    private static final int MODULE_STATE_RUNNING = 4;
    private static final int MODULE_STATE_UNLOADED = 8;
    private static final int MODULE_STATE_UNKNOW = 16;
    private static final int MODULE_STATE_ERROR = 32;

    public static final ModuleState INITIAL_STATE = new ModuleState(MODULE_STATE_INITIAL, "INITIAL");
    public static final ModuleState LOADED_STATE = new ModuleState(MODULE_STATE_LOADED, "LOADED");
    public static final ModuleState RUNNING_STATE = new ModuleState(MODULE_STATE_RUNNING, "RUNNING");
    public static final ModuleState UNLOADED_STATE = new ModuleState(MODULE_STATE_UNLOADED, "UNLOADED");
    public static final ModuleState UNKNOW_STATE = new ModuleState(MODULE_STATE_UNKNOW, "UNKNOW");
    public static final ModuleState ERROR_STATE = new ModuleState(MODULE_STATE_ERROR, "ERROR");

    private int stateValue;
    private String name;

    private ModuleState(int value, String name) {
        this.stateValue = value;
        this.name = name;
    }

    public String getStateName() {
        return this.name;
    }

    public int getStateValue() {
        return this.stateValue;
    }

    /**
     * Returns true for any pair of states: neither argument nor the receiver is examined.
     */
    public boolean transition(ModuleState oldState, ModuleState newState) {
        return true;
    }

    /**
     * Two states are equal when their values match, so LOADED_STATE (value 2) equals any
     * ModuleState holding 2, and names are ignored.
     */
    @Override
    public boolean equals(Object state) {
        if (state instanceof ModuleState) {
            ModuleState otherState = (ModuleState) state;
            if (otherState.getStateValue() == stateValue) {
                return true;
            }
        }

        return false;
    }

    /**
     * Using the value keeps hashCode consistent with equals, so LOADED_STATE hashes to 2.
     */
    @Override
    public int hashCode() {
        return getStateValue();
    }

    @Override
    public String toString() {
        return this.name;
    }
}

/*
 * Carries a module change notice for IModuleChangeListener.onChanged: an event type string fixed
 * when the event is built, plus a string-to-string module map that is set afterwards.
 */
package com.peldelia.esb.model.module;

import java.util.Map;

/**
 * 模块变化事件定义类.
 */
public class ModuleChangeEvent {

    /**
     * The event type values come in before/after pairs for destroy, reload, update and load.
     */
    public static String BEFORE_DESTROY_EVENT = "before_destroy";
    public static String AFTER_DESTROY_EVENT = "after_destroy";
    public static String BEFORE_RELOAD_EVENT = "before_reload";
    public static String AFTER_RELOAD_EVENT = "after_reload";
    public static String BEFORE_UPDATE_EVENT = "before_update";
    public static String AFTER_UPDATE_EVENT = "after_update";
    public static String BEFORE_LOAD_EVENT = "before_load";
    public static String AFTER_LOAD_EVENT = "after_load";

    private Map<String, String> moduleList;
    private String eventType;

    public ModuleChangeEvent(String type) {
        this.eventType = type;
    }

    public String getEventType() {
        return eventType;
    }

    /**
     * The map is stored as passed, not copied, and stays null until this is called.
     */
    public void setModuleMap(Map<String, String> list) {
        this.moduleList = list;
    }

    public Map<String, String> getModuleMap() {
        return this.moduleList;
    }
}

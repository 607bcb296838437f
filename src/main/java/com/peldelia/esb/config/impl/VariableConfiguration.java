/*
 * Merges the variables of a global and a local IVariableConfig into one name-to-value map and
 * answers typed lookups from it. Each setter, update method and doUpdate assigns or reloads a
 * config and then calls changeValues to rebuild the map. The setters and the update methods also
 * call notifyListeners, while cleanGlobalVariableConfig and doUpdate do not. A listener that is
 * added is told about the current state at once. The constructor needs a non-null local config,
 * because the id is taken from its name.
 */
package com.peldelia.esb.config.impl;

import com.peldelia.components.variable.IVariable;
import com.peldelia.components.variable.IVariableConfig;
import com.peldelia.components.variable.VariableConfigFactory;
import com.peldelia.components.variable.VariableException;
import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.config.IConfigListener;
import com.peldelia.esb.config.IVariableConfiguration;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class VariableConfiguration extends AbstractConfiguration implements IVariableConfiguration {

    private IVariableConfig        localConfig;
    private IVariableConfig        globalConfig;
    /**
     * Holds only non-null parsed values, so a missing key means the variable is absent, empty or
     * of a type that yields no value.
     */
    private volatile Map<String, Object> lastValues = new HashMap<String, Object>();

    private ILogger                logger      = LoggerFactory.getInstance().getLogger(VariableConfiguration.class);

    public VariableConfiguration(IVariableConfig localConfig, IVariableConfig globalConfig) {
        this.localConfig = localConfig;
        this.globalConfig = globalConfig;
        // A null localConfig fails here, before changeValues can reach its null check and log.
        setId(localConfig.getName());
        changeValues();
    }

    /**
     * After this call, only local variables stay in the map.
     */
    public void cleanGlobalVariableConfig() {
        this.globalConfig = null;
        changeValues();
    }

    public void setGlobalVariableConfig(IVariableConfig varConfig) {
        globalConfig = varConfig;
        changeValues();
        notifyListeners();
    }

    public void setLocalVariableConfig(IVariableConfig varConfig) {
        localConfig = varConfig;
        changeValues();
        notifyListeners();
    }

    public void setLocalAndGlobalVariableConfig(IVariableConfig localVarConfig, IVariableConfig globalVarConfig) {
        this.localConfig = localVarConfig;
        this.globalConfig = globalVarConfig;
        changeValues();
        notifyListeners();
    }

    @Override
    protected boolean doUpdate() {
        try {
            // This builds a new global config object from the old one's URI instead of calling
            // update() on it. If the factory throws, the old config and the old map stay in place
            // and false is returned.
            this.globalConfig = VariableConfigFactory.createVariableConfig(globalConfig.getUri());
            changeValues();
            return true;
        } catch (VariableException e) {
            logger.warn("update global configuration failure.", e);
            return false;
        }
    }

    /**
     * Global entries are loaded first and local entries second, so for the same key the local
     * value wins. For example, global timeout=30 and local timeout=10 gives 10. If localConfig is
     * null, an error is logged and the previous map is kept unchanged.
     */
    protected synchronized void changeValues() {
        if (localConfig == null) {
            logger.error("Local variable config[" + this.getId() + "] is null.");
        } else {
            Map<String, Object> ret = new HashMap<String, Object>();
            Object value = null;
            if (globalConfig != null) {
                Map<String, IVariable> vars = globalConfig.getVariables();
                for (Map.Entry<String, IVariable> entry : vars.entrySet()) {
                    IVariable globalVar = entry.getValue();
                    value = parseValue(globalVar);
                    // Values that parse to null are skipped and never stored. So a local variable
                    // with an empty string does not override the global value of the same name;
                    // the global value stays in the map.
                    if (value != null) {
                        ret.put(entry.getKey(), value);
                    }
                }
            }
            if (localConfig != null) {
                Map<String, IVariable> vars = localConfig.getVariables();
                for (Map.Entry<String, IVariable> entry : vars.entrySet()) {
                    IVariable localVar = entry.getValue();
                    value = parseValue(localVar);
                    if (value != null) {
                        ret.put(entry.getKey(), value);
                    }
                }
            }
            // Callers read lastValues without locking, so a reload builds a fresh map and swaps
            // the volatile reference rather than mutating the shared one; readers see either the
            // whole old set or the whole new set, and reloads run one at a time.
            synchronized (lastValues) {
                lastValues = ret;
            }
        }
    }

    @Override
    protected void listenerAdded(IConfigListener listener) {
        // The new listener gets the current values at once instead of waiting for the next change.
        listener.onChange(this);
    }

    public void updateGlobalVariable() throws VariableException {
        try {
            if (globalConfig != null) {
                // The existing config reloads itself in place. If it throws, the error is logged
                // and rethrown, and the map and the listeners are left untouched.
                globalConfig.update();
                changeValues();
                notifyListeners();
            } else {
                logger.warn("Global config [" + this.getId() + "] is null.");
            }
        } catch (VariableException e) {
            logger.error("Error occured when update global variable config[" + globalConfig.getUri() + "].", e);
            throw e;
        }
    }

    public void updateLocalVariable() throws VariableException {
        try {
            if (localConfig != null) {
                // Same steps as the global reload, but applied to the local config.
                localConfig.update();
                changeValues();
                notifyListeners();
            } else {
                logger.warn("Local config [" + this.getId() + "] is null.");
            }
        } catch (VariableException e) {
            logger.error("Error occured when update server variable config[" + localConfig.getUri() + "].", e);
            throw e;
        }
    }

    public Boolean getBoolVarValue(String varFullName) {
        Object obj = lastValues.get(varFullName);
        if (obj != null && obj instanceof Boolean) {
            return (Boolean) obj;
        } else if (obj instanceof String) {
            // Strings are converted with Boolean.valueOf, so "TRUE" gives true and any other text,
            // such as "yes", gives false. A missing key also falls through to the error branch.
            return Boolean.valueOf((String) obj);
        } else {
            logger.error("The value[" + varFullName + "] is not the type[Bool], return null value.");
            return null;
        }
    }

    public Integer getIntVarValue(String varFullName) {
        Object obj = lastValues.get(varFullName);
        if (obj != null) {
            if (obj instanceof Integer) {
                return (Integer) obj;
            } else if (obj instanceof String) {
                // A stored string such as "abc" makes Integer.valueOf throw NumberFormatException
                // to the caller.
                return Integer.valueOf((String) obj);
            } else {
                logger.error("The value [" + varFullName + "] is not the type [int], but [" + obj.getClass() + "], return null value.");
                return null;
            }
        } else {
            logger.error("The variable [" + varFullName + "] value is null.");
            return null;
        }
    }

    public String getStrVarValue(String varFullName) {
        Object obj = lastValues.get(varFullName);
        // No conversion is done: a value stored as an Integer or a Boolean gives null here.
        if (obj != null && obj instanceof String) {
            return (String) obj;
        } else {
            logger.error("The value[" + varFullName + "] is not the type[String], return empty value.");
            return null;
        }
    }

    public Object getVariableValue(String varFullName) {
        // Returns the value with whatever runtime type parseValue produced, or null if the key is
        // absent.
        return lastValues.get(varFullName);
    }

    public IVariableConfig getLocalVariableConfig() {
        return this.localConfig;
    }

    public IVariableConfig getGlobalVariableConfig() {
        return this.globalConfig;
    }

    private Object parseValue(IVariable var) {
        Object object = var.getValue();
        String type = var.getType();
        Object value = null;
        // A null type matches neither test and also fails the isEmpty check below, so that
        // variable is dropped. An empty or "string" type keeps the value only when it is a
        // non-empty string.
        if ("string".equalsIgnoreCase(type) || "".equals(type)) {
            if (!StringUtils.isEmpty((String) object)) {
                value = object;
            }
        } else if (!StringUtils.isEmpty(type)) {
            try {
                // Type names match in any case; a type name not listed in types is handled as a
                // class that can't be loaded. A value that does not match the mapped class makes
                // cast throw ClassCastException, which is not caught here.
                String className = VariableConfiguration.types.get(type.toLowerCase());
                if (className == null) {
                    throw new ClassNotFoundException(type);
                }
                Class<?> clazz = Class.forName(className);
                value = clazz.cast(object);
            } catch (ClassNotFoundException e) {
                // An unmapped type such as "long" falls back to keeping the raw value as a string,
                // if it is non-empty.
                logger.info("can't load variable type [" + type + "]");
                if (!StringUtils.isEmpty((String) object)) {
                    value = object;
                }
            }
        }
        return value;
    }

    /**
     * The keys are lower-case because parseValue lower-cases the type before the lookup.
     */
    private static Map<String, String> types = new HashMap<String, String>();
    static {
        types.put("string", "java.lang.String");
        types.put("int", "java.lang.Integer");
        types.put("boolean", "java.lang.Boolean");
    }
}

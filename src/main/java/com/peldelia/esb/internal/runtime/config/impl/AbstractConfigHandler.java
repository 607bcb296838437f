package com.peldelia.esb.internal.runtime.config.impl;

import com.peldelia.esb.config.ConfigurationManagerFactory;
import com.peldelia.esb.config.IConfigurationManager;

/**
 * Reads the config files of one kind, known by their suffix, and registers them with the
 * configuration manager.
 */
public abstract class AbstractConfigHandler {

    /**
     * Looked up from the factory on every call rather than held in a field.
     */
    public IConfigurationManager getConfigManager() {
        return ConfigurationManagerFactory.getConfigurationManager();
    }

    public abstract void handleConfig(String moduleId, String location);

    public abstract boolean isMatched(String suffix);
}

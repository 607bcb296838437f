package com.peldelia.esb.config;

import com.peldelia.esb.config.impl.DefaultConfigurationManager;

import java.util.HashMap;

/**
 * Holds the one configuration manager that the whole bus shares.
 */
public class ConfigurationManagerFactory {

    /**
     * Created once when the class loads, and every caller gets this same instance.
     */
    private static final IConfigurationManager manager = new DefaultConfigurationManager(new HashMap<String, Object>());

    public static IConfigurationManager getConfigurationManager() {
        return manager;
    }
}

package com.fensalor.security;

import com.fensalor.util.Utils;

import java.util.Map;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyConfigurationFactory;

/**
 * The JACC policy configuration factory of the server: one configuration per context id. The
 * system property javax.security.jacc.PolicyConfigurationFactory.provider names this class.
 */
public class JACCPolicyConfigurationFactory extends PolicyConfigurationFactory {

    private Map<String, JACCPolicyConfiguration> configs = Utils.newMap();

    /**
     * Returns the configuration of a context id, open; a new one when there is none or when
     * remove is true (its policy statements are then dropped).
     */
    public synchronized PolicyConfiguration getPolicyConfiguration(String contextID, boolean remove) {
        JACCPolicyConfiguration config = this.configs.get(contextID);
        if (config == null || remove) {
            config = new JACCPolicyConfiguration(contextID, this);
            this.configs.put(contextID, config);
        }
        config.open();
        return config;
    }

    public synchronized boolean inService(String contextID) {
        JACCPolicyConfiguration config = this.configs.get(contextID);
        return config != null && config.inService();
    }

    synchronized void remove(String contextID) {
        this.configs.remove(contextID);
    }
}

/*
 * Holds a mail session's JNDI name and mail properties, and passes the type name, the JNDI name
 * and J2EEServer.OBJECT_NAME to the Service base; its getters return the stored values.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.server.J2EEServer;
import com.fensalor.service.Service;

import java.util.Properties;

/**
 * A mail session of an application: its JNDI name and mail properties.
 */
public class JavaMailResource extends Service implements JavaMailResourceMBean {

    private String jndiName;
    private Properties mailProperties;

    public JavaMailResource(String jndiName, Properties mailProperties) {
        super("JavaMailResource", jndiName, J2EEServer.OBJECT_NAME);
        this.jndiName = jndiName;
        // The Properties object is kept by reference, so later changes made through the caller's
        // copy show through getMailProperties.
        this.mailProperties = mailProperties;
    }

    public String getJndiName() {
        return this.jndiName;
    }

    public Properties getMailProperties() {
        return this.mailProperties;
    }
}

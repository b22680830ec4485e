package com.fensalor.deploy.runtime;

import java.util.Properties;

/**
 * The management surface of a mail session.
 */
public interface JavaMailResourceMBean {

    String getJndiName();

    Properties getMailProperties();
}

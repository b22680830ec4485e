package com.fensalor.deploy.runtime;

/**
 * The management surface of a module.
 */
public interface J2EEModuleMBean {

    String getURI();

    String getObjectName();

    String getDisplayName();

    String getDescription();

    String getDeploymentDescriptor();

    int getState();
}

package com.fensalor.cdi;

import com.fensalor.deploy.runtime.J2EEApplication;

/**
 * Starts and stops the CDI container of an application.
 */
public class CDIDeploymentLifeCycleIntegration {

    public static void startCDIContainer(J2EEApplication app) {
    }

    public static void stopCDIContainer(J2EEApplication app) {
    }
}

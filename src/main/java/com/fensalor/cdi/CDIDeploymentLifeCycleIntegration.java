package com.fensalor.cdi;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.org.jboss.weld.bootstrap.WeldBootstrap;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicLong;
import org.jboss.weld.bootstrap.api.Environments;

/**
 * Starts and stops the Weld container of an application.
 */
public class CDIDeploymentLifeCycleIntegration {

    /** Numbers the containers: each one needs a context id of its own. */
    private static final AtomicLong containers = new AtomicLong();

    /**
     * Builds the application's deployment and, when the application holds a beans.xml, boots
     * Weld with it. A failure of Weld fails the load of the application.
     *
     * @param app  the application, loaded.
     */
    public static void startCDIContainer(J2EEApplication app) {
        // A second load of the application (open, then start) replaces its container.
        if (app.getWeldBootstrap() != null) {
            app.getWeldBootstrap().shutdown();
        }
        DeploymentImpl deployment;
        try {
            deployment = new DeploymentImpl(app);
        } catch(IOException ex) {
            throw new UncheckedIOException(ex);
        }
        app.setWeldDepolyment(deployment);
        WeldBootstrap bootstrap = null;
        if (deployment.getAppBeanDeploymentArchive().isAppSupportCDI()) {
            bootstrap = new WeldBootstrap();
            bootstrap.startContainer(app.getName() + "#" + containers.incrementAndGet(), Environments.SE, deployment);
            bootstrap.startInitialization();
            bootstrap.deployBeans();
            bootstrap.validateBeans();
            bootstrap.endInitialization();
        }
        app.setWeldBootstrap(bootstrap);
        app.setWeldContainerStarted(bootstrap != null);
    }

    /**
     * Shuts the application's Weld container down and resets the application's CDI state.
     *
     * @param app  the application.
     */
    public static void stopCDIContainer(J2EEApplication app) throws Exception {
        if (app.getWeldBootstrap() != null) {
            app.getWeldBootstrap().shutdown();
        }
        app.setWeldBootstrap(null);
        app.setWeldDepolyment(null);
        app.setWeldContainerStarted(false);
    }
}

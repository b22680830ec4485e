package com.fensalor.cdi;

import com.fensalor.deploy.runtime.J2EEApplication;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import javax.enterprise.inject.spi.Extension;
import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.bootstrap.api.helpers.SimpleServiceRegistry;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.CDI11Deployment;
import org.jboss.weld.bootstrap.spi.Metadata;

/**
 * The Weld deployment of an application: one bean archive for the whole application.
 */
public class DeploymentImpl implements CDI11Deployment {

    private final AppBeanDeploymentArchive archive;

    private final ServiceRegistry services = new SimpleServiceRegistry();

    /**
     * Builds the deployment of a loaded application.
     *
     * @param app  the application.
     */
    public DeploymentImpl(J2EEApplication app) throws IOException {
        this.archive = new AppBeanDeploymentArchive(app);
    }

    /**
     * Returns the application's bean archive.
     *
     * @return the bean archive.
     */
    public AppBeanDeploymentArchive getAppBeanDeploymentArchive() {
        return this.archive;
    }

    public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() {
        return Collections.singletonList(this.archive);
    }

    public BeanDeploymentArchive loadBeanDeploymentArchive(Class<?> beanClass) {
        return this.archive;
    }

    public BeanDeploymentArchive getBeanDeploymentArchive(Class<?> beanClass) {
        return this.archive;
    }

    public ServiceRegistry getServices() {
        return this.services;
    }

    public Iterable<Metadata<Extension>> getExtensions() {
        return Collections.emptyList();
    }
}

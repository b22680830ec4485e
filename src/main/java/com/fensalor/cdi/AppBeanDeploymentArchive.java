package com.fensalor.cdi;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.ModuleType;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.jar.JarFile;
import org.jboss.weld.bootstrap.api.ServiceRegistry;
import org.jboss.weld.bootstrap.api.helpers.SimpleServiceRegistry;
import org.jboss.weld.bootstrap.spi.BeanDeploymentArchive;
import org.jboss.weld.bootstrap.spi.BeansXml;
import org.jboss.weld.ejb.spi.EjbDescriptor;

/**
 * The bean archive of a whole application: the classes of every root of the application that
 * carries a beans.xml, each loaded with the loader that loads that root.
 */
public class AppBeanDeploymentArchive implements BeanDeploymentArchive {

    private static final String META_BEANS_XML = "META-INF/beans.xml";

    private final String id;

    private final Map<String, Class<?>> classes = Utils.newMap();

    private final ServiceRegistry services = new SimpleServiceRegistry();

    private boolean appSupportCDI;

    /**
     * Collects the classes of the application's bean archive roots: the roots of the
     * application's own loader, the file of each EJB and client module, and the WEB-INF/classes
     * of each web module (an exploded WAR itself, a packed one under its temp docroot).
     *
     * @param app  the application, loaded.
     */
    public AppBeanDeploymentArchive(J2EEApplication app) throws IOException {
        this.id = app.getName();
        for (URL url : app.getClassLoader().getURLs()) {
            File root = new File(URI.create(url.toString()));
            if (hasEntry(root, META_BEANS_XML)) {
                addClasses(root, app.getClassLoader());
            }
        }
        for (J2EEModule mod : app.getModuleList()) {
            if (mod.getModuleType() == ModuleType.EJB || mod.getModuleType() == ModuleType.CAR) {
                if (hasEntry(mod.getModuleFile(), META_BEANS_XML)) {
                    addClasses(mod.getModuleFile(), mod.getClassLoader());
                }
            } else if (mod.getModuleType() == ModuleType.WAR) {
                File root = mod.getRoot();
                File classes = new File(root, "WEB-INF/classes");
                if (hasEntry(root, "WEB-INF/beans.xml") || hasEntry(classes, META_BEANS_XML)) {
                    addClasses(classes, mod.getClassLoader());
                }
            }
        }
    }

    /**
     * Whether the folder or jar holds the entry.
     */
    private static boolean hasEntry(File root, String name) throws IOException {
        if (root.isDirectory()) {
            return new File(root, name).isFile();
        }
        if (!root.isFile()) {
            return false;
        }
        try (JarFile jar = new JarFile(root)) {
            return jar.getEntry(name) != null;
        }
    }

    /**
     * Adds the classes of a folder or jar, loaded with the given loader; a class that this loader
     * does not load is left out.
     */
    private void addClasses(File root, ClassLoader loader) throws IOException {
        this.appSupportCDI = true;
        for (Class<?> c : FileUtil.loadClasses(root, loader)) {
            this.classes.putIfAbsent(c.getName(), c);
        }
    }

    /**
     * Whether a beans.xml was found in the application.
     *
     * @return true when the application is a CDI application.
     */
    public boolean isAppSupportCDI() {
        return this.appSupportCDI;
    }

    public Collection<BeanDeploymentArchive> getBeanDeploymentArchives() {
        return Collections.emptyList();
    }

    public Collection<String> getBeanClasses() {
        return this.classes.keySet();
    }

    public Collection<Class<?>> getLoadedBeanClasses() {
        return this.classes.values();
    }

    public BeansXml getBeansXml() {
        return BeansXml.EMPTY_BEANS_XML;
    }

    public Collection<EjbDescriptor<?>> getEjbs() {
        return Collections.emptyList();
    }

    public ServiceRegistry getServices() {
        return this.services;
    }

    public String getId() {
        return this.id;
    }
}

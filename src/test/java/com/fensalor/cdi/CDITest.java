/*
 * Tests that a J2EEApplication starts its own Weld CDI container only when the CDI system property
 * is "true" and the archive holds a beans.xml. The tests also check that injection works before
 * and after start, and that stop releases the container. The open helper builds a small EJB jar in
 * a temporary folder holding the Greeter and Hello beans. The hello helper resolves Hello through
 * the container and calls it, so getting "hello" back shows that Greeter was injected. System
 * properties are JVM-wide, so clearProperties resets both properties after every test.
 */
package com.fensalor.cdi;

import static org.junit.Assert.*;

import com.fensalor.deploy.runtime.J2EEApplication;
import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CDITest {

    /**
     * The property is read when the application is opened: with it unset, a jar that has beans.xml
     * gets no Weld deployment.
     */
    private static final String CDI = "com.fensalor.cdi.enabled";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void clearProperties() {
        System.clearProperty(CDI);
        System.clearProperty("javax.security.jacc.PolicyConfigurationFactory.provider");
    }

    /** Builds a standalone EJB jar with the two beans, and a beans.xml if asked. */
    private J2EEApplication open(String name, boolean beansXml) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            // A minimal ejb-jar.xml is enough to make the jar an EJB module.
            out.putNextEntry(new JarEntry("META-INF/ejb-jar.xml"));
            out.write("<ejb-jar version=\"3.1\"/>".getBytes());
            if (beansXml) {
                // The beans.xml entry is left empty; its presence alone is what this test toggles.
                out.putNextEntry(new JarEntry("META-INF/beans.xml"));
            }
            // The class bytes are copied from the test classpath into the jar so that the
            // application's own class loader defines the beans.
            for (Class<?> c : new Class<?>[] { Greeter.class, Hello.class }) {
                String entry = c.getName().replace('.', '/') + ".class";
                out.putNextEntry(new JarEntry(entry));
                out.write(getClass().getResourceAsStream("/" + entry).readAllBytes());
            }
        }
        return J2EEApplication.open(file);
    }

    /** Resolves Hello in the application's container and calls it. */
    private String hello(J2EEApplication app) throws Exception {
        BeanManager bm = app.getWeldBootstrap().getManager(app.getWeldDepolyment().getAppBeanDeploymentArchive());
        // The type is loaded through the module's class loader so it matches the class the
        // application's beans were defined from, not the test's own copy.
        Class<?> type = app.getModuleList()[0].getClassLoader().loadClass(Hello.class.getName());
        // resolve picks the single matching bean; getReference returns a contextual instance, and
        // its greeter field must have been injected for hello() to return.
        Bean<?> bean = bm.resolve(bm.getBeans(type));
        return (String) type.getMethod("hello").invoke(bm.getReference(bean, type, bm.createCreationalContext(bean)));
    }

    @Test
    public void startsWeldForApplicationWithBeansXml() throws Exception {
        System.setProperty(CDI, "true");
        J2EEApplication app = open("beans.jar", true);
        assertTrue(app.isSupportCDI());
        assertTrue(app.isWeldContainerStarted());
        assertEquals("hello", hello(app));

        // start() is run with the JACC policy configuration factory named by this standard
        // property; it is cleared again after the test.
        System.setProperty("javax.security.jacc.PolicyConfigurationFactory.provider",
            "com.fensalor.security.JACCPolicyConfigurationFactory");
        app.start();
        assertEquals("hello", hello(app));
        app.stop();
        // After stop the container is no longer running and the bootstrap is dropped, so
        // getWeldBootstrap returns null.
        assertFalse(app.isWeldContainerStarted());
        assertNull(app.getWeldBootstrap());
    }

    @Test
    public void eachApplicationHasItsOwnContainer() throws Exception {
        System.setProperty(CDI, "true");
        J2EEApplication first = open("beans.jar", true);
        // Opening the same file a second time gives a separate container, so stopping the first
        // must leave the second usable.
        J2EEApplication second = J2EEApplication.open(first.getSourceFile());
        CDIDeploymentLifeCycleIntegration.stopCDIContainer(first);
        assertEquals("hello", hello(second));
        CDIDeploymentLifeCycleIntegration.stopCDIContainer(second);
    }

    @Test
    public void startsNothingWithoutBeansXmlOrProperty() throws Exception {
        // Without the property, no Weld deployment is created even though beans.xml is present.
        J2EEApplication app = open("beans.jar", true);
        assertNull(app.getWeldDepolyment());
        System.setProperty(CDI, "true");
        // With the property set but no beans.xml, CDI support stays off and no container is
        // started.
        app = open("plain.jar", false);
        assertFalse(app.isSupportCDI());
        assertFalse(app.isWeldContainerStarted());
        assertNull(app.getWeldBootstrap());
    }
}

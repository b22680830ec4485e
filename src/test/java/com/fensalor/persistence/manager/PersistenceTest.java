/*
 * Checks that starting an EAR opens an EntityManagerFactory for each persistence unit, in the EJB
 * module and in a library jar. An entity compiled at test time is persisted and read back through
 * the EJB module's class loader. Repeated lookups return the same factory, unknown units throw,
 * and stop closes the factory.
 */
package com.fensalor.persistence.manager;

import static org.junit.Assert.*;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.TestApps;
import com.fensalor.security.JACCPolicyConfigurationFactory;

import java.io.File;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistenceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each unit gets its own in-memory H2 database named after it. DB_CLOSE_DELAY=-1 keeps it
     * alive after connections close, so a later EntityManager still sees committed rows.
     * create-tables makes the Item table.
     */
    private static String unit(String name) {
        return "<persistence xmlns=\"http://xmlns.jcp.org/xml/ns/persistence\" version=\"2.2\">"
            + "<persistence-unit name=\"" + name + "\"><properties>"
            + "<property name=\"javax.persistence.jdbc.url\" value=\"jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1\"/>"
            + "<property name=\"eclipselink.ddl-generation\" value=\"create-tables\"/>"
            + "</properties></persistence-unit></persistence>";
    }

    /** Compiles the entity shop.Item into a folder off the test class path. */
    private File compileItem() throws Exception {
        File src = TestApps.dir(tmp.newFolder("src"), "shop/Item.java", "package shop; @javax.persistence.Entity"
            + " public class Item { @javax.persistence.Id public long id; public String name; }");
        // The file path of the jar or folder holding javax.persistence.Entity, passed as the
        // compile class path so the annotations resolve.
        String api = new File(Entity.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // run returns 0 on success; null streams use the standard ones, and without -d the class
        // file lands beside the source.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", api,
            new File(src, "shop/Item.java").getPath()));
        return new File(src, "shop/Item.class");
    }

    @Test
    public void entityManagerFactory() throws Exception {
        System.setProperty("javax.security.jacc.PolicyConfigurationFactory.provider",
            JACCPolicyConfigurationFactory.class.getName());
        File ear = TestApps.zip(tmp.newFile("app.ear"), "META-INF/application.xml",
            "<application><module><ejb>ejb.jar</ejb></module></application>",
            "ejb.jar", TestApps.zip(tmp.newFile("ejb.jar"), "META-INF/persistence.xml", unit("unit"),
                "shop/Item.class", compileItem()),
            "lib/lib.jar", TestApps.zip(tmp.newFile("lib.jar"), "META-INF/persistence.xml", unit("libunit")));
        J2EEApplication app = J2EEApplication.open(ear);
        app.start();

        // The entity as the EJB module's own code sees it.
        Class<?> item = app.getEJBModule("ejb.jar").getClassLoader().loadClass("shop.Item");
        Object one = item.getConstructor().newInstance();
        item.getField("id").set(one, 1L);
        item.getField("name").set(one, "one");
        EntityManagerFactory emf = app.getEntityManagerFactory("unit");
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(one);
        em.getTransaction().commit();
        em.close();
        // A new EntityManager, so the find does not read from the first one's persistence context.
        em = emf.createEntityManager();
        assertEquals("one", item.getField("name").get(em.find(item, 1L)));
        em.close();

        // A second lookup returns the same factory instance.
        assertSame(emf, app.getEntityManagerFactory("unit"));
        // The unit in lib/lib.jar gets a factory too.
        assertTrue(app.getEntityManagerFactory("libunit").isOpen());
        try {
            // An unknown unit name must throw PersistenceException.
            app.getEntityManagerFactory("none");
            fail();
        } catch(PersistenceException ex) {
        }
        app.stop();
        // Stopping the application closes its factories.
        assertFalse(emf.isOpen());
    }
}

package com.fensalor.persistence.manager;

import static org.junit.Assert.*;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.security.JACCPolicyConfigurationFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistenceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String unit(String name) {
        return "<persistence xmlns=\"http://xmlns.jcp.org/xml/ns/persistence\" version=\"2.2\">"
            + "<persistence-unit name=\"" + name + "\"><properties>"
            + "<property name=\"javax.persistence.jdbc.url\" value=\"jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1\"/>"
            + "<property name=\"eclipselink.ddl-generation\" value=\"create-tables\"/>"
            + "</properties></persistence-unit></persistence>";
    }

    /** Packs name/content pairs (String or byte[]) into a zip. */
    private static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new JarEntry((String) entries[i]));
                Object o = entries[i + 1];
                out.write(o instanceof String ? ((String) o).getBytes("UTF-8") : (byte[]) o);
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void entityManagerFactory() throws Exception {
        System.setProperty("javax.security.jacc.PolicyConfigurationFactory.provider",
            JACCPolicyConfigurationFactory.class.getName());
        String cls = Item.class.getName().replace('.', '/') + ".class";
        byte[] ejb = zip("META-INF/persistence.xml", unit("unit"),
            cls, Item.class.getClassLoader().getResourceAsStream(cls).readAllBytes());
        File ear = tmp.newFile("app.ear");
        try (FileOutputStream out = new FileOutputStream(ear)) {
            out.write(zip("META-INF/application.xml",
                "<application xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"7\">"
                + "<module><ejb>ejb.jar</ejb></module></application>",
                "ejb.jar", ejb,
                "lib/lib.jar", zip("META-INF/persistence.xml", unit("libunit"))));
        }
        J2EEApplication app = J2EEApplication.open(ear);
        app.start();

        EntityManagerFactory emf = app.getEntityManagerFactory("unit");
        Item item = new Item();
        item.id = 1;
        item.name = "one";
        EntityManager em = emf.createEntityManager();
        em.getTransaction().begin();
        em.persist(item);
        em.getTransaction().commit();
        em.close();
        em = emf.createEntityManager();
        assertEquals("one", em.find(Item.class, 1L).name);
        em.close();

        assertSame(emf, app.getEntityManagerFactory("unit"));
        assertTrue(app.getEntityManagerFactory("libunit").isOpen());
        try {
            app.getEntityManagerFactory("none");
            fail();
        } catch(PersistenceException ex) {
        }
        app.stop();
        assertFalse(emf.isOpen());
    }
}

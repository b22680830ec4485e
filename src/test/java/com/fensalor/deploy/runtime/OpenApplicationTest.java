/*
 * Tests opening applications: a packed EAR built by TestApps.shopEar, an exploded EAR folder
 * without application.xml, and standalone war, jar and rar files. It checks the modules, names,
 * roles, class loaders, env entries, mail resource and role mapping the open application exposes.
 * Bad descriptors must fail with the exact exception class expected. The string given to shopEar
 * is the value of the env entry "max", so "5" opens and "five" fails to convert.
 */
package com.fensalor.deploy.runtime;

import static org.junit.Assert.*;

import com.fensalor.security.Role;
import com.fensalor.testapp.Beans;
import com.fensalor.xml.reader.ScanException;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpenApplicationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects role names into a sorted set so the check does not depend on the order
     * getSecurityRoles returns; RolesTest uses it too.
     */
    static Set<String> roleNames(Role[] roles) {
        Set<String> names = new TreeSet<String>();
        for (Role r : roles) {
            names.add(r.getName());
        }
        return names;
    }

    @Test
    public void opensPackedEar() throws Exception {
        J2EEApplication app = J2EEApplication.open(TestApps.shopEar(tmp.newFile("shop.ear"), "5"));
        J2EEModule[] mods = app.getModuleList();
        // The shop EAR has four modules, and the web module comes first.
        assertEquals(4, mods.length);
        assertEquals("web.war", mods[0].getURI());
        assertEquals("/store", app.getWebModule("web.war").getContextRoot());
        assertEquals("Orders", app.getEJBModule("ejb.jar").getDisplayName());
        assertEquals("RA", app.getConnectorModule("ra.rar").getDisplayName());
        assertNotNull(app.getAppClientModule("client.jar"));
        assertTrue(app.getDeploymentDescriptor().contains("<application-name>shop</application-name>"));
        assertEquals("shop", app.getApplicationName());
        assertEquals("Shop", app.getDisplayName());
        // A packed EAR is exploded into a folder under the install directory.
        assertTrue(app.getExplodeDir().getPath().startsWith(app.getInstallDir().getPath()));
        // Roles from the application and from its modules are merged, giving admin, clerk and
        // webrole.
        assertEquals(new TreeSet<String>(Arrays.asList("admin", "clerk", "webrole")), roleNames(app.getSecurityRoles()));
        // util.txt is visible to the application class loader, but extra.txt is visible only to
        // the EJB module's own loader.
        assertNotNull(app.getClassLoader().getResource("util.txt"));
        assertNull(app.getClassLoader().getResource("extra.txt"));
        assertNotNull(app.getEJBModule("ejb.jar").getClassLoader().getResource("extra.txt"));
        // The env value "5" is converted to the Integer 5.
        assertEquals(5, app.getEnvContext().lookup("max"));
        assertEquals("1.0", app.getObjectVersion());
        JavaMailResource mail = app.getMailResource("mail/Shop");
        assertEquals("localhost", mail.getMailProperties().getProperty("mail.host"));
        assertArrayEquals(new String[] { "ann" }, app.getAssignedUsers("admin"));
        assertArrayEquals(new String[] { "ops" }, app.getAssignedGroups("admin"));
        assertEquals("shopRealm", app.getRealmName());
        assertFalse(app.isPwdTransEncrypted());
    }

    @Test(expected = InvalidModuleException.class)
    public void envEntryThatDoesNotConvertFails() throws Exception {
        J2EEApplication.open(TestApps.shopEar(tmp.newFile("bad.ear"), "five"));
    }

    @Test
    public void rejectsUnexpectedModuleAndDuplicateEnvName() throws Exception {
        // The first body has an unknown element inside module, which fails while the XML is read.
        // The second declares env name "a" twice, which fails as an invalid module.
        String[] bodies = { "<module><foo>x</foo></module>", "<env-entry><env-entry-name>a</env-entry-name></env-entry>"
            + "<env-entry><env-entry-name>a</env-entry-name><env-entry-value>1</env-entry-value></env-entry>" };
        Class<?>[] errors = { ScanException.class, InvalidModuleException.class };
        for (int i=0; i<2; i++) {
            File ear = TestApps.dir(tmp.newFolder(i + ".ear"), "META-INF/application.xml", "<application>" + bodies[i] + "</application>");
            try {
                J2EEApplication.open(ear);
                fail();
            } catch(Exception ex) {
                // assertSame on the class means a subclass of the expected exception also fails
                // the test.
                assertSame(errors[i], ex.getClass());
            }
        }
    }

    @Test
    public void scansEarFolderWithoutApplicationXml() throws Exception {
        // Only the web.war folder and beans.jar become modules: the "beans/" folder holding a
        // class does not, and lib/util.jar goes on the application class path, which makes u.txt
        // visible.
        File ear = TestApps.dir(tmp.newFolder("scan.ear"), "web.war/WEB-INF/web.xml", "<web-app/>",
            "beans/", Beans.StartupBean.class, "lib/util.jar", TestApps.zip(tmp.newFile("u.jar"), "u.txt", "u"));
        TestApps.zip(new File(ear, "beans.jar"), "", Beans.StartupBean.class);
        J2EEApplication app = J2EEApplication.open(ear);
        Set<String> uris = new TreeSet<String>();
        for (J2EEModule m : app.getModuleList()) {
            uris.add(m.getModuleType() + ":" + m.getURI());
        }
        assertEquals(new TreeSet<String>(Arrays.asList("ejb:beans.jar", "war:web.war")), uris);
        assertNotNull(app.getClassLoader().getResource("u.txt"));
    }

    @Test
    public void opensStandaloneModules() throws Exception {
        // The "$2.0" in the file name is kept in the application name and the server context root.
        // The informal name drops it, and the version also comes from the manifest attribute.
        File war = TestApps.zip(tmp.newFile("shop$2.0.war"), "META-INF/MANIFEST.MF",
            "Manifest-Version: 1.0\nFensalor-Application-Version: 2.0\n", "WEB-INF/web.xml", "<web-app/>");
        J2EEApplication app = J2EEApplication.open(war);
        assertEquals("shop$2.0", app.getApplicationName());
        assertEquals("shop", app.getInformalName());
        assertEquals("2.0", app.getObjectVersion());
        assertEquals("/shop$2.0", ((WebModule) app.getModuleList()[0]).getServerContextRoot());
        // Resources of a packed war are served through jar: URLs.
        assertTrue(app.getResource("WEB-INF/web.xml").toString().startsWith("jar:"));
        assertTrue(com.fensalor.util.FileUtil.exists(app.getResource("WEB-INF/web.xml")));

        // A jar holding only a bean class becomes an EJB module, named after the file without its
        // extension.
        File jar = TestApps.zip(tmp.newFile("orders.jar"), "", Beans.LazyBean.class);
        app = J2EEApplication.open(jar);
        assertEquals("orders", app.getApplicationName());
        assertTrue(app.getModuleList()[0] instanceof EJBModule);
        // A .rar with no descriptor still opens as a connector module.
        File rar = TestApps.zip(tmp.newFile("ra.rar"), "x.txt", "x");
        assertTrue(J2EEApplication.open(rar).getModuleList()[0] instanceof ConnectorModule);
    }
}

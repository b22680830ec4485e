/*
 * Tests the management side of J2EEApplication. It checks the server and client descriptors and
 * configuration the application writes through XmlWriter, including escaping and a config round
 * trip. It checks the attributes a running, MBean-registered application reports, and Axis2
 * archive handling in a web module. It also covers host allow and deny lists, virtual hosts, and
 * ordering by load-on value. The xml helper runs a write method against a StringWriter and parses
 * the result, so every written document must be well formed. The has helper then checks substrings
 * of that output.
 */
package com.fensalor.deploy.runtime;

import static org.junit.Assert.*;

import com.fensalor.util.FileUtil;
import com.fensalor.xml.reader.XmlReader;
import com.fensalor.xml.writer.XmlWriter;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import javax.management.MBeanServerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

public class ManagementTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A functional interface that allows method references such as app::writeServerXml, whose
     * signatures throw checked exceptions.
     */
    interface Write {
        void to(XmlWriter xml) throws Exception;
    }

    /** Returns what the call writes, once it parses. */
    private static String xml(Write w) throws Exception {
        StringWriter out = new StringWriter();
        w.to(new XmlWriter(out));
        // Parsing the output makes the test fail on any badly formed document; the reader is
        // closed at once because only the parse matters.
        XmlReader.open(new InputSource(new StringReader(out.toString())), XmlUtil.getDefaultResolver()).close();
        return out.toString();
    }

    /**
     * With has true, each part must appear in the text; with has false, none may. The part itself
     * is the assertion message, so a failure names it.
     */
    private static void has(String text, boolean has, String... parts) {
        for (String p : parts) {
            assertEquals(p, has, text.contains(p));
        }
    }

    @Test
    public void writesDescriptors() throws Exception {
        File ear = TestApps.shopEar(tmp.newFile("shop.ear"), "1");
        J2EEApplication app = J2EEApplication.open(ear);
        // The '&' and '<' in this context root must be escaped in the output, as "/a&amp;b&lt;c"
        // in the expected text shows.
        app.getWebModule("web.war").setContextRoot("/a&b<c");
        // In the server config this value is written as a quoted attribute, so its quotes and
        // angle brackets appear as &quot;, &lt; and &gt;.
        app.getMailResource("mail/Shop").getMailProperties().setProperty("from", "\"x\" <x@localhost>");
        app.assignRole("clerk", new String[] { "bob" }, new String[] { "r&d" });
        has(xml(app::writeServerXml), true, "<connector>ra.rar</", "<ejb>ejb.jar</", "<web-uri>web.war</",
            "<context-root>/a&amp;b&lt;c</", "<java>client.jar</");
        String client = xml(app::writeClientXml) + xml(app::writeClientConfig);
        has(client, true, "<java>client.jar</", "\"client.jar\"", "mail/Shop");
        // The client descriptor and config name only the client module and the mail resource: no
        // other modules and no security roles.
        has(client, false, "web.war", "ejb.jar", "ra.rar", "security-role");
        app.setOid("7");
        // The oid set by setOid appears inside the module's expected OID.
        assertEquals("1.3.6.1.4.1.6888.4.7.4.1", app.getMxBeanOID(app.getAppClientModule("client.jar")));
        assertEquals("normal", app.getSpecialType());

        String config = xml(app::writeServerConfig);
        has(config, true, "<context-root>/a&amp;b&lt;c</", "\"&quot;x&quot; &lt;x@localhost&gt;\"",
            "<group>r&amp;d</");
        // The config is written to a file and the application is reopened with it; writing again
        // must give the identical text, so the config round-trips.
        File file = new File(TestApps.dir(tmp.newFolder("conf"), "c.xml", config), "c.xml");
        assertEquals(config, xml(J2EEApplication.open(ear, file)::writeServerConfig));
    }

    @Test
    public void runningApplicationGivesConfig() throws Exception {
        // The arguments are the application name, the archive path and a null config path; the
        // install directory must be set before start.
        J2EEApplication app = new J2EEApplication("run.ear", TestApps.shopEar(tmp.newFile("run.ear"), "1").getPath(), null);
        app.setInstallDir(tmp.newFolder("work"));
        MBeanServerFactory.newMBeanServer().registerMBean(app, null);
        String jacc = "javax.security.jacc.PolicyConfigurationFactory.provider";
        System.setProperty(jacc, "com.fensalor.security.JACCPolicyConfigurationFactory");
        app.start();
        // The deployment configurator is only available while the application runs, and it returns
        // null once stopped.
        has(app.getDeploymentConfigurator(), true, "<context-root>/store</", "mail/Shop");
        // Modules and the server are reported as ObjectName strings built from the application and
        // module names.
        assertEquals("fensalor:j2eeType=WebModule,name=web.war,J2EEApplication=run.ear", app.getModules()[0]);
        assertEquals("fensalor:j2eeType=J2EEServer,name=fensalor", app.getServer());
        app.stop();
        System.clearProperty(jacc);
        assertNull(app.getDeploymentConfigurator());
    }

    @Test
    public void managesAxisArchives() throws Exception {
        // Entries alternate name and content. The web.xml declares the Axis2 servlet, which makes
        // the special type "axis2". Only .aar files directly under WEB-INF/services are listed, so
        // c.txt and WEB-INF/x.aar are not.
        Object[] e = { "WEB-INF/services/a.aar", "a", "WEB-INF/services/b.aar", "b", "WEB-INF/services/c.txt", "c",
            "WEB-INF/x.aar", "x", "WEB-INF/web.xml", "<web-app><servlet><servlet-name>s</servlet-name><servlet-class>"
            + "org.apache.axis2.transport.http.AxisServlet</servlet-class></servlet></web-app>" };
        // The same checks run on a packed war and on an exploded folder.
        for (File war : new File[] { TestApps.zip(tmp.newFile("p.war"), e), TestApps.dir(tmp.newFolder("d"), e) }) {
            J2EEApplication app = J2EEApplication.open(war);
            assertEquals("axis2", app.getSpecialType());
            assertEquals("[a.aar, b.aar]", sorted(app.fetchAppAARs()));
            File aar = new File(TestApps.dir(tmp.newFolder(), "n.aar", "n"), "n.aar");
            // Adding an archive moves it: the call returns true and the source file is gone.
            assertTrue(app.addAppAAR(aar.getPath()) && !aar.exists());
            // A name that leads out of the services folder must not delete WEB-INF/x.aar, which is
            // still there afterwards.
            assertTrue(app.delAppAARs(new String[] { "a.aar", "../x.aar" }));
            assertEquals("[b.aar, n.aar]", sorted(app.fetchAppAARs()));
            assertTrue(FileUtil.exists(app.getModuleList()[0].getResource("WEB-INF/x.aar")));
        }
    }

    /**
     * Sorts in place so that the assertions do not depend on the order fetchAppAARs returns.
     */
    private static String sorted(String[] names) {
        Arrays.sort(names);
        return Arrays.toString(names);
    }

    @Test
    public void hostsAndLoadOrder() throws Exception {
        J2EEApplication a = new J2EEApplication(), b = new J2EEApplication(), c = new J2EEApplication();
        // Allow entries are comma-separated: an exact address, a range in the last octet, or a
        // trailing wildcard.
        a.setAllowHosts("127.0.0.1,127.0.1.5-9,127.3.*");
        a.setDenyHosts("127.0.1.7");
        String seen = "";
        for (String h : "127.0.0.1 127.0.1.5 127.3.4.5 127.0.1.10 127.30.0.1".split(" ")) {
            seen += a.isAllowHost(h) ? "+" : "-";
        }
        assertEquals("+++--", seen);
        assertTrue(a.isCheckHost() && a.isDenyHost("127.0.1.7") && !a.isDenyHost("127.0.1.8"));
        // Each of these patterns, a range after only three octets, a wildcard followed by more
        // octets, and a double range, is rejected with IllegalArgumentException.
        for (String bad : new String[] { "127.0.3-5", "127.*.3.4-5", "127.0.0.4-5-6" }) {
            assertThrows(bad, IllegalArgumentException.class, () -> a.setDenyHosts(bad));
        }
        // An empty allow list and a null deny list both switch host checking off.
        a.setAllowHosts("");
        a.setDenyHosts(null);
        assertFalse(a.isCheckHost() || a.isDenyHost("127.0.1.7"));

        // The first name becomes the virtual host and the rest become aliases, with surrounding
        // spaces trimmed. Setting null clears both, leaving an empty alias array rather than null.
        a.setVirtualHost("a.com, b.com ,c.com");
        String v = a.getVirtualHost() + Arrays.toString(a.getVirtualHostAlias());
        a.setVirtualHost(null);
        assertEquals("a.com[b.com, c.com]null[]", v + a.getVirtualHost() + Arrays.toString(a.getVirtualHostAlias()));

        a.setLoadOn("60");
        b.setLoadOn("x");
        c.setLoadOn("10");
        J2EEApplication[] order = { a, b, c };
        Arrays.sort(order, J2EEApplication.getComparator());
        // Ordered by load-on value, c (10) comes before a (60), and the non-numeric "x" of b sorts
        // between them.
        assertArrayEquals(new J2EEApplication[] { c, b, a }, order);
    }
}

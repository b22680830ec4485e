/*
 * Tests reading the server-side config of an application. An old-format config file without a
 * DOCTYPE is converted when opened. A module's own config file takes precedence over the module
 * entry in the application config. Relative archive and config paths given to the constructor are
 * resolved against the directory named by the home system property.
 */
package com.fensalor.deploy.runtime;

import static org.junit.Assert.*;

import com.fensalor.server.Config;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsOldFormatConfigFile() throws Exception {
        // The old format puts mail properties in name/value attributes and maps roles with group
        // and principal elements, and its property value "b &amp; c" is read as "b & c".
        File config = TestApps.dir(tmp.newFolder("conf"), "old.xml", "<fensalor-application>"
            + "<display-name>x</display-name><module><web><web-uri>web.war</web-uri><context-root>/old</context-root>"
            + "</web></module><mail-session><description>d</description><jndi-name>mail/Old</jndi-name>"
            + "<property name=\"a\" value=\"b &amp; c\"/></mail-session><security-role><role-name>r</role-name>"
            + "<group>g</group><principal>p</principal></security-role></fensalor-application>");
        J2EEApplication app = J2EEApplication.open(TestApps.shopEar(tmp.newFile("shop.ear"), "1"), new File(config, "old.xml"));
        assertEquals("/old", app.getWebModule("web.war").getContextRoot());
        assertEquals("b & c", app.getMailResource("mail/Old").getMailProperties().getProperty("a"));
        // A principal becomes an assigned user and a group becomes an assigned group.
        assertArrayEquals(new String[] { "p" }, app.getAssignedUsers("r"));
        assertArrayEquals(new String[] { "g" }, app.getAssignedGroups("r"));
        // Opening the old format yields encrypted password transfer, where the shop config yields
        // false.
        assertTrue(app.isPwdTransEncrypted());
    }

    @Test
    public void readsModuleConfigFile() throws Exception {
        // The war carries its own fensalor-web.xml with context root "/own" and an application
        // config giving "/inline"; the module's own file must win.
        File war = TestApps.dir(tmp.newFolder("site.war"), "WEB-INF/web.xml", "<web-app/>",
            "WEB-INF/fensalor-web.xml", "<!DOCTYPE fensalor-web PUBLIC \"-//Fensalor//DTD Fensalor Web 4.0//EN\" "
            + "\"w.dtd\"><fensalor-web><context-root>/own</context-root></fensalor-web>",
            "META-INF/fensalor-application.xml", TestApps.CONFIG_DOCTYPE + "<fensalor-application>"
            + "<module uri=\"\"><web><context-root>/inline</context-root></web></module></fensalor-application>");
        assertEquals("/own", ((WebModule) J2EEApplication.open(war).getModuleList()[0]).getContextRoot());
    }

    @Test
    public void readsRelativePathsAgainstTheHome() throws Exception {
        TestApps.dir(tmp.newFolder("deploy", "orders$2.5.war"), "WEB-INF/web.xml", "<web-app/>",
            "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nFensalor-Application-Version: 2.5\n");
        TestApps.dir(tmp.newFolder("conf"), "site.xml", TestApps.CONFIG_DOCTYPE + "<fensalor-application>"
            + "<module uri=\"\"><web><context-root>/cfg</context-root></web></module></fensalor-application>");
        // The home property is set only around load() and cleared in finally, because system
        // properties are shared across the JVM.
        System.setProperty(Config.HOME_PROPERTY, tmp.getRoot().getPath());
        J2EEApplication app = new J2EEApplication("orders", "deploy/orders$2.5.war", "conf/site.xml");
        try {
            app.load();
        } finally {
            System.clearProperty(Config.HOME_PROPERTY);
        }
        // The version is read from the manifest of the war found under the home directory.
        assertEquals("2.5", app.getObjectVersion());
        assertEquals("/cfg", ((WebModule) app.getModuleList()[0]).getContextRoot());
    }
}

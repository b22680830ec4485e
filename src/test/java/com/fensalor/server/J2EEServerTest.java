/*
 * Tests that J2EEServer.start deploys each application in the deploy folder under the home
 * directory. Each one gets an MBean named by the app helper; working ones are RUNNING and failing
 * ones stay registered as FAILED. The test then drives role assignment, an operation and an
 * attribute over JMX, and checks the log and states on stop. The hidden .extends folder is not
 * among the four registered applications.
 */
package com.fensalor.server;

import static org.junit.Assert.*;

import com.fensalor.deploy.runtime.TestApps;
import com.fensalor.service.Service;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class J2EEServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ObjectName app(String name) throws Exception {
        return new ObjectName("fensalor:j2eeType=J2EEApplication,name=" + name + ",J2EEServer=fensalor");
    }

    @Test
    public void startsTheApplicationsOfTheDeployFolder() throws Exception {
        File deploy = tmp.newFolder("deploy");
        // Built in the temporary folder, then moved into deploy.
        TestApps.shopEar(tmp.newFile("shop.ear"), "1").renameTo(new File(deploy, "shop.ear"));
        // The empty a.aar under WEB-INF/services is what fetchAppAARs later returns.
        TestApps.dir(new File(deploy, "site.war"), "WEB-INF/web.xml", "<web-app/>", "WEB-INF/services/a.aar", "");
        // store.war fails at server start because shop.ear's web module already serves /store.
        TestApps.dir(new File(deploy, "store.war"), "WEB-INF/web.xml", "<web-app/>");
        // Not a zip, so its start fails with InvalidModuleException, as the log assertion shows.
        Files.write(new File(deploy, "broken.ear").toPath(), "broken".getBytes());
        new File(deploy, ".extends").mkdir();
        List<String> log = new Vector<String>();
        // Records each message of the "server" logger, plus the simple name of any thrown
        // exception.
        java.util.logging.Logger.getLogger("server").addHandler(new Handler() {
            public void publish(LogRecord r) {
                log.add(r.getMessage() + (r.getThrown() == null ? "" : " " + r.getThrown().getClass().getSimpleName()));
            }
            public void flush() {
            }
            public void close() {
            }
        });
        // The home property is set only for start and cleared in finally so it does not leak into
        // other tests.
        System.setProperty(Config.HOME_PROPERTY, tmp.getRoot().getPath());
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        J2EEServer server = new J2EEServer(mbs);
        try {
            server.start();
        } finally {
            System.clearProperty(Config.HOME_PROPERTY);
        }
        assertEquals(Service.RUNNING, mbs.getAttribute(app("shop.ear"), "State"));
        assertEquals(Service.RUNNING, mbs.getAttribute(app("site.war"), "State"));
        assertEquals(Service.FAILED, mbs.getAttribute(app("broken.ear"), "State"));
        assertEquals(Service.FAILED, mbs.getAttribute(app("store.war"), "State"));
        assertEquals(4, mbs.queryNames(app("*"), null).size());
        assertTrue(log.contains("Failed to start application broken.ear InvalidModuleException"));

        // JMX signature of assignRole: a String and two String arrays, "[Ljava.lang.String;" being
        // the JVM name of String[].
        String[] sig = { "java.lang.String", "[Ljava.lang.String;", "[Ljava.lang.String;" };
        mbs.invoke(app("shop.ear"), "assignRole", new Object[] { "admin", new String[] { "zed" }, null }, sig);
        // "ann" comes from the principal mapped to admin in fensalor-application.xml; "zed" was
        // just assigned.
        assertArrayEquals(new String[] { "ann", "zed" }, (String[]) mbs.invoke(app("shop.ear"), "getAssignedUsers",
            new Object[] { "admin" }, new String[] { "java.lang.String" }));
        assertArrayEquals(new String[] { "a.aar" }, (String[]) mbs.invoke(app("site.war"), "fetchAppAARs", null, null));
        mbs.setAttribute(app("site.war"), new Attribute("LoadOn", "7"));
        assertEquals("7", mbs.getAttribute(app("site.war"), "LoadOn"));

        // store.war serves shop.ear's /store: it starts over JMX once shop.ear is stopped.
        mbs.invoke(app("shop.ear"), "stop", null, null);
        mbs.invoke(app("store.war"), "start", null, null);
        log.clear();
        server.stop();
        // Only the two running applications log a stop, store.war first; shop.ear was already
        // stopped and broken.ear had failed.
        assertEquals(Arrays.asList("Stopped application store.war", "Stopped application site.war"), log);
        assertEquals(Service.STOPPED, mbs.getAttribute(app("store.war"), "State"));
    }
}

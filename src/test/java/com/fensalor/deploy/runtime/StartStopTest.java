/*
 * Exercises a J2EEApplication through deploy, start, stop, restart and undeploy. It checks JMX
 * state, module MBeans, the JNDI mail binding, the JACC policy, and the order in which the test
 * beans and the listener record themselves in Beans.EVENTS. listen attaches a listener that copies
 * every notification into notes. states then takes, by type and application name, the user data of
 * the notifications gathered since the last call. The second test checks that a failed start
 * leaves the first application running and the second FAILED with no modules.
 */
package com.fensalor.deploy.runtime;

import static org.junit.Assert.*;

import com.fensalor.security.JACCPolicyConfigurationFactory;
import com.fensalor.service.Service;
import com.fensalor.testapp.Beans;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.jacc.PolicyConfiguration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartStopTest {

    static {
        // Set in a static block so the JACC factory class is chosen before any
        // PolicyConfigurationFactory lookup in the tests, since that lookup reads this system
        // property.
        System.setProperty("javax.security.jacc.PolicyConfigurationFactory.provider",
            JACCPolicyConfigurationFactory.class.getName());
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A Vector, whose methods are synchronized, because the listener may add notifications from a
     * thread other than the test's.
     */
    private List<Notification> notes = new Vector<Notification>();

    /** The states of the notifications of that type for the whole application. */
    private List<Object> states(String type, J2EEApplication app) {
        List<Object> states = new Vector<Object>();
        // Keeps the notifications' order, so the returned list shows the states in the order they
        // were sent.
        for (Notification n : this.notes) {
            // The message carries the application name and the user data carries the state, so
            // only this application's notifications of this type count.
            if (n.getType().equals(type) && app.getName().equals(n.getMessage())) {
                states.add(n.getUserData());
            }
        }
        // Clears every notification, matching or not, so the next call sees only what came after
        // this one.
        this.notes.clear();
        return states;
    }

    private J2EEApplication listen(J2EEApplication app) {
        // A null filter and handback mean every notification is recorded unchanged.
        app.addNotificationListener((n, h) -> this.notes.add(n), null, null);
        return app;
    }

    @Test
    public void startsStopsAndUndeploysEar() throws Exception {
        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        J2EEApplication app = listen(J2EEApplication.open(TestApps.shopEar(tmp.newFile("shop.ear"), "5")));
        ObjectName name = new ObjectName("test:j2eeType=J2EEApplication,name=shop");
        mbs.registerMBean(app, name);
        // EVENTS is static and shared by all tests, so it is emptied here to hold only this
        // start's callbacks.
        Beans.EVENTS.clear();
        app.start();
        assertEquals(Service.RUNNING, mbs.getAttribute(name, "State"));
        // Counts start-time notifications by message prefix only, whatever their type.
        assertEquals(3, this.notes.stream().filter(n -> n.getMessage().startsWith("Loading")).count());
        assertEquals(Arrays.asList(0, 1), states("deploy.start", app));
        String[] modules = app.getModules();
        for (String m : modules) {
            assertTrue(mbs.isRegistered(new ObjectName(m)));
        }
        assertTrue(new InitialContext().lookup("mail/Shop") instanceof JavaMailResource);
        // The WAR's bean runs first, then the EJB beans in "dd", "startup" order, then the
        // listener; LazyBean is absent because it is not a startup bean.
        assertEquals(Arrays.asList("war", "dd", "startup", "listener"), Beans.EVENTS);
        assertSame(app, Beans.startedIn);
        PolicyConfiguration policy = app.getPolicyConfiguration();
        assertTrue(policy.inService());

        app.stop();
        // Stop runs the PreDestroy callbacks in reverse order after "~listener"; there is no
        // "~war" because WarBean has no PreDestroy method.
        assertEquals(Arrays.asList("war", "dd", "startup", "listener", "~listener", "~startup", "~dd"), Beans.EVENTS);
        assertEquals(Arrays.asList(0, 1), states("deploy.stop", app));
        assertFalse(mbs.isRegistered(new ObjectName(modules[0])));
        assertFalse(policy.inService());
        // After stop, the mail/Shop binding must be gone, so the lookup has to throw
        // NamingException.
        try {
            new InitialContext().lookup("mail/Shop");
            fail();
        } catch(NamingException ex) {
        }

        app.start();
        assertEquals(Service.RUNNING, app.getState());
        File docroot = new File(app.getWebModule("web.war").getTempDir(), "docroot");
        assertTrue(docroot.isDirectory());
        // Starts from an empty list so the restart's notifications are not read as undeploy ones.
        this.notes.clear();
        app.undeploy();
        assertFalse(docroot.exists());
        assertEquals(Arrays.asList(0, 1), states("deploy.undeploy", app));
        app.stop();
    }

    @Test
    public void refusesSecondApplicationOnSameContextRoot() throws Exception {
        // Two exploded WARs in separate folders, both named site.war, each with an empty web.xml.
        File war1 = TestApps.dir(tmp.newFolder("one", "site.war"), "WEB-INF/web.xml", "<web-app/>");
        File war2 = TestApps.dir(tmp.newFolder("two", "site.war"), "WEB-INF/web.xml", "<web-app/>");
        J2EEApplication first = J2EEApplication.open(war1);
        first.start();
        J2EEApplication second = listen(J2EEApplication.open(war2));
        try {
            second.start();
            fail();
        } catch(Exception ex) {
            assertEquals("site.war does not allowed!", ex.getMessage());
        }
        // The third deploy.start state of the second application is 2, which is sent after its
        // failed start.
        assertEquals(2, states("deploy.start", second).get(2));
        assertEquals(Service.FAILED, second.getState());
        assertEquals(0, second.getModuleList().length);
        // The failure must not disturb the application already running.
        assertEquals(Service.RUNNING, first.getState());
        first.stop();
    }
}

package com.fensalor.server;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.logging.Logger;
import com.fensalor.security.JACCPolicyConfigurationFactory;
import com.fensalor.service.Service;
import com.fensalor.util.Utils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * The server program: starts the applications of the deploy folder of the server home and stops
 * them when the JVM is told to stop.
 */
public class J2EEServer implements NotificationListener {

    /** The server's name, parent of the applications' names. */
    public static final ObjectName OBJECT_NAME = newObjectName("fensalor:j2eeType=J2EEServer,name=fensalor");

    private static final Logger log = Logger.getLogger("server");

    private MBeanServer mbeanServer;
    /** The registered applications that have started, in the order they last started. */
    private List<J2EEApplication> running = Utils.newList();

    public J2EEServer(MBeanServer mbeanServer) {
        this.mbeanServer = mbeanServer;
    }

    private static ObjectName newObjectName(String name) {
        try {
            return new ObjectName(name);
        } catch(MalformedObjectNameException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Registers every application of the deploy folder, in load order, and starts those whose
     * start type is auto. A failed start is logged and the others go on.
     */
    public void start()
        throws Exception {
        System.setProperty("javax.security.jacc.PolicyConfigurationFactory.provider",
            JACCPolicyConfigurationFactory.class.getName());
        List<J2EEApplication> apps = Utils.newList();
        String[] names = Config.getFile("deploy").list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                if (name.startsWith(".")) {
                    continue;
                }
                J2EEApplication app = new J2EEApplication(name, "deploy/" + name, null);
                app.setInstallDir(Config.getFile("work/" + name));
                this.mbeanServer.registerMBean(app, null);
                app.addNotificationListener(this, null, app);
                apps.add(app);
            }
        }
        Collections.sort(apps, J2EEApplication.getComparator());
        for (J2EEApplication app : apps) {
            if ("auto".equals(app.getStartType())) {
                try {
                    app.start();
                    log.info("Started application " + app.getName());
                } catch(Exception ex) {
                    log.error("Failed to start application " + app.getName(), ex);
                }
            }
        }
    }

    /**
     * Moves an application that started, here or over JMX, to the end of the started ones.
     */
    public synchronized void handleNotification(Notification n, Object app) {
        if ("deploy.start".equals(n.getType()) && Integer.valueOf(1).equals(n.getUserData())) {
            this.running.remove(app);
            this.running.add((J2EEApplication) app);
        }
    }

    /**
     * Stops the applications that are running, newest started first.
     */
    public synchronized void stop() {
        for (int i=this.running.size()-1; i>=0; i--) {
            J2EEApplication app = this.running.get(i);
            if (app.getState() != Service.RUNNING) {
                continue;
            }
            try {
                app.stop();
                log.info("Stopped application " + app.getName());
            } catch(Exception ex) {
                log.error("Failed to stop application " + app.getName(), ex);
            }
        }
        this.running.clear();
    }

    /**
     * Starts the server on the home that Config names and runs until the JVM is told to stop.
     */
    public static void main(String[] args)
        throws Exception {
        final J2EEServer server = new J2EEServer(ManagementFactory.getPlatformMBeanServer());
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        Thread.currentThread().join();
    }
}

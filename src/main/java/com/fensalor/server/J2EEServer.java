package com.fensalor.server;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.logging.Logger;
import com.fensalor.security.JACCPolicyConfigurationFactory;
import com.fensalor.util.Utils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * The server program: starts the applications of the deploy folder of the server home and stops
 * them when the JVM is told to stop.
 */
public class J2EEServer {

    /** The server's name, parent of the applications' names. */
    public static final ObjectName OBJECT_NAME = newObjectName("fensalor:j2eeType=J2EEServer,name=fensalor");

    private static final Logger log = Logger.getLogger("server");

    private MBeanServer mbeanServer;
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
                apps.add(app);
            }
        }
        Collections.sort(apps, J2EEApplication.getComparator());
        for (J2EEApplication app : apps) {
            if ("auto".equals(app.getStartType())) {
                try {
                    app.start();
                    this.running.add(app);
                    log.info("Started application " + app.getName());
                } catch(Exception ex) {
                    log.error("Failed to start application " + app.getName(), ex);
                }
            }
        }
    }

    /**
     * Stops the running applications, newest first.
     */
    public void stop() {
        for (int i=this.running.size()-1; i>=0; i--) {
            J2EEApplication app = this.running.get(i);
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

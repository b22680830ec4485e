package com.fensalor.service;

import com.fensalor.logging.Logger;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

/**
 * Base of the parts that are managed over JMX: a JSR-77 style state, start and stop, and
 * notifications.
 */
public abstract class Service
    extends NotificationBroadcasterSupport
    implements MBeanRegistration
{
    public static final int STARTING = 0;
    public static final int RUNNING = 1;
    public static final int STOPPING = 2;
    public static final int STOPPED = 3;
    public static final int FAILED = 4;

    protected Logger log = Logger.getLogger(getClass().getName());

    private ObjectName objectName;
    private MBeanServer mbeanServer;
    private int state = STOPPED;

    public Service() {
    }

    /**
     * Names the service in the domain of its parent, with its j2eeType and name and the parent's
     * type and name as a key. A service without a parent has no name.
     *
     * @param j2eeType the service's type
     * @param name the service's name
     * @param parent the parent's name, or null
     */
    public Service(String j2eeType, String name, ObjectName parent) {
        if (parent != null) {
            try {
                this.objectName = new ObjectName(parent.getDomain() + ":j2eeType=" + j2eeType + ",name=" + name
                    + "," + parent.getKeyProperty("j2eeType") + "=" + parent.getKeyProperty("name"));
            } catch(MalformedObjectNameException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
    }

    public void setLogger(Logger log) {
        this.log = log;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Starts the service; on an exception the state is failed and the exception is rethrown.
     */
    public void start()
        throws Exception {
        this.state = STARTING;
        try {
            startService();
            this.state = RUNNING;
        } catch(Exception ex) {
            this.state = FAILED;
            throw ex;
        }
    }

    /**
     * Stops the service; on an exception the state is failed and the exception is rethrown.
     */
    public void stop()
        throws Exception {
        this.state = STOPPING;
        try {
            stopService();
            this.state = STOPPED;
        } catch(Exception ex) {
            this.state = FAILED;
            throw ex;
        }
    }

    protected void startService()
        throws Exception {
    }

    protected void stopService()
        throws Exception {
    }

    /**
     * Returns the MBeanServer that the service is registered with, or null.
     */
    public MBeanServer getMBeanServer() {
        return this.mbeanServer;
    }

    public ObjectName objectName() {
        return this.objectName;
    }

    public String getObjectName() {
        return this.objectName == null ? null : this.objectName.toString();
    }

    public ObjectName preRegister(MBeanServer server, ObjectName name) {
        this.mbeanServer = server;
        if (name != null) {
            this.objectName = name;
        }
        return this.objectName;
    }

    public void postRegister(Boolean done) {
    }

    public void preDeregister() {
    }

    public void postDeregister() {
        this.mbeanServer = null;
    }
}

package com.fensalor.deploy.runtime;

import java.util.concurrent.atomic.AtomicLong;

import javax.management.Notification;

/**
 * A step of deploying an application. Its user data is the state: 0 begun, 1 done, 2 failed.
 */
public class DeploymentNotification extends Notification {

    private static final AtomicLong sequence = new AtomicLong();

    public DeploymentNotification(String type, String appName, Object source) {
        this(type, appName, source, appName);
    }

    public DeploymentNotification(String type, String appName, Object source, String message) {
        super(type, source, sequence.incrementAndGet(), message);
    }

    public void setState(int state) {
        setUserData(Integer.valueOf(state));
    }
}

/*
 * Test beans and a lifecycle listener whose callbacks append to the static EVENTS list, so tests
 * can assert which ran and in what order. StartupBean also stores the application that was current
 * during its PostConstruct in startedIn.
 */
package com.fensalor.testapp;

import com.fensalor.deploy.runtime.J2EEApplication;

import java.util.List;
import java.util.Vector;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Singleton;
import javax.ejb.Startup;

/**
 * Beans and a lifecycle listener of the test applications; each records what ran in EVENTS.
 */
public class Beans {

    /**
     * Shared by every test and never cleared here, so tests clear it before starting an
     * application.
     */
    public static final List<String> EVENTS = new Vector<String>();
    public static J2EEApplication startedIn;

    /** A singleton that its descriptor starts. */
    public static class DdBean {
        @PostConstruct
        void init() {
            EVENTS.add("dd");
        }

        @PreDestroy
        void destroy() {
            EVENTS.add("~dd");
        }
    }

    @Singleton
    @Startup
    public static class StartupBean {
        @PostConstruct
        void init() {
            EVENTS.add("startup");
            startedIn = J2EEApplication.getCurrentApplication();
        }

        @PreDestroy
        void destroy() {
            EVENTS.add("~startup");
        }
    }

    @Singleton
    @Startup
    public static class WarBean {
        @PostConstruct
        void init() {
            EVENTS.add("war");
        }
    }

    /**
     * Not a startup bean, so "lazy" is expected not to appear after start.
     */
    @Singleton
    public static class LazyBean {
        @PostConstruct
        void init() {
            EVENTS.add("lazy");
        }
    }

    /**
     * Named in fensalor-lifecycle.xml; its start runs after the beans start, and shutdown runs
     * before their PreDestroy callbacks.
     */
    public static class Listener {
        public void start() {
            EVENTS.add("listener");
        }

        public void shutdown() {
            EVENTS.add("~listener");
        }
    }
}

package com.fensalor.deploy.runtime;

/**
 * A session bean of a module.
 */
public class SessionBeanModel extends EJBModel {

    private boolean singleton;

    /** Whether a singleton is created when the application starts (init-on-startup or @Startup). */
    boolean initOnStartup;

    /** The container of a singleton while its module is loaded. */
    Object container;

    public SessionBeanModel(String name, String ejbClass, boolean singleton, boolean initOnStartup) {
        super(name, ejbClass);
        this.singleton = singleton;
        this.initOnStartup = initOnStartup;
    }

    public boolean isSession() {
        return true;
    }

    public boolean isSingleton() {
        return this.singleton;
    }

    public Object getContainer() {
        return this.container;
    }
}

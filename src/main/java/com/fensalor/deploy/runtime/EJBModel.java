/*
 * Holds an enterprise bean's name and class; EJBModule keeps message-driven beans as plain
 * instances of it.
 */
package com.fensalor.deploy.runtime;

/**
 * An enterprise bean of a module.
 */
public class EJBModel {

    private String name;
    private String ejbClass;

    public EJBModel(String name, String ejbClass) {
        this.name = name;
        this.ejbClass = ejbClass;
    }

    public String getName() {
        return this.name;
    }

    public String getEjbClass() {
        return this.ejbClass;
    }

    /**
     * False here; EJBModule casts to SessionBeanModel only after this returns true.
     */
    public boolean isSession() {
        return false;
    }
}

package com.fensalor.deploy.runtime;

/**
 * A module that holds enterprise beans.
 */
public interface EJBModelContainer {

    EJBModel[] getEjbList();
}

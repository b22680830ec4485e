package com.fensalor.persistence.manager;

import com.fensalor.logging.Logger;

import java.io.File;

import javax.persistence.PersistenceException;

/**
 * The persistence units of an application.
 */
public class PersistenceUnitLoader {

    public static PersistenceUnitLoader create(ClassLoader loader, Logger log) {
        return new PersistenceUnitLoader();
    }

    public void addPersistenceUnitRoot(File root) {
    }

    public EntityManagerFactoryImpl getEntityManagerFactory(String unitName)
        throws PersistenceException {
        throw new PersistenceException("No persistence unit " + unitName);
    }

    public void close() {
    }
}

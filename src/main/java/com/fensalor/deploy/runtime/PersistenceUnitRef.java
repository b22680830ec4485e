package com.fensalor.deploy.runtime;

/**
 * A persistence-unit-ref element of a descriptor.
 */
public class PersistenceUnitRef extends NamedObject {

    public PersistenceUnitRef() {
        super("persistence-unit-ref-name");
    }
}

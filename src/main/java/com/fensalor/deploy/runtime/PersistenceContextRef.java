package com.fensalor.deploy.runtime;

/**
 * A persistence-context-ref element of a descriptor.
 */
public class PersistenceContextRef extends NamedObject {

    public PersistenceContextRef() {
        super("persistence-context-ref-name");
    }
}

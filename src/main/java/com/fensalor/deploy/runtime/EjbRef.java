package com.fensalor.deploy.runtime;

/**
 * A ejb-ref or ejb-local-ref element of a descriptor.
 */
public class EjbRef extends NamedObject {

    public EjbRef() {
        super("ejb-ref-name");
    }
}

package com.fensalor.deploy.runtime;

/**
 * A resource-ref element of a descriptor.
 */
public class ResourceRef extends NamedObject {

    public ResourceRef() {
        super("res-ref-name");
    }
}

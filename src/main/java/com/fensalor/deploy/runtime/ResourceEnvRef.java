package com.fensalor.deploy.runtime;

/**
 * A resource-env-ref element of a descriptor.
 */
public class ResourceEnvRef extends NamedObject {

    public ResourceEnvRef() {
        super("resource-env-ref-name");
    }
}

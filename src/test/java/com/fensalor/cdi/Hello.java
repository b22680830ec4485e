package com.fensalor.cdi;

import javax.inject.Inject;

/** A test bean that injects another. */
public class Hello {
    @Inject
    Greeter greeter;

    public String hello() {
        return this.greeter.greet();
    }
}

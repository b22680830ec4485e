package com.fensalor.ejb.container;

/**
 * The context of one bean instance.
 */
public class Context {

    /** The bean instance. */
    Object instance;

    Context(Object instance) {
        this.instance = instance;
    }
}

package com.fensalor.cdi;

/** A test bean. */
public class Greeter {
    public String greet() {
        return "hello";
    }
}

/*
 * Pairs a servlet's name with its class, both read directly within the package.
 */
package com.fensalor.deploy.runtime;

/**
 * A servlet of web.xml.
 */
public class ServletModel {

    String name;
    String className;

    ServletModel(String name, String className) {
        this.name = name;
        this.className = className;
    }
}

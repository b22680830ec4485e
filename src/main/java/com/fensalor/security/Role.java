/*
 * Holds an application security role: a name fixed when the role is made, and a description that
 * stays null until setDescription sets it.
 */
package com.fensalor.security;

/**
 * A security role of an application.
 */
public class Role {

    private String name;
    private String description;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

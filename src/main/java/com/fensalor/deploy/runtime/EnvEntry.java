package com.fensalor.deploy.runtime;

import javax.naming.NamingException;

/**
 * An env-entry of a descriptor: a value of its env-entry-type.
 */
public class EnvEntry extends NamedObject {

    public EnvEntry() {
        super("env-entry-name");
    }

    /**
     * Returns the env-entry-value converted to the env-entry-type (String when none is given),
     * or null when there is no value.
     *
     * @throws NamingException when the value does not convert
     */
    public Object getValue()
        throws NamingException {
        String type = this.values.get("env-entry-type");
        String value = this.values.get("env-entry-value");
        if (value == null) {
            return null;
        }
        try {
            Class<?> c = Class.forName(type == null ? "java.lang.String" : type);
            if (c == String.class) {
                return value;
            }
            if (c == Character.class) {
                if (value.length() != 1) {
                    throw new IllegalArgumentException(value);
                }
                return Character.valueOf(value.charAt(0));
            }
            return c.getMethod("valueOf", String.class).invoke(null, value);
        } catch(Exception ex) {
            NamingException ne = new NamingException("Invalid value of env-entry " + getName() + ": " + value);
            ne.setRootCause(ex);
            throw ne;
        }
    }
}

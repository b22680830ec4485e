package com.fensalor.deploy.runtime;

/**
 * A file that is not a module that can be deployed.
 */
public class InvalidModuleException extends Exception {

    public InvalidModuleException(String message) {
        super(message);
    }

    public InvalidModuleException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.fensalor.deploy.runtime;

/**
 * A module that failed to deploy or start.
 */
public class DeploymentException extends Exception {

    public DeploymentException(String message, Throwable cause) {
        super(message, cause);
    }
}

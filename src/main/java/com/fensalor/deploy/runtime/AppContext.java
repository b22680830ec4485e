package com.fensalor.deploy.runtime;

/**
 * The context of a started application: its environment.
 */
public class AppContext {

    private EnvContext envContext;

    public void setEnvContext(EnvContext envContext) {
        this.envContext = envContext;
    }
}

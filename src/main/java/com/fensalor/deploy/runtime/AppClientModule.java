/*
 * Application client module with JSR-77 type AppClientModule; its CAR type makes the CDI bean
 * archive scan its module file.
 */
package com.fensalor.deploy.runtime;

/**
 * An application client module.
 */
public class AppClientModule extends J2EEModule {

    public AppClientModule(J2EEApplication app, String uri, String altdd) {
        super("AppClientModule", app, uri, altdd);
    }

    public ModuleType getModuleType() {
        return ModuleType.CAR;
    }
}

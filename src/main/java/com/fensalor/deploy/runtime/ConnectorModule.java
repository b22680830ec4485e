/*
 * Resource adapter module with JSR-77 type ResourceAdapterModule; its RAR type picks the connector
 * tag in fensalor-application.xml.
 */
package com.fensalor.deploy.runtime;

/**
 * A resource adapter module (RAR).
 */
public class ConnectorModule extends J2EEModule {

    public ConnectorModule(J2EEApplication app, String uri, String altdd) {
        super("ResourceAdapterModule", app, uri, altdd);
    }

    public ModuleType getModuleType() {
        return ModuleType.RAR;
    }
}

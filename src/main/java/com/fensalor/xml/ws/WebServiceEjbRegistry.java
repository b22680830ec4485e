package com.fensalor.xml.ws;

import com.fensalor.deploy.runtime.WebModule;

/**
 * Keeps the web module that publishes the EJB web services.
 */
public class WebServiceEjbRegistry {

    private static final WebServiceEjbRegistry registry = new WebServiceEjbRegistry();

    private WebModule webModule;

    public static WebServiceEjbRegistry getRegistry() {
        return registry;
    }

    public void setWebModule(WebModule webModule) {
        this.webModule = webModule;
    }
}

package com.fensalor.web;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.WebModule;

/**
 * Checks on what the web service serves.
 */
public class WebServiceUtil {

    private WebService service;

    WebServiceUtil(WebService service) {
        this.service = service;
    }

    /**
     * Tells whether the current application may serve a context root: not when a web module of
     * another application already serves it.
     */
    public boolean appCanStart(String serverContextRoot) {
        J2EEApplication current = J2EEApplication.getCurrentApplication();
        for (WebModule m : this.service.getWebModules()) {
            if (m.getApplication() != current && serverContextRoot.equals(m.getServerContextRoot())) {
                return false;
            }
        }
        return true;
    }
}

package com.fensalor.web;

import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.util.Utils;

import java.util.List;

/**
 * The web service: the web modules that it serves, entered at their load and left at their unload.
 */
public class WebService {

    private static final WebService instance = new WebService();

    private List<WebModule> modules = Utils.newList();
    private WebServiceUtil util = new WebServiceUtil(this);

    public static WebService getInstance() {
        return instance;
    }

    public WebServiceUtil getWebServiceUtil() {
        return this.util;
    }

    public synchronized void enter(WebModule module) {
        this.modules.add(module);
    }

    public synchronized void leave(WebModule module) {
        this.modules.remove(module);
    }

    synchronized List<WebModule> getWebModules() {
        List<WebModule> list = Utils.newList();
        list.addAll(this.modules);
        return list;
    }
}

package com.fensalor.server;

import com.fensalor.deploy.runtime.XmlUtil;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Runs the lifecycle listeners that an application names in META-INF/fensalor-lifecycle.xml:
 * <pre>
 * &lt;fensalor-lifecycle&gt;
 *     &lt;listener-class&gt;com.example.Listener&lt;/listener-class&gt;
 * &lt;/fensalor-lifecycle&gt;
 * </pre>
 * Each listener is created with the application's loader; start() calls its public no-argument
 * start(), shutdown() its shutdown(), newest first.
 */
public class ServerLifeCycleManager {

    private List<String> classNames = Utils.newList();
    private ClassLoader loader;
    private List<Object> listeners = Utils.newList();

    public ServerLifeCycleManager(URL url, ClassLoader loader)
        throws IOException, ScanException {
        this.loader = loader;
        XmlReader xml = XmlReader.open(url, XmlUtil.getDefaultResolver());
        try {
            xml.takeStart("fensalor-lifecycle");
            while (xml.atStart("listener-class")) {
                this.classNames.add(xml.takeLeaf("listener-class"));
            }
            xml.takeEnd("fensalor-lifecycle");
        } finally {
            xml.close();
        }
    }

    /**
     * Creates the listeners and calls their start() in order.
     */
    public void start()
        throws Exception {
        this.listeners.clear();
        for (String name : this.classNames) {
            Object listener = Class.forName(name, true, this.loader).getDeclaredConstructor().newInstance();
            listener.getClass().getMethod("start").invoke(listener);
            this.listeners.add(0, listener);
        }
    }

    /**
     * Calls the shutdown() of the started listeners, newest first.
     */
    public void shutdown()
        throws Exception {
        for (Object listener : this.listeners) {
            listener.getClass().getMethod("shutdown").invoke(listener);
        }
        this.listeners.clear();
    }
}

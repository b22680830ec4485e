/*
 * Collects a module's enterprise beans into a map keyed by bean class. load(file, altDD) clears
 * the map and lets the base read ejb-jar.xml, whose enterprise-beans element readElement turns
 * into models. It then adds the annotated classes that the descriptor did not list. loadInWar does
 * the same from a WAR's docroot with the WAR's loader. load() then builds a SingletonContainer for
 * each singleton session bean and unload() drops the containers; both rely on the loader set by an
 * earlier load(file) or loadInWar.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.ejb.container.SingletonContainer;
import com.fensalor.server.Config;
import com.fensalor.util.DynamicClassLoader;
import com.fensalor.util.FileUtil;
import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;

import javax.ejb.MessageDriven;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Stateful;
import javax.ejb.Stateless;

/**
 * An EJB module: its beans come from META-INF/ejb-jar.xml and from annotated classes. Loaded into
 * its container, each singleton session bean gets a SingletonContainer.
 */
public class EJBModule extends J2EEModule implements EJBModelContainer {

    /** The beans by class name. */
    private Map<String, EJBModel> ejbs = Utils.newMap();

    public EJBModule(J2EEApplication app, String uri, String altdd) {
        super("EJBModule", app, uri, altdd);
    }

    public ModuleType getModuleType() {
        return ModuleType.EJB;
    }

    /**
     * Tells whether a class of the file carries an EJB component annotation.
     */
    public static boolean maybeEjbModule(File file) {
        try {
            // The throwaway loader is closed in finally, so the file is not held open after the
            // check.
            URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, Config.getServiceManager());
            try {
                return !annotatedBeans(file, loader).isEmpty();
            } finally {
                loader.close();
            }
        } catch(IOException ex) {
            // An unreadable file or a malformed URL counts as not an EJB module.
            return false;
        }
    }

    public void load(File file, URL altDD)
        throws IOException, ScanException, InvalidModuleException {
        // Reloading starts from an empty map, so beans of an earlier load do not linger.
        this.ejbs.clear();
        super.load(file, altDD);
        // Runs after the descriptor is read, so a class the descriptor already declares keeps its
        // descriptor model.
        addAnnotatedBeans(file);
    }

    /**
     * Loads the beans of a WAR: WEB-INF/ejb-jar.xml and the annotated classes of
     * WEB-INF/classes, with the WAR's loader.
     */
    void loadInWar(File docroot, DynamicClassLoader warLoader)
        throws IOException, ScanException {
        // Replaces the loader that the base would build, so classes and later singleton containers
        // use the WAR's loader; the map is not cleared here.
        this.loader = warLoader;
        URL url = FileUtil.getFileURL(new File(docroot, "WEB-INF/ejb-jar.xml"));
        if (FileUtil.exists(url)) {
            readDescriptor(url);
        }
        addAnnotatedBeans(new File(docroot, "WEB-INF/classes"));
    }

    private void addAnnotatedBeans(File root)
        throws IOException {
        for (Class<?> c : annotatedBeans(root, this.loader)) {
            // A class declared in the descriptor wins, and its annotation is ignored.
            if (this.ejbs.containsKey(c.getName())) {
                continue;
            }
            String name = null;
            if (c.isAnnotationPresent(Stateless.class)) {
                name = c.getAnnotation(Stateless.class).name();
            } else if (c.isAnnotationPresent(Stateful.class)) {
                name = c.getAnnotation(Stateful.class).name();
            } else if (c.isAnnotationPresent(Singleton.class)) {
                name = c.getAnnotation(Singleton.class).name();
            }
            // Null only when none of the three session annotations is present, which leaves
            // MessageDriven because annotatedBeans kept only the four annotated kinds.
            if (name == null) {
                name = c.getAnnotation(MessageDriven.class).name();
            }
            // An empty name, the annotation default, falls back to the simple class name:
            // @Stateless on com.acme.OrderBean gives the name OrderBean.
            name = name.length() > 0 ? name : c.getSimpleName();
            EJBModel ejb = c.isAnnotationPresent(MessageDriven.class) ? new EJBModel(name, c.getName())
                : new SessionBeanModel(name, c.getName(), c.isAnnotationPresent(Singleton.class),
                    c.isAnnotationPresent(Startup.class));
            this.ejbs.put(c.getName(), ejb);
        }
    }

    /**
     * Returns the classes of a jar or folder that carry an EJB component annotation; a class that
     * does not load is passed over.
     */
    private static List<Class<?>> annotatedBeans(File root, ClassLoader loader)
        throws IOException {
        List<Class<?>> beans = Utils.newList();
        for (Class<?> c : FileUtil.loadClasses(root, loader)) {
            if (c.isAnnotationPresent(Stateless.class) || c.isAnnotationPresent(Stateful.class)
                || c.isAnnotationPresent(Singleton.class) || c.isAnnotationPresent(MessageDriven.class)) {
                beans.add(c);
            }
        }
        return beans;
    }

    /**
     * Reads the beans of enterprise-beans.
     */
    protected void readElement(XmlReader xml)
        throws ScanException {
        if ( !xml.atStart("enterprise-beans")) {
            super.readElement(xml);
            return;
        }
        xml.takeStart();
        while (xml.atStart()) {
            // Decided before readXml consumes the element; any other child, such as
            // message-driven, becomes a plain EJBModel.
            boolean session = xml.atStart("session");
            NamedObject bean = new NamedObject("ejb-name");
            bean.readXml(xml);
            String cls = bean.values.get("ejb-class");
            // Only an exact session-type of Singleton and an init-on-startup of true set the two
            // flags.
            EJBModel ejb = !session ? new EJBModel(bean.getName(), cls)
                : new SessionBeanModel(bean.getName(), cls, "Singleton".equals(bean.values.get("session-type")),
                    "true".equals(bean.values.get("init-on-startup")));
            // Keyed by class, so when two entries share an ejb-class only the later one is kept.
            this.ejbs.put(cls, ejb);
        }
        xml.takeEnd();
    }

    public EJBModel[] getEjbList() {
        return this.ejbs.values().toArray(new EJBModel[this.ejbs.size()]);
    }

    /**
     * Gives each singleton session bean its container.
     */
    public void load() {
        for (EJBModel ejb : this.ejbs.values()) {
            // Uses the loader set by the earlier load(file) or loadInWar.
            if (ejb.isSession() && ((SessionBeanModel) ejb).isSingleton()) {
                ((SessionBeanModel) ejb).container = new SingletonContainer(ejb.getEjbClass(), this.loader);
            }
        }
    }

    /**
     * Drops the containers of the beans.
     */
    public void unload() {
        for (EJBModel ejb : this.ejbs.values()) {
            // Every session bean's container is cleared, whether it is a singleton or not.
            if (ejb.isSession()) {
                ((SessionBeanModel) ejb).container = null;
            }
        }
    }
}

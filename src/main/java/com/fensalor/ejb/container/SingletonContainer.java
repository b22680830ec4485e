package com.fensalor.ejb.container;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.logging.Logger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * The container of a singleton session bean: its one instance, created with the module's loader.
 */
public class SingletonContainer {

    private static final Logger log = Logger.getLogger("ejb.container");

    private String ejbClass;
    private ClassLoader loader;
    private Context context;

    public SingletonContainer(String ejbClass, ClassLoader loader) {
        this.ejbClass = ejbClass;
        this.loader = loader;
    }

    /**
     * Returns the bean's class, the component that invocations name.
     */
    public Object getComponent(Object key) {
        try {
            return Class.forName(this.ejbClass, false, this.loader);
        } catch(ClassNotFoundException ex) {
            return null;
        }
    }

    /**
     * Creates the bean instance, runs its @PostConstruct and records the container with the
     * current application, which destroys its singletons newest first.
     */
    public synchronized Context createContext(EJBInvocation inv)
        throws Exception {
        Object bean = Class.forName(this.ejbClass, true, this.loader).getDeclaredConstructor().newInstance();
        invoke(bean, PostConstruct.class);
        this.context = new Context(bean);
        inv.context = this.context;
        J2EEApplication.getCurrentApplication().addInitializedSingleton(this);
        return this.context;
    }

    /**
     * Runs the @PreDestroy of the instance and drops it.
     */
    public synchronized void destroyContext() {
        if (this.context != null) {
            try {
                invoke(this.context.instance, PreDestroy.class);
            } catch(Exception ex) {
                log.error("Error destroying singleton session bean " + this.ejbClass, ex);
            }
            this.context = null;
        }
    }

    /** Calls the bean's methods that carry the annotation, superclass methods first. */
    private static void invoke(Object bean, Class<? extends Annotation> annotation)
        throws Exception {
        invoke(bean, bean.getClass(), annotation);
    }

    private static void invoke(Object bean, Class<?> c, Class<? extends Annotation> annotation)
        throws Exception {
        if (c == null) {
            return;
        }
        invoke(bean, c.getSuperclass(), annotation);
        for (Method m : c.getDeclaredMethods()) {
            if (m.isAnnotationPresent(annotation)) {
                m.setAccessible(true);
                m.invoke(bean);
            }
        }
    }
}

package com.fensalor.ejb.container;

/**
 * One call into a bean: its container, context, component and method.
 */
public class EJBInvocation {

    SingletonContainer container;
    Context context;
    Object component;
    MethodDesc method;

    public EJBInvocation(SingletonContainer container, Context context, Object component, MethodDesc method) {
        this.container = container;
        this.context = context;
        this.component = component;
        this.method = method;
    }
}

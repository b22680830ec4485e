package com.fensalor.invocation;

/**
 * The invocation that the current thread runs.
 */
public class InvocationContext {

    private static final ThreadLocal<Object> current = new ThreadLocal<Object>();

    /**
     * Makes an invocation the current one and returns the one before it.
     */
    public static Object enter(Object inv) {
        Object previous = current.get();
        current.set(inv);
        return previous;
    }

    /**
     * Makes the invocation that enter returned the current one again.
     */
    public static void leave(Object previous) {
        current.set(previous);
    }
}

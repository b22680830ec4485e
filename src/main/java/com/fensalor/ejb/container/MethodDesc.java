package com.fensalor.ejb.container;

import java.lang.reflect.Method;

/**
 * The bean method that an invocation calls.
 */
public class MethodDesc {

    Method method;
}

/*
 * Stand-in for the relocated Weld bootstrap: the program names Weld's bootstrap under this package,
 * so this class is Weld's own (org.jboss.weld:weld-core-impl) under that name.
 */
package com.fensalor.org.jboss.weld.bootstrap;

/**
 * Weld's bootstrap under the relocated name.
 */
public class WeldBootstrap extends org.jboss.weld.bootstrap.WeldBootstrap {
}

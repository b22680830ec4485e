/*
 * Stand-in for java.security.acl.Group, which the JDK dropped in Java 14. It is compiled on its
 * own and put on the boot class path (-Xbootclasspath/a:), since the JVM loads java.* classes only
 * from there.
 */
package java.security.acl;

import java.security.Principal;

/**
 * A principal that stands for a group of principals.
 */
public interface Group extends Principal {
}

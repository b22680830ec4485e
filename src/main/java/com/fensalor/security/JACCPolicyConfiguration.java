/*
 * Keeps one JACC policy context's statements: permission sets per role name, an unchecked set and
 * an excluded set. Every change, and commit, needs the open state and otherwise throws
 * UnsupportedOperationException; commit moves to in service, and delete empties everything, marks
 * the context deleted and has the factory drop it. The package-private open() returns it to the
 * open state from either other state.
 */
package com.fensalor.security;

import com.fensalor.util.Utils;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.security.jacc.PolicyConfiguration;
import javax.security.jacc.PolicyContextException;

/**
 * The policy statements of one context: permissions per role, unchecked and excluded. It is open,
 * in service, or deleted.
 */
public class JACCPolicyConfiguration implements PolicyConfiguration {

    /**
     * Lifecycle states; a new configuration starts open.
     */
    private static final int OPEN = 0;
    private static final int IN_SERVICE = 1;
    private static final int DELETED = 2;

    private String contextID;
    private JACCPolicyConfigurationFactory factory;
    private int state = OPEN;
    private Map<String, Permissions> rolePermissions = Utils.newMap();
    private Permissions unchecked = new Permissions();
    private Permissions excluded = new Permissions();

    JACCPolicyConfiguration(String contextID, JACCPolicyConfigurationFactory factory) {
        this.contextID = contextID;
        this.factory = factory;
    }

    /**
     * Reopens from any state, including deleted, without restoring statements that delete dropped.
     */
    void open() {
        this.state = OPEN;
    }

    public String getContextID() {
        return this.contextID;
    }

    public void addToRole(String roleName, PermissionCollection permissions)
        throws PolicyContextException {
        // Each permission is added one at a time, so the open check runs per permission and an
        // empty collection changes nothing.
        for (Permission p : Collections.list(permissions.elements())) {
            addToRole(roleName, p);
        }
    }

    public void addToRole(String roleName, Permission permission)
        throws PolicyContextException {
        checkOpen();
        // The first permission for a role creates its set; later ones join that same set.
        Permissions perms = this.rolePermissions.get(roleName);
        if (perms == null) {
            perms = new Permissions();
            this.rolePermissions.put(roleName, perms);
        }
        perms.add(permission);
    }

    public void addToUncheckedPolicy(PermissionCollection permissions)
        throws PolicyContextException {
        add(this.unchecked, permissions.elements());
    }

    public void addToUncheckedPolicy(Permission permission)
        throws PolicyContextException {
        // A single permission is wrapped in an enumeration so it shares the open check and add
        // path with collections.
        add(this.unchecked, Collections.enumeration(Collections.singleton(permission)));
    }

    public void addToExcludedPolicy(PermissionCollection permissions)
        throws PolicyContextException {
        add(this.excluded, permissions.elements());
    }

    public void addToExcludedPolicy(Permission permission)
        throws PolicyContextException {
        add(this.excluded, Collections.enumeration(Collections.singleton(permission)));
    }

    public void removeRole(String roleName)
        throws PolicyContextException {
        checkOpen();
        this.rolePermissions.remove(roleName);
    }

    public void removeUncheckedPolicy()
        throws PolicyContextException {
        checkOpen();
        // A fresh empty set replaces the old one rather than clearing it.
        this.unchecked = new Permissions();
    }

    public void removeExcludedPolicy()
        throws PolicyContextException {
        checkOpen();
        this.excluded = new Permissions();
    }

    /**
     * Only the open check runs here; no link to the other configuration is kept.
     */
    public void linkConfiguration(PolicyConfiguration link)
        throws PolicyContextException {
        checkOpen();
    }

    /**
     * Drops every statement and takes the context out of the factory.
     */
    public void delete()
        throws PolicyContextException {
        // Delete runs in any state, with no open check, so it also works on a configuration in
        // service.
        this.rolePermissions.clear();
        this.unchecked = new Permissions();
        this.excluded = new Permissions();
        this.state = DELETED;
        this.factory.remove(this.contextID);
    }

    public void commit()
        throws PolicyContextException {
        checkOpen();
        // Committing twice throws, because the first commit leaves the open state.
        this.state = IN_SERVICE;
    }

    public boolean inService() {
        return this.state == IN_SERVICE;
    }

    private void add(Permissions target, Enumeration<Permission> permissions)
        throws PolicyContextException {
        checkOpen();
        while (permissions.hasMoreElements()) {
            target.add(permissions.nextElement());
        }
    }

    /**
     * Throws an unchecked UnsupportedOperationException rather than PolicyContextException, so
     * callers are not forced to handle it; for example, after commit an addToRole call throws
     * until open() runs.
     */
    private void checkOpen()
        throws UnsupportedOperationException {
        if (this.state != OPEN) {
            throw new UnsupportedOperationException("Policy configuration " + this.contextID + " is not open");
        }
    }
}

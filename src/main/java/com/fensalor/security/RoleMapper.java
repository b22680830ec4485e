package com.fensalor.security;

import com.fensalor.util.Utils;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps role names to the users and groups that hold them.
 */
public class RoleMapper {

    /** A user. */
    private record User(String getName) implements Principal {
    }

    /** A group of users. */
    private record GroupPrincipal(String getName) implements Group {
    }

    private Map<String, Set<Principal>> mappings = Utils.newMap();

    public void addUserMapping(String role, String user) {
        principals(role).add(new User(user));
    }

    public void addGroupMapping(String role, String group) {
        principals(role).add(new GroupPrincipal(group));
    }

    public void removeMapping(String role) {
        this.mappings.remove(role);
    }

    /**
     * Returns the names of the mapped roles.
     */
    public Collection<String> getRoles() {
        return this.mappings.keySet();
    }

    /**
     * Returns the users and groups mapped to a role, empty for a role with no mapping.
     */
    public Collection<Principal> getMappedPrincipals(String role) {
        Set<Principal> set = this.mappings.get(role);
        return set == null ? Collections.<Principal>emptySet() : set;
    }

    public void clear() {
        this.mappings.clear();
    }

    private Set<Principal> principals(String role) {
        Set<Principal> set = this.mappings.get(role);
        if (set == null) {
            set = new LinkedHashSet<Principal>();
            this.mappings.put(role, set);
        }
        return set;
    }
}

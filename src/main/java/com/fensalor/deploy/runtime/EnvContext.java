package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;

import java.util.List;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * The environment of an application: its env-entries and references by name.
 */
public class EnvContext {

    private List<NamedObject> objects = Utils.newList();
    private Map<String, Object> bindings = Utils.newMap();

    /**
     * Adds an entry to be bound by the next initAppBind.
     */
    public void addNamedObject(NamedObject obj) {
        this.objects.add(obj);
    }

    /**
     * Binds the entries added since the last call, anew: an env-entry as its value, a reference
     * as itself.
     *
     * @throws NamingException for a name given twice or a value that does not convert
     */
    public void initAppBind()
        throws NamingException {
        Map<String, Object> map = Utils.newMap();
        for (NamedObject obj : this.objects) {
            if (map.containsKey(obj.getName())) {
                throw new NamingException("Duplicate name in the environment: " + obj.getName());
            }
            map.put(obj.getName(), obj instanceof EnvEntry ? ((EnvEntry) obj).getValue() : obj);
        }
        this.objects.clear();
        this.bindings = map;
    }

    /**
     * Returns what is bound under a name.
     */
    public Object lookup(String name)
        throws NamingException {
        Object value = this.bindings.get(name);
        if (value == null) {
            throw new NameNotFoundException(name);
        }
        return value;
    }
}

package com.fensalor.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A class loader that folders and jars can be added to.
 */
public class DynamicClassLoader extends URLClassLoader {

    private boolean appClassLoader;

    public DynamicClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    /**
     * Adds a folder or a jar.
     */
    public void addFile(File file) {
        try {
            addURL(file.toURI().toURL());
        } catch(MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public void setAppClassLoader(boolean appClassLoader) {
        this.appClassLoader = appClassLoader;
    }

    /**
     * Closes the loader.
     */
    public void exit() {
        try {
            close();
        } catch(IOException ex) {
        }
    }
}

package com.fensalor.server;

import java.io.File;

/**
 * The server's settings: its home folder and the parent loader of the applications.
 */
public class Config {

    /** The system property that names the server home; the working directory when unset. */
    public static final String HOME_PROPERTY = "com.fensalor.home";

    /**
     * Resolves a relative path against the server home.
     */
    public static File getFile(String path) {
        File file = new File(path);
        if (file.isAbsolute()) {
            return file;
        }
        return new File(System.getProperty(HOME_PROPERTY, System.getProperty("user.dir")), path);
    }

    /**
     * Returns the parent class loader of the application class loaders.
     */
    public static ClassLoader getServiceManager() {
        return Config.class.getClassLoader();
    }
}

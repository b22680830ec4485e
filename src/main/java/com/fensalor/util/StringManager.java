package com.fensalor.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of one package, from the bundle LocalStrings of that package.
 */
public class StringManager {

    private ResourceBundle bundle;

    private StringManager(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Returns the manager of the calling class's package.
     */
    public static StringManager getManager() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        return new StringManager(ResourceBundle.getBundle(caller.getPackageName() + ".LocalStrings",
            java.util.Locale.getDefault(), caller.getClassLoader()));
    }

    /**
     * Returns the message of the key formatted with the arguments; the key itself when the bundle
     * has no such message.
     */
    public String get(String key, Object... args) {
        try {
            return MessageFormat.format(this.bundle.getString(key), args);
        } catch(MissingResourceException ex) {
            return key;
        }
    }
}

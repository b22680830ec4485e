package com.fensalor.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Generic factories.
 */
public class Utils {

    /**
     * Returns a new insertion-ordered map.
     */
    public static <K, V> Map<K, V> newMap() {
        return new LinkedHashMap<K, V>();
    }

    /**
     * Returns a new list.
     */
    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }
}

package com.fensalor.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * File helpers.
 */
public class FileUtil {

    /**
     * Creates a new empty folder named after the prefix, under the parent or the system temp dir.
     */
    public static File makeTempDir(String prefix, File parent)
        throws IOException {
        if (parent == null) {
            return Files.createTempDirectory(prefix).toFile();
        }
        parent.mkdirs();
        return Files.createTempDirectory(parent.toPath(), prefix).toFile();
    }

    /**
     * Removes a folder with all it holds.
     */
    public static void removeDir(File dir) {
        removeDir(dir, true);
    }

    /**
     * Removes what a folder holds, and the folder itself when self is true.
     */
    public static void removeDir(File dir, boolean self) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                removeFile(f);
            }
        }
        if (self) {
            dir.delete();
        }
    }

    /**
     * Removes a file, or a whole folder.
     */
    public static void removeFile(File file) {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            removeDir(file, true);
        } else {
            file.delete();
        }
    }

    /**
     * Returns the jar: URL of the root of a jar file.
     */
    public static URL getJarURL(File file)
        throws MalformedURLException {
        return new URL("jar:" + getFileURL(file) + "!/");
    }

    /**
     * Returns the file: URL of a file.
     */
    public static URL getFileURL(File file)
        throws MalformedURLException {
        return file.getAbsoluteFile().toURI().toURL();
    }

    /**
     * Tells whether what a file: or jar: URL names exists, a jar entry included.
     */
    public static boolean exists(URL url) {
        if (url == null) {
            return false;
        }
        if (url.getProtocol().equals("file")) {
            try {
                return new File(url.toURI()).exists();
            } catch(Exception ex) {
                return new File(url.getFile()).exists();
            }
        }
        try {
            URLConnection conn = url.openConnection();
            if (conn instanceof JarURLConnection) {
                JarURLConnection jc = (JarURLConnection) conn;
                jc.setUseCaches(false);
                JarFile jar = jc.getJarFile();
                try {
                    String entry = jc.getEntryName();
                    return entry == null || jar.getEntry(entry) != null;
                } finally {
                    jar.close();
                }
            }
            conn.setUseCaches(false);
            conn.getInputStream().close();
            return true;
        } catch(IOException ex) {
            return false;
        }
    }

    /**
     * Unpacks every entry of a jar under a folder.
     */
    public static void unpackJarFile(File file, File dir)
        throws IOException {
        JarFile jar = new JarFile(file);
        try {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                JarEntry entry = e.nextElement();
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    InputStream in = jar.getInputStream(entry);
                    try {
                        Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        in.close();
                    }
                }
            }
        } finally {
            jar.close();
        }
    }

    /**
     * Tells whether a path is absolute.
     */
    public static boolean isAbsoluteURI(String path) {
        return new File(path).isAbsolute();
    }

    /**
     * Returns the classes of a folder or jar that the loader loads, not initialized; entries that
     * do not load, and module-info and package-info, are passed over.
     */
    public static List<Class<?>> loadClasses(File root, ClassLoader loader)
        throws IOException {
        List<String> names = Utils.newList();
        if (root.isDirectory()) {
            Path base = root.toPath();
            try (Stream<Path> paths = Files.walk(base)) {
                paths.forEach(p -> names.add(base.relativize(p).toString().replace(File.separatorChar, '/')));
            }
        } else if (root.isFile()) {
            try (JarFile jar = new JarFile(root)) {
                jar.stream().forEach(e -> names.add(e.getName()));
            }
        }
        List<Class<?>> classes = Utils.newList();
        for (String name : names) {
            if (name.endsWith(".class") && name.indexOf('-') < 0) {
                try {
                    classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
                } catch(ClassNotFoundException | LinkageError ex) {
                }
            }
        }
        return classes;
    }
}

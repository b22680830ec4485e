/*
 * Builds test applications as zip archives or folder trees from a flat list of name/content pairs.
 * zip and dir walk the pairs two at a time. name turns each pair into an entry path, and bytes
 * turns its content into bytes. An odd count of entries throws ArrayIndexOutOfBoundsException on
 * entries[i + 1]. shopEar nests zip calls: the inner archives are built first in a parts- folder
 * beside the EAR. They are passed in as File contents, so their bytes are copied in.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.testapp.Beans;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds test applications: entries given as pairs of a name and its content, a String, a File
 * (its bytes) or a Class (its class file, the name then being the folder it goes under).
 */
public class TestApps {

    public static File zip(File file, Object... entries)
        throws IOException {
        // Creates missing parent folders so FileOutputStream can create the file; the result is
        // ignored when they already exist.
        file.getParentFile().mkdirs();
        // Try-with-resources closes the stream, which writes the zip's central directory, before
        // the file is returned and read by callers such as an enclosing zip.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i=0; i<entries.length; i+=2) {
                // Entries are written in list order; a repeated entry name makes ZipOutputStream
                // throw ZipException.
                out.putNextEntry(new ZipEntry(name(entries[i], entries[i + 1])));
                out.write(bytes(entries[i + 1]));
            }
        }
        return file;
    }

    /**
     * Writes each pair as a file below dir, creating its parent folders and overwriting any
     * existing file; with no entries, dir itself is not created.
     */
    public static File dir(File dir, Object... entries)
        throws IOException {
        for (int i=0; i<entries.length; i+=2) {
            File f = new File(dir, name(entries[i], entries[i + 1]));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes(entries[i + 1]));
        }
        return dir;
    }

    private static String name(Object name, Object content) {
        // For a Class, the name is a folder prefix plus the binary class name as a path. For
        // example, "WEB-INF/classes/" with Beans.WarBean gives
        // "WEB-INF/classes/com/fensalor/testapp/Beans$WarBean.class", and "" puts it at the
        // archive root.
        return content instanceof Class ? name + ((Class<?>) content).getName().replace('.', '/') + ".class" : (String) name;
    }

    private static byte[] bytes(Object content)
        throws IOException {
        if (content instanceof Class) {
            Class<?> c = (Class<?>) content;
            // The leading slash makes the resource path absolute, so it is found from the class
            // loader's root rather than relative to the class's package.
            try (InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class")) {
                return in.readAllBytes();
            }
        }
        // A File contributes its bytes, and a String is encoded as UTF-8, so "" gives an empty
        // entry; any other type throws ClassCastException.
        return content instanceof File ? Files.readAllBytes(((File) content).toPath()) : ((String) content).getBytes("UTF-8");
    }

    /**
     * Prepended to fensalor-application.xml in shopEar.
     */
    public static final String CONFIG_DOCTYPE = "<!DOCTYPE fensalor-application PUBLIC "
        + "\"-//Fensalor//DTD Fensalor Application 4.0//EN\" \"fensalor-application_4_0.dtd\">";

    /**
     * An EAR with a web, an EJB (two startup singletons, one lazy), a connector and a client
     * module, roles, a library jar, an env-entry of value max, a mail session, role mappings and
     * a lifecycle listener.
     */
    public static File shopEar(File file, String max)
        throws IOException {
        // For shop.ear, the folder is parts-shop.ear next to it; the inner archives are built
        // while the arguments are evaluated, before the outer zip opens.
        File tmp = new File(file.getParentFile(), "parts-" + file.getName());
        // The fensalor config moves web.war from /shop to /store and names gone.war, which
        // application.xml lacks. The ejb.jar manifest's Class-Path points to ext/extra.jar, placed
        // at the EAR root, and lib/util.jar sits in the declared library-directory. ejb-jar.xml
        // declares only DdBean, while the class files of DdBean, StartupBean and LazyBean all go
        // in at the jar's root.
        return zip(file,
            "META-INF/application.xml", "<application><application-name>shop</application-name>"
                + "<display-name>Shop</display-name>"
                + "<module><web><web-uri>web.war</web-uri><context-root>/shop</context-root></web></module>"
                + "<module><ejb>ejb.jar</ejb></module><module><connector>ra.rar</connector></module>"
                + "<module><java>client.jar</java></module>"
                + "<security-role><description>Admins</description><role-name>admin</role-name></security-role>"
                + "<library-directory>lib</library-directory><env-entry><env-entry-name>max</env-entry-name>"
                + "<env-entry-type>java.lang.Integer</env-entry-type><env-entry-value>" + max
                + "</env-entry-value></env-entry><resource-ref><res-ref-name>jdbc/db</res-ref-name></resource-ref>"
                + "</application>",
            "META-INF/fensalor-application.xml", CONFIG_DOCTYPE + "<fensalor-application>"
                + "<module uri=\"web.war\"><web><context-root>/store</context-root></web></module>"
                + "<module uri=\"gone.war\"><web><context-root>/x</context-root></web></module>"
                + "<mail-session><jndi-name>mail/Shop</jndi-name><property name=\"mail.host\" value=\"localhost\"/>"
                + "</mail-session><realm-name>shopRealm</realm-name>"
                + "<password-encrypt-transport>false</password-encrypt-transport><security-role><role-name>admin"
                + "</role-name><principal>ann</principal><group>ops</group></security-role>"
                + "<application-properties><property name=\"k\" value=\"v\"/></application-properties>"
                + "</fensalor-application>",
            "META-INF/fensalor-lifecycle.xml", "<fensalor-lifecycle><listener-class>" + Beans.Listener.class.getName()
                + "</listener-class></fensalor-lifecycle>",
            "web.war", zip(new File(tmp, "web.war"), "WEB-INF/web.xml", "<web-app><display-name>Web</display-name>"
                + "<security-role><description>Web admins</description><role-name>admin</role-name></security-role>"
                + "<security-role><role-name>webrole</role-name></security-role></web-app>",
                "WEB-INF/classes/", Beans.WarBean.class),
            "ejb.jar", zip(new File(tmp, "ejb.jar"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nClass-Path: ext/extra.jar\n",
                "META-INF/ejb-jar.xml", "<ejb-jar><display-name>Orders</display-name><enterprise-beans><session>"
                + "<ejb-name>Dd</ejb-name><ejb-class>" + Beans.DdBean.class.getName() + "</ejb-class><session-type>Singleton"
                + "</session-type><init-on-startup>true</init-on-startup></session></enterprise-beans>"
                + "<assembly-descriptor><security-role><role-name>clerk</role-name></security-role>"
                + "</assembly-descriptor></ejb-jar>",
                "", Beans.DdBean.class, "", Beans.StartupBean.class, "", Beans.LazyBean.class),
            "ext/extra.jar", zip(new File(tmp, "extra.jar"), "extra.txt", "extra"),
            "lib/util.jar", zip(new File(tmp, "util.jar"), "util.txt", "util"),
            "ra.rar", zip(new File(tmp, "ra.rar"), "META-INF/ra.xml", "<connector><display-name>RA</display-name></connector>"),
            "client.jar", zip(new File(tmp, "client.jar"), "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\nMain-Class: x.Main\n",
                "META-INF/application-client.xml", "<application-client/>"));
    }
}

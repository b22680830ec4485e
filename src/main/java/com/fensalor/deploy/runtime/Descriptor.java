package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

/**
 * The description group of a Java EE descriptor: description, display-name and icon, in any
 * order.
 */
public class Descriptor {

    private String description;
    private String displayName;
    private String smallIcon;
    private String largeIcon;

    /**
     * Reads the description group at the cursor; the first of each element counts.
     */
    public static Descriptor readDescriptionGroup(XmlReader xml)
        throws ScanException {
        Descriptor d = new Descriptor();
        for (;;) {
            if (xml.atStart("description")) {
                d.description = first(d.description, xml.takeLeaf("description"));
            } else if (xml.atStart("display-name")) {
                d.displayName = first(d.displayName, xml.takeLeaf("display-name"));
            } else if (xml.atStart("icon")) {
                xml.takeStart("icon");
                d.smallIcon = first(d.smallIcon, xml.peekLeaf("small-icon"));
                d.largeIcon = first(d.largeIcon, xml.peekLeaf("large-icon"));
                xml.takeEnd("icon");
            } else {
                return d;
            }
        }
    }

    /**
     * Reads the description elements at the cursor and returns the first, or null.
     */
    public static String readDescription(XmlReader xml)
        throws ScanException {
        String description = null;
        while (xml.atStart("description")) {
            description = first(description, xml.takeLeaf("description"));
        }
        return description;
    }

    private static String first(String old, String value) {
        return old != null ? old : value;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getSmallIcon() {
        return this.smallIcon;
    }

    public String getLargeIcon() {
        return this.largeIcon;
    }
}

/*
 * Keeps a start tag's attributes for the pull reader, indexed from zero, with names read as
 * qualified names.
 */
package com.fensalor.xml.reader;

import org.xml.sax.helpers.AttributesImpl;

/**
 * The attributes of a start tag.
 */
public class Attributes {

    private AttributesImpl attrs;

    Attributes(org.xml.sax.Attributes attrs) {
        // Copied, since SAX may reuse its attributes object after startElement returns.
        this.attrs = new AttributesImpl(attrs);
    }

    public int getLength() {
        return this.attrs.getLength();
    }

    public String getName(int i) {
        return this.attrs.getQName(i);
    }

    public String getValue(int i) {
        return this.attrs.getValue(i);
    }

    String getValue(String name) {
        return this.attrs.getValue(name);
    }
}

package com.fensalor.xml.reader;

/**
 * The DOCTYPE of a document.
 */
public class Doctype {

    private String publicID;

    Doctype(String publicID) {
        this.publicID = publicID;
    }

    public String getPublicID() {
        return this.publicID;
    }
}

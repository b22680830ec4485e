package com.fensalor.xml.reader;

import org.xml.sax.Locator;

/**
 * A document that is not what the reader expected.
 */
public class ScanException extends Exception {

    public ScanException(String message, Locator locator) {
        super(locator == null ? message
            : message + " (" + locator.getSystemId() + ", line " + locator.getLineNumber() + ")");
    }
}

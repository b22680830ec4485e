package com.fensalor.xml.reader;

import com.fensalor.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.LocatorImpl;

/**
 * A pull reader over a parsed document: a cursor over its start tags, end tags and text. White
 * space between tags is skipped.
 */
public class XmlReader {

    private static final int START = 0;
    private static final int END = 1;
    private static final int CHARS = 2;

    /** One start tag, end tag or run of text, with where it stands. */
    private static class Event {
        int kind;
        String text;
        Attributes attrs;
        Locator locator;
    }

    private List<Event> events = Utils.newList();
    private int pos = 0;
    private Doctype doctype;
    private Attributes lastAttrs;

    private XmlReader() {
    }

    /**
     * Reads the document at a URL.
     */
    public static XmlReader open(URL url, EntityResolver resolver)
        throws IOException, ScanException {
        URLConnection conn = url.openConnection();
        conn.setUseCaches(false);
        InputStream in = conn.getInputStream();
        try {
            InputSource source = new InputSource(in);
            source.setSystemId(url.toString());
            return open(source, resolver);
        } finally {
            in.close();
        }
    }

    /**
     * Reads the document of an input source.
     */
    public static XmlReader open(InputSource in, EntityResolver resolver)
        throws IOException, ScanException {
        final XmlReader xr = new XmlReader();
        DefaultHandler2 handler = new DefaultHandler2() {
            private Locator locator;
            private StringBuilder text = new StringBuilder();

            public void setDocumentLocator(Locator locator) {
                this.locator = locator;
            }

            public void startDTD(String name, String publicId, String systemId) {
                xr.doctype = new Doctype(publicId);
            }

            public void startElement(String uri, String local, String qName, org.xml.sax.Attributes attrs) {
                flush();
                add(START, qName).attrs = new Attributes(attrs);
            }

            public void endElement(String uri, String local, String qName) {
                flush();
                add(END, qName);
            }

            public void characters(char[] ch, int start, int length) {
                this.text.append(ch, start, length);
            }

            private void flush() {
                if (this.text.length() > 0) {
                    add(CHARS, this.text.toString());
                    this.text.setLength(0);
                }
            }

            private Event add(int kind, String text) {
                Event e = new Event();
                e.kind = kind;
                e.text = text;
                e.locator = new LocatorImpl(this.locator);
                xr.events.add(e);
                return e;
            }
        };
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
            org.xml.sax.XMLReader reader = parser.getXMLReader();
            reader.setContentHandler(handler);
            reader.setEntityResolver(resolver);
            reader.setErrorHandler(handler);
            reader.parse(in);
        } catch(SAXException ex) {
            throw new ScanException(ex.getMessage(), null);
        } catch(javax.xml.parsers.ParserConfigurationException ex) {
            throw new IOException(ex);
        }
        return xr;
    }

    /**
     * Drops the document.
     */
    public void close() {
        this.events = Utils.newList();
        this.pos = 0;
    }

    /**
     * Returns the DOCTYPE, or null when the document has none.
     */
    public Doctype getDoctype() {
        return this.doctype;
    }

    /**
     * Returns where the cursor stands.
     */
    public Locator getLocator() {
        Event e = current();
        return e == null ? null : e.locator;
    }

    /** The event at the cursor, text that is only white space passed over; null at the end. */
    private Event current() {
        while (this.pos < this.events.size()) {
            Event e = this.events.get(this.pos);
            if (e.kind != CHARS || e.text.trim().length() > 0) {
                return e;
            }
            this.pos++;
        }
        return null;
    }

    private boolean at(int kind, String tag) {
        Event e = current();
        return e != null && e.kind == kind && (tag == null || tag.equals(e.text));
    }

    private Event take(int kind, String tag)
        throws ScanException {
        if ( !at(kind, tag)) {
            Event e = current();
            String found = e == null ? "end of document" : e.kind == CHARS ? "text" : "<" + (e.kind == END ? "/" : "") + e.text + ">";
            String wanted = (kind == START ? "<" : "</") + (tag == null ? "" : tag) + ">";
            throw new ScanException("Expected " + wanted + " but found " + found, getLocator());
        }
        return this.events.get(this.pos++);
    }

    public boolean atStart() {
        return at(START, null);
    }

    public boolean atStart(String tag) {
        return at(START, tag);
    }

    /**
     * Takes a start tag and returns its name.
     */
    public String takeStart()
        throws ScanException {
        return takeStart(null);
    }

    /**
     * Takes the start tag of that name.
     */
    public String takeStart(String tag)
        throws ScanException {
        Event e = take(START, tag);
        this.lastAttrs = e.attrs;
        return e.text;
    }

    public void takeEnd()
        throws ScanException {
        take(END, null);
    }

    public void takeEnd(String tag)
        throws ScanException {
        take(END, tag);
    }

    /**
     * Takes an element that holds only text, and returns its text trimmed.
     */
    public String takeLeaf(String tag)
        throws ScanException {
        takeStart(tag);
        String text = "";
        if (this.pos < this.events.size() && this.events.get(this.pos).kind == CHARS) {
            text = this.events.get(this.pos++).text.trim();
        }
        takeEnd(tag);
        return text;
    }

    /**
     * Takes the leaf of that name when the cursor is at it; otherwise takes nothing and returns
     * null.
     */
    public String peekLeaf(String tag)
        throws ScanException {
        return atStart(tag) ? takeLeaf(tag) : null;
    }

    /**
     * Takes a whole element with all it holds.
     */
    public void skipBranch()
        throws ScanException {
        take(START, null);
        int depth = 1;
        while (depth > 0) {
            Event e = this.events.get(this.pos++);
            depth += e.kind == START ? 1 : e.kind == END ? -1 : 0;
        }
    }

    /**
     * Returns an attribute of the start tag taken last, or null.
     */
    public String takeAttribute(String name) {
        return this.lastAttrs == null ? null : this.lastAttrs.getValue(name);
    }

    /**
     * Tells whether the start tag taken last has attributes.
     */
    public boolean atAttributes() {
        return this.lastAttrs != null && this.lastAttrs.getLength() > 0;
    }

    public Attributes takeAttributes() {
        return this.lastAttrs;
    }

    /**
     * Tells whether text stands at the cursor. With mode 2, text that is only white space (the
     * indentation of markup) does not count and is passed over; with any other mode it counts.
     */
    public boolean atChars(int mode) {
        if (mode == 2) {
            return at(CHARS, null);
        }
        return this.pos < this.events.size() && this.events.get(this.pos).kind == CHARS;
    }

    /**
     * Takes the text at the cursor, as atChars of the same mode finds it.
     */
    public String takeChars(int mode)
        throws ScanException {
        if ( !atChars(mode)) {
            throw new ScanException("Expected text", getLocator());
        }
        return this.events.get(this.pos++).text;
    }
}

/*
 * Writes XML markup to the wrapped Writer, indenting nested elements and escaping text and
 * attribute values. Each start tag is left without its closing '>' so that writeAttribute calls
 * can still append to it. The next start tag, text or end tag then either finishes the tag with
 * '>' or self-closes it with "/>". The depth, tagOpen, hasText and hasChild fields describe the
 * element currently being written and decide where line breaks and indentation go. Callers must
 * follow this order: writeStartTag, then any writeAttribute calls, then content, then writeEndTag.
 * writeEndTag writes whatever name it is given.
 */
package com.fensalor.xml.writer;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes an XML document, indenting its markup and escaping text and attribute values.
 */
public class XmlWriter {

    private Writer out;
    /**
     * Number of start tags written but not yet ended; indent writes four spaces per level.
     */
    private int depth = 0;
    /**
     * True while the last start tag still lacks its '>', which is the only time writeAttribute
     * produces valid markup.
     */
    private boolean tagOpen = false;
    /**
     * Whether text was written inside the current element; mixed content keeps its end tag inline
     * so the text is not padded with whitespace.
     */
    private boolean hasText = false;
    /**
     * Whether the current element already holds a child element, so its end tag belongs on a new
     * indented line.
     */
    private boolean hasChild = false;

    public XmlWriter(Writer out) {
        this.out = out;
    }

    public void writeXmlDeclaration(String encoding)
        throws IOException {
        this.out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
    }

    public void writeDocType(String root, String publicId, String systemId)
        throws IOException {
        this.out.write("<!DOCTYPE " + root + " PUBLIC \"" + publicId + "\" \"" + systemId + "\">");
    }

    public void writeln()
        throws IOException {
        this.out.write("\n");
    }

    /**
     * Writes a start tag, left open for attributes until something else is written.
     */
    public void writeStartTag(String tag)
        throws IOException {
        closeTag();
        // The root element gets no leading line break, so it follows directly after whatever the
        // declaration or doctype wrote.
        if (this.depth > 0) {
            indent();
        }
        this.out.write("<" + tag);
        this.tagOpen = true;
        this.hasText = false;
        this.hasChild = false;
        // Depth is raised only after indenting, so a child of the root is indented by one level.
        this.depth++;
    }

    /**
     * Writes an attribute of the start tag just written.
     */
    public void writeAttribute(String name, String value)
        throws IOException {
        // Does not call closeTag, so this must directly follow writeStartTag or another
        // writeAttribute; a null value fails in escape with a NullPointerException.
        this.out.write(" " + name + "=\"" + escape(value, true) + "\"");
    }

    public void writeText(String text)
        throws IOException {
        closeTag();
        this.out.write(escape(text, false));
        this.hasText = true;
    }

    /**
     * Writes an element that holds only the text (empty when null).
     */
    public void writeTaggedText(String tag, String text)
        throws IOException {
        writeStartTag(tag);
        if (text != null) {
            writeText(text);
        }
        writeEndTag(tag);
    }

    public void writeEndTag(String tag)
        throws IOException {
        // Depth is lowered first so that an end tag on its own line lines up with its start tag.
        this.depth--;
        // An element with nothing inside self-closes; for example, writeStartTag("a") followed by
        // writeEndTag("a") yields "<a/>".
        if (this.tagOpen) {
            this.out.write("/>");
            this.tagOpen = false;
        } else {
            // The end tag goes on a new line only if the element had child elements and no text;
            // "<a>x</a>" stays on one line.
            if (this.hasChild && !this.hasText) {
                indent();
            }
            this.out.write("</" + tag + ">");
        }
        // From here on the state describes the enclosing element, which now has a child; hasText
        // is cleared for it.
        this.hasChild = true;
        this.hasText = false;
        // Ending a top-level element finishes the document line.
        if (this.depth == 0) {
            writeln();
        }
    }

    public void flush()
        throws IOException {
        this.out.flush();
    }

    public void close()
        throws IOException {
        this.out.close();
    }

    private void closeTag()
        throws IOException {
        if (this.tagOpen) {
            this.out.write(">");
            this.tagOpen = false;
        }
    }

    private void indent()
        throws IOException {
        this.out.write("\n");
        for (int i=0; i<this.depth; i++) {
            this.out.write("    ");
        }
    }

    /**
     * '<', '>' and '&' are always escaped. In attributes, quote, newline and tab become references
     * so that XML attribute-value normalization does not turn them into spaces; in text they are
     * kept as is. A carriage return is always escaped, which keeps it through line-end
     * normalization. For example, the attribute value a"b becomes a&quot;b.
     */
    private static String escape(String s, boolean attr) {
        // s must not be null; writeTaggedText checks its text before calling writeText, but
        // writeAttribute does not check.
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append(attr ? "&quot;" : "\""); break;
            case '\n': sb.append(attr ? "&#10;" : "\n"); break;
            case '\r': sb.append("&#13;"); break;
            case '\t': sb.append(attr ? "&#9;" : "\t"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }
}

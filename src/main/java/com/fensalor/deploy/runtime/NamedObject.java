package com.fensalor.deploy.runtime;

import com.fensalor.util.Utils;
import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.util.Map;

/**
 * An entry of a component's environment (env-entry or a reference), read from its descriptor
 * element: the leaves it holds by tag, its name from the leaf that names it.
 */
public class NamedObject {

    private String nameTag;
    protected Map<String, String> values = Utils.newMap();

    protected NamedObject(String nameTag) {
        this.nameTag = nameTag;
    }

    /**
     * Reads the element at the cursor; elements that hold elements (injection-target) are
     * passed over.
     */
    public void readXml(XmlReader xml)
        throws ScanException {
        String tag = xml.takeStart();
        while (xml.atStart()) {
            String leaf = xml.takeStart();
            while (xml.atStart()) {
                xml.skipBranch();
            }
            if (xml.atChars(2)) {
                this.values.put(leaf, xml.takeChars(2).trim());
            }
            xml.takeEnd(leaf);
        }
        xml.takeEnd(tag);
    }

    public String getName() {
        return this.values.get(this.nameTag);
    }
}

package com.fensalor.deploy.runtime;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * XML helpers of the deployment runtime.
 */
public class XmlUtil {

    /**
     * Returns a resolver that answers every external DTD with an empty document, so that nothing
     * is fetched from the network.
     */
    public static EntityResolver getDefaultResolver() {
        return new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        };
    }
}

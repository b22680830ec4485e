package com.fensalor.deploy.runtime;

/**
 * A message-destination-ref element of a descriptor.
 */
public class MessageDestinationRef extends NamedObject {

    public MessageDestinationRef() {
        super("message-destination-ref-name");
    }
}

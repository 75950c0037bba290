package com.im.df.api.util.xml;

import java.io.IOException;

/**
 * Finds persisters by the class of a value or by an XML element name.
 */
public abstract class PersisterRegistry {

    /**
     * Finds the persister registered for exactly this class (arrays and enums
     * share one persister each).
     * @param clazz the class of the value
     * @return the persister, or null if none is registered
     * @throws IOException if the persister cannot be created
     */
    public abstract IJCPersister getPersisterByClass(Class<?> clazz) throws IOException;

    /**
     * Finds the persister registered for an XML element name.
     * @param localName local name of the element
     * @param namespace namespace URI of the element, null or empty for none
     * @return the persister, or null if none is registered
     * @throws IOException if the persister cannot be created
     */
    public abstract IJCPersister getPersisterByName(String localName, String namespace) throws IOException;
}

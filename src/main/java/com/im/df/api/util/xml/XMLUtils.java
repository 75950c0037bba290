package com.im.df.api.util.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DOM helpers.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    /**
     * Finds the first child element with the given name (local name, or node
     * name when the element was created without namespace support).
     * @param parent the parent element
     * @param name the name of the child
     * @return the child, or null if there is none
     */
    public static Element findFirstChild(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n))) {
                return (Element) n;
            }
        }
        return null;
    }

    static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }
}

package com.im.df.api.util.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.openide.util.Lookup;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers, and saving and loading of beans through the {@link PersisterRegistry} of the
 * default Lookup.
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

    /**
     * Nodes created without namespace support have no local name, so the node name stands in for
     * it.
     */
    static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    /**
     * Writes the bean as an XML document whose root element is named by the bean's persister, so
     * that {@link #loadBean} finds the persister again.
     * @param bean the value to write
     * @param context objects the persisters need, e.g. the schema of the items referenced
     * @return the XML text
     * @throws IOException if there is no persister for the bean or writing fails
     */
    public static String saveBean(Object bean, Lookup context) throws IOException {
        IJCPersister p = findPersister(bean.getClass());
        QName qn = p.getQName(bean);
        String ns = qn.getNamespaceURI();
        Document doc = newDocument();
        // An empty namespace URI is turned into null so that the root has no namespace, which is
        // the form loadBean passes back to the registry.
        Element root = doc.createElementNS(ns == null || ns.isEmpty() ? null : ns, qn.getLocalPart());
        doc.appendChild(root);
        // A null name writes into the root itself, so the root keeps the persister's name and
        // loadBean can find it again.
        p.createWriter(context, bean, null).write(null, root);
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // The text goes to a String, so this setting only fixes the encoding named in the XML
            // declaration.
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter out = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (TransformerException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Reads a bean written by {@link #saveBean}.
     * @param xml the XML text
     * @param expected the class of the value expected, or null to take it from the persister
     * @param context objects the persisters need to resolve references, e.g. the schema
     * @return the value read
     * @throws IOException if the text is not XML, no persister knows its root element, or reading
     *      fails
     */
    public static Object loadBean(String xml, Class<?> expected, Lookup context) throws IOException {
        if (xml == null) {
            throw new IOException("No XML to read");
        }
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // This must be namespace-aware so that the root has a local name and namespace URI for
            // the lookup by name.
            f.setNamespaceAware(true);
            // External entities, external DTDs and XInclude are turned off, so parsing reads only
            // the given string.
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setXIncludeAware(false);
            root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException ex) {
            throw new IOException(ex);
        }
        IJCPersister p = registry().getPersisterByName(localName(root), root.getNamespaceURI());
        if (p == null) {
            throw new IOException("No persister for element " + localName(root));
        }
        // A null name reads the root itself, and no prototype is passed, so the reader creates the
        // value.
        return p.createReader(context, expected != null ? expected : p.getType(root), root, null).read(null, null);
    }

    /**
     * The persister of the class, else of its nearest superclass, else of its nearest interface.
     */
    private static IJCPersister findPersister(Class<?> clazz) throws IOException {
        PersisterRegistry reg = registry();
        List<Class<?>> interfaces = new ArrayList<>();
        // Superclasses are tried first, nearest first, and Object is never looked up. Their
        // interfaces are queued for the second pass.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            IJCPersister p = reg.getPersisterByClass(c);
            if (p != null) {
                return p;
            }
            interfaces.addAll(Arrays.asList(c.getInterfaces()));
        }
        for (int i = 0; i < interfaces.size(); i++) {
            IJCPersister p = reg.getPersisterByClass(interfaces.get(i));
            if (p != null) {
                return p;
            }
            for (Class<?> s : interfaces.get(i).getInterfaces()) {
                // The check skips interfaces already queued, so each one is looked up only once.
                if (!interfaces.contains(s)) {
                    interfaces.add(s);
                }
            }
        }
        throw new IOException("No persister for " + clazz.getName());
    }

    private static PersisterRegistry registry() throws IOException {
        PersisterRegistry r = Lookup.getDefault().lookup(PersisterRegistry.class);
        if (r == null) {
            throw new IOException("No PersisterRegistry in the default Lookup");
        }
        return r;
    }

    private static Document newDocument() throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            throw new IOException(ex);
        }
    }
}

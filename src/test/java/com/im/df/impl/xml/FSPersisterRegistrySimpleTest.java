/*
 * Round-trips values through the persisters of FSPersisterRegistrySimple. write picks a persister
 * by the value's runtime class, lets it fill a root element named by its QName, and serializes the
 * DOM to a string. read parses that string, picks a persister by the root element's local name and
 * namespace, and lets it rebuild the value. The first test compares each value with its rebuilt
 * copy; the second checks lookup misses and malformed input.
 */
package com.im.df.impl.xml;

import com.im.df.api.util.xml.IJCPersister;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FSPersisterRegistrySimpleTest {

    /**
     * A test enum, used both on its own and nested inside the list and the map, to cover enum
     * persistence.
     */
    enum Shade { LIGHT, DARK }

    private final FSPersisterRegistrySimple registry = new FSPersisterRegistrySimple();

    @Test
    void writtenValuesReadBackEqual() throws Exception {
        // The map mixes an Integer value with an enum value, so the map persister must pick a
        // persister per entry.
        Map<String, Object> map = new HashMap<>();
        map.put("count", 3);
        map.put("shade", Shade.LIGHT);
        // Besides AWT types, boxed primitives, a string and a Date, the list nests a list holding
        // mixed types, a null element and a Color. Collection persisters must therefore handle
        // element types, nesting and null.
        List<Object> values = Arrays.asList(
                new Color(10, 20, 30), new Font("Dialog", Font.BOLD, 12), new Rectangle(1, 2, 30, 40),
                Shade.DARK, 42, 7L, 2.5d, 1.5f, true, (short) 3, (byte) 4, "some text",
                new Date(1700000000000L),
                new ArrayList<>(Arrays.asList(1, "two", 3.0, null, Shade.LIGHT, new Color(255, 0, 0))),
                map);
        for (Object value : values) {
            // The value's class name is the failure message, so a failing round trip names the
            // type that broke.
            assertEquals(value, read(write(value)), value.getClass().getName());
        }
    }

    @Test
    void errorsAreReported() throws IOException {
        // An unknown element name yields null from the lookup rather than an exception.
        assertNull(registry.getPersisterByName("unknown", null));
        // A list whose child element has no persister is reported as an IOException while reading.
        assertThrows(IOException.class, () -> read("<list><unknown/></list>"));
        // A plain Object has no persister, so writing a list that contains one fails with
        // IOException.
        assertThrows(IOException.class, () -> write(new ArrayList<>(Arrays.asList(new Object()))));
        // A color element whose text cannot be parsed is reported as an IOException rather than an
        // unchecked exception.
        assertThrows(IOException.class, () -> read("<color>not a color</color>"));
    }

    private String write(Object value) throws Exception {
        IJCPersister p = registry.getPersisterByClass(value.getClass());
        QName qn = p.getQName(value);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // The root element has no namespace, so on reading, getPersisterByName is called with the
        // local name and a null namespace URI.
        Element el = doc.createElementNS(null, qn.getLocalPart());
        doc.appendChild(el);
        p.createWriter(Lookup.EMPTY, value, null).write(null, el);
        StringWriter out = new StringWriter();
        // An identity Transformer serializes the whole document, root element included, into the
        // returned string.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    private Object read(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, DOM parsers leave getLocalName null, and the lookup below
        // would then fail.
        f.setNamespaceAware(true);
        DocumentBuilder b = f.newDocumentBuilder();
        Element el = b.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        IJCPersister p = registry.getPersisterByName(el.getLocalName(), el.getNamespaceURI());
        // The persister first derives the concrete type from the element. That type decides what
        // the reader it creates builds.
        return p.createReader(Lookup.EMPTY, p.getType(el), el, null).read(null, null);
    }
}

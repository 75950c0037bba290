/*
 * Converts DTOs to and from XML strings with JAXB, and turns lists of properties into maps and
 * back. Both XML directions get their JAXB context from one cache keyed by class, where a context
 * is built on first use.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlRootElement;
import java.beans.Introspector;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * XML (JAXB) conversion of the DTOs and conversion of extra attributes.
 */
public final class InfoUtils {

    /**
     * JAXB contexts are thread-safe and costly to build, so one per class is kept and reused
     * across all calls.
     */
    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<>();

    private InfoUtils() {
    }

    /**
     * @return the XML of the object; a class without a root element gets its decapitalized simple name
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static String marshall(Object o) {
        Class<?> cls = o.getClass();
        Object root = o;
        // Without a root element JAXB cannot marshal the object alone, so it is wrapped; for
        // example a PropInfo becomes a propInfo element.
        if (!cls.isAnnotationPresent(XmlRootElement.class)) {
            root = new JAXBElement(new QName(Introspector.decapitalize(cls.getSimpleName())), cls, o);
        }
        try {
            StringWriter w = new StringWriter();
            context(cls).createMarshaller().marshal(root, w);
            return w.toString();
        } catch (JAXBException ex) {
            throw new IllegalStateException("Cannot marshall " + cls.getName(), ex);
        }
    }

    /**
     * @return the object of the class read from the XML (whatever its root element), null for null XML
     */
    public static <T> T unmarshall(String xml, Class<T> cls) {
        if (xml == null) {
            return null;
        }
        try {
            // Unmarshalling by the declared class ignores the root element's name, so XML written
            // under any root name reads back as that class.
            return context(cls).createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), cls).getValue();
        } catch (JAXBException ex) {
            throw new IllegalStateException("Cannot unmarshall " + cls.getName(), ex);
        }
    }

    public static Map<String, String> propsToMap(List<PropInfo> props) {
        // Keeps insertion order; a repeated name keeps its first position but takes the last
        // value, so a then b then a again gives a, b.
        Map<String, String> map = new LinkedHashMap<>();
        if (props != null) {
            for (PropInfo p : props) {
                map.put(p.getName(), p.getValue());
            }
        }
        return map;
    }

    public static List<PropInfo> mapToProps(Map<String, String> map) {
        List<PropInfo> props = new ArrayList<>();
        if (map != null) {
            for (Map.Entry<String, String> e : map.entrySet()) {
                // Each entry becomes a new PropInfo, in the map's iteration order.
                props.add(new PropInfo(e.getKey(), e.getValue()));
            }
        }
        return props;
    }

    private static JAXBContext context(Class<?> cls) throws JAXBException {
        JAXBContext ctx = CONTEXTS.get(cls);
        // Two threads may both miss and build a context for the same class; the later put replaces
        // the earlier one.
        if (ctx == null) {
            ctx = JAXBContext.newInstance(cls);
            CONTEXTS.put(cls, ctx);
        }
        return ctx;
    }
}

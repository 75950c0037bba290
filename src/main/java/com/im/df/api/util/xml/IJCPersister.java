package com.im.df.api.util.xml;

import com.im.commons.progress.DFEnvironmentRO;

import java.io.IOException;

import javax.xml.namespace.QName;

import org.openide.util.Lookup;
import org.w3c.dom.Node;

/**
 * Persists instances of one class (or a family of classes) to XML and back.
 * A persister is obtained from a {@link PersisterRegistry}, either by the class
 * of the value or by the XML name of an element. The persister itself only
 * holds the configuration; each read or write goes through a fresh
 * {@link Reader} or {@link Writer}.
 */
public interface IJCPersister {

    /**
     * Sets the registry used to find persisters of nested values.
     * @param registry the registry this persister was obtained from
     */
    void setPersisterRegistry(PersisterRegistry registry);

    /**
     * The XML name that records the type of the bean when it is written
     * polymorphically; {@link PersisterRegistry#getPersisterByName} finds
     * this persister again by it.
     * @param bean the value to be written
     * @return the element name for the value
     */
    QName getQName(Object bean);

    /**
     * Tells if values of the class fit in a single string, so that they can
     * be stored as an XML attribute.
     * @param type class of the value
     * @return true if the value can be stored as an attribute
     */
    boolean isPrimitive(Class<?> type);

    /**
     * The class of the value stored in the node.
     * @param n the node, may be null
     * @return the class, or null if unknown
     */
    Class<?> getType(Node n);

    /**
     * Creates a reader.
     * @param context objects the reader may need to resolve references
     * @param expected the class of the value expected, may be null
     * @param node the node to read: the element or attribute holding the
     *      value, or the parent element when {@link Reader#read} is given a name
     * @param env environment of the task, may be null
     * @return the reader
     */
    Reader createReader(Lookup context, Class<?> expected, Node node, DFEnvironmentRO env);

    /**
     * Creates a writer for the bean.
     * @param context objects the writer may need
     * @param bean the value to write
     * @param env environment of the task, may be null
     * @return the writer
     */
    Writer createWriter(Lookup context, Object bean, DFEnvironmentRO env);

    /**
     * Reads one value.
     */
    interface Reader {

        /**
         * Reads the value.
         * @param name null to read the node given to the reader itself; otherwise
         *      the name of the attribute or child element of that node (an element)
         *      holding the value
         * @param bean prototype instance to fill in, or null
         * @return the value read, or null if nothing is stored under the name
         * @throws IOException if the value cannot be read
         */
        Object read(String name, Object bean) throws IOException;

        /**
         * Creates the instance that will be filled in, without reading it.
         * @param bean prototype instance, or null
         * @return the instance, or null if it is made only while reading
         * @throws IOException if the instance cannot be created
         */
        Object create(Object bean) throws IOException;
    }

    /**
     * Writes one value.
     */
    interface Writer {

        /**
         * Writes the value.
         * @param name null to write into the given node itself (an element or an
         *      attribute); otherwise the value is written under this name into the
         *      given element, as an attribute if the persister is primitive or as
         *      a child element otherwise
         * @param output the node to write to
         * @return the node written
         * @throws IOException if the value cannot be written
         */
        Node write(String name, Node output) throws IOException;
    }
}

package com.im.df.api.util.xml;

import com.im.commons.progress.DFEnvironmentRO;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.openide.util.Lookup;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Persister of a bean class. As configured by a registry it holds only the
 * configuration (XML name, bean class, bean info, property attributes);
 * {@link #createReader} and {@link #createWriter} return copies that read or
 * write one value.
 * <p>
 * By default the bean is written as an element whose children are the bean
 * properties (those with a getter and a setter). A property whose declared type
 * is concrete (or primitive, enum, array) is written statically: the child
 * element (or attribute, when the property attribute
 * <code>&lt;property&gt;%attribute</code> is "true" and the value's persister
 * is primitive) is named after the property and read back with the persister
 * of the declared type. Any other property is written polymorphically: the
 * property element holds one element named by the value's persister
 * ({@link IJCPersister#getQName}), so the type is found again on reading.
 * <p>
 * Subclasses override {@link #writeElement}, {@link #readElement},
 * {@link #writeAttribute} and {@link #readAttribute} and use the helpers to
 * reach the current element, attributes and nested values.
 *
 * @param <T> type of the persisted bean
 */
public class BasicPersister<T> implements IJCPersister, BasicPersisterInit, IJCPersister.Reader,
        IJCPersister.Writer, Cloneable {

    /**
     * Suffix of the property attribute key: for property "name", the entry "name%attribute" set to
     * "true" asks for an attribute.
     */
    private static final String PROPERTY_ATTRIBUTE = "%attribute";
    private static final String ITEM = "item";
    private static final String ENTRY = "entry";
    private static final String KEY = "key";
    private static final String VALUE = "value";
    /** Element standing for a null item of a collection or a null polymorphic value. */
    private static final String NULL = "null";

    // configuration
    private QName qName;
    private Class<?> beanClass;
    private BeanInfo beanInfo;
    /**
     * Never null, so lookups by key need no null check.
     */
    private Map<String, String> propertyAttributes = Collections.emptyMap();
    private PersisterRegistry persisterRegistry;

    // state of one reader or writer
    private Lookup context = Lookup.EMPTY;
    private DFEnvironmentRO env;
    private Node node;
    private T bean;
    private Element storage;
    private Attr attribute;
    /**
     * Stack of enclosing elements for enterElement and pushElement; leaveElement pops it.
     */
    private Deque<Element> elements = new ArrayDeque<>();

    public BasicPersister() {
    }

    //~ Configuration ----------------------------------------------------------

    @Override
    public void setQName(QName qName) {
        this.qName = qName;
    }

    /**
     * Sets the bean class and its introspected bean info.
     */
    @Override
    public void setBeanClass(Class<?> clazz) throws IntrospectionException {
        this.beanClass = clazz;
        // A null class clears the bean info, so readElement and writeElement then handle no
        // properties.
        this.beanInfo = clazz == null ? null : Introspector.getBeanInfo(clazz);
    }

    @Override
    public void setClassBeanInfo(BeanInfo classBeanInfo) {
        this.beanInfo = classBeanInfo;
    }

    @Override
    public void setPropertyAttributes(Map<String, String> propertyAttributes) {
        // Copied, so later changes to the caller's map are not seen; null becomes an empty map.
        this.propertyAttributes = propertyAttributes == null
                ? Collections.<String, String>emptyMap() : new HashMap<>(propertyAttributes);
    }

    @Override
    public IJCPersister init() {
        return this;
    }

    @Override
    public void setPersisterRegistry(PersisterRegistry registry) {
        this.persisterRegistry = registry;
    }

    public PersisterRegistry getPersisterRegistry() {
        return persisterRegistry;
    }

    /**
     * @return the XML name this persister was configured with, may be null
     */
    public QName getConfiguredQName() {
        return qName;
    }

    public Class<?> getBeanClass() {
        return beanClass;
    }

    //~ IJCPersister -----------------------------------------------------------

    /**
     * @return the configured name, or the decapitalized simple class name of the bean
     */
    @Override
    public QName getQName(Object bean) {
        if (qName != null) {
            return qName;
        }
        // Falls back to the runtime class of the value: MyBean gives "myBean", but URLInfo stays
        // "URLInfo" because decapitalize keeps names that start with two capitals.
        return new QName(Introspector.decapitalize(bean.getClass().getSimpleName()));
    }

    /**
     * Beans are not primitive by default: they are stored as elements.
     */
    @Override
    public boolean isPrimitive(Class<?> type) {
        // With false, read never takes attributes and write always appends elements; primitive
        // persisters override this.
        return false;
    }

    @Override
    public Class<?> getType(Node n) {
        return beanClass;
    }

    /**
     * The reader uses the expected class as the bean class when it is a subclass
     * of the configured one (e.g. a particular enum for the persister of all enums).
     */
    @Override
    public Reader createReader(Lookup context, Class<?> expected, Node node, DFEnvironmentRO env) {
        BasicPersister<T> p = copy(context, env);
        p.node = node;
        if (expected != null && expected != beanClass
                && (beanClass == null || beanClass.isAssignableFrom(expected))) {
            try {
                p.setBeanClass(expected);
            } catch (IntrospectionException ex) {
                // keep the configured class
                p.beanClass = beanClass;
                p.beanInfo = beanInfo;
            }
        }
        return p;
    }

    @Override
    public Writer createWriter(Lookup context, Object bean, DFEnvironmentRO env) {
        BasicPersister<T> p = copy(context, env);
        p.setBean(bean);
        return p;
    }

    @SuppressWarnings("unchecked")
    private BasicPersister<T> copy(Lookup context, DFEnvironmentRO env) {
        BasicPersister<T> p;
        try {
            // Shallow clone: the registry, bean info, name and property attribute map are shared
            // with the configured persister; the state fields are reset below.
            p = (BasicPersister<T>) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
        p.context = context == null ? Lookup.EMPTY : context;
        p.env = env;
        p.node = null;
        p.bean = null;
        p.storage = null;
        p.attribute = null;
        // A fresh stack, else every copy would push onto the configured persister's deque.
        p.elements = new ArrayDeque<>();
        return p;
    }

    //~ Reader and Writer ------------------------------------------------------

    @Override
    public Object read(String name, Object prototype) throws IOException {
        Node target = node;
        // A null name reads the node itself; otherwise the node is the parent holding the
        // attribute or child.
        if (name != null) {
            Element parent = (Element) node;
            // An attribute is used only if this persister is primitive and the attribute exists;
            // otherwise a child element of that name.
            if (isPrimitive(beanClass) && parent.hasAttribute(name)) {
                target = parent.getAttributeNode(name);
            } else {
                target = XMLUtils.findFirstChild(parent, name);
                if (target == null) {
                    // A missing child means no stored value, so the result is null rather than an
                    // error.
                    return null;
                }
            }
        }
        if (target.getNodeType() == Node.ATTRIBUTE_NODE) {
            attribute = (Attr) target;
            storage = attribute.getOwnerElement();
            // For attributes the prototype is used as is, without calling create.
            setBean(prototype);
            return readAttribute(prototype);
        }
        storage = (Element) target;
        Object instance = create(prototype);
        setBean(instance);
        return readElement(instance);
    }

    /**
     * @return the prototype, or a new instance if {@link #canInstantiate} allows it
     */
    @Override
    public Object create(Object prototype) throws IOException {
        if (prototype != null) {
            return prototype;
        }
        // Primitive and array classes get no instance here, so readElement then fails unless it is
        // overridden.
        if (canInstantiate(beanClass)) {
            return createInstance(context, qName);
        }
        return null;
    }

    @Override
    public Node write(String name, Node output) throws IOException {
        // Nothing is written for a null bean; the output node is returned only when writing into
        // it directly.
        if (bean == null) {
            return name == null ? output : null;
        }
        Node target = output;
        if (name != null) {
            Element parent = (Element) output;
            if (isPrimitive(bean.getClass())) {
                // The attribute is created empty so that writeAttribute has a node to fill.
                parent.setAttribute(name, "");
                target = parent.getAttributeNode(name);
            } else {
                target = appendElement(parent, name);
            }
        }
        if (target.getNodeType() == Node.ATTRIBUTE_NODE) {
            attribute = (Attr) target;
            storage = attribute.getOwnerElement();
            writeAttribute();
        } else {
            storage = (Element) target;
            writeElement();
        }
        return target;
    }

    //~ Overridables -----------------------------------------------------------

    /**
     * Tells whether {@link #createInstance} is called before reading an element.
     * @param valueClazz the bean class
     * @return false for primitive and array classes
     */
    protected boolean canInstantiate(Class<?> valueClazz) {
        return valueClazz != null && !valueClazz.isPrimitive() && !valueClazz.isArray();
    }

    /**
     * Creates a new instance of the bean class through its public no-argument
     * constructor.
     * @param context the context of the reader
     * @param qName the configured name of the persister
     * @return the instance, or null if the class cannot be instantiated that way
     * @throws IOException if the constructor fails
     */
    public Object createInstance(Lookup context, QName qName) throws IOException {
        Class<?> c = beanClass;
        // Interfaces, enums and abstract classes yield null, and readElement then reports that no
        // instance can be created.
        if (c == null || c.isInterface() || c.isEnum() || Modifier.isAbstract(c.getModifiers())) {
            return null;
        }
        try {
            // Only a public constructor without arguments is used; a missing one gives null, not
            // an error.
            return c.getConstructor().newInstance();
        } catch (NoSuchMethodException ex) {
            return null;
        } catch (ReflectiveOperationException ex) {
            // Constructor failures are wrapped; the return is reached only if an override of
            // throwWrappedIOException does not throw.
            throwWrappedIOException(ex);
            return null;
        }
    }

    /**
     * Reads the bean properties from child elements and attributes of the
     * current element into the prototype.
     * @param prototype the instance to fill in
     * @return the instance read
     * @throws IOException if the bean cannot be read
     */
    protected Object readElement(Object prototype) throws IOException {
        if (prototype == null) {
            throw new IOException("Cannot create an instance of " + beanClass);
        }
        if (beanInfo != null) {
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                if (isPersistent(pd)) {
                    // Properties are read in bean info order; a null value leaves the bean's
                    // current value untouched.
                    Object value = readProperty(pd);
                    if (value != null) {
                        try {
                            // A primitive property gets a boxed value, which invoke unboxes; a
                            // type mismatch shows as IllegalArgumentException and is wrapped too.
                            pd.getWriteMethod().invoke(prototype, value);
                        } catch (ReflectiveOperationException | IllegalArgumentException ex) {
                            throwWrappedIOException(ex);
                        }
                    }
                }
            }
        }
        return prototype;
    }

    /**
     * Writes the bean properties into the current element.
     * @throws IOException if the bean cannot be written
     */
    protected void writeElement() throws IOException {
        if (beanInfo != null) {
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                if (isPersistent(pd)) {
                    writeProperty(pd);
                }
            }
        }
    }

    /**
     * Reads the bean from the current attribute; only primitive persisters support it.
     * @param prototype instance to fill in, or null
     * @return the value read
     * @throws IOException always, unless overridden
     */
    protected Object readAttribute(Object prototype) throws IOException {
        throw new IOException("Cannot read " + beanClass + " from an attribute");
    }

    /**
     * Writes the bean into the current attribute; only primitive persisters support it.
     * @throws IOException always, unless overridden
     */
    protected void writeAttribute() throws IOException {
        throw new IOException("Cannot write " + beanClass + " to an attribute");
    }

    /**
     * Writes one property of the bean into the current element; null values are
     * not written.
     * @param property the property
     * @throws IOException if the value cannot be written
     */
    public void writeProperty(PropertyDescriptor property) throws IOException {
        Object value = null;
        try {
            // Getter failures are wrapped; if an override of throwWrappedIOException returns, the
            // property is skipped as null.
            value = property.getReadMethod().invoke(getBean());
        } catch (ReflectiveOperationException ex) {
            throwWrappedIOException(ex);
        }
        if (value == null) {
            return;
        }
        String name = property.getName();
        Class<?> type = property.getPropertyType();
        if (isStaticType(type)) {
            Writer w = findPersister(type).createWriter(context, value, env);
            // The attribute request only takes effect when the value's persister is primitive;
            // otherwise write appends a child element named after the property anyway.
            if ("true".equals(propertyAttributes.get(name + PROPERTY_ATTRIBUTE))) {
                w.write(name, storage);
            } else {
                // The wrapping element is created here, and the value is written into it with no
                // further name.
                w.write(null, appendElement(storage, name));
            }
        } else {
            writeObjectPolymorphic(name, value);
        }
    }

    private Object readProperty(PropertyDescriptor property) throws IOException {
        Class<?> type = property.getPropertyType();
        if (isStaticType(type)) {
            // Mirrors writeProperty: a static value sits in an attribute or child named after the
            // property.
            return readObjectStatic(type, property.getName(), null);
        }
        return readObjectPolymorphic(property.getName(), null);
    }

    private static boolean isPersistent(PropertyDescriptor pd) {
        // Only read-write properties round-trip; read-only ones such as "class" are skipped.
        return pd.getReadMethod() != null && pd.getWriteMethod() != null && pd.getPropertyType() != null;
    }

    /**
     * Values of a static type are read with the persister of the declared type;
     * the others need their type recorded.
     */
    private static boolean isStaticType(Class<?> type) {
        // Object counts as polymorphic although it is concrete, since any value may be stored in
        // it. A value of a concrete declared type is read back with the declared type's persister.
        return type.isPrimitive() || type.isArray() || type.isEnum()
                || (!type.isInterface() && !Modifier.isAbstract(type.getModifiers()) && type != Object.class);
    }

    //~ Helpers for subclasses -------------------------------------------------

    protected T getBean() {
        return bean;
    }

    @SuppressWarnings("unchecked")
    protected void setBean(Object bean) {
        this.bean = (T) bean;
    }

    /**
     * @return the current element
     */
    protected Element getStorage() {
        return storage;
    }

    /**
     * @return the current attribute, when the bean is persisted as an attribute
     */
    protected Attr getAttribute() {
        return attribute;
    }

    protected Lookup getContext() {
        return context;
    }

    /**
     * Sets the context passed to the readers and writers of nested values.
     */
    protected void setContext(Lookup context) {
        this.context = context == null ? Lookup.EMPTY : context;
    }

    /**
     * @return the value of the attribute of the current element, or the default
     */
    protected String readAttr(String name, String defaultValue) {
        return storage.hasAttribute(name) ? storage.getAttribute(name) : defaultValue;
    }

    protected int readAttr(String name, int defaultValue) throws IOException {
        if (!storage.hasAttribute(name)) {
            return defaultValue;
        }
        try {
            // Whitespace around the number is trimmed: " 12 " reads as 12.
            return Integer.parseInt(storage.getAttribute(name).trim());
        } catch (NumberFormatException ex) {
            throw new IOException("Attribute " + name + " is not a number", ex);
        }
    }

    /**
     * Sets the attribute of the current element; a null value is not written.
     */
    protected void writeAttr(String name, String value) {
        if (value != null) {
            storage.setAttribute(name, value);
        }
    }

    protected void writeAttr(String name, int value) {
        storage.setAttribute(name, Integer.toString(value));
    }

    /**
     * Makes an existing child element the current element.
     * @param name local name of the child
     * @param namespace namespace URI of the child, null for any
     * @throws IOException if there is no such child
     */
    protected void enterElement(String name, String namespace) throws IOException {
        for (Node n = storage.getFirstChild(); n != null; n = n.getNextSibling()) {
            // A null namespace matches any namespace; the first matching child wins.
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(XMLUtils.localName(n))
                    && (namespace == null || namespace.equals(n.getNamespaceURI()))) {
                elements.push(storage);
                storage = (Element) n;
                return;
            }
        }
        // The stack is left unchanged when the child is missing, so no leaveElement is due.
        throw new IOException("Missing element " + name + " in " + XMLUtils.localName(storage));
    }

    /**
     * Appends a new child element and makes it the current element.
     */
    protected void pushElement(String name) {
        Element child = appendElement(storage, name);
        elements.push(storage);
        storage = child;
    }

    /**
     * Returns to the element that was current before the last enter or push.
     */
    protected void leaveElement() {
        // Calls must pair with enterElement or pushElement; ArrayDeque.pop throws
        // NoSuchElementException on an empty stack.
        storage = elements.pop();
    }

    /**
     * Reads a value of a known type from the current element.
     * @param type the class of the value
     * @param name attribute or child element holding the value, null for the current element
     * @param prototype instance to fill in, or null
     * @return the value, or null if nothing is stored
     * @throws IOException if the value cannot be read
     */
    protected Object readObjectStatic(Class<?> type, String name, Object prototype) throws IOException {
        // The boxed type is passed as the expected class, so int is read as Integer.
        return findPersister(type).createReader(context, wrap(type), storage, env).read(name, prototype);
    }

    /**
     * Writes a value whose type the reader will know, as an attribute if its
     * persister is primitive, otherwise as a child element.
     * @param name attribute or element name, null to write into the current element
     * @param value the value, nothing is written for null
     * @throws IOException if the value cannot be written
     */
    protected void writeObjectStatic(String name, Object value) throws IOException {
        if (value != null) {
            // The persister is chosen by the runtime class, so the reader must ask for a class
            // that the same persister covers.
            findPersister(value.getClass()).createWriter(context, value, env).write(name, storage);
        }
    }

    /**
     * Reads a value written by {@link #writeObjectPolymorphic}.
     * @param name the wrapping child element, null if the value is in the current element
     * @param prototype instance to fill in, or null
     * @return the value, or null if nothing is stored
     * @throws IOException if the value cannot be read
     */
    protected Object readObjectPolymorphic(String name, Object prototype) throws IOException {
        Element parent = name == null ? storage : XMLUtils.findFirstChild(storage, name);
        if (parent == null) {
            return null;
        }
        Element el = firstChildElement(parent);
        // Only the first child element counts; later elements are ignored.
        return el == null ? null : readTyped(el, prototype);
    }

    /**
     * Writes a value as an element named by its persister, so that its type can be read back.
     * @param name a child element to wrap the value in, null to write into the current element
     * @param value the value
     * @throws IOException if the value cannot be written
     */
    protected void writeObjectPolymorphic(String name, Object value) throws IOException {
        writeTyped(name == null ? storage : appendElement(storage, name), value);
    }

    /**
     * Reads a collection written by {@link #writeCollection}.
     * @param collectionClass class of the collection to create if the prototype is null;
     *      null for ArrayList
     * @param itemClass class of the items if they were written statically, null for polymorphic items
     * @param elementName element holding the items, null for the current element
     * @param itemName element name of static items, null for "item"
     * @param prototype the collection to add the items to, or null
     * @return the collection
     * @throws IOException if the items cannot be read
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Collection readCollection(Class<?> collectionClass, Class<?> itemClass, String elementName,
            String itemName, Collection prototype) throws IOException {
        // A new collection needs a public constructor without arguments.
        Collection result = prototype != null ? prototype
                : (Collection) newInstance(collectionClass == null ? ArrayList.class : collectionClass);
        Element parent = elementName == null ? storage : XMLUtils.findFirstChild(storage, elementName);
        if (parent == null) {
            return result;
        }
        String item = itemName == null ? ITEM : itemName;
        IJCPersister p = itemClass == null ? null : findPersister(itemClass);
        for (Element el : childElements(parent)) {
            // A null marker adds a null item, whether items are static or polymorphic.
            if (isNull(el)) {
                result.add(null);
            } else if (p == null) {
                // Polymorphic: every child element is read by its name, so one unknown name fails
                // the whole read.
                result.add(readTyped(el, null));
            } else if (item.equals(XMLUtils.localName(el))) {
                result.add(p.createReader(context, wrap(itemClass), el, env).read(null, null));
            }
        }
        return result;
    }

    /**
     * Writes the items of a collection in order, each one either as an element
     * named by its type (polymorphic) or as an item element.
     * @param itemClass class of the items to write them statically, null to record their types
     * @param elementName element to write the items into, null for the current element
     * @param itemName element name of static items, null for "item"
     * @param collection the collection
     * @throws IOException if an item cannot be written
     */
    protected void writeCollection(Class<?> itemClass, String elementName, String itemName,
            Collection<?> collection) throws IOException {
        Element parent = elementName == null ? storage : appendElement(storage, elementName);
        String item = itemName == null ? ITEM : itemName;
        IJCPersister p = itemClass == null ? null : findPersister(itemClass);
        for (Object o : collection) {
            // Null items are always written as the null marker, so they read back as null.
            if (p == null || o == null) {
                writeTyped(parent, o);
            } else {
                p.createWriter(context, o, env).write(null, appendElement(parent, item));
            }
        }
    }

    /**
     * Reads a map written by {@link #writeMap}.
     * @param mapClass class of the map to create if the prototype is null; null for HashMap
     * @param keyClass class of the keys if written statically, null if polymorphic
     * @param valueClass class of the values if written statically, null if polymorphic
     * @param elementName element holding the entries, null for the current element
     * @param entryName element name of the entries, null for "entry"
     * @param prototype the map to put the entries into, or null
     * @return the map
     * @throws IOException if the entries cannot be read
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected Map readMap(Class<?> mapClass, Class<?> keyClass, Class<?> valueClass, String elementName,
            String entryName, Map prototype) throws IOException {
        Map result = prototype != null ? prototype
                : (Map) newInstance(mapClass == null ? HashMap.class : mapClass);
        Element parent = elementName == null ? storage : XMLUtils.findFirstChild(storage, elementName);
        if (parent == null) {
            return result;
        }
        String entry = entryName == null ? ENTRY : entryName;
        for (Element el : childElements(parent)) {
            if (entry.equals(XMLUtils.localName(el))) {
                // A missing key or value reads as null; a later entry with an equal key replaces
                // the earlier one.
                result.put(readMapPart(el, KEY, keyClass), readMapPart(el, VALUE, valueClass));
            }
        }
        return result;
    }

    /**
     * Writes the entries of a map, each as an entry element holding the key and the
     * value under the names "key" and "value".
     * @param keyClass class of the keys to write them statically, null to record their types
     * @param valueClass class of the values to write them statically, null to record their types
     * @param elementName element to write the entries into, null for the current element
     * @param entryName element name of the entries, null for "entry"
     * @param map the map
     * @throws IOException if an entry cannot be written
     */
    protected void writeMap(Class<?> keyClass, Class<?> valueClass, String elementName, String entryName,
            Map<?, ?> map) throws IOException {
        Element parent = elementName == null ? storage : appendElement(storage, elementName);
        String entry = entryName == null ? ENTRY : entryName;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Element el = appendElement(parent, entry);
            // A null key or value is left out and reads back as null.
            writeMapPart(el, KEY, keyClass, e.getKey());
            writeMapPart(el, VALUE, valueClass, e.getValue());
        }
    }

    private Object readMapPart(Element entry, String name, Class<?> type) throws IOException {
        if (type != null) {
            // Static parts are read from an attribute or child of the entry named "key" or
            // "value".
            return findPersister(type).createReader(context, wrap(type), entry, env).read(name, null);
        }
        Element holder = XMLUtils.findFirstChild(entry, name);
        Element el = holder == null ? null : firstChildElement(holder);
        return el == null ? null : readTyped(el, null);
    }

    private void writeMapPart(Element entry, String name, Class<?> type, Object value) throws IOException {
        if (value == null) {
            return;
        }
        if (type != null) {
            findPersister(type).createWriter(context, value, env).write(name, entry);
        } else {
            writeTyped(appendElement(entry, name), value);
        }
    }

    /**
     * Loads a class through the class loader of the default Lookup, or the
     * context class loader if there is none.
     * @param name the class name
     * @return the class
     * @throws IOException if the class is not found
     */
    protected Class<?> getClass(String name) throws IOException {
        // A ClassLoader registered in the default lookup takes precedence over the thread's
        // context loader.
        ClassLoader loader = Lookup.getDefault().lookup(ClassLoader.class);
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        try {
            // Loads without running static initializers.
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException ex) {
            throw new IOException("Class not found: " + name, ex);
        }
    }

    protected void throwWrappedIOException(Exception ex) throws IOException {
        throw new IOException(ex);
    }

    //~ Internals --------------------------------------------------------------

    private Object readTyped(Element el, Object prototype) throws IOException {
        if (isNull(el)) {
            return null;
        }
        String ns = el.getNamespaceURI();
        String local = XMLUtils.localName(el);
        // The element name picks the persister, so reading needs the registry to know every name
        // that was written.
        IJCPersister p = registry().getPersisterByName(local, ns);
        if (p == null) {
            throw new IOException("No persister for element "
                    + (ns == null || ns.isEmpty() ? local : "{" + ns + "}" + local));
        }
        // The persister's getType supplies the expected class for the nested reader.
        return p.createReader(context, p.getType(el), el, env).read(null, prototype);
    }

    private void writeTyped(Element parent, Object value) throws IOException {
        if (value == null) {
            // Null is marked by an empty null element without namespace, so a null value stays
            // null on reading.
            appendElement(parent, NULL);
            return;
        }
        IJCPersister p = findPersister(value.getClass());
        QName qn = p.getQName(value);
        String ns = qn.getNamespaceURI();
        // An empty namespace URI becomes null, so the element has no namespace at all.
        Element el = parent.getOwnerDocument().createElementNS(ns.isEmpty() ? null : ns, qn.getLocalPart());
        parent.appendChild(el);
        p.createWriter(context, value, env).write(null, el);
    }

    private static boolean isNull(Element el) {
        String ns = el.getNamespaceURI();
        // A "null" element in a namespace is a value, not the null marker.
        return NULL.equals(XMLUtils.localName(el)) && (ns == null || ns.isEmpty());
    }

    /**
     * Finds the persister of the class, else of its nearest superclass, else of
     * its nearest interface.
     */
    private IJCPersister findPersister(Class<?> clazz) throws IOException {
        PersisterRegistry reg = registry();
        // Primitive classes are boxed first, so int finds the Integer persister.
        Class<?> type = wrap(clazz);
        List<Class<?>> interfaces = new ArrayList<>();
        // The class chain is searched before any interface; a persister registered for Object
        // itself is never found.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            IJCPersister p = reg.getPersisterByClass(c);
            if (p != null) {
                return p;
            }
            // The list may hold an interface twice; that only repeats a lookup.
            interfaces.addAll(Arrays.asList(c.getInterfaces()));
        }
        // Breadth first over interfaces: those of the class come before their super-interfaces,
        // e.g. for ArrayList, List before Iterable.
        for (int i = 0; i < interfaces.size(); i++) {
            IJCPersister p = reg.getPersisterByClass(interfaces.get(i));
            if (p != null) {
                return p;
            }
            for (Class<?> s : interfaces.get(i).getInterfaces()) {
                if (!interfaces.contains(s)) {
                    interfaces.add(s);
                }
            }
        }
        throw new IOException("No persister for " + clazz.getName());
    }

    private PersisterRegistry registry() throws IOException {
        if (persisterRegistry == null) {
            throw new IOException("No persister registry set");
        }
        return persisterRegistry;
    }

    /** The box class of a primitive class, other classes unchanged. */
    private static Class<?> wrap(Class<?> c) {
        // int gives Integer and void gives Void; other classes are returned unchanged.
        return c.isPrimitive() ? MethodType.methodType(c).wrap().returnType() : c;
    }

    private Object newInstance(Class<?> c) throws IOException {
        try {
            return c.getConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throwWrappedIOException(ex);
            return null;
        }
    }

    private static Element appendElement(Element parent, String name) {
        // Helper elements are created without a namespace.
        Element el = parent.getOwnerDocument().createElementNS(null, name);
        parent.appendChild(el);
        return el;
    }

    private static Element firstChildElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> childElements(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) n);
            }
        }
        return list;
    }
}

/*
 * Converts boxed primitive values, such as Integer or Boolean, and Dates to and from XML text held
 * in an element or an attribute. The registered instance keeps only the value class. createReader
 * copies it into a new instance holding the parent node, and createWriter into one holding the
 * bean, so reads and writes run on those per-call copies. Non-date values are rebuilt through the
 * class's String constructor from their toString text. Dates use a fixed yyyy-MM-dd HH:mm:ss
 * pattern.
 */
package com.im.df.impl.xml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.util.xml.BasicPersisterInit;
import com.im.df.api.util.xml.IJCPersister;
import com.im.df.api.util.xml.PersisterRegistry;
import com.im.df.api.util.xml.XMLUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.xml.namespace.QName;

import org.openide.util.Lookup;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * IJCPersister implementation for boxed primitive types;
 * uses constructors to create the values from toString.
 */
public class BoxedPrimitivePersister implements IJCPersister, BasicPersisterInit, IJCPersister.Reader, IJCPersister.Writer {

	/**
	 * Used in both directions, so a date written by beanToString is read back by read with the
	 * same pattern, at second precision.
	 */
	private		final	SimpleDateFormat		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private		Class<?>					clazz;
	private		Node							parent;
	private		Object							bean;
	private		PersisterRegistry				persisterRegistry;
    private     QName                           qName;

	public PersisterRegistry getPersisterRegistry() {
		return persisterRegistry;
	}

	@Override
	public void setPersisterRegistry(PersisterRegistry persisterRegistry) {
		this.persisterRegistry = persisterRegistry;
	}

	public BoxedPrimitivePersister() {
	}

	@Override
	public IJCPersister init() {
		return this;
	}

	@Override
	public void setBeanClass(Class<?> clazz) throws IntrospectionException {
		this.clazz = clazz;
	}

	@Override
	public void setClassBeanInfo(BeanInfo classBeanInfo) {
	}

	@Override
	public void setPropertyAttributes(Map<String, String> propertyAttributes) {
	}

    @Override
    public void setQName(QName qName) {
        this.qName = qName;
    }

	private BoxedPrimitivePersister(Class<?> clazz) {
		this.clazz = clazz;
	}

	private BoxedPrimitivePersister(Object bean) {
		this.bean = bean;
	}

	private BoxedPrimitivePersister(Node parent) {
		this.parent = parent;
	}

	/**
	 * With a name, the value comes from that attribute of the parent element, and null is returned
	 * when the attribute is absent. Without a name, the parent itself is the element or attribute
	 * holding the text.
	 */
	public Object read(String name, Object bean) throws IOException {
		String content = null;
		Element el = parent instanceof Element ? (Element) parent : null;

		if (name != null) {
			if (!el.hasAttribute(name)) {
				return null;
			}
			content = el.getAttribute(name);
			if (content == null) {
				Element child = XMLUtils.findFirstChild((Element) parent, name);
				if (child != null) {
					content = child.getTextContent();
				}
			}
		} else {
			if (parent.getNodeType() == Node.ELEMENT_NODE) {
				content = el.getTextContent();
			} else {
				content = ((Attr) parent).getValue();
			}
		}
		try {
			// For example, with clazz Integer the text "42" goes through new Integer("42"). An
			// unparsable "abc" makes the constructor throw, and that cause is rewrapped as an
			// IOException.
			if (clazz != Date.class) {
				Constructor<?> c = clazz.getConstructor(String.class);
				return c.newInstance(content);
			} else {
				try {
					return dateFormat.parse(content);
				} catch (ParseException ex) {
					throw new IOException("Cannot parse date: " + content);
				}
			}
		} catch (InvocationTargetException ex) {
			throw new IOException(ex.getTargetException());
		} catch (InstantiationException ex) {
			throw new IOException(ex);
		} catch (NoSuchMethodException ex) {
			throw new IOException(ex);
		} catch (IllegalAccessException ex) {
			throw new IOException(ex);
		}
	}

	@Override
	public Object create(Object o) {
		return null;
	}

	private String beanToString(Object bean) {
		if (bean instanceof Date) {
			return dateFormat.format((Date) bean);
		}
		return bean.toString();
	}

	private Node writeElementState(Object bean, Element where) {
		where.setTextContent(beanToString(bean));
		return where;
	}

	private Node writeAttributeState(Object bean, Attr where) {
		where.setValue(beanToString(bean));
		return where;
	}

	@Override
	public Node write(String name, Node output) throws IOException {
		// With a name, an empty attribute is created on the element first so that its Attr node
		// can be fetched and filled; otherwise output is filled directly as an element or
		// attribute.
		if (name != null) {
			Element e = ((Element) output);
			e.setAttribute(name, "");
			return writeAttributeState(bean, e.getAttributeNode(name));
		} else {
			if (output.getNodeType() == Node.ELEMENT_NODE) {
				return writeElementState(bean, (Element) output);
			} else {
				return writeAttributeState(bean, (Attr) output);
			}
		}
	}

    @Override
    public QName getQName(Object bean) {
        // Without a configured QName, the name is the lowercased simple class name.
        // java.lang.Integer gives "integer", and an Integer[] array, named "[Ljava.lang.Integer;",
        // also gives "integer" once the trailing semicolon is cut.
        if (qName != null) {
            return qName;
        }
        String n = bean.getClass().getName();
        n = n.substring(n.lastIndexOf('.') + 1).toLowerCase();
        if (n.endsWith(";")) {
            n = n.substring(0, n.length() - 1);
        }
        return new QName(null, n);
    }

	@Override
	public boolean isPrimitive(Class<?> type) {
		return true;
	}

	@Override
	public Class<?> getType(Node n) {
		return clazz;
	}

	@Override
	public Reader createReader(Lookup context, Class<?> expected, Node parent, DFEnvironmentRO env) {
		BoxedPrimitivePersister p = new BoxedPrimitivePersister(parent);
		p.clazz = clazz;
		return p;
	}

	@Override
	public Writer createWriter(Lookup context, Object bean, DFEnvironmentRO env) {
		BoxedPrimitivePersister p = new BoxedPrimitivePersister(bean);
		p.clazz = clazz;
		return p;
	}

}

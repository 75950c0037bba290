/*
 * Reads and writes lists, sets, maps and object arrays. createInstance picks the empty container
 * from the element's local name, and readElement fills it. Arrays are read into an ArrayList first
 * and then copied into an array of the item class. That class is recorded in the itemType and
 * namespace attributes, which writeElement stores from the component type's persister.
 */
package com.im.df.impl.xml;

import com.im.df.api.util.xml.BasicPersister;
import com.im.df.api.util.xml.IJCPersister;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.namespace.QName;

import org.openide.util.Lookup;

/**
 * Be careful to fully resolve native types.
 */
public class CollectionPersister extends BasicPersister {

	private static final String TYPE_LIST = "list";
	private static final String TYPE_MAP = "map";
	private static final String TYPE_SET = "set";

	/**
	 * Resolves the persister registered under the written item name and namespace; when it reports
	 * no type, Object is used.
	 */
	private Class getArrayItemClass() throws IOException {
		String in = readAttr("itemType", null);
		String ns = readAttr("namespace", null);
		IJCPersister p = getPersisterRegistry().getPersisterByName(in, ns);
		Class c = p.getType(null);
		return c == null ? Object.class : c;
	}

	@Override
	public Object createInstance(Lookup context, QName qName) throws IOException {
		String t = qName.getLocalPart();

		if (TYPE_LIST.equals(t)) {
			return new ArrayList<>();
		} else if (TYPE_MAP.equals(t)) {
			return new HashMap<>();
		} else if (TYPE_SET.equals(t)) {
			return new HashSet<>();
		}
		return super.createInstance(context, qName);
	}

	@Override
	protected Object readElement(Object prototype) throws IOException {
		if (prototype instanceof Map) {
			return (Object) readMap(null, null, null, null, null, (Map) prototype);
		} else if (prototype instanceof Collection) {
			return (Object) readCollection(null, null, null, null, (Collection) prototype);
		} else if (getConfiguredQName().getLocalPart().equals("array")) {
			// is an array
			Class clazz = getArrayItemClass();
			Collection c = readCollection(null, null, null, null, new ArrayList());
			// The typed array is sized to the number of read elements so toArray fills it in
			// place; for example, three Integer items give an Integer[3].
			Object[] arr = (Object[]) Array.newInstance(clazz, c.size());
			return (Object) c.toArray(arr);
		} else {
			throw new IOException();
		}
	}

	@Override
	protected void writeElement() throws IOException {
		if (getBean() instanceof Map) {
			writeMap(null, null, null, null, (Map)getBean());
		} else if (getBean() instanceof Collection) {
			writeCollection(null, null, null, (Collection)getBean());
        } else if (getBean() instanceof Object[]) {
            Object[] arr = (Object[])getBean();
            // The item name and namespace come from the component persister's QName for the array,
            // so reading can find the same persister again.
            IJCPersister p = getPersisterRegistry().getPersisterByClass(arr.getClass().getComponentType());
            QName qn = p.getQName(arr);
            writeAttr("itemType", qn.getLocalPart());
            writeAttr("namespace", qn.getNamespaceURI());
            writeCollection(null, null, null, Arrays.asList(arr));
        }
	}
}

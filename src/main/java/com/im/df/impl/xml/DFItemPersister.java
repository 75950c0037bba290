/*
 * Writes schema items as their IDs and resolves them back through the schema in the context
 * Lookup, choosing the branch from the bean class. Entities, relationships and data trees are
 * found by ID in the schema, fields within an entity, and views within a data tree. Relationship
 * directions use the relationship ID plus a direction attribute. The container of a field or view
 * comes from the Lookup first and otherwise from an ID attribute written beside the item. itemID
 * and containerID are recorded during a read so that an IncompleteDataException can name what was
 * missing.
 */
package com.im.df.impl.xml;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.util.xml.BasicPersister;
import com.im.df.api.util.xml.IncompleteDataException;

import java.io.IOException;

/**
 * IJCPersister for {@link DFItem}s. Items are resolved from the {@link DFSchema}
 * found in the context Lookup:
 *  <ul>
 *  <li>for a field, the entity comes from the Lookup or from attribute ATTR_ENTITY
 *  <li>for a view, the data tree comes from the Lookup or from attribute ATTR_TREE
 *  <li>for a direction, the element value is the relationship ID and attribute ATTR_DIRECTION tells the side
 *  </ul>
 *
 * The user <b>must provide the schema object in the Lookup</b>.
 * Throws an IncompleteDataException if items cannot be resolved.
 */
public class DFItemPersister extends BasicPersister<DFItem> {

	private static final String ATTR_ENTITY = "entityId";
	private static final String ATTR_TREE = "treeId";
	private static final String ATTR_DIRECTION = "direction";
	private static final String DIRECTION_FORWARD = "forward";
	private static final String DIRECTION_REVERSE = "reverse";

	/**
	 * Set as reading proceeds, and reported by assertNotNull and assertContainerPresent when they
	 * throw.
	 */
	private String containerID;
	private String itemID;

	/**
	 * Cached after the first successful lookup.
	 */
	private DFSchema contextSchema;

	protected Object assertNotNull(String itemType, Object test) throws IncompleteDataException {
		if (test == null) {
			throw new IncompleteDataException("Missing " + itemType, itemID, containerID);
		}
		return test;
	}

	protected <T>T assertContainerPresent(String containerType, T test) throws IncompleteDataException {
		if (test == null) {
			throw new IncompleteDataException("Missing container " + containerType, itemID, containerID);
		}
		return test;
	}

	@Override
	protected Object readAttribute(Object prototype) throws IOException {
		return readItem(getAttribute().getValue(), prototype);
	}

	/**
	 * An unknown bean class, or a direction attribute other than forward or reverse, ends in
	 * IllegalArgumentException rather than IncompleteDataException.
	 */
	protected Object readItem(String id, Object prototype) throws IOException {
		itemID = id;
		if (DFEntity.class.isAssignableFrom(getBeanClass())) {
			return (Object) assertNotNull("DFEntity", getContextSchema().getEntities().findItemById(id));
		} else if (DFRelationship.class.isAssignableFrom(getBeanClass())) {
			return (Object) assertNotNull("DFRelationship", getContextSchema().getRelationships().findItemById(id));
		} else if (DFDataTree.class.isAssignableFrom(getBeanClass())) {
			return (Object) assertNotNull("DFDataTree", getContextSchema().getDataTrees().findItemById(id));
		} else if (DFField.class.isAssignableFrom(getBeanClass())) {
			// When the ID names an entity of the schema, that entity is returned and no field
			// lookup is done.
			DFEntity ent = getContextSchema().getEntities().findItemById(id);
			if (ent != null) {
				return (Object) assertNotNull("DFEntity", ent);
			}
			DFEntity e = getContextEntity();
			return (Object) assertNotNull("DFField", e.getFields().findItemById(id));
		} else if (DFView.class.isAssignableFrom(getBeanClass())) {
			DFDataTree tree = getContextTree();
			return (Object) assertNotNull("DFView", tree.getViews().findItemById(id));
		} else if (DFRelationship.Direction.class.isAssignableFrom(getBeanClass())) {
			DFRelationship rel = getContextSchema().getRelationships().findItemById(id);
			assertNotNull("DFRelationship", rel);
			String edge = readAttr(ATTR_DIRECTION, null);
			if (DIRECTION_FORWARD.equals(edge)) {
				return (Object) rel.getForward();
			} else if (DIRECTION_REVERSE.equals(edge)) {
				return (Object) rel.getReverse();
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	@Override
	protected Object readElement(Object prototype) throws IOException {
		// Trimmed, so whitespace around the ID in the element text does not affect the lookup.
		String id = getStorage().getTextContent().trim();
		return readItem(id, prototype);
	}

	private DFSchema getContextSchema() throws IOException {
		if (contextSchema != null) {
			return contextSchema;
		}
		contextSchema = getContext().lookup(DFSchema.class);
		if (contextSchema == null) {
			throw new IOException("Missing context schema");
		}
		return contextSchema;
	}

	/**
	 * The tree from the Lookup wins. Otherwise the treeId attribute is read, and a missing
	 * attribute or an unknown ID both throw IncompleteDataException naming the tree.
	 */
	private DFDataTree getContextTree() throws IOException {
		DFDataTree e = getContext().lookup(DFDataTree.class);
		if (e != null) {
			containerID = e.getId();
			return e;
		}
		String eid = readAttr(ATTR_TREE, null);
		if (eid == null) {
			assertContainerPresent("DFDataTree", null);
		}
		containerID = eid;
		return assertContainerPresent("DFDataTree", getContextSchema().getDataTrees().findItemById(eid));
	}

	/**
	 * Same order as getContextTree, using the entityId attribute and the schema's entities.
	 */
	private DFEntity getContextEntity() throws IOException {
		DFEntity e = getContext().lookup(DFEntity.class);
		if (e != null) {
			containerID = e.getId();
			return e;
		}
		String eid = readAttr(ATTR_ENTITY, null);
		if (eid == null) {
			assertContainerPresent("DFEntity", null);
		}
		containerID = eid;
		e = getContextSchema().getEntities().findItemById(eid);
		return assertContainerPresent("DFEntity", e);
	}

	private String getBeanId(Object bean) {
		return ((DFItem) bean).getId();
	}

	@Override
	protected void writeElement() throws IOException {
		// Each element holds the ID as text, and fields and views add their container ID as an
		// attribute. A direction stores its relationship's ID, marked forward when it is that
		// relationship's forward side and reverse otherwise.
		if (DFEntity.class.isAssignableFrom(getBeanClass())) {
			getStorage().setTextContent(getBeanId(getBean()));
		} else if (DFRelationship.class.isAssignableFrom(getBeanClass())) {
			getStorage().setTextContent(getBeanId(getBean()));
		} else if (DFDataTree.class.isAssignableFrom(getBeanClass())) {
			getStorage().setTextContent(getBeanId(getBean()));
		} else if (DFField.class.isAssignableFrom(getBeanClass())) {
			DFEntity e = ((DFField) getBean()).getEntity();
			writeAttr(ATTR_ENTITY, e.getId());
			getStorage().setTextContent(getBeanId(getBean()));
		} else if (DFView.class.isAssignableFrom(getBeanClass())) {
			DFDataTree e = ((DFView) getBean()).getDataTree();
			writeAttr(ATTR_TREE, e.getId());
			getStorage().setTextContent(getBeanId(getBean()));
		} else if (DFRelationship.Direction.class.isAssignableFrom(getBeanClass())) {
			DFRelationship.Direction dir = (DFRelationship.Direction) getBean();
			writeAttr(ATTR_DIRECTION, dir.getOwner().getForward() == dir ? DIRECTION_FORWARD : DIRECTION_REVERSE);
			getStorage().setTextContent(dir.getOwner().getId());
		}
	}

	@Override
	protected void writeAttribute() throws IOException {
		// Only the ID is written, with no container or direction attribute.
		getAttribute().setValue(getBeanId(getBean()));
	}

	@Override
	public boolean isPrimitive(Class clazz) {
		// True when the ID alone identifies the item on read. A field or view qualifies only if
		// its container is the very instance (==) in the Lookup, and a direction never does, since
		// it also needs its direction. Other items, or a null bean, give true.
		if (getBean() != null) {
			if (DFField.class.isAssignableFrom(clazz)) {
				DFEntity e = getContext().lookup(DFEntity.class);
				return ((DFField) getBean()).getEntity() == e;
			} else if (DFView.class.isAssignableFrom(clazz)) {
				DFDataTree e = getContext().lookup(DFDataTree.class);
				return ((DFView) getBean()).getDataTree() == e;
			} else if (DFRelationship.Direction.class.isAssignableFrom(clazz)) {
				return false;
			}
		}
		return true;
	}

}

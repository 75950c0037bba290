package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlTransient;
import java.util.List;

/**
 * The stored definition of an entity. Its fields and lists are stored apart and are filled in when
 * the model is read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractEntityInfo implements ItemPersistentInfo, ImplTypeInfo {

    private String id;
    private String name;
    private String description;
    private String implType;
    /**
     * With field access the props are written as props/prop elements. fields and lists are
     * XmlTransient, so an entity read from XML has them null until withItems sets them.
     */
    @XmlElementWrapper(name = "props")
    @XmlElement(name = "prop")
    private List<PropInfo> props;
    @XmlTransient
    private List<? extends AbstractFieldInfo> fields;
    @XmlTransient
    private List<ListInfo> lists;

    /**
     * For JAXB, which creates the object this way and then fills the fields directly.
     */
    protected AbstractEntityInfo() {
    }

    /**
     * The lists are kept as given, with no copy and no null check.
     */
    protected AbstractEntityInfo(String id, String name, String description, String implType, List<PropInfo> props,
            List<? extends AbstractFieldInfo> fields, List<ListInfo> lists) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.implType = implType;
        this.props = props;
        this.fields = fields;
        this.lists = lists;
    }

    /**
     * @return a copy with the name changed
     */
    public abstract AbstractEntityInfo updateName(String newName);

    /**
     * @return a copy with the description changed
     */
    public abstract AbstractEntityInfo updateDescription(String newDescription);

    /**
     * @return a copy with the extra attributes changed
     */
    public abstract AbstractEntityInfo updateProps(List<PropInfo> newProps);

    /**
     * @return a copy with the fields and lists read from the store
     */
    public abstract AbstractEntityInfo withItems(List<? extends AbstractFieldInfo> newFields, List<ListInfo> newLists);

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getImplType() {
        return implType;
    }

    /**
     * The XML element is props. The list is null when no props element was stored.
     */
    public List<PropInfo> getXAttributes() {
        return props;
    }

    public List<? extends AbstractFieldInfo> getFields() {
        return fields;
    }

    public List<ListInfo> getLists() {
        return lists;
    }
}

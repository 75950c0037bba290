/*
 * Holds the stored attributes of one entity field for XML binding, and JAXB reads and writes the
 * protected fields directly rather than through getters. Subclasses fill the fields through the
 * protected constructor and supply their own copy and XML text through getClone and getAsXml. The
 * recursive type parameter lets getClone return the concrete subclass without a cast.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import java.util.List;

/**
 * The stored definition of a field of an entity. Subclasses are chosen by implementation type.
 *
 * @param <T> the concrete class
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class AbstractFieldInfo<T extends AbstractFieldInfo<T>> implements ItemPersistentInfo, ImplTypeInfo {

    /**
     * Whether a value is required; the names are those of DFField.Required.
     */
    public enum Required {
        /**
         * JAXB writes these by constant name, so renaming a constant changes the text that stored
         * XML holds.
         */
        AUTO, FALSE, TRUE
    }

    protected String id;
    protected String name;
    protected String type;
    protected Required required;
    protected String description;
    @XmlElementWrapper(name = "props")
    @XmlElement(name = "prop")
    protected List<PropInfo> props;
    protected String owner;
    /**
     * Being a primitive int, it stays 0 when the XML has no sharing element.
     */
    protected int sharing;

    /**
     * Used by JAXB when unmarshalling; the object fields stay null until the XML sets them.
     */
    protected AbstractFieldInfo() {
    }

    protected AbstractFieldInfo(String id, String name, String type, Required required, String description,
            List<PropInfo> props, String owner, int sharing) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.required = required;
        this.description = description;
        this.props = props;
        this.owner = owner;
        this.sharing = sharing;
    }

    public abstract T getClone();

    public abstract String getAsXml();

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
        // The implementation type lives in the field named type, so its XML element is type, not
        // implType.
        return type;
    }

    public Required getRequired() {
        return required;
    }

    public List<PropInfo> getXAttributes() {
        return props;
    }

    public String getOwner() {
        return owner;
    }

    public int getSharing() {
        return sharing;
    }
}

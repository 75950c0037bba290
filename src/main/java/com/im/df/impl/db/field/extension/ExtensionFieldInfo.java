/*
 * JAXB-mapped definition of an extension field that adds a handler class name and a config string
 * to the common field definition. Field-level access serializes the two private members as the
 * handlerClass and config elements. The copy constructor and getClone build a new instance from
 * the same values, and getAsXml marshals the whole object through InfoUtils.
 */
package com.im.df.impl.db.field.extension;

import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PropInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "extensionField")
public final class ExtensionFieldInfo extends AbstractFieldInfo<ExtensionFieldInfo> {
        
    @XmlElement(name = "handlerClass")
    private String handlerClass;
    @XmlElement(name = "config")
    private String config;

    /**
     * JAXB needs a no-argument constructor so it can instantiate the object before it fills in the
     * fields.
     */
    public ExtensionFieldInfo() {
    }

    public ExtensionFieldInfo(String id, String name, String type, AbstractFieldInfo.Required required, String description,
            List<PropInfo> props, String owner, int sharing, String handlerClass, String config) {
        super(id, name, type, required, description, props, owner, sharing);
        this.handlerClass = handlerClass;
        this.config = config;
    }

    public ExtensionFieldInfo(ExtensionFieldInfo orig) {
        // Delegates to the full constructor with each of the original's values, so a clone carries
        // the same handler class and config.
        this(orig.id, orig.name, orig.type, orig.required, orig.description,
                orig.props, orig.owner, orig.sharing, 
                orig.handlerClass, orig.config);
    }

    public String getHandlerClass() {
        return handlerClass;
    }

    public String getConfig() {
        return config;
    }

    @Override
    public ExtensionFieldInfo getClone() {
        return new ExtensionFieldInfo(this);
    }

    @Override
    public String getAsXml() {
        return InfoUtils.marshall(this);
    }
}

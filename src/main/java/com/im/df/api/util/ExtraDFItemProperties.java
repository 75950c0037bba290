package com.im.df.api.util;

import com.google.common.base.Optional;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFItem;

/**
 * Reads the extra properties of schema items.
 */
public final class ExtraDFItemProperties {

    private ExtraDFItemProperties() {
    }

    /**
     * @return the value of the property, absent when the item has no such extra attribute
     * @throws IllegalArgumentException when the property class cannot be instantiated
     */
    public static <T> Optional<T> getExtraPropertyValue(DFItem item, Class<? extends ExtraDFItemProperty<T>> cls) {
        ExtraDFItemProperty<T> property;
        try {
            // A new property instance on every call; an inaccessible or failing constructor
            // becomes IllegalArgumentException.
            property = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot create " + cls.getName(), ex);
        }
        XAttributeCapability xattrs = DIFUtilities.findCapability(item, XAttributeCapability.class);
        String text = xattrs == null ? null : xattrs.getXAttribute(property.getKey());
        // parse must not return null, since Optional.of throws NullPointerException for it;
        // exceptions from parse propagate.
        return text == null ? Optional.<T>absent() : Optional.of(property.parse(text));
    }
}

package com.chemaxon.dif.db.api;

import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.XAttributeCapability;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The extra attributes of a schema item. Changes go through the updater of the item, so they are
 * stored before the item shows them.
 */
public class XAttributeCapabilityImpl implements XAttributeCapability {

    private final DBItemAbstractImpl item;
    private Map<String, String> attributes = new LinkedHashMap<>();

    public XAttributeCapabilityImpl(DBItemAbstractImpl item) {
        this.item = item;
    }

    /**
     * Sets the attributes as read from the stored definition; nothing is stored or announced.
     */
    public void setXAttributes(Map<String, String> attrs) {
        // A copy, so later changes to the passed map do not show here; null gives no attributes.
        // The insertion order is kept.
        attributes = new LinkedHashMap<>(attrs == null ? Collections.<String, String>emptyMap() : attrs);
    }

    @Override
    public String getXAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Map<String, String> getXAttributes() {
        // A read-only view of the current map. After setXAttributes replaces the map, views taken
        // earlier keep showing the old one.
        return Collections.unmodifiableMap(attributes);
    }

    @Override
    public void putXAttribute(String name, String value, DFEnvironmentRW env) {
        // The map is not changed here; the value shows once the item takes over the stored change.
        item.updateXAttribute(name, value, env);
    }

    @Override
    public void clearXAttribute(String name, DFEnvironmentRW env) {
        // A null value removes the attribute.
        item.updateXAttribute(name, null, env);
    }
}

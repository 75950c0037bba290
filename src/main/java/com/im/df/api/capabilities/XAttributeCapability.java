package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import java.util.Map;

/**
 * Extra attributes (name and value strings) kept with an item.
 */
public interface XAttributeCapability extends DFCapability {

    /**
     * @return the value of the attribute, or null
     */
    String getXAttribute(String name);

    /**
     * @return all attributes by name
     */
    Map<String, String> getXAttributes();

    /**
     * Sets the attribute; the change is made through the read-write environment.
     */
    void putXAttribute(String name, String value, DFEnvironmentRW env);

    /**
     * Removes the attribute, after which getXAttribute returns null for the name.
     */
    void clearXAttribute(String name, DFEnvironmentRW env);
}

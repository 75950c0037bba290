package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

/**
 * One extra attribute (name and value) of a stored item.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class PropInfo {

    private String name;
    private String value;

    /**
     * For JAXB.
     */
    PropInfo() {
    }

    public PropInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return the first property of the name, or null
     */
    public static PropInfo findByKey(List<PropInfo> props, String name) {
        if (props != null) {
            for (PropInfo p : props) {
                // name must not be null, since name.equals would throw. A prop with a null name
                // never matches.
                if (name.equals(p.getName())) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * @return a new list with the property of the name set to the value (appended when absent)
     */
    public static List<PropInfo> addOrUpdateProperty(List<PropInfo> props, String name, String value) {
        // Removes every prop of the name, then appends one, so the prop moves to the end: [a=1,
        // b=2] set a=3 gives [b=2, a=3].
        List<PropInfo> result = removeProperty(props, name);
        result.add(new PropInfo(name, value));
        return result;
    }

    /**
     * @return a new list without the properties of the name
     */
    public static List<PropInfo> removeProperty(List<PropInfo> props, String name) {
        // Always a fresh list, even for null input, so callers can add to it without changing the
        // original.
        List<PropInfo> result = new ArrayList<>();
        if (props != null) {
            for (PropInfo p : props) {
                if (!name.equals(p.getName())) {
                    result.add(p);
                }
            }
        }
        return result;
    }
}

/*
 * Stores one entity's sort order for JAXB as a list of id and ascending pairs, because the map is
 * written as repeated field elements. The constructor flattens the given map in its iteration
 * order, and getFieldFlags rebuilds an insertion-ordered map from the list, so order survives a
 * round trip when the caller passes an ordered map.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sorting of one entity: its fields in sort order, each ascending or not.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class SortInfo {

    private String entityId;
    @XmlElement(name = "field")
    private List<FieldFlag> fields;

    SortInfo() {
    }

    public SortInfo(String entityId, Map<String, Boolean> fieldFlags) {
        this.entityId = entityId;
        // The list follows the map's iteration order, so a LinkedHashMap keeps the sort precedence
        // and a HashMap does not.
        this.fields = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : fieldFlags.entrySet()) {
            fields.add(new FieldFlag(e.getKey(), e.getValue()));
        }
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * @return field id to ascending, in sort order
     */
    public Map<String, Boolean> getFieldFlags() {
        // A LinkedHashMap keeps list order; a repeated id keeps its first position but takes the
        // later flag.
        Map<String, Boolean> map = new LinkedHashMap<>();
        // Null when unmarshalled without any field element, which gives an empty map.
        if (fields != null) {
            for (FieldFlag f : fields) {
                map.put(f.id, f.ascending);
            }
        }
        return map;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    static final class FieldFlag {

        private String id;
        private Boolean ascending;

        FieldFlag() {
        }

        FieldFlag(String id, Boolean ascending) {
            this.id = id;
            this.ascending = ascending;
        }
    }
}

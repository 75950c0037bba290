/*
 * Holds a schema's own attributes as a JAXB-mapped DTO, with the model items attached only in
 * memory through withItems. Only id, name, description, performance mode and props go to XML; the
 * item lists and the visibility restrictions are transient, so a schema read from XML has them
 * null. withItems builds a new instance that carries them and leaves the receiver unchanged. The
 * item getters return exactly what was passed in, so they are null on any instance that never came
 * from withItems.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import java.util.List;
import java.util.Map;

/**
 * The schema: its own attributes, and, when read as a model, its items.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "schema")
public final class SchemaInfo implements ItemPersistentInfo {

    /**
     * Whether the table structure is read once and cached (CACHING) or read as needed.
     */
    public enum PerformanceMode {
        NORMAL, CACHING
    }

    private String id;
    private String name;
    private String description;
    private PerformanceMode performanceMode;
    /**
     * Written as one props wrapper holding a prop element per entry; the field can be null when
     * built with null or when unmarshalled without the wrapper, which getXAttributes guards
     * against.
     */
    @XmlElementWrapper(name = "props")
    @XmlElement(name = "prop")
    private List<PropInfo> props;
    /**
     * JAXB skips transient fields, so this and the fields below exist only in memory and are set
     * only by withItems.
     */
    @XmlTransient
    private List<AbstractEntityInfo> entities;
    @XmlTransient
    private List<RelationshipInfo> relationships;
    @XmlTransient
    private List<DataTreeInfo> dataTrees;
    @XmlTransient
    private List<ScriptInfo> scripts;
    @XmlTransient
    private VisibilityRestrictions visibilityRestrictions;

    /**
     * No-argument constructor for JAXB unmarshalling; it leaves every field null.
     */
    SchemaInfo() {
    }

    public SchemaInfo(String id, String name, String description, PerformanceMode performanceMode, List<PropInfo> props) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.performanceMode = performanceMode;
        this.props = props;
    }

    /**
     * @return a copy with the items of the schema
     */
    public SchemaInfo withItems(List<AbstractEntityInfo> newEntities, List<RelationshipInfo> newRelationships,
            List<DataTreeInfo> newDataTrees, List<ScriptInfo> newScripts, VisibilityRestrictions restrictions) {
        // A fresh instance from the attribute fields; the given lists and restrictions are stored
        // by reference, not copied.
        SchemaInfo s = new SchemaInfo(id, name, description, performanceMode, props);
        s.entities = newEntities;
        s.relationships = newRelationships;
        s.dataTrees = newDataTrees;
        s.scripts = newScripts;
        s.visibilityRestrictions = restrictions;
        return s;
    }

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

    public PerformanceMode getPerformanceMode() {
        return performanceMode;
    }

    public List<PropInfo> getXAttributes() {
        // Callers never get null: a schema without props yields an empty immutable list.
        return props == null ? List.of() : props;
    }

    public List<AbstractEntityInfo> getEntities() {
        return entities;
    }

    public List<RelationshipInfo> getRelationships() {
        return relationships;
    }

    public List<DataTreeInfo> getDataTrees() {
        return dataTrees;
    }

    public List<ScriptInfo> getScripts() {
        return scripts;
    }

    public VisibilityRestrictions getVisibilityRestrictions() {
        return visibilityRestrictions;
    }

    /**
     * The visibility restrictions of the schema, by the id of the restricted item.
     */
    public static final class VisibilityRestrictions {

        /**
         * Keyed by the restricted item's id; getModel in DDLServiceImpl fills it with the DATA
         * string of each VISIBILITY row, keyed by that row's id.
         */
        private final Map<String, String> restrictionsMap;

        public VisibilityRestrictions(Map<String, String> restrictionsMap) {
            this.restrictionsMap = restrictionsMap;
        }

        public Map<String, String> getRestrictionsMap() {
            return restrictionsMap;
        }
    }
}

/*
 * Describes one data tree for XML binding: its root entity id, a nested tree of child vertices
 * that each name the relationship reaching them, extra properties and sort settings. The views,
 * queries and scripts are transient, so they never appear in the XML and are null after
 * unmarshalling until withItems builds a copy that carries them. Instances expose only getters,
 * and changes are made through new copies.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import java.util.List;

/**
 * A data tree: its root entity and the relationships of its vertices. Its views, queries and
 * scripts are stored apart and are filled in when the model is read for a user.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "dataTree")
public final class DataTreeInfo implements ItemPersistentInfo, ImplTypeInfo {

    private String id;
    private String name;
    private String description;
    private String implType;
    private String entityId;
    /**
     * Written as a children element wrapping vertex elements; each vertex nests its own children
     * the same way, so the XML is as deep as the tree.
     */
    @XmlElementWrapper(name = "children")
    @XmlElement(name = "vertex")
    private List<ChildVertexDTO> childVertices;
    @XmlElementWrapper(name = "props")
    @XmlElement(name = "prop")
    private List<PropInfo> props;
    private DataTreeSortInfo sortInfo;
    /**
     * Transient: marshalling drops it and unmarshalling leaves it null.
     */
    @XmlTransient
    private List<ViewInfo> views;
    @XmlTransient
    private List<QueryInfo> queries;
    @XmlTransient
    private List<ScriptInfo> scripts;

    /**
     * Used by JAXB; every field the XML does not set stays null.
     */
    DataTreeInfo() {
    }

    public DataTreeInfo(String id, String name, String description, String implType, String entityId,
            List<ChildVertexDTO> childVertices, List<PropInfo> props, DataTreeSortInfo sortInfo,
            List<ViewInfo> views, List<QueryInfo> queries, List<ScriptInfo> scripts) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.implType = implType;
        this.entityId = entityId;
        this.childVertices = childVertices;
        this.props = props;
        this.sortInfo = sortInfo;
        this.views = views;
        this.queries = queries;
        this.scripts = scripts;
    }

    /**
     * @return a copy with the views, queries and scripts read from the store
     */
    public DataTreeInfo withItems(List<ViewInfo> newViews, List<QueryInfo> newQueries, List<ScriptInfo> newScripts) {
        // The copy gets the same list and sort object references, so both instances share them;
        // only the views, queries and scripts are replaced.
        return new DataTreeInfo(id, name, description, implType, entityId, childVertices, props, sortInfo,
                newViews, newQueries, newScripts);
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

    @Override
    public String getImplType() {
        return implType;
    }

    /**
     * @return the id of the root entity
     */
    public String getEntityId() {
        return entityId;
    }

    public List<ChildVertexDTO> getChildVertices() {
        // May be null when no children element was read, since no default is applied here, unlike
        // ChildVertexDTO.getChildVertices.
        return childVertices;
    }

    public List<PropInfo> getXAttributes() {
        return props;
    }

    public DataTreeSortInfo getSortInfo() {
        return sortInfo;
    }

    public List<ViewInfo> getViews() {
        return views;
    }

    public List<QueryInfo> getQueries() {
        return queries;
    }

    public List<ScriptInfo> getScripts() {
        return scripts;
    }

    /**
     * A vertex below another one, reached through a relationship.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class ChildVertexDTO {

        private String relationshipId;
        @XmlElementWrapper(name = "children")
        @XmlElement(name = "vertex")
        private List<ChildVertexDTO> childVertices;

        ChildVertexDTO() {
        }

        public ChildVertexDTO(String relationshipId, List<ChildVertexDTO> childVertices) {
            this.relationshipId = relationshipId;
            this.childVertices = childVertices;
        }

        public String getRelationshipId() {
            return relationshipId;
        }

        public List<ChildVertexDTO> getChildVertices() {
            // Turns a missing list into an immutable empty one, so callers can walk a leaf vertex
            // without a null check.
            return childVertices == null ? List.of() : childVertices;
        }
    }
}

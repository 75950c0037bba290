/*
 * Describes a relationship between a source and a destination field of two entities, read and
 * written as XML by JAXB straight from its fields. The link goes through a named foreign key or,
 * via JoinTableDTO, through a join table with its column lists and a foreign key to each side.
 * Having no setters, an instance keeps the values it was built with, and the getters return the
 * stored references themselves.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import java.util.List;

/**
 * A relationship between a source and a destination field, over a foreign key or a join table.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "relationship")
public final class RelationshipInfo implements ItemPersistentInfo, ImplTypeInfo {

    /**
     * The ordinality; the names are those of DFRelationship.Type.
     */
    public enum RelationshipType {
        /**
         * JAXB reads and writes these by constant name, so renaming a constant makes stored
         * definitions unreadable.
         */
        ONE_TO_ONE, MANY_TO_ONE, ONE_TO_MANY, MANY_TO_MANY
    }

    /**
     * Identity and implementation type, exposed through the two implemented interfaces.
     */
    private String id;
    private String name;
    private String description;
    private String implType;
    private RelationshipType relationshipType;
    /**
     * Ids of the two ends, each an entity with one of its fields.
     */
    private String srcEntityId;
    private String srcFieldId;
    private String dstEntityId;
    private String dstFieldId;
    /**
     * Schema and name of the foreign key that carries the relationship.
     */
    private String fkSchemaName;
    private String fkName;
    /**
     * Holds the join table when the relationship goes through one.
     */
    private JoinTableDTO joinTable;
    /**
     * Written as a props element with one prop element per extra attribute.
     */
    @XmlElementWrapper(name = "props")
    @XmlElement(name = "prop")
    private List<PropInfo> props;

    /**
     * Needed by JAXB, which creates the object empty and then fills its fields.
     */
    RelationshipInfo() {
    }

    public RelationshipInfo(String id, String name, String description, String implType, RelationshipType relationshipType,
            String srcEntityId, String srcFieldId, String dstEntityId, String dstFieldId, String fkSchemaName, String fkName,
            JoinTableDTO joinTable, List<PropInfo> props) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.implType = implType;
        this.relationshipType = relationshipType;
        this.srcEntityId = srcEntityId;
        this.srcFieldId = srcFieldId;
        this.dstEntityId = dstEntityId;
        this.dstFieldId = dstFieldId;
        this.fkSchemaName = fkSchemaName;
        this.fkName = fkName;
        this.joinTable = joinTable;
        this.props = props;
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

    public RelationshipType getRelationshipType() {
        return relationshipType;
    }

    public String getSrcEntityId() {
        return srcEntityId;
    }

    public String getSrcFieldId() {
        return srcFieldId;
    }

    public String getDstEntityId() {
        return dstEntityId;
    }

    public String getDstFieldId() {
        return dstFieldId;
    }

    public String getFkSchemaName() {
        return fkSchemaName;
    }

    public String getFkName() {
        return fkName;
    }

    public JoinTableDTO getJoinTable() {
        return joinTable;
    }

    /**
     * Returns the stored list itself, so changing it changes this relationship.
     */
    public List<PropInfo> getXAttributes() {
        return props;
    }

    /**
     * The join table of a many-to-many relationship and its two foreign keys.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class JoinTableDTO {

        /**
         * Both column lists use column items; only the wrapper names srcColumns and dstColumns
         * tell them apart in the XML.
         */
        @XmlElementWrapper(name = "srcColumns")
        @XmlElement(name = "column")
        private List<String> srcColumns;
        @XmlElementWrapper(name = "dstColumns")
        @XmlElement(name = "column")
        private List<String> dstColumns;
        /**
         * Schema and name of the join table itself.
         */
        private String schemaName;
        private String name;
        /**
         * Each side has its own foreign key, named together with its schema.
         */
        private String srcFkSchemaName;
        private String srcFkName;
        private String dstFkSchemaName;
        private String dstFkName;

        /**
         * Needed by JAXB to create the join table before filling its fields.
         */
        JoinTableDTO() {
        }

        public JoinTableDTO(List<String> srcColumns, List<String> dstColumns, String schemaName, String name,
                String srcFkSchemaName, String srcFkName, String dstFkSchemaName, String dstFkName) {
            this.srcColumns = srcColumns;
            this.dstColumns = dstColumns;
            this.schemaName = schemaName;
            this.name = name;
            this.srcFkSchemaName = srcFkSchemaName;
            this.srcFkName = srcFkName;
            this.dstFkSchemaName = dstFkSchemaName;
            this.dstFkName = dstFkName;
        }

        public List<String> getSrcColumns() {
            return srcColumns;
        }

        public List<String> getDstColumns() {
            return dstColumns;
        }

        public String getSchemaName() {
            return schemaName;
        }

        public String getName() {
            return name;
        }

        public String getSrcFkSchemaName() {
            return srcFkSchemaName;
        }

        public String getSrcFkName() {
            return srcFkName;
        }

        public String getDstFkSchemaName() {
            return dstFkSchemaName;
        }

        public String getDstFkName() {
            return dstFkName;
        }
    }
}

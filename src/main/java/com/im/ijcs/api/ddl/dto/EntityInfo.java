/*
 * Describes an entity bound to a database table: schema, table, primary key column, id field and
 * id generator, on top of the entity data kept by the superclass. Instances are not changed in
 * place; each update method builds a new EntityInfo that carries over every other value, the table
 * set included. JAXB reads and writes the fields directly, except the table set, which is
 * transient and so comes back null after a trip through XML.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import java.util.List;
import java.util.Map;

/**
 * An entity backed by a database table (the first table of its table set).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "entity")
public class EntityInfo extends AbstractEntityInfo {

    private String schemaName;
    private String tableName;
    private String pkColumnName;
    private String idFieldId;
    private ValueGeneratorDTO valueGenerator;
    /**
     * Left out of the XML, so an EntityInfo read back by JAXB has no table set until one is passed
     * to a constructor.
     */
    @XmlTransient
    private TableSetInfo tableSet;

    /**
     * Needed by JAXB, which creates the object empty and then fills its fields.
     */
    protected EntityInfo() {
    }

    public EntityInfo(String id, String name, String description, String implType, List<PropInfo> props,
            List<? extends AbstractFieldInfo> fields, List<ListInfo> lists, String schemaName, String tableName,
            String pkColumnName, String idFieldId, ValueGeneratorDTO valueGenerator, TableSetInfo tableSet) {
        super(id, name, description, implType, props, fields, lists);
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.pkColumnName = pkColumnName;
        this.idFieldId = idFieldId;
        this.valueGenerator = valueGenerator;
        this.tableSet = tableSet;
    }

    /**
     * The values of this class are passed as the same references, so the copy shares the generator
     * and table set with the original.
     */
    public EntityInfo(EntityInfo o) {
        this(o.getId(), o.getName(), o.getDescription(), o.getImplType(), o.getXAttributes(), o.getFields(), o.getLists(),
                o.schemaName, o.tableName, o.pkColumnName, o.idFieldId, o.valueGenerator, o.tableSet);
    }

    /**
     * Like the other update methods below, returns a new instance and leaves the receiver
     * unchanged, so callers must use the returned object.
     */
    @Override
    public AbstractEntityInfo updateName(String newName) {
        return new EntityInfo(getId(), newName, getDescription(), getImplType(), getXAttributes(), getFields(), getLists(),
                schemaName, tableName, pkColumnName, idFieldId, valueGenerator, tableSet);
    }

    @Override
    public AbstractEntityInfo updateDescription(String newDescription) {
        return new EntityInfo(getId(), getName(), newDescription, getImplType(), getXAttributes(), getFields(), getLists(),
                schemaName, tableName, pkColumnName, idFieldId, valueGenerator, tableSet);
    }

    @Override
    public AbstractEntityInfo updateProps(List<PropInfo> newProps) {
        return new EntityInfo(getId(), getName(), getDescription(), getImplType(), newProps, getFields(), getLists(),
                schemaName, tableName, pkColumnName, idFieldId, valueGenerator, tableSet);
    }

    @Override
    public AbstractEntityInfo withItems(List<? extends AbstractFieldInfo> newFields, List<ListInfo> newLists) {
        return new EntityInfo(getId(), getName(), getDescription(), getImplType(), getXAttributes(), newFields, newLists,
                schemaName, tableName, pkColumnName, idFieldId, valueGenerator, tableSet);
    }

    /**
     * @return a copy on the renamed table
     */
    public EntityInfo updateTable(String newSchemaName, String newTableName) {
        // Only schema and table names change; the primary key column, id field, generator and
        // table set stay as they were.
        return new EntityInfo(getId(), getName(), getDescription(), getImplType(), getXAttributes(), getFields(), getLists(),
                newSchemaName, newTableName, pkColumnName, idFieldId, valueGenerator, tableSet);
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getPkColumnName() {
        return pkColumnName;
    }

    public String getIdFieldId() {
        return idFieldId;
    }

    public ValueGeneratorDTO getValueGenerator() {
        return valueGenerator;
    }

    /**
     * @return the table set the entity was made with, when known (it is not stored)
     */
    public TableSetInfo getTableSet() {
        // Null for an entity read from XML, because the field is transient.
        return tableSet;
    }

    /**
     * How the ids of new rows are generated: the generator type and its properties.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class ValueGeneratorDTO {

        /**
         * Generator properties by name, stored as the given map without copying.
         */
        private Map<String, String> props;
        private String type;

        /**
         * Needed by JAXB to create the generator before filling its fields.
         */
        ValueGeneratorDTO() {
        }

        public ValueGeneratorDTO(Map<String, String> props, String type) {
            this.props = props;
            this.type = type;
        }

        public Map<String, String> getProps() {
            return props;
        }

        public String getType() {
            return type;
        }
    }
}

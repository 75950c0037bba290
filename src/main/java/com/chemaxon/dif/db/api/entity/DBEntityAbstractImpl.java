package com.chemaxon.dif.db.api.entity;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.list.ListsContainer;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.spi.ddl.DFContainerAccess;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.ValueGeneratorFactories;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.PropertiesEditingConfigurable;
import com.im.df.impl.db.dao.DifDao;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.PropInfo;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The base of the entities: an entity kept in the tables of a table set, with its fields and lists.
 * Changes are stored by the updater of the subclass; the stored definition comes back through
 * {@link #handleChanges(ItemPersistentInfo)}.
 */
public abstract class DBEntityAbstractImpl extends DBItemAbstractImpl
        implements DFEntity, DBEntityCapability, PropertiesEditingConfigurable.Extra {

    private final DBSchemaImpl schema;
    private final String idFieldId;
    private final String pkColumnName;
    private final EntityInfo.ValueGeneratorDTO valueGeneratorDTO;
    private TableSetInfo tableSetInfo;
    private final DBFieldsContainer fields;
    private final ListsContainer lists;
    private final Set<String> readOnlyProperties = new HashSet<>();
    private boolean active;
    private DFValueGenerator valueGenerator;
    private DFDao dao;

    /**
     * @param tsi the table set of the entity; when null the one the definition was made with
     */
    protected DBEntityAbstractImpl(DBSchemaImpl schema, EntityInfo dto, TableSetInfo tsi, DFEnvironmentRW env) {
        super(dto.getId(), dto.getName(), dto.getDescription());
        this.schema = schema;
        this.idFieldId = dto.getIdFieldId();
        this.pkColumnName = dto.getPkColumnName();
        this.valueGeneratorDTO = dto.getValueGenerator();
        this.tableSetInfo = tsi != null ? tsi : dto.getTableSet();
        final DBEntityAbstractImpl self = this;
        this.fields = new DBFieldsContainer(this) {
            @Override
            protected void itemRegistered(DFField item, boolean newItem, DFEnvironmentRW e) {
                self.fieldRegistered(item, e);
            }
        };
        this.lists = new ListsContainer(this);
    }

    /**
     * @return the implementation type of the entity
     */
    public abstract String getType();

    /**
     * @return the table type the table manager knows the table set by ("std", "jcb"...)
     */
    protected abstract String getTableManagerTableType();

    /**
     * Renames the (first) table of the entity.
     */
    public abstract void setTableName(String newTableName, DFEnvironmentRW env);

    @Override
    public DFSchema getSchema() {
        return schema;
    }

    @Override
    public DBSchemaImpl getSchemaImpl() {
        return schema;
    }

    @Override
    public DFContainer<DFField> getFields() {
        return fields;
    }

    public DFContainerAccess<DFField> getFieldAccess() {
        return fields;
    }

    public DFContainer<DFList> getLists() {
        return lists;
    }

    public DFContainerAccess<DFList> getListAccess() {
        return lists;
    }

    @Override
    public DFContainer<?> findContainer(ModelChangeDescription.PhysicalType type) {
        switch (type) {
            case FIELD:
                return fields;
            case LIST:
                return lists;
            default:
                return null;
        }
    }

    public String getIdFieldId() {
        return idFieldId;
    }

    @Override
    public DFField getIdField() {
        return fields.findItemById(idFieldId);
    }

    public TableSetInfo getTableSetInfo() {
        return tableSetInfo;
    }

    @Override
    public DBTableInfo[] getTableInfos() {
        return tableSetInfo == null ? null : tableSetInfo.getTableInfos();
    }

    public DBTableInfo getFirstTableInfo() {
        return tableSetInfo == null ? null : tableSetInfo.getTableInfos()[0];
    }

    /**
     * @return the name of the first table
     */
    public String getTableName() {
        DBTableInfo t = getFirstTableInfo();
        return t == null ? null : t.getName();
    }

    /**
     * @return true when the rows cannot be written (the first table is a view)
     */
    public boolean isReadOnly() {
        DBTableInfo t = getFirstTableInfo();
        return t != null && t.isReadOnly();
    }

    /**
     * Marks the entity complete: its fields and lists are registered.
     */
    public void activateItem() {
        active = true;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Called when a field was registered in the entity: fixes which of its properties may be edited.
     */
    protected void fieldRegistered(DFField field, DFEnvironmentRW env) {
        fixFieldEditing(field, env);
    }

    /**
     * Makes the properties of the field that the entity does not let change read-only.
     */
    protected void fixFieldEditing(DFField field, DFEnvironmentRW env) {
        if (field instanceof PropertiesEditingConfigurable.Extra) {
            fixEditingFlags(field, (PropertiesEditingConfigurable.Extra) field, env);
        }
    }

    /**
     * @return true for a field that cannot be removed: the id field
     */
    public boolean isMandatoryField(DFField field) {
        return field.getId().equals(idFieldId);
    }

    /**
     * @return the validator of the names of new columns of the first table
     */
    public DBNameUtils.Validator createColumnNameValidator() {
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.COLUMN,
                DBNameUtils.getColumnNamesFor(getFirstTableInfo(), new String[0]), schema.getDBInfo().getMaxColumnNameLength());
    }

    @Override
    public boolean isPropertyEditable(String property) {
        return !readOnlyProperties.contains(property);
    }

    @Override
    public void setPropertyEditable(String property, boolean editable, DFEnvironmentRW env) {
        if (editable) {
            readOnlyProperties.remove(property);
        } else {
            readOnlyProperties.add(property);
        }
    }

    /**
     * Makes the properties of a field that the entity does not let change read-only: the required
     * state and default of the id field.
     */
    protected void fixEditingFlags(DFField field, PropertiesEditingConfigurable.Extra editable, DFEnvironmentRW env) {
        if (field.getId().equals(idFieldId)) {
            editable.setPropertyEditable("required", false, env);
            editable.setPropertyEditable("defaultValue", false, env);
        }
    }

    /**
     * Sets the extra attributes as read from the stored definition.
     */
    public void initXAttributes(Map<String, String> attrs, DFEnvironmentRW env) {
        initXAttributes(attrs);
    }

    /**
     * @return the generator of the ids of new rows: the one stored with the entity, else the default
     */
    public synchronized DFValueGenerator getValueGenerator() {
        if (valueGenerator == null) {
            DFValueGenerator.Factory f = valueGeneratorDTO == null ? null
                    : ValueGeneratorFactories.find(valueGeneratorDTO.getType());
            valueGenerator = f != null
                    ? f.create(schema.getDatabasePlatform(), valueGeneratorDTO.getProps())
                    : createDefaultValueGenerator();
        }
        return valueGenerator;
    }

    /**
     * @return the generator used when the entity stores none; null (the database gives the ids)
     */
    protected DFValueGenerator createDefaultValueGenerator() {
        return null;
    }

    /**
     * @return reads and writes the rows of the entity in its first table
     */
    public synchronized DFDao getDao() {
        if (dao == null) {
            dao = new DifDao(this);
        }
        return dao;
    }

    /**
     * @return the generators the ids of new rows may be made with
     */
    public DFValueGenerator.Factory[] getValueGeneratorFactories() {
        List<DFValueGenerator.Factory> all = ValueGeneratorFactories.getAll();
        return all.toArray(new DFValueGenerator.Factory[all.size()]);
    }

    /**
     * @return the extra attributes stored with the entity (a list that may be changed)
     */
    protected List<PropInfo> buildPropInfos() {
        return new ArrayList<>(InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()));
    }

    @Override
    public AbstractEntityInfo getXmlBean() {
        DBTableInfo t = getFirstTableInfo();
        return new EntityInfo(getId(), getName(), getDescription(), getType(), buildPropInfos(), null, null,
                t == null ? null : t.getSchema(), t == null ? null : t.getName(), pkColumnName, idFieldId,
                valueGeneratorDTO, tableSetInfo);
    }

    /**
     * Takes over the stored definition; a renamed table is taken over into the table set.
     */
    @Override
    public void handleChanges(ItemPersistentInfo nue) {
        super.handleChanges(nue);
        DBTableInfo t = getFirstTableInfo();
        if (nue instanceof EntityInfo && t != null && ((EntityInfo) nue).getTableName() != null) {
            EntityInfo ei = (EntityInfo) nue;
            if (!ei.getTableName().equals(t.getName()) || !Objects.equals(ei.getSchemaName(), t.getSchema())) {
                DBTableInfo[] tables = tableSetInfo.getTableInfos();
                tables[0] = new DBTableInfo(ei.getSchemaName(), ei.getTableName(), t.getType(), t.getSQL(), t.getColumns(),
                        t.getPrimaryKeyColumns(), t.getUniqueConstraints(), t.getIndexInfo(), t.getImportedFKInfo(),
                        t.getExportedFKInfo());
                updateTableSetInfo(tableSetInfo, tableSetInfo.updateTableInfos(tables));
            }
        }
    }

    /**
     * Takes over a changed table set, then lets the entity react to it (handleUpdateTableSetInfo).
     */
    public void updateTableSetInfo(TableSetInfo old, TableSetInfo nue) {
        String oldName = getTableName();
        tableSetInfo = nue;
        firePropertyChange("tableName", oldName, getTableName());
        handleUpdateTableSetInfo(old, nue);
    }

    /**
     * Called when the entity has taken over a changed table set; nothing here.
     */
    public void handleUpdateTableSetInfo(TableSetInfo old, TableSetInfo nue) {
    }
}

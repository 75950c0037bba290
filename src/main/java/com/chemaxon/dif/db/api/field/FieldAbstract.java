package com.chemaxon.dif.db.api.field;

import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.item.SharedObjectCapImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;
import com.im.df.api.support.PropertiesEditingConfigurable;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.PropInfo;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The base of the fields of an entity: the field with columns ({@link DBFieldAbstractImpl}) and
 * the field computed from other fields ({@link ColumnlessFieldAbstractImpl}). The values are
 * described by the data type, a capability of the field.
 */
public abstract class FieldAbstract extends DBItemAbstractImpl implements DFField, PropertiesEditingConfigurable.Extra {

    private DFEntity entity;
    private String type;
    private ColumnlessFieldDataTypeAbstractImpl dataType;
    private final Set<String> readOnlyProperties = new HashSet<>();

    protected FieldAbstract(String id, String name, String description) {
        super(id, name, description);
    }

    /**
     * Sets the entity, the type and the data type of the field, and the extra attributes when given.
     */
    protected void initField(DFEntity entity, String type, ColumnlessFieldDataTypeAbstractImpl dataType, List<PropInfo> xAttrs) {
        this.entity = entity;
        this.type = type;
        this.dataType = dataType;
        dataType.setField(this);
        addCapability(dataType);
        if (xAttrs != null) {
            initXAttributes(InfoUtils.propsToMap(xAttrs));
        }
    }

    protected ColumnlessFieldDataTypeAbstractImpl getDataType() {
        return dataType;
    }

    /**
     * Lists are stored with their field as parent; they live in the lists of the field's entity.
     */
    @Override
    public DFContainer<?> findContainer(ModelChangeDescription.PhysicalType type) {
        if (type == ModelChangeDescription.PhysicalType.LIST && getEntity() instanceof DBItemAbstractImpl) {
            return ((DBItemAbstractImpl) getEntity()).findContainer(type);
        }
        return super.findContainer(type);
    }

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    @Override
    public DFSchema getSchema() {
        return entity.getSchema();
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Class getFieldClass() {
        return dataType.getFieldClass();
    }

    @Override
    public DFDataConvertor getConvertor() {
        return dataType.getConvertor();
    }

    @Override
    public Required getRequired() {
        return dataType.getRequired();
    }

    @Override
    public DefaultValue getDefaultValue() {
        return dataType.getDefaultValue();
    }

    public boolean isSortable() {
        return dataType.isSortable();
    }

    public boolean isQueryable() {
        return true;
    }

    @Override
    public Map<String, String> getXAttributes() {
        return getXAttributesImpl().getXAttributes();
    }

    @Override
    public void putXAttribute(String name, String value, DFEnvironmentRW env) {
        getXAttributesImpl().putXAttribute(name, value, env);
    }

    /**
     * Sets whether a value is required and the values it may be changed to.
     */
    public void initType(Required required, Required[] validRequiredValues) {
        dataType.init(required, validRequiredValues, null);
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
     * @return the stored definition of the field as it is now
     */
    @Override
    public AbstractFieldInfo getXmlBean() {
        SharedObjectCapImpl shared = DIFUtilities.findCapability(this, SharedObjectCapImpl.class);
        String owner = findOwner();
        int sharing = shared == null ? 0 : shared.getSharing();
        Required req = getRequired();
        return new FieldInfo(getId(), getName(), getType(), req == null ? null : req.getFieldInfoConstant(),
                getDescription(), InfoUtils.mapToProps(getXAttributes()), owner, sharing, getColumnNamesForXml(),
                getTableIndexForXml(), null);
    }

    /**
     * @return the owner of a field a user made (a calculated field...), null for other fields
     */
    protected String findOwner() {
        SharedObjectCapImpl shared = DIFUtilities.findCapability(this, SharedObjectCapImpl.class);
        return shared == null ? null : shared.getOwner();
    }

    /**
     * @return the column names stored with the field, null for none
     */
    protected List<String> getColumnNamesForXml() {
        return null;
    }

    protected int getTableIndexForXml() {
        return 0;
    }

    /**
     * Collects the changes of a field into a new definition and stores it with an updateField
     * operation, after the operations the subclass added (e.g. on columns).
     */
    public abstract static class FUpdater extends DBItemAbstractImpl.AbstractUpdater {

        private final FieldAbstract field;
        private final List<OperationDefinition> ops = new ArrayList<>();
        private AbstractFieldInfo newFI;
        private String[] colOpIDs;

        protected FUpdater(FieldAbstract field) {
            super(field);
            this.field = field;
        }

        /**
         * Puts the changes into the new definition ({@link #setNewFI}) and the operations list.
         */
        protected abstract void handleChanges(DFEnvironmentRW env);

        protected void handleName() {
            if (updatedProps.contains(PROP_NAME) && !Objects.equals(field.getName(), newName)) {
                newFI = copy(newFI, "name", newName);
            }
        }

        protected void handleDescription() {
            if (updatedProps.contains(PROP_DESCRIPTION) && !Objects.equals(field.getDescription(), newDescription)) {
                newFI = copy(newFI, "description", newDescription);
            }
        }

        public AbstractFieldInfo getNewFI() {
            return newFI;
        }

        public void setNewFI(AbstractFieldInfo newFI) {
            this.newFI = newFI;
        }

        /**
         * @return the operations performed before the field update; subclasses add to it
         */
        public List<OperationDefinition> getOps() {
            return ops;
        }

        /**
         * @param colOpIDs the ids of the column operations the field update follows
         */
        public void setColOpIDs(String[] colOpIDs) {
            this.colOpIDs = colOpIDs;
        }

        @Override
        public void execute(DFEnvironmentRW env) {
            testLock(env);
            AbstractFieldInfo oldFI = field.getXmlBean();
            newFI = oldFI;
            handleChanges(env);
            if (updatedProps.contains(PROP_XATTRIBUTES)) {
                newFI = copy(newFI, "props", updatedXAttributes(newFI.getXAttributes()));
            }
            if (newFI != oldFI) {
                ops.add(OperationDefinitionFactory.updateField(field.getSchema().getId(), field.getEntity().getId(),
                        oldFI, newFI));
            }
            if (ops.isEmpty()) {
                return;
            }
            field.getSchemaImpl().applyOperations(ops, env);
            if (!Objects.equals(field.getName(), newFI.getName())) {
                field.handleUpdateName(newFI.getName());
            }
            if (!Objects.equals(field.getDescription(), newFI.getDescription())) {
                field.handleUpdateDescription(newFI.getDescription());
            }
            Map<String, String> attrs = InfoUtils.propsToMap(newFI.getXAttributes());
            if (!attrs.equals(field.getXAttributes())) {
                Map<String, String> old = new HashMap<>(field.getXAttributes());
                field.getXAttributesImpl().setXAttributes(attrs);
                field.firePropertyChange(PROP_XATTRIBUTES, old, attrs);
            }
        }

        /**
         * @return a copy of the definition with the protected field of AbstractFieldInfo changed
         */
        private static AbstractFieldInfo copy(AbstractFieldInfo fi, String property, Object value) {
            AbstractFieldInfo clone = (AbstractFieldInfo) fi.getClone();
            try {
                Field f = AbstractFieldInfo.class.getDeclaredField(property);
                f.setAccessible(true);
                f.set(clone, value);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
            return clone;
        }
    }
}

/*
 * A database-backed field whose extra behaviour over its base class is a pick-list capability kept
 * in step with the field's extended attributes. Instances come only from the static factories,
 * which run init after the base constructor has set id, name and description. init registers the
 * base state, adds a pick-list capability built from the current extended attributes, and listens
 * for "xAttributes" changes to swap in a fresh one. The data type comes from mapping the
 * implementation type string to a capability type, and the updater applies only name and
 * description changes.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.chemaxon.dif.db.api.field.FieldAbstract;
import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldPickListCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBSchemaUtilities;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public final class DBFieldStandard extends DBFieldAbstractImpl {

    /**
     * Private, so every instance passes through createInstance; the identity is set by the super
     * constructor before init attaches the entity, type, columns and capabilities.
     */
    private DBFieldStandard(DFEntity parent, String id, String name, String description, String type, String[] colNames, int tableIndex, List<PropInfo> xAttrs) {
        super(id, name, description);
        init(parent, type, colNames, tableIndex, xAttrs);
    }

    public static DBFieldStandard createInstance(DFEntity parent, String id, String name, String description, String implType, String[] colNames, int tableIndex, List<PropInfo> xAttrs) {
        DBFieldStandard inst = new DBFieldStandard(parent, id, name, description, implType, colNames, tableIndex, xAttrs);
        return inst;
    }

    public static DBFieldStandard createInstance(DFEntity parent, FieldInfo dto) {
        List<String> cols = dto.getDBColumnNames();
        // Copies the DTO's column list into an array of the same length; an empty list gives an
        // empty array.
        String[] colNames = cols.toArray(new String[cols.size()]);
        return createInstance(parent, dto.getId(), dto.getName(), dto.getDescription(), dto.getImplType(), colNames, dto.getTableIndex(), dto.getXAttributes());
    }

    @Override
    protected void init(DFEntity entity, String type, String[] colNames, int tableIndex, List<PropInfo> xAttrs) {
        super.init(entity, type, colNames, tableIndex, xAttrs);

        // The capability is built from the extended attributes as they are at this moment, which
        // is why the listener below must rebuild it when they change.
        addCapability(createPickListCapability());

        // rebuild the pick list capability whenever the extended attributes change
        addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Only the "xAttributes" property triggers a rebuild; name or description changes
                // leave the pick-list capability untouched.
                if ("xAttributes".equals(evt.getPropertyName())) {
                    updatePickListCapability();
                }
            }
        });
    }

    private DFFieldPickListCapability createPickListCapability() {
        PickListFieldBridge pickListFieldBridge = new PickListFieldBridge(this, getXAttributesImpl());
        return new DFFieldPickListCapability(this, pickListFieldBridge);
    }

    /**
     * Replaces the existing pick-list capability with one built on the current extended
     * attributes, so the bridge never sees stale attributes; when no capability is registered,
     * nothing is added.
     */
    private void updatePickListCapability() {
        DFFieldPickListCapability oldPickListCapability = (DFFieldPickListCapability) DIFUtilities.findCapability(this, DFFieldPickListCapability.class);
        if (oldPickListCapability == null) {
            // field does not support pick lists
            return;
        }
        DFFieldPickListCapability newPickListCapability = createPickListCapability();
        replaceCapability(oldPickListCapability, newPickListCapability);
    }

    public DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new FSUpdater();
    }

    protected DBFieldDataTypeAbstractImpl createFieldType(String type, DFEntity entity, String[] colNames, List<PropInfo> xAttrs) {
        // The stored type string is first mapped to a capability type, and DBSchemaUtilities
        // builds the matching data-type object from it, the columns and the attributes; the cast
        // assumes that object is column-based.
        String capabilityType = DBImplPrivateConstants.getCapabilityType(type);
        DBFieldDataTypeAbstractImpl dtImpl = (DBFieldDataTypeAbstractImpl) DBSchemaUtilities.createBasicFieldType(entity, capabilityType, colNames, xAttrs);
        return dtImpl;
    }
    
    private final class FSUpdater extends FieldAbstract.FUpdater {

        private FSUpdater() {
            super(DBFieldStandard.this);
        }

        /**
         * Only name and description are applied here; this updater handles no other property
         * changes.
         */
        protected void handleChanges(DFEnvironmentRW env) {
            handleName();
            handleDescription();
        }
    }
}

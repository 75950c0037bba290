/*
 * Base of the new-field types that put a field on columns that already exist instead of adding
 * columns. It keeps the generic column types the field accepts, takes its display name from the
 * field type, and adds the database-field capability to the inherited ones.
 */
package com.chemaxon.dif.db.api.field.newtype;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import java.util.List;
import org.openide.util.NbBundle;

/**
 * The new type of a field on existing columns of the first table of the entity.
 *
 * @param <T> the stored definition of the field
 */
public abstract class DBExistingFieldAbstractNT<T extends AbstractFieldInfo> extends FieldNT<DBExistingFieldNTO, T> {

    private final String[] columnTypes;

    protected DBExistingFieldAbstractNT(DBFieldsContainer container, String fieldType, String[] columnTypes) {
        super(container, fieldType);
        // The array is kept as given, not copied, and getColumnTypes returns that same array.
        this.columnTypes = columnTypes;
    }

    public String[] getColumnTypes() {
        return columnTypes;
    }

    public String getName() {
        return NbBundle.getMessage(DBExistingFieldAbstractNT.class, "NAME_existingColumn",
                DBImplPrivateConstants.getFieldTypeDisplayName(getType()));
    }

    @Override
    public boolean isForAddingExistingItem() {
        // Overrides the false the base returns, marking this type as adding an item on existing
        // columns.
        return true;
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // The base returns a new list on each call, so adding to it here changes no other caller's
        // list.
        List<Class> list = super.getCapabilityTypes();
        list.add(DBFieldCapability.class);
        return list;
    }
}

package com.chemaxon.dif.db.api.field.newtype;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import org.openide.util.NbBundle;

/**
 * The new type of a field without a column, whose values are computed.
 *
 * @param <T> the stored definition of the field
 */
public abstract class VirtualAbstractFieldNT<T extends AbstractFieldInfo> extends FieldNT<SingleDFItemNTO, T> {

    protected VirtualAbstractFieldNT(DBFieldsContainer container, String type) {
        super(container, type);
    }

    /**
     * @return the name of the kind of the field, by the data type part of its type
     */
    public String getName() {
        // The key is "NAME_" plus the capability type, so every capability type needs such a key
        // in the bundle next to this class. NbBundle throws MissingResourceException for a missing
        // key.
        return NbBundle.getMessage(VirtualAbstractFieldNT.class, "NAME_" + DBImplPrivateConstants.getCapabilityType(getType()));
    }
}

package com.chemaxon.dif.db.api.list;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.item.DBSharedItemAbstractImpl;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.ListInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A saved list of values of one field of an entity (usually its id field). The stored values are
 * text; they are converted to values of the field only when first asked for.
 */
public class ListImpl extends DBSharedItemAbstractImpl<ListInfo> implements DFList {

    private final DFEntity entity;
    private final ListInfo info;
    /**
     * Null until the first conversion. It is volatile so that a list converted on one thread is
     * seen complete by others. Two threads may both convert, but both results come from the same
     * info.
     */
    private volatile List<Object> ids;

    protected ListImpl(DFEntity entity, ListInfo info, String username) {
        // With a null username the list is never counted as the user's own.
        super(info.getSharing(), info.getOwner(), username != null && username.equals(info.getOwner()),
                info.getId(), info.getName(), info.getDescription());
        this.entity = entity;
        this.info = info;
    }

    /**
     * @return the list with its values converted at once
     */
    public static ListImpl create(DBEntityAbstractImpl entity, ListInfo info, String username) {
        ListImpl list = new ListImpl(entity, info, username);
        // Converting here makes a failing convertor throw at creation instead of on a later read.
        list.getIds();
        return list;
    }

    /**
     * @return the list whose values are converted when first asked for
     */
    public static ListImpl createLazy(DFEntity entity, ListInfo info, String username) {
        return new ListImpl(entity, info, username);
    }

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    /**
     * @return the field the values belong to: the parent of the stored list, else the id field
     */
    private DFField getField() {
        // A parent id that matches no field falls back to the id field, the same as no parent id.
        DFField f = info.getParentItemId() == null ? null : entity.getFields().findItemById(info.getParentItemId());
        return f != null ? f : entity.getIdField();
    }

    /**
     * @return the values converted by the convertor of the field
     */
    public List<Object> getIds() {
        // The volatile field is read once, so the null check and the return use the same list.
        List<Object> result = ids;
        if (result == null) {
            // Null stored values are treated as an empty list.
            List<String> values = info.getValues() == null ? Collections.<String>emptyList() : info.getValues();
            DFField field = getField();
            List<Object> converted = new ArrayList<>(values.size());
            for (String v : values) {
                // Without a convertor the stored text is kept as it is.
                converted.add(field.getConvertor() == null ? v : field.getConvertor().convert(v, null));
            }
            // Unmodifiable, so callers cannot change the cached list that every later call
            // returns.
            result = Collections.unmodifiableList(converted);
            ids = result;
        }
        return result;
    }

    @Override
    protected DFSchema getSchema() {
        return entity.getSchema();
    }

    @Override
    protected DFItem getParentItem() {
        return getField();
    }

    @Override
    public DBNameUtils.Validator getNameValidator() {
        if (entity instanceof DBEntityAbstractImpl) {
            // Only an entity of this implementation has a lists container to check the name
            // against. The list's own name is passed along with it.
            return new DBNameUtils.DefaultValidator(DBNameUtils.VType.LIST, ((DBEntityAbstractImpl) entity).getLists(), getName());
        }
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.LIST);
    }

    @Override
    public ListInfo getXmlBean() {
        ListInfo.Builder b = info.updateBuilder();
        fillBuilder(b);
        return b.build();
    }

    @Override
    protected LUpdater createUpdater() {
        return new LUpdater();
    }

    final class LUpdater extends DBSharedItemAbstractImpl<ListInfo>.CustomItemUpdater {

        LUpdater() {
            super(ListImpl.this);
        }

        @Override
        protected ListInfo updateInfo(ListInfo dto) {
            // An update changes nothing in the info itself; only the operation below is needed.
            return dto;
        }

        @Override
        protected OperationDefinition getOperation(ListInfo oldInfo, ListInfo newInfo) {
            return OperationDefinitionFactory.updateList(getSchema().getId(), entity.getId(), oldInfo, newInfo);
        }
    }
}

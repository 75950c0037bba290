/*
 * Builds the list of field kinds that can be added to an entity's fields container. A fixed table
 * of configurations drives most entries: each row yields a new-column kind when the entity is
 * writable and an existing-column kind when flagged. A dynamic URL kind, one calculated kind per
 * return type and an extension kind follow. Entities with the JChem capability also get
 * chemical-terms kinds from the same table. The list is rebuilt on every call, and its order
 * follows the table order.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.spi.field.FieldNewTypeProvider;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.CalculatedReturnType;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.field.extension.ExtensionFieldNT;
import com.im.ijc.df.impl.db.field.CalculatedFieldNT;
import com.im.ijc.df.impl.db.field.DBExistingCTFieldNT;
import com.im.ijc.df.impl.db.field.DBExistingFieldNT;
import com.im.ijc.df.impl.db.field.DBNewCTFieldNT;
import com.im.ijc.df.impl.db.field.DBNewFieldBinaryNT;
import com.im.ijc.df.impl.db.field.DBNewFieldURLNT;
import com.im.ijc.df.impl.db.field.DBNewStdFieldNT;
import com.im.ijc.df.impl.db.field.NewFieldURLDynamicNT;

import java.util.ArrayList;
import java.util.List;

public final class DBFieldsNewTypesProvider implements FieldNewTypeProvider {

    public DBFieldsNewTypesProvider() {
    }

    @Override
    public List<DFNewType<DFField>> getNewTypes(final DBFieldsContainer fieldsContainer) {
        final DBEntityAbstractImpl entityImpl = fieldsContainer.getEntityImpl();
        final List<DFNewType<DFField>> list = new ArrayList<DFNewType<DFField>>();
        collectNT(fieldsContainer, entityImpl, list);
        return list;
    }

    private void collectNT(final DBFieldsContainer fieldsContainer,
            final DBEntityAbstractImpl entityImpl,
            final List<DFNewType<DFField>> list) {


        for (final NewTypeConfig ntc : CONFIGS) {
            // Read-only entities get no new-column kinds. URL and binary rows use their own
            // new-type classes, and other rows use the generic standard one, each with the row's
            // column type, length and scale.
            if (!entityImpl.isReadOnly()) {
                if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBURLImpl".equals(ntc.stdFieldType)) {
                    list.add(DBNewFieldURLNT.create(fieldsContainer, ntc.stdFieldType, new String[]{ntc.columnType}, ntc.length, ntc.scale));
                } else if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBinaryImpl".equals(ntc.stdFieldType)) {
                    list.add(DBNewFieldBinaryNT.create(fieldsContainer, ntc.stdFieldType, new String[]{ntc.columnType}, ntc.length, ntc.scale));
                } else {
                    list.add(DBNewStdFieldNT.create(fieldsContainer, ntc.stdFieldType, new String[]{ntc.columnType}, ntc.length, ntc.scale));
                }
            }
            // This does not depend on read-only status, so existing columns can still be exposed
            // on a read-only entity.
            if (ntc.isStandardImplForExistingColumn) {
                list.add(DBExistingFieldNT.create(fieldsContainer, ntc.stdFieldType, new String[]{ntc.columnType}));
            }
        }

        // The dynamic URL kind is added for every entity, read-only or not.
        list.add(new NewFieldURLDynamicNT(fieldsContainer));


        // One calculated field kind is added per enum constant, in declaration order.
        for (final CalculatedReturnType retType : CalculatedReturnType.values()) {
            list.add(new CalculatedFieldNT(fieldsContainer, retType));
        }
        list.add(new ExtensionFieldNT(fieldsContainer));


        // Chemical-terms kinds are offered only when the entity has the JChem capability; without
        // it, the list ends with the extension kind.
        final JChemEntityCapability jchemEntityCap = DIFUtilities.findCapability(entityImpl, JChemEntityCapability.class);
        if (jchemEntityCap != null) {
            for (final NewTypeConfig ntc : CONFIGS) {
                // Rows with a null chemical-terms type (date, URL, binary and text array) are
                // skipped here.
                if (ntc.ctFieldType != null) {
                    list.add(DBExistingCTFieldNT.create(fieldsContainer, ntc.ctFieldType, new String[]{ntc.columnType}));
                }
            }
            // A new chemical terms column is offered only when the entity is not read-only and the
            // first table is a real table, not another table kind.
            if (!entityImpl.isReadOnly() && entityImpl.getFirstTableInfo().getType() == DBTableInfo.Type.TABLE) {
                list.add(DBNewCTFieldNT.create(fieldsContainer, jchemEntityCap.getJchemTableType()));
            }
        }
    }

    /**
     * One row of CONFIGS: the standard field type, whether that type also serves existing columns,
     * the matching chemical-terms type or null, and the column type, length and scale used for new
     * columns.
     */
    private static class NewTypeConfig {

        private final String stdFieldType;
        private final boolean isStandardImplForExistingColumn;
        private final String ctFieldType;
        private final String columnType;
        /**
         * Length and scale are Integer so that null can mean none, as in the date row.
         */
        private final Integer length;
        private final Integer scale;

        NewTypeConfig(final String stdFieldType, final boolean isForExistColumn, final String ctFieldType, final String columnType, final Integer length, final Integer scale) {
            this.stdFieldType = stdFieldType;
            this.isStandardImplForExistingColumn = isForExistColumn;
            this.ctFieldType = ctFieldType;
            this.columnType = columnType;
            this.length = length;
            this.scale = scale;
        }
    }
    /**
     * collectNT visits each row twice: once for standard kinds and, for JChem entities, again for
     * chemical-terms kinds. Text and text array share the TEXT column type but differ in length,
     * 1000 versus 4000. Binary uses Integer.MAX_VALUE as its length.
     */
    private static final NewTypeConfig[] CONFIGS = {
        new NewTypeConfig("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl", true, "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBIntegerImpl", GenericColumnType.INTEGER.getId(), 15, 0),
        new NewTypeConfig("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl", true, "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBTextImpl", GenericColumnType.TEXT.getId(), 1000, null),
        new NewTypeConfig("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBFloatField", true, "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBFloatField", GenericColumnType.FLOAT.getId(), 32, 6),
        new NewTypeConfig("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBooleanImpl", true, "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBBooleanImpl", GenericColumnType.BOOLEAN.getId(), 1, 0),
        new NewTypeConfig("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDateImpl", true, null, GenericColumnType.DATE.getId(), null, null),
        new NewTypeConfig("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBURLImpl", true, null, GenericColumnType.URL.getId(), 1000, null),
        new NewTypeConfig("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBBinaryImpl", true, null, GenericColumnType.BINARY.getId(), Integer.MAX_VALUE, null),
        new NewTypeConfig("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextArrayImpl", true, null, GenericColumnType.TEXT.getId(), 4000, null),
    };
}

package com.im.df.impl.db.entity;

import com.chemaxon.dif.db.api.field.DBFieldAbstractImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.JChemBaseEntityCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.impl.db.dao.DifDaoUtils;
import com.im.ijcs.api.ddl.JChemCols;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.List;

/**
 * Abstract entity implementation intended for JChemBase tables.
 */
public abstract class DBEntityAbstractJChemBaseImpl
        extends DBEntityAbstractJChemImpl
        implements JChemBaseEntityCapability {

    protected DBEntityAbstractJChemBaseImpl(
            final DBSchemaImpl schema,
            final EntityInfo eDto,
            final TableSetInfo defaultTableSet,
            final DFEnvironmentRW env) {
        super(schema, eDto, defaultTableSet, env);
    }

    /**
     * Signals that the field was registered.
     *
     * @param fld field.
     * @param env environment.
     */
    @Override
    protected final void fieldRegistered(final DFField fld, final DFEnvironmentRW env) {
        super.fieldRegistered(fld, env);
        // Sort columns can only be set on DBFieldAbstractImpl fields; other fields are registered
        // unchanged.
        if (fld instanceof DBFieldAbstractImpl) {
            // setup for CD_FORMULA: if have sorting column of compatible type, use it for sorting.
            // Fill-up sorting-related datamember
            final List<? extends DBFieldCapability.DBColumn> cols = DifDaoUtils.columnsForField(fld);
            // Only the field's first column is matched against CD_FORMULA. A field with no columns
            // is skipped, so its sorting stays unchanged.
            if (cols.size() > 0 && JChemCols.CD_FORMULA.match(cols.get(0).getColumnName())) {
                final DBColInfo ci = getJChemTableSetInfo().getJChemTableInfo().getColumn(JChemCols.CD_SORTABLE_FORMULA.name());
                // Tables without a CD_SORTABLE_FORMULA column leave the formula field with its
                // default sorting.
                if (ci != null) { // need to set up sortable formula
                    // The same one-element array is passed for both of the first two sort-column
                    // arguments, so both use the sortable formula column.
                    final String[] sortNames = {ci.getColumnName()};
                    final DBFieldAbstractImpl impl = (DBFieldAbstractImpl) fld;
                    impl.setSortColumns(sortNames, sortNames, null, null);
                }
            }
        }
    }
}

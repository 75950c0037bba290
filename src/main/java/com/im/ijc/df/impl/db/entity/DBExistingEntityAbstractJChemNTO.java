/*
 * Holds the options for promoting an existing JChem table: two user flags that fire property
 * changes, and values derived from the table set info a subclass supplies through getJChemTSI. A
 * table name change lets the subclass refresh that info before status is rechecked. The status
 * check then fails when no JChem property table is known. While no table set info exists, the
 * derived getters fall back to false, null or 0.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.newtype.DBExistingEntityNTO;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.impl.db.DBSchemaJChemImpl;
import com.im.ijcs.api.ddl.JChemCols;

import org.openide.util.NbBundle;

public abstract class DBExistingEntityAbstractJChemNTO extends DBExistingEntityNTO
        implements DFNewTypeWellKnownOptions.ExistingJChemEntity {

    private final DBSchemaJChemImpl jChemSchema;
    private boolean emptyStructuresAllowed;
    private boolean duplicateFiltering;

    protected DBExistingEntityAbstractJChemNTO(DBEntitiesContainer container, String defaultName, String type) {
        super(container, defaultName, type);
        // The container's schema must be a DBSchemaJChemImpl, otherwise this cast throws
        // ClassCastException; the assert only runs when assertions are enabled.
        this.jChemSchema = (DBSchemaJChemImpl) container.getSchemaImpl();
        assert (null != this.jChemSchema);
    }

    public abstract String getStructureColumnName();

    /**
     * This method is called whenever the table name is changed.
     * @param tableName a table name
     */
    abstract protected void tableNameUpdated(SchemaQualifiedName tableName);

    /**
     * May return null, for instance before a table is chosen or when the table is not of the
     * subclass's kind; the getters below handle that case.
     */
    abstract protected AbstractJChemTableSetInfo getJChemTSI();

    public final boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    public final boolean isTautomerDuplicateChecking() {
        final AbstractJChemTableSetInfo tsi = this.getJChemTSI();
        return null == tsi ? false : tsi.isTautomerDuplicateChecking();
    }

    public final boolean isAbsoluteStereo() {
        final AbstractJChemTableSetInfo tsi = this.getJChemTSI();
        return null == tsi ? false : tsi.isAbsoluteStereo();
    }

    public final void setDuplicateFiltering(boolean duplicateFiltering) {
        boolean oldDuplicateFiltering = this.duplicateFiltering;
        this.duplicateFiltering = duplicateFiltering;
        this.firePropertyChange("duplicateFiltering", oldDuplicateFiltering, duplicateFiltering);
    }

    public final boolean isEmptyStructuresAllowed() {
        return emptyStructuresAllowed;
    }

    public final void setEmptyStructuresAllowed(boolean emptyStructuresAllowed) {
        boolean oldEmptyStructuresAllowed = this.emptyStructuresAllowed;
        this.emptyStructuresAllowed = emptyStructuresAllowed;
        this.firePropertyChange("emptyStructuresAllowed", oldEmptyStructuresAllowed, emptyStructuresAllowed);
    }

    /**
     * The subclass must refresh its table set info before updateStatus, because checkTableName
     * reads the property table from it; the reverse order would validate against the previous
     * table.
     */
    @Override
    public final void setTableName(SchemaQualifiedName tableName) {
        super.setTableName(tableName);
        this.tableNameUpdated(tableName);
        this.updateStatus();
    }

    public final SchemaQualifiedName getJChemPropertyTable() {
        final AbstractJChemTableSetInfo tsi = this.getJChemTSI();
        return null == tsi ? null : tsi.getPropertyTable();
    }

    public final int getJChemTableType() {
        final AbstractJChemTableSetInfo tsi = this.getJChemTSI();
        return null == tsi ? 0 : tsi.getTableType();
    }

    /**
     * Marks the options invalid with a bundle message when no property table is known, e.g. when
     * the chosen table has no matching JChem table set info.
     */
    private boolean checkTableName() {
        final SchemaQualifiedName propTable = getJChemPropertyTable();
        if (propTable == null) {
            this.setErrorMessage(NbBundle.getMessage(DBExistingEntityJChemBaseNTO.class, "MSG_JChemEntityNeedsProperties"));
            this.setValid(false);
            return false;
        }
        return true;
    }

    /**
     * Runs the base checks first and adds the property-table check only if they pass, so an
     * earlier error message is not overwritten.
     */
    @Override
    protected final void updateStatus() {
        // nothing to check until the available tables are known
        if (availableTables == null) {
            return;
        }

        super.updateStatus();

        if (!this.isValid()) {
            return;
        }

        checkTableName();
    }

    @Override
    protected final DBSchemaJChemImpl getJChemSchema() {
        return jChemSchema;
    }

    /**
     * For the two JChem Base entity types only a column matching CD_ID is acceptable as the ID;
     * every other entity type uses the base rule.
     */
    @Override
    protected final boolean isAcceptableID(String entity, DBColInfo column) {
        if ("IJC_Default_Implementation_v1_DBEntityJChemBase".equals(entity)
                || "IJC_Default_Implementation_v1_DBEntityJChemCartJChemBase".equals(entity)) {
            return JChemCols.CD_ID.match(column.getColumnName());
        } else {
            return super.isAcceptableID(entity, column);
        }
    }
}

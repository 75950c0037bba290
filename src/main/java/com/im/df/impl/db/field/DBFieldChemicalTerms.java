/*
 * Maintains a field whose single database column holds a chemical terms expression defined on the
 * entity's JChem table set. The formula is read from the table set info by column name. It is
 * changed only by queuing operation definitions through an FCTUpdater, which adds an update
 * operation when the new formula differs from the current one. Factory overloads that take a
 * DFEnvironmentRW check the DDL lock on the parent before constructing. Column info changes fire a
 * "formula" property event and refresh the entity's data, and removeField appends its drop and
 * delete operations to the caller's list instead of running them.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.chemaxon.dif.db.api.field.FieldAbstract;
import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.google.common.base.Objects;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.impl.db.DBEntityDataProviderImpl;
import com.im.df.impl.db.DBSchemaUtilities;
import com.im.df.impl.db.entity.DBEntityAbstractJChemImpl;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBFieldChemicalTerms extends DBFieldAbstractImpl implements DFFieldChemicalTermsCapability {

    private static final Logger LOG = Logger.getLogger(DBFieldChemicalTerms.class.getName());

    /**
     * Used by the two descriptive factories; init gets null extra attributes here.
     */
    private DBFieldChemicalTerms(DFEntity parent,
            String id,
            String name,
            String description,
            String type, String[] colNames,
            int tableIndex) {
        super(id, name, description);
        init(parent, type, colNames, tableIndex, null);

    }

    /**
     * Used when building from a FieldInfo dto: the description is left null and the dto's extra
     * attributes go on to init.
     */
    private DBFieldChemicalTerms(DFEntity parent,
            String id,
            String name,
            String type, String[] colNames,
            int tableIndex,
            List<PropInfo> xAttrs) {
        super(id, name, null);
        init(parent, type, colNames, tableIndex, xAttrs);
    }

    /**
     * Does no lock check at all, unlike the two overloads below, which assert a valid lock and
     * call DBLockingUtilities.testDDLLock on the parent first.
     */
    public static DBFieldChemicalTerms createInstance(DFEntity parent,
            String id,
            String name,
            String description,
            String type,
            String[] colNames,
            int tableIndex) {
        return new DBFieldChemicalTerms(parent, id, name, description, type, colNames, tableIndex);
    }

    public static DBFieldChemicalTerms createInstance(DFEntity parent,
            String id,
            String name,
            String description,
            String type,
            String[] colNames,
            int tableIndex,
            DFEnvironmentRW rw) {
        // These asserts run only with assertions enabled; the testDDLLock call below runs either
        // way.
        assert rw != null;
        assert rw.getLock().isValid();
        assert id != null;
        DBLockingUtilities.testDDLLock(parent, rw);
        DBFieldChemicalTerms inst = new DBFieldChemicalTerms(parent, id, name, description, type, colNames, tableIndex);
        return inst;
    }

    public static DBFieldChemicalTerms createInstance(DFEntity parent, FieldInfo dto, DFEnvironmentRW rw) {
        assert rw != null;
        assert rw.getLock().isValid();
        DBLockingUtilities.testDDLLock(parent, rw);
        List<String> cols = dto.getDBColumnNames();
        // init takes an array, so the dto's column name list is copied into one of matching size.
        String[] colNames = cols.toArray(new String[cols.size()]);
        DBFieldChemicalTerms inst = new DBFieldChemicalTerms(parent, dto.getId(), dto.getName(),
                dto.getImplType(), colNames, dto.getTableIndex(), dto.getXAttributes());
        return inst;
    }

    private static AbstractJChemTableSetInfo getJChemTableSetInfo(DBEntityAbstractImpl ety) {
        // The cast assumes a JChem table set; an entity with any other table set info type throws
        // ClassCastException here.
        return (AbstractJChemTableSetInfo) ety.getTableSetInfo();
    }

    private AbstractJChemTableSetInfo getJChemTableSetInfo() {
        return getJChemTableSetInfo(getEntityImpl());
    }

    @Override
    protected DBFieldDataTypeAbstractImpl createFieldType(String type, DFEntity entity, String[] colNames, List<PropInfo> xAttrs) {
        // The declared type is first mapped to a capability type, and the data type object is then
        // built by the shared schema utilities, not by a class in this file.
        String capabilityType = DBImplPrivateConstants.getCapabilityType(type);


        DBFieldDataTypeAbstractImpl dtImpl = (DBFieldDataTypeAbstractImpl) DBSchemaUtilities.createBasicFieldType(entity,
                capabilityType, colNames, xAttrs);
        return dtImpl;
    }

    @Override
    public String getFormula() {
        // Only the first column is consulted. A missing definition is logged and returned as an
        // empty string, so callers never receive null.
        String ct = getJChemTableSetInfo().getChemicalTermsDefinitionForColumn(getColumns().get(0).getColumnName());
        if (ct == null) {
            LOG.warning("No chemical terms expression for column");
            return "";
        }
        return ct;
    }

    @Override
    public void setFormula(String formula, DFEnvironmentRW env) {
        // Uses the same updater class that createUpdater returns, so a formula set this way goes
        // through the same handleChanges sequence.
        FCTUpdater updater = new FCTUpdater();
        updater.setNewFormula(formula);
        updater.execute(env);
    }

    @Override
    public void handleUpdateColInfo(int colIndex, DBColInfo old, DBColInfo nue) {
        // Only index 0 is accepted, matching the single column that getFormula and the updater
        // read.
        if (colIndex != 0) {
            throw new IllegalArgumentException("Chem terms columns only have a single column. Index was " + colIndex);
        }
        super.handleUpdateColInfo(colIndex, old, nue);
        handleUpdateCTFormula(old, nue);
    }

    private void handleUpdateCTFormula(DBColInfo old, DBColInfo nue) {
        // The formula is the "chemicalTermsFormula" property of the column info. Objects.equal
        // counts two nulls as equal, so no event fires in that case.
        String oldCT = old.getProperty("chemicalTermsFormula");
        String nueCT = nue.getProperty("chemicalTermsFormula");
        if (!Objects.equal(oldCT, nueCT)) {
            firePropertyChange("formula", oldCT, nueCT);
        }
        // The full data refresh runs even when the formula did not change, but only for a
        // DBEntityDataProviderImpl; other provider types are left alone.
        DFEntityDataProvider edp = getSchema().getDataProvider().getEntityDataProvider(getEntity());
        if (edp instanceof DBEntityDataProviderImpl) {
            ((DBEntityDataProviderImpl) edp).fireUpdateAll();
        }
    }

    @Override
    public DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new FCTUpdater();
    }

    @Override
    public void removeField(List<OperationDefinition> ops, boolean deleteDatabaseArtifacts) {

            // When database artifacts go too, the chem terms drop operation is added to ops ahead
            // of the field delete operation.
            if (deleteDatabaseArtifacts) {
                DBTableInfo ti = getEntityImpl().getTableInfos()[getTableIndex()];
                DBFieldChemicalTerms ctField = this;
                    String colName = ctField.getColumns().get(0).getColumnName();
                    // The column info is looked up by name in the table at this field's table
                    // index.
                    DBColInfo ci = ti.getColumn(colName);
                    LOG.log(Level.INFO, "Deleting chem terms definition for field {0}", colName);
                    DBEntityAbstractJChemImpl entity = (DBEntityAbstractJChemImpl) ctField.getEntity();
                    OperationDefinition ctOp = OperationDefinitionFactory.dropChemTermsColumn(entity.getJChemTableSetInfo(), ci);
                    ops.add(ctOp);
            }

            // The field delete operation is added in every case, built from the schema id, the
            // entity id and this field's xml bean cast to AbstractFieldInfo.
            OperationDefinition fieldOp = OperationDefinitionFactory.deleteField(getEntityImpl().getSchema().getId(),
                    getEntityImpl().getId(), (AbstractFieldInfo) getXmlBean());
            ops.add(fieldOp);
 
    }

    @Override
    public DBColInfo findDBColInfo(int i) {
        // Delegates unchanged; the updater calls it with index 0 to find the column whose
        // definition it updates.
        return super.findDBColInfo(i);
    }

    /**
     * Extends the generic field updater with a pending formula. setNewFormula records "formula" in
     * updatedProps, and that record is what lets handleCTExpression act.
     */
    private final class FCTUpdater extends FieldAbstract.FUpdater {

        private String newFormula;

        private FCTUpdater() {
            super(DBFieldChemicalTerms.this);
        }

        private String getNewFormula() {
            return newFormula;
        }

        private void setNewFormula(String newFormula) {
            this.newFormula = newFormula;
            updatedProps.add("formula");
        }

        private void handleCTExpression() {
            if (updatedProps.contains("formula")) {
                // Compares with the current formula, which is "" when none is defined. For
                // example, current "logP()" and new "logP()" queues nothing; any different string
                // queues updateChemicalTermsDefinition for column 0 of this field's table.
                String old = DBFieldChemicalTerms.this.getFormula();
                if (!Objects.equal(old, newFormula)) {
                    OperationDefinition ctOp = OperationDefinitionFactory.updateChemicalTermsDefinition(
                            (AbstractJChemTableSetInfo) DBFieldChemicalTerms.this.getEntityImpl().getTableSetInfo(),
                            DBFieldChemicalTerms.this.getTableIndex(),
                            DBFieldChemicalTerms.this.findDBColInfo(0),
                            getNewFormula());
                    getOps().add(ctOp);
                    // After queuing, the new field info is replaced by a copy, and the chem terms
                    // operation's id becomes the only column operation id.
                    setNewFI(new FieldInfo((FieldInfo) getNewFI()));
                    setColOpIDs(new String[]{ctOp.getID()});
                }
            }
        }

        @Override
        protected void handleChanges(DFEnvironmentRW env) {
            // Runs in order: name, then description, then the formula.
            handleName();
            handleDescription();
            handleCTExpression();
        }
    }
}

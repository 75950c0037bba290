/*
 * Options for promoting existing chemical-terms columns; a column qualifies when the entity's
 * JChem table set defines a chemical term for its name. getTableInfo does the main work once and
 * caches it. It reads the entity's JChem table and records which columns existing fields already
 * use and which carry a chemical term, filling the terms map. It also builds a name validator that
 * requires existing columns. supportsColumn scores a single candidate column through NTUtils.
 */
package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.field.newtype.DBExistingFieldNTO;
import com.chemaxon.dif.db.api.field.newtype.NTUtils;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.util.CaseInsensitiveMap;
import com.im.commons.util.CaseInsensitiveSet;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.entity.DBEntityAbstractJChemImpl;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DFItem Native Type Options for existing chemical terms columns.
 */
public class DBExistingCTFieldNTO extends DBExistingFieldNTO {

    private static final Logger LOG = Logger.getLogger(DBExistingCTFieldNTO.class.getName());
    private DBTableInfo tableInfo;
    /**
     * Maps column names, ignoring case, to their chemical-term definitions; it stays null until
     * getTableInfo first runs.
     */
    private Map<String, String> chemicalTerms;

    public static DBExistingCTFieldNTO create(DBFieldsContainer fieldsContainer, String defaultName, String type, String[] columnTypes) {
        DBExistingCTFieldNTO nto = new DBExistingCTFieldNTO(fieldsContainer, defaultName, type, columnTypes);
        nto.init();
        return nto;
    }

    private DBExistingCTFieldNTO(DBFieldsContainer fieldsContainer, String defaultName, String type, String[] columnTypes) {
        super(fieldsContainer, defaultName, type, columnTypes);
    }

    public boolean acceptsColumn(DBColInfo ci) {
        return getChemicalTerm(ci) != null;
    }

    /**
     * Returns 0 unless exactly one column is given and it has a chemical term; otherwise it
     * returns the priority from NTUtils, which is also logged at INFO.
     */
    public float supportsColumn(DBColInfo[] cols) {
        float score = 0;
        if (cols.length == 1) {
            DBColInfo ci = cols[0];
            if (getChemicalTerm(ci) != null) {
                String nti = getNTType();
                score = NTUtils.getPriorityForColumn(this, ci);
                LOG.log(Level.INFO, "Score for column {0} to support native type {1} is {2}", new Object[]{ci.getColumnDefinition(), nti, score});
            }
        }
        return score;
    }

    /**
     * Returns null when the entity's table set is not a JChem table set or defines no term for
     * this column name.
     */
    private String getChemicalTerm(DBColInfo ci) {
        TableSetInfo tableSetInfo = entity.getTableSetInfo();
        if ((Object) tableSetInfo instanceof AbstractJChemTableSetInfo) {
            AbstractJChemTableSetInfo jChemTableSetInfo = (AbstractJChemTableSetInfo) (Object) tableSetInfo;
            Map definitions = jChemTableSetInfo.getChemicalTermsDefinitions();
            return (String) definitions.get(ci.getColumnName());
        }
        return null;
    }

    public Map<String, String> getChemicalTerms() {
        return chemicalTerms;
    }

    @Override
    public DBTableInfo getTableInfo() {
        // Cached after the first call, so the claimed columns, compatible columns and terms map
        // reflect the fields and table as they were at that moment.
        if (this.tableInfo != null) {
            return this.tableInfo;
        }

        Set claimedColumns = new CaseInsensitiveSet();
        Set<String> compatibleColumns = new CaseInsensitiveSet();
        DBNameUtils.DefaultValidator v = null;
        DBTableInfo tableInfo;
        chemicalTerms = new CaseInsensitiveMap();
        DBEntityAbstractJChemImpl jchemEntityImpl = (DBEntityAbstractJChemImpl) this.entity;
        // Only the entity's JChem table is examined, picked by its index in the table set.
        tableInfo = jchemEntityImpl.getTableInfos()[jchemEntityImpl.getJChemTableSetInfo().getJChemTableIndex()];

        // Every column used by any field that exposes DBFieldCapability counts as claimed.
        for (DFField fld : this.entity.getFields().getItems()) {
            DBFieldCapability dbfld = (DBFieldCapability) DIFUtilities.findCapability(fld, DBFieldCapability.class);
            if (dbfld != null) {
                List<DBFieldCapability.DBColumn> fldCols = dbfld.getColumns();
                for (DBFieldCapability.DBColumn dbc : fldCols) {
                    claimedColumns.add(dbc.getColumnName());
                }
            }
        }

        // Columns without a chemical term are skipped; the others become compatible and have their
        // term stored.
        for (DBColInfo col : tableInfo.getColumns()) {
            String colName = col.getColumnName();
            if (!acceptsColumn(col)) {
                continue;
            }
            compatibleColumns.add(colName);
            chemicalTerms.put(colName, getChemicalTerm(col));
        }

        v = new DBNameUtils.DefaultValidator(DBNameUtils.VType.COLUMN, DBNameUtils.getColumnNamesFor(tableInfo, null), Integer.MAX_VALUE);
        v.setMustExist(true);

        this.claimedColumns = Collections.unmodifiableSet(claimedColumns);
        // Example: compatible {A, B} and claimed {a, X} leave unclaimed {B}, because these sets
        // ignore case, so noColumnsLeft is false. It is true only when every compatible column is
        // claimed, which includes the case where no column is compatible.
        Collection unclaimed = new CaseInsensitiveSet(compatibleColumns);
        unclaimed.removeAll(claimedColumns);
        noColumnsLeft = unclaimed.isEmpty();
        this.columnNameValidator = v;
        this.compatibleColumns = Collections.unmodifiableSet(compatibleColumns);
        this.tableInfo = tableInfo;

        return tableInfo;
    }
}

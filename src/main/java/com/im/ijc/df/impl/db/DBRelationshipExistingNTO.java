/*
 * Holds the options for creating a relationship from an existing foreign key and keeps the chosen
 * foreign key, join table and fields consistent with one another. It works in one of two modes,
 * chosen by fkNameSet. When an FK name is given, recalculateFK resolves the FK, the join-table
 * right key, both entities, both fields and the relationship type. When source and destination
 * fields are picked instead, recalculateFields derives the entities and searches the schema for an
 * FK joining them. The FK-name, join-table, right-key and field setters recompute this derived
 * state, fire property changes and call updateStatus, which sets the error message and valid flag.
 */
package com.im.ijc.df.impl.db;

import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.api.relationship.DBRelationshipsContainer;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.chemaxon.dif.db.util.DifDBUtils;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.util.CaseInsensitiveList;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBRelationshipCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DifDaoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openide.util.NbBundle;

/**
 * New Type Options object for creating a Relationship from one or more 
 * ForeignKeys and binding it to DFFields
 */
public final class DBRelationshipExistingNTO extends SingleDFItemNTO implements DFNewTypeWellKnownOptions.ExistingRelationship {

    /**
     * FK chosen directly by name; together with fkNameSet it puts the object in FK mode.
     */
    private SchemaQualifiedName fkName;
    private DBRelationshipsContainer relContainer;
    private DFField sourceField;
    private DFEntity sourceEntity;
    private DFField destField;
    private DFEntity destEntity;
    /**
     * Resolved from fkName by recalculateFK; null when fkName is null or names no FK in the
     * schema.
     */
    private DBForeignKeyInfo fkInfo;
    /**
     * Derived by recalculateFK: MANY_TO_MANY with a join table, ONE_TO_ONE when the destination
     * field covers a unique constraint, otherwise MANY_TO_ONE; it stays null when either field is
     * missing.
     */
    private DFRelationship.Type relType;
    private SchemaQualifiedName joinTableName;
    private SchemaQualifiedName rightFKName;
    // transient and derived property fields
    private DBTableInfo joinTable;
    /**
     * The join table's imported FKs minus the left one (fkInfo in FK mode, impliedFK in field
     * mode); the right key must come from this list.
     */
    private List<DBForeignKeyInfo> candidateRightKeys;
    // true if user directly specified the FK name
    private boolean fkNameSet;
    // candidate FK
    private DBForeignKeyInfo	impliedFK;
    private DBForeignKeyInfo	impliedRightFK;	// used if a join table

    /**
     * The parent container is cast to DBRelationshipsContainer, so any other container type fails
     * here, and getSchema reads the schema through it on every call.
     */
    public DBRelationshipExistingNTO(DFContainer parentContainer) {
        super(parentContainer, DBNameUtils.VType.RELATIONSHIP, 
                NbBundle.getMessage(DBRelationshipExistingNTO.class, "NAME_Relationship"));
        relContainer = (DBRelationshipsContainer) parentContainer;
    }

    public SchemaQualifiedName getFkName() {
        return fkName;
    }

    public void setFkName(SchemaQualifiedName fkName) {
        SchemaQualifiedName old = this.fkName;
        this.fkName = fkName;
        // The early return applies only when already in FK mode and the name is unchanged; the
        // same name set while in field mode still switches modes and recalculates. Setting null
        // clears fkNameSet, and recalculateFK then nulls fkInfo and every derived field.
        if (isFkNameSet() && (old == fkName || (old != null && fkName != null && old.equals(fkName)))) {
            // value not changed.
            return;
        }
        this.fkNameSet = fkName != null;
        recalculateFK();
        firePropertyChange("fkName", old, fkName);
        updateStatus();
    }

    public SchemaQualifiedName getJoinTableName() {
        return joinTableName;
    }
    
    /**
     * Requires impliedFK to be non-null; the name is rebuilt from its FK schema and FK name.
     */
    public SchemaQualifiedName	getImpliedFKName() {
	return new SchemaQualifiedName(impliedFK.getFkSchemaName(), impliedFK.getFkName());
    }
    
    /**
     * Called by the join-table and right-key setters, so a join-table change re-runs whichever
     * mode is active.
     */
    private void recalculate() {
	// when FK name is set, do not recalculate fields even
	// if join table changes, since user has already selected
	// constraints for the relationship so there will be NO
	// constraint when FROM side is selected.
	if (isFkNameSet()) {
	    recalculateFK();
        } else {
	    recalculateFields();
        }
    }

    public void setJoinTableName(SchemaQualifiedName joinTableName) {
        SchemaQualifiedName old = this.joinTableName;
        this.joinTableName = joinTableName;
        // Only a real change, by reference or by equals, triggers recalculation and a new status.
        if (old != joinTableName && (old == null || joinTableName == null || !old.equals(joinTableName))) {
            recalculate();
            firePropertyChange("fkName", old, joinTableName);
            updateStatus();
        }
    }

    public boolean isFkNameSet() {
        return fkNameSet;
    }

    public DBForeignKeyInfo	getImpliedFK() {
	return impliedFK;
    }

    public DBForeignKeyInfo getImpliedRightFK() {
	return impliedRightFK;
    }

    
    public SchemaQualifiedName getRightFkName() {
        return rightFKName;
    }

    public void setRightFkName(SchemaQualifiedName sqn) {
        // There is no change check here, so every call recalculates and revalidates.
        this.rightFKName = sqn;
        recalculate();
        updateStatus();
    }

    /**
     * Resolves source entity. FK name can be modified, so the entity can change.
     * @return the source entity, or null if it cannot be resolved
     */
    protected DFEntity resolveSourceEntity() {
	if (!isFkNameSet()) {
	    return sourceField == null ? null : sourceField.getEntity();
	} else {
	    String schema;
	    String table;

	    // With a join table and a resolved right key, the source table is the one the right key
	    // references; otherwise it is the table that owns fkInfo.
	    if (joinTableName != null && impliedRightFK != null) {
		// FROM side is the table referenced from the right fk
		schema = fkInfo.getPkSchemaName();
		table = impliedRightFK.getPkTableName();
	    } else {
                schema = fkInfo.getFkSchemaName();
		table = fkInfo.getFkTableName();
	    }
	    return DifDBUtils.entityForTable(getSchema(), schema, 
		    table,
                    true); 
	}
    }

    /**
     * Finds the destination entity. If fkName is set, uses the table referenced
     * by the FK.
     * @return the destination entity, to which the association will belong.
     */
    protected DFEntity resolveDestEntity() {
	// In field mode the entity simply follows the field, so a null field gives a null entity.
	if (!isFkNameSet()) {
	    return destField == null ? null : destField.getEntity();
	} else {
	    return DifDBUtils.entityForTable(getSchema(),
		fkInfo.getPkSchemaName(), fkInfo.getPkTableName(),
                true
	    );
	}
    }

    /**
     * FK mode returns fkInfo; field mode without a join table searches the schema; with a join
     * table it keeps the impliedFK that resolveJoin already chose.
     */
    private DBForeignKeyInfo findImpliedFK() {
	if (isFkNameSet())
	    return fkInfo;
	if (joinTableName == null)
	    return findImpliedFKSimple();
	else 
	    return impliedFK;
    }


    /* FK reference the destField */
    private DBForeignKeyInfo	findImpliedFKJoin() {
	// Returns the join table's imported FK whose referenced columns equal destField's columns and
	// whose referenced table is the first table info of destEntity. For example, if destField maps
	// to ID of S.ITEM, a join FK ITEM_ID referencing S.ITEM(ID) is returned.
	if (joinTable == null || destField == null)
	    return null;
	DBEntityCapability dbEnt = (DBEntityCapability)DIFUtilities.findCapability(destEntity, DBEntityCapability.class);
	DBTableInfo table = dbEnt.getTableInfos()[0];
	SchemaQualifiedName tableName = new SchemaQualifiedName(table);
	List<String>	findDestCols = new CaseInsensitiveList(Arrays.asList(DifDaoUtils.columnNamesForField(destField)));

	// look for the 'destField' in the fks of the joinTable, referencing the destField target table

	for (DBForeignKeyInfo fki : joinTable.getImportedFKInfo()) {
	    List<String> pkCols = new CaseInsensitiveList(Arrays.asList(fki.getPkColumnNames()));
	    if (pkCols.equals(findDestCols) && tableName.equals(new SchemaQualifiedName(fki.getPkSchemaName(), fki.getPkTableName()))) {
		return fki;
	    }
	}
	return null;
    }
    /**
     * First scans the source table's imported FKs for one whose own columns equal the source
     * field's columns and whose referenced table and columns equal the destination's. It then
     * repeats the scan from the destination side. For example, ORDERS.CUST_ID referencing
     * CUSTOMERS.ID is found by the first loop when the source field is CUST_ID, and by the second
     * loop when the fields are picked the other way round. The first match wins.
     */
    private DBForeignKeyInfo	findImpliedFKSimple() {
	if (sourceField == null || destField == null)
	    return null;
	DBEntityCapability dbEnt = (DBEntityCapability)DIFUtilities.findCapability(sourceEntity, DBEntityCapability.class);
	DBTableInfo srcTable = dbEnt.getTableInfos()[0];
	dbEnt = (DBEntityCapability)DIFUtilities.findCapability(destEntity, DBEntityCapability.class);
	DBTableInfo destTable = dbEnt.getTableInfos()[0];

	SchemaQualifiedName srcTableName = new SchemaQualifiedName(srcTable);
	SchemaQualifiedName	destTableName = new SchemaQualifiedName(destTable);

	List<String>	findSrcCols = new CaseInsensitiveList(Arrays.asList(DifDaoUtils.columnNamesForField(sourceField)));
	List<String>	findDestCols = new CaseInsensitiveList(Arrays.asList(DifDaoUtils.columnNamesForField(destField)));

	for (DBForeignKeyInfo fki : srcTable.getImportedFKInfo()) {
	    List<String> fkCols = new CaseInsensitiveList(Arrays.asList(fki.getFkColumnNames()));
	    if (fkCols.equals(findSrcCols)) {
		if (destTableName.equals(new SchemaQualifiedName(fki.getPkSchemaName(), fki.getPkTableName()))) {
		    List<String> pkCols = new CaseInsensitiveList(Arrays.asList(fki.getPkColumnNames()));
		    if (findDestCols.equals(pkCols))
			return fki;
		}
	    }
	}

	// try other direction
	for (DBForeignKeyInfo fki : destTable.getImportedFKInfo()) {
	    List<String> fkCols = new CaseInsensitiveList(Arrays.asList(fki.getFkColumnNames()));
	    if (fkCols.equals(findDestCols)) {
		if (srcTableName.equals(new SchemaQualifiedName(fki.getPkSchemaName(), fki.getPkTableName()))) {
		    List<String> pkCols = new CaseInsensitiveList(Arrays.asList(fki.getPkColumnNames()));
		    if (findSrcCols.equals(pkCols))
			return fki;
		}
	    }
	}
	return null;
    }
    
    /**
     * Null-safe equality: two nulls are equal, and a single null never is.
     */
    private boolean	compare(Object o1, Object o2) {
	if (o1 == o2)
	    return true;
	return (o1 != null && o2 != null && o1.equals(o2));
    }
    
    /**
     * Fires "impliedFK" only on a real change; recalculateFK assigns the field directly, so no
     * event is fired there.
     */
    private void setImpliedFK(DBForeignKeyInfo fk) {
	if (compare(fk, impliedFK))
	    return;
	
	DBForeignKeyInfo old = impliedFK;
	impliedFK = fk;
	firePropertyChange("impliedFK", old, fk);
    }

    private void setImpliedRightFK(DBForeignKeyInfo fk) {
	if (compare(fk, impliedRightFK))
	    return;
	
	DBForeignKeyInfo old = impliedRightFK;
	impliedRightFK = fk;
	firePropertyChange("impliedRighFK", old, fk);
    }    

    /**
     * Loads the join table from the schema; if it cannot be found, joinTable is null and
     * updateStatus later reports an invalid join table.
     */
    private void	resolveJoin() {
	if (joinTableName == null)
	    return;
	// detect whether the joinTable is valid
	joinTable = getSchema().getTableInfo(joinTableName);
	if (joinTable == null) {
	    return;
	}

	// check if user selected FK to follow
	if (isFkNameSet()) {
	    // FK is directly the join table ref
	    List<DBForeignKeyInfo> fks = new ArrayList<DBForeignKeyInfo>(joinTable.getImportedFKInfo());
	    fks.remove(fkInfo);
	    candidateRightKeys = fks;
	    if (rightFKName != null) {
		DBForeignKeyInfo fki = DIFUtilities.findForeignKey(getSchema(), rightFKName);
		if (candidateRightKeys.contains(fki)) {
		    setImpliedRightFK(fki);
		} else {
		    setImpliedRightFK(null);
		}
	    } else {
		if (candidateRightKeys.size() == 1) {
		    setImpliedRightFK(candidateRightKeys.get(0));
		} else {
		    setImpliedRightFK(null);
		}
	    }
	} else {
	    // We need to find suitable FK(form the join table) to follow
	    List<DBForeignKeyInfo> fks = joinTable.getImportedFKInfo();
	    // In field mode the left FK comes from the destination field, and the right key is taken
	    // by name or found by searching for a join FK that references the source field's table and
	    // columns.
	    setImpliedFK(findImpliedFKJoin());
	    candidateRightKeys = new ArrayList<DBForeignKeyInfo>(fks);
	    candidateRightKeys.remove(impliedFK);
	    if (rightFKName != null) {
		DBForeignKeyInfo fki = DIFUtilities.findForeignKey(getSchema(), rightFKName);
		// candidateRightKeys holds the current join table's FKs except the implied left one.
		if (candidateRightKeys.contains(fki)) {
		    setImpliedRightFK(fki);
		} else {
		    setImpliedRightFK(null);
		}
	    } else {
		if (sourceField != null) {
		    // try finding a FK of the join table referencing the 'sourceField' columns
		    DBTableInfo	sourceTable = DifDaoUtils.tableForField(sourceField);
		    SchemaQualifiedName sourceTableName = new SchemaQualifiedName(sourceTable);
		    List<String> findSourceCols = new CaseInsensitiveList(Arrays.asList(DifDaoUtils.columnNamesForField(sourceField)));
		    for (DBForeignKeyInfo fk : fks) {
			if (sourceTableName.equals(new SchemaQualifiedName(fk.getPkSchemaName(), fk.getPkTableName()))) {
			    List<String> pkCols = new CaseInsensitiveList(Arrays.asList(fk.getPkColumnNames()));
			    if (findSourceCols.equals(pkCols)) {
				setImpliedRightFK(fk);
				// The first join FK whose referenced table and columns match the source field is
				// taken, and the search stops.
				return;
			    }
			}
		    }
		}
	    }
	}
    }
    /**
     * Creates the fromField from available resources and selection. Will only be called 
     * after fkInfo is properly set. The source entity maybe null; behavior undefined.
     * @return the source field, or null if it cannot be resolved
     */
    private DFField resolveSourceField() {
	// Only the first column of the key is mapped to a field, so a multi-column key resolves
	// through its first column alone.
	assert isFkNameSet();

	// With a join table, the source column is the first referenced column of the right key;
	// otherwise it is the first column of fkInfo itself.
	if (joinTableName != null && impliedRightFK != null) {
	    // FROM side is the table referenced from the right fk
	    if (sourceEntity == null)
		return null;
	    return DIFUtilities.fieldForColumn(sourceEntity, 
		    impliedRightFK.getPkColumnNames()[0]);
	} else {
	    return DIFUtilities.fieldForColumn(sourceEntity, 
		    fkInfo.getFkColumnNames()[0]);
	}
    }

    /**
     * Recalculates fields without changing the FKName.
     */
    private void recalculateFields() {
	// The entities come from the fields picked by the user; then either the join FKs or the direct
	// FK are searched.
	sourceEntity = resolveSourceEntity();
	destEntity = resolveDestEntity();
	
	if (joinTableName != null)
	    resolveJoin();
	else
	    setImpliedFK(findImpliedFK());
    }

    /* @precondition: the schema is properly resolved and assigned */
    private void recalculateFK() {
	// Every derived value is cleared first, so a missing FK leaves no stale entities, fields or
	// type behind.
	fkInfo = fkName == null ? null : DIFUtilities.findForeignKey(getSchema(), fkName);

	// clear all existing derived properties
	sourceEntity = null;
	destEntity = null;
	sourceField = null;
	destField = null;
	relType = null;
	
	if (fkInfo == null)
	    return;
	
	// Must run before the entity and field resolution, because both read impliedRightFK when a
	// join table is set.
	resolveJoin();

	sourceEntity = resolveSourceEntity();
	destEntity = resolveDestEntity();
	if (sourceEntity != null) {
	    doSetSourceField(resolveSourceField());
	} else {
	    doSetSourceField(null);
	}
	if (destEntity != null) {
	    // The destination field is the one mapped to the first referenced column of fkInfo.
	    doSetDestField(
		    DIFUtilities.fieldForColumn(destEntity, 
			fkInfo.getPkColumnNames()[0]));
	} else {
	    doSetDestField(null);
	}

	DBForeignKeyInfo fki = findImpliedFK();
	// Assigned directly, bypassing setImpliedFK, so listeners receive no "impliedFK" event here.
	this.impliedFK = fki;
	
	if (joinTableName != null) {
	    relType = DFRelationship.Type.MANY_TO_MANY;
	} else if (sourceField != null && destField != null) {
	    if (isUniqueConstraint(destField)) {
		relType = DFRelationship.Type.ONE_TO_ONE;
	    } else {
		relType = DFRelationship.Type.MANY_TO_ONE;
	    }
	}
    }

    /**
     * Returns true if every column of some unique constraint is among the field's columns. For
     * example, with field columns {A, B}, a constraint on (A) gives true, but one on (A, C) gives
     * false. The lookup uses a plain HashSet, so letter case must match exactly.
     */
    public boolean isUniqueConstraint(DFField field) {
        DBEntityCapability c = (DBEntityCapability)DIFUtilities.findCapability(field.getEntity(), DBEntityCapability.class);
        DBTableInfo ti = c.getTableInfos()[0];

        Set<String> colNames = new HashSet<String>(Arrays.asList(DifDaoUtils.columnNamesForField(field)));
        for (DBConstraintInfo uc : ti.getUniqueConstraints()) {
            boolean ex = true;
            for (String colUc : uc.getColumns() ) {
                if(!colNames.contains(colUc)) {
                    ex = false;
                }
            }
            if (ex) {
                return true;
            }
        }
        return false;
    }

    public DFField getDestField() {
        return destField;
    }

    /**
     * Updates the field without clearing fkNameSet or recalculating; recalculateFK uses this so it
     * does not fall back into field mode.
     */
    private void doSetDestField(DFField field) {
	if (field == destField)
	    return;
	DFField old = destField;
	destField = field;
	firePropertyChange("destField", old, field);
    }

    private void doSetSourceField(DFField field) {
	if (field == sourceField)
	    return;
	DFField old = sourceField;
	sourceField = field;
	firePropertyChange("sourceField", old, field);
    }
    public void setDestField(DFField destField) {
	// Picking a field switches to field mode even though fkName keeps its old value.
	if (destField == this.destField)
	    return;
        this.fkNameSet = false;
        DFField old = this.destField;
        this.destField = destField;
        recalculateFields();
        firePropertyChange("destField", old, destField);
        updateStatus();
    }

    public DFField getSourceField() {
        return sourceField;
    }

    public void setSourceField(DFField sourceField) {
	if (sourceField == this.sourceField)
	    return;
        this.fkNameSet = false;
        DFField old = this.sourceField;
        this.sourceField = sourceField;
        recalculateFields();
        firePropertyChange("sourceField", old, sourceField);
        updateStatus();
    }

    public DFRelationship.Type getRelType() {
        return relType;
    }

    public void setRelType(DFRelationship.Type relType) {
        this.relType = relType;
    }

    /**
     * Goes through the parent container on every call, so the schema is never cached here.
     */
    public DBSchemaImpl getSchema() {
        return relContainer.getSchemaImpl();
    }
    
    /**
     * Checks run in order, and the first failing check sets its message, marks the object invalid
     * and returns. If super.updateStatus has already marked it invalid, nothing further is
     * checked. The order is: join table present and not mapped to an entity; a join table whenever
     * the type is MANY_TO_MANY; then the mode-specific checks; and last, conflicts with existing
     * relationships.
     */
    @Override
    public void	updateStatus() {
	super.updateStatus();
	
        if (!isValid()) {
            return;
        }
        setErrorMessage(null);

	// check the join table existence
        if (getJoinTableName() != null) {
            if (joinTable == null) {
                setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_InvalidJoinTable", joinTableName));
                setValid(false);
                return;
            }
            TableDefinition tableDef = new TableDefinition(joinTable);
            // A join table that is already mapped to an entity cannot serve as a join table.
            DFEntity e = DifDaoUtils.entityForTable(getSchema(), tableDef, false);
            if (e != null) {
                setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_JoinTableIsEntity", joinTableName, e.getName()));
                setValid(false);
                return;
            }
        } else if (relType == DFRelationship.Type.MANY_TO_MANY) {
	    // no join table selected
            setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_JoinTableEmpty"));
            setValid(false);
            return;
        }
	// check whether both ends are selected
	if (!isFkNameSet()) {
	    if (sourceField == null) {
		// check if source field exist
		setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_SourceFieldMissing"));
		setValid(false);
		return;
	    }
	    if (destField == null) {
		// check if fields exist
		setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_DestFieldMissing"));
		setValid(false);
		return;
	    }

	    // This loop only records an error message and does not return; the final setValid picks it
	    // up through getErrorMessage.
	    for (DFRelationship rel : relContainer.getItems()) {
		if (checkDirection(rel.getForward()) || checkDirection(rel.getReverse())) {
		    break;
		}
	    }

	    // users specified fields => find the FK
	    if (getJoinTableName() != null) {
		// both ends of the join must exist
		DBForeignKeyInfo fk1 = DIFUtilities.findForeignKey(getSchema(), getJoinTableName(), DifDaoUtils.columnNamesForField(sourceField), DIFUtilities.FKSearchType.PK);
		DBForeignKeyInfo fk2 = DIFUtilities.findForeignKey(getSchema(), getJoinTableName(), DifDaoUtils.columnNamesForField(destField), DIFUtilities.FKSearchType.PK);

		if (fk1 == null || fk2 == null) {
		    setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_JoinMismatch"));
		    setValid(false);
		    return;
		}
	    } else {
		if (getImpliedFK() == null) {
		    setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_NoForeignKey"));
		    setValid(false);
		    return;
		}
                boolean matches;

                DBTableInfo srcTable = DifDaoUtils.tableForField(sourceField);
                SchemaQualifiedName srcTableName = new SchemaQualifiedName(srcTable);

                DBTableInfo dstTable = DifDaoUtils.tableForField(destField);
                SchemaQualifiedName dstTableName = new SchemaQualifiedName(dstTable);

		// Confirms that impliedFK joins exactly these fields in one of the two directions. These
		// lists are compared as plain strings, so order and letter case must match exactly.
		if (srcTableName.equals(new SchemaQualifiedName(getImpliedFK().getFkSchemaName(), getImpliedFK().getFkTableName()))) {
		    matches =
                        dstTableName.equals(getImpliedFK().getPkSchemaName(), getImpliedFK().getPkTableName()) &&
                        Arrays.asList(getImpliedFK().getFkColumnNames()).
                        equals(Arrays.asList(DifDaoUtils.columnNamesForField(sourceField))) &&
                        Arrays.asList(getImpliedFK().getPkColumnNames()).
                        equals(Arrays.asList(DifDaoUtils.columnNamesForField(destField)));
		} else {
		    // try other direction
		    matches =
                        srcTableName.equals(getImpliedFK().getPkSchemaName(), getImpliedFK().getPkTableName()) &&
                        Arrays.asList(getImpliedFK().getPkColumnNames()).
                        equals(Arrays.asList(DifDaoUtils.columnNamesForField(sourceField))) &&
                        Arrays.asList(getImpliedFK().getFkColumnNames()).
                        equals(Arrays.asList(DifDaoUtils.columnNamesForField(destField)));
		}

		if (!matches) {
		    setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_NoForeignKey"));
		    setValid(false);
		    return;
		}
	    }
	} else {
	    // fk was directly specified	
	    if (getJoinTableName() != null) {
		// A directly named FK must belong to the join table itself.
		if (!getJoinTableName().equals(fkInfo.getFkSchemaName(), fkInfo.getFkTableName())) {
		    setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_JoinTableMismatchFK"));
		    setValid(false);
		    return;
		}
		// A named right key that exists but is not a candidate is rejected here when it lies on
		// another table; if it lies on the join table, the RightFKNotSpecified check below reports
		// it.
		if (rightFKName != null && impliedRightFK == null) {
		    DBForeignKeyInfo fki = DIFUtilities.findForeignKey(getSchema(), rightFKName);
		    if (fki != null) {
			if (!joinTableName.equals(fki.getFkSchemaName(), fki.getFkTableName())) {
			    setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_JoinTableMismatchFK"));
			    setValid(false);
			    return;
			}
		    }
		}
	    }

	    if (sourceEntity == null) {
                // The message names the table the source entity was expected from: the right key's
                // referenced table when a join table is used, otherwise the FK's own table.
                setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_TableFromNotMapped", (joinTable != null && impliedRightFK != null) ? impliedRightFK.getPkTableName() : fkInfo.getFkTableName()));
                setValid(false);
                return;
            } 
	    if (destEntity == null) {
                setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_TableToNotMapped", fkInfo.getPkTableName()));
                setValid(false);
                return;
            } 
	    if (sourceField == null) {
		// The message reports the first FK column only, matching how resolveSourceField picks the
		// field.
		setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_ColumnNotMapped", fkInfo.getFkColumnNames()[0], fkInfo.getFkTableName()));
		setValid(false);
		return;
	    }
	    if (destField == null) {
		setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_ColumnNotMapped", fkInfo.getPkColumnNames()[0], fkInfo.getPkTableName()));
		setValid(false);
		return;
	    }
	    if (getJoinTableName() != null && 
		getImpliedRightFK() == null) {
		// which fk ?
		setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_RightFKNotSpecified"));
		setValid(false);
		return;
	    }
	}
	// Both modes end with a conflict scan, which stops at the first existing relationship that
	// clashes.
	for (DFRelationship rel : relContainer.getItems()) {
	    if (checkConflict(rel)) {
		break;
	    }
	}
	// Validity is derived from the message, so errors recorded without returning, such as those
	// from checkDirection, still make the object invalid.
	setValid(getErrorMessage() == null);
    }

    /**
     * An existing relationship conflicts if its capability holds the same FK name, or if either of
     * its directions uses the same pair of fields.
     */
    private boolean checkConflict(DFRelationship rel) {
	DBRelationshipCapability cap = (DBRelationshipCapability)DIFUtilities.findCapability(rel, DBRelationshipCapability.class);
	if (cap != null && cap.getFkName() != null && cap.getFkName().equals(fkName)) {
	    setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_FKNameUsed", fkName, rel.getName()));
	    setValid(false);
	    return true;
	}
	return checkDirection(rel.getForward()) || checkDirection(rel.getReverse());
    }
    
    private boolean checkDirection(DFRelationship.Direction dir) {
	// The fields are compared by identity, so only the same field objects, in the same
	// source-to-destination order, count as already used.
	if (dir.getSrcField() == sourceField &&
	    dir.getDestField() == destField) {
	    setErrorMessage(NbBundle.getMessage(DBRelationshipExistingNTO.class, "DBExistingRelationship_FieldsUsed", 
		    dir.getSrcField().getName(), dir.getDestField().getName(), dir.getOwner().getName()));
	    setValid(false);
	    return true;
	}
	return false;
    }

}

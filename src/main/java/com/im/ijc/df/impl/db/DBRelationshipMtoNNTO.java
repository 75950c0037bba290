/*
 * Holds and validates the editable options for a new many-to-many relationship: the join table
 * name, the join column names for each side and the two foreign key definitions. Setting a source
 * or destination field regenerates that side's join column names. When the field's entity changes,
 * it also regenerates a default key name and re-derives the join table name; renaming the
 * relationship re-derives the join table name too. The public setters fire a property change and
 * call updateStatus, which runs the superclass checks and then updateJoinStatus, stopping at the
 * first failure with a localized message. The two column validators are rebuilt crosswise, so each
 * side's names are taken names for the other side.
 */
package com.im.ijc.df.impl.db;

import com.chemaxon.dif.db.util.DBNameUtils;
import com.google.common.collect.Lists;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.util.CaseInsensitiveSet;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.openide.util.NbBundle;

public final class DBRelationshipMtoNNTO extends DBRelationshipNTO implements DFNewTypeWellKnownOptions.NewRelationshipMN {
	private SchemaQualifiedName joinTableName;
	private List<String> srcColumnNames;
	private List<String> dstColumnNames;
	/**
	 * Both keys default to CASCADE on delete, set in the constructor.
	 */
	private RelationFKImpl sourceKey = new RelationFKImpl("sourceFK");
	private RelationFKImpl destKey = new RelationFKImpl("destFK");
	/**
	 * After the first column setter call, each validator holds the other side's names as taken
	 * names; until then it holds none.
	 */
	private DBNameUtils.DefaultValidator srcColsValidator;
	private DBNameUtils.DefaultValidator dstColsValidator;
	/**
	 * Taken from the database info and also used as the length limit for foreign key names.
	 */
	private final int maxColumnNameLength;
        
	/**
	 * Built fresh on each call so the taken table names reflect the given schema's current tables;
	 * the length limit is the database's maximum table name length.
	 */
	private DBNameUtils.DefaultValidator getJoinTableValidator(String schemaName) {
            DBDatabaseInfo dbInfo = getSchema().getDBInfo();
            return new DBNameUtils.DefaultValidator(DBNameUtils.VType.TABLE, getSchema().getAllTableNames(schemaName), dbInfo.getMaxTableNameLength());
	}

	
	/**
	 * maxColumnNameLength and both validators must be set before updateJoinTable and updateStatus
	 * run, since those read them.
	 */
	public DBRelationshipMtoNNTO(DFContainer<DFRelationship> parentContainer) {
		super(parentContainer, false);
		sourceKey.setOnDeleteAction("CASCADE");
		destKey.setOnDeleteAction("CASCADE");
		DBDatabaseInfo dbInfo = getSchema().getDBInfo();		
		maxColumnNameLength = dbInfo.getMaxColumnNameLength();
		srcColsValidator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.COLUMN, maxColumnNameLength);
		dstColsValidator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.COLUMN, maxColumnNameLength);
		
		updateJoinTable();
		
		updateStatus();
	}
	
	/**
	 * Assigns the field directly, with no property change and no status update, unlike
	 * setJoinTableName.
	 */
	private void updateJoinTable() {
		String schemaName = getSchemaName();
		joinTableName = getJoinTableValidator(schemaName).normalizeName(new SchemaQualifiedName(schemaName, getNewDFItemName()));
	}
        
	/**
	 * An explicit join table schema other than the default wins. Otherwise: no source entity gives
	 * the default schema; only a source entity gives its schema; with both entities, the source
	 * schema is used only when neither is in the default schema. Example: source in schema A and
	 * destination in the default schema give the default schema.
	 */
	public String getSchemaName() {
            String defaultSchema = getSchema().getDefaultDBSchemaName();	
	    if(joinTableName != null && joinTableName.getSchema() != null && !joinTableName.getSchema().equals(defaultSchema)) {
		    return joinTableName.getSchema();
	    }
	    String schema1 = srcEntity != null ? getSchemaName(srcEntity) : null;
	    String schema2 = dstEntity != null ? getSchemaName(dstEntity) : null;
	    if(schema1 == null) {
		    return defaultSchema;
	    }
	    if(schema2 == null) {
		    return schema1;
	    }
	    if(!schema1.equals(defaultSchema) && !schema2.equals(defaultSchema)) {
		    return schema1;
	    }
	    return defaultSchema;		
	}
	
	/**
	 * The taken names are the constraint names, returned by getConstraintNames for both entities,
	 * that lie in the given entity's schema. The other key's current name is added as well, so the
	 * two keys cannot end up with the same name.
	 */
	DBNameUtils.DefaultValidator getFKValidator(DFEntity entity) {
		String schemaName = getSchemaName(entity);
		List<String> constrs = new ArrayList<String>();

		List<DFEntity> entities = Lists.newArrayList();
		if(srcEntity != null) {
			entities.add(srcEntity);
		}
		if(dstEntity != null) {
			entities.add(dstEntity);
		}
		SchemaQualifiedName[] constraintNames = getConstraintNames(entities);
		for(SchemaQualifiedName constr : constraintNames) {
			// Only constraints in the target schema count as clashes. With a non-null schemaName,
			// a constraint that has a null schema does not match.
			if(schemaName == null && constr.getSchema() == null ||
					(schemaName != null && schemaName.equals(constr.getSchema()))) {
				constrs.add(constr.getTable());
			}
		}

		// Identity comparison: any entity other than the current source entity is treated as the
		// destination.
		if(entity == srcEntity) {
			if(destKey != null && destKey.getName() != null) {
				constrs.add(destKey.getName().getTable());
			}
		}
		else {
			// this is destination entity
			if(sourceKey != null && sourceKey.getName() != null) {
				constrs.add(sourceKey.getName().getTable());
			}
		}
		return new DBNameUtils.DefaultValidator(DBNameUtils.VType.FK, constrs.toArray(new String[constrs.size()]), maxColumnNameLength);
	}

	@Override
	public DFRelationship.Type getRelType() {
		return DFRelationship.Type.MANY_TO_MANY;
	}

	@Override
	public DFField getDstField() {
		return (DFField)super.getDstField();
	}

	@Override
	public void setDstField(DFField dstField) {
		super.setDstField(dstField);
		updateJoinTable();
	}

	@Override
	public void setSrcField(DFField srcField) {
		super.setSrcField(srcField);
		updateJoinTable();
	}

	/**
	 * Only MANY_TO_MANY is accepted and nothing is stored, since getRelType is constant.
	 */
	@Override
	public void setRelType(DFRelationship.Type relType) {
		if(relType != DFRelationship.Type.MANY_TO_MANY) {
			throw new IllegalArgumentException("Many-to-many type is required");
		}
	}

	/**
	 * The last entities seen on each side; they are null until a field is set. They are used to
	 * detect an entity change and to build the key validators.
	 */
	private DFEntity srcEntity;
	private DFEntity dstEntity;
	
	/**
	 * A default key name is generated only when the entity differs from the last one, so picking
	 * another field of the same entity keeps a user-edited key name. The name comes from the
	 * localized pattern, is normalized against clashes and is qualified with the entity's table
	 * schema.
	 */
	private void updateSrcFK(DFField fld) {
		if(srcEntity == fld.getEntity()) {
			return;
		}
		srcEntity = fld.getEntity();
		String fkName = getFKValidator(srcEntity).normalizeName(
				NbBundle.getMessage(DBRelationshipMtoNNTO.class, "FMT_RelationshipMN_Entity1Key", srcEntity.getName()));
		String schemaName = getSchemaName(srcEntity);
		getSourceFK().setName(new SchemaQualifiedName(schemaName, fkName));
		updateJoinTable();
	}


	/**
	 * Uses the schema of the entity's first table info.
	 */
	private String getSchemaName(DFEntity ent) {
		DBEntityCapability entCap = DIFUtilities.findCapability(ent, DBEntityCapability.class);
		return entCap.getTableInfos()[0].getSchema();
	}

	private void updateDstFK(DFField fld) {
		if(dstEntity == fld.getEntity()) {
			return;
		}
		dstEntity = fld.getEntity();
		String fkName = getFKValidator(dstEntity).normalizeName(
				NbBundle.getMessage(DBRelationshipMtoNNTO.class, "FMT_RelationshipMN_Entity2Key", dstEntity.getName()));
		String schemaName = getSchemaName(dstEntity);
		getDestFK().setName(new SchemaQualifiedName(schemaName, fkName));
		updateJoinTable();
	}
	
	/**
	 * Checks run in order: join table name, source names present, destination names present, and
	 * uniqueness across both sides. Only when constraints are requested do the two key checks
	 * follow, first that each key name is non-empty and then that it validates.
	 */
	private void updateJoinStatus() {
		String msg = getJoinTableValidator(getSchemaName()).validate(joinTableName.getTable());
		if(msg != null) {
			setErrorMessage(msg);
			setValid(false);
			return;
		}
		List<String> names = getSrcColumnNames();
		if(names == null || names.isEmpty()) {
			setErrorMessage(NbBundle.getMessage(DBRelationshipMtoNNTO.class,
					"MSG_Relationship_SourceColumnNames"));
			setValid(false);
			return;
		}
		names = getDstColumnNames();
		if(names == null || names.isEmpty()) {
			setErrorMessage(NbBundle.getMessage(DBRelationshipMtoNNTO.class,
					"MSG_Relationship_DestColumnNames"));
			setValid(false);
			return;
		}
		
		// Comparison is case-insensitive, so source ["T_ID"] and destination ["t_id"] fail as
		// duplicates.
		Set<String> s = new CaseInsensitiveSet();
		names = new ArrayList<String>(getSrcColumnNames());
		names.addAll(getDstColumnNames());
		for (String n : names) {
			if(!s.add(n)) {
			setErrorMessage(NbBundle.getMessage(DBRelationshipMtoNNTO.class,
				"MSG_Relationship_UniqueColumnNames"));
			setValid(false);
			return;
			}
		}
		if (isCreateConstraints()) {
			// check constraints 
			if (sourceKey.getName() == null || sourceKey.getName().getTable() == null ||
					"".equals(sourceKey.getName().getTable())) {
				setErrorMessage(NbBundle.getMessage(DBRelationshipMtoNNTO.class,
					"MSG_Relationship_ConstraintNameNeeded"));
				setValid(false);
				return;
			}
			if (destKey.getName() == null || destKey.getName().getTable() == null ||
				"".equals(destKey.getName().getTable())) {
				setErrorMessage(NbBundle.getMessage(DBRelationshipMtoNNTO.class,
					"MSG_Relationship_ConstraintNameNeeded"));
				setValid(false);
				return;
			}
			// check name for validity
			msg = getFKValidator(srcEntity).validate(sourceKey.getName().getTable());
			if(msg != null) {
				setErrorMessage(NbBundle.getMessage(DBRelationshipMtoNNTO.class,
					"MSG_Relationship_InvalidConstraintName", sourceKey.getName(), msg));
				setValid(false);
				return;
			}
			msg = getFKValidator(dstEntity).validate(destKey.getName().getTable());
			if(msg != null) {
				setErrorMessage(NbBundle.getMessage(DBRelationshipMtoNNTO.class,
					"MSG_Relationship_InvalidConstraintName", destKey.getName(), msg));
				setValid(false);
				return;
			}
		}
	}
	
	public SchemaQualifiedName getJoinTableName() {
		return joinTableName;
	}

	public void setJoinTableName(SchemaQualifiedName joinTableName) {
		SchemaQualifiedName old = this.joinTableName;
		this.joinTableName = joinTableName;
		firePropertyChange("joinTableName", old, joinTableName);
		updateStatus();
	}

	public List<String> getSrcColumnNames() {
		return srcColumnNames;
	}

	/**
	 * The list must have exactly one name per column of the field, or IllegalArgumentException is
	 * thrown; null is accepted and later fails validation.
	 */
	public void setSrcColumnNames(List<String> srcColumnNames) {
		DFField field = getSrcField();
		DBFieldCapability dbField = DIFUtilities.findCapability(field, DBFieldCapability.class);
		if (dbField != null && srcColumnNames != null && dbField.getColumns().size() != srcColumnNames.size()) {
			throw new IllegalArgumentException();
		}
		List<String> old = this.srcColumnNames;
		this.srcColumnNames = srcColumnNames;
        // A null list leaves the destination validator with no taken names.
        String[] cols = srcColumnNames == null ? new String[0] : srcColumnNames.toArray(new String[srcColumnNames.size()]);
		// destination column names must not clash with the source ones
		dstColsValidator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.COLUMN,
			cols, maxColumnNameLength);
		firePropertyChange("srcColumnNames", old, srcColumnNames);
		updateStatus();
	}

	public List<String> getDstColumnNames() {
		return dstColumnNames;
	}

	public void setDstColumnNames(List<String> dstColumnNames) {
		DFField field = getDstField();
		DBFieldCapability dbField = DIFUtilities.findCapability(field, DBFieldCapability.class);
		// Same count rule as for the source side.
		if(dbField != null && dstColumnNames != null && dbField.getColumns().size() != dstColumnNames.size()) {
			throw new IllegalArgumentException();
		}
		List<String> old = this.dstColumnNames;
		this.dstColumnNames = dstColumnNames;
                String[] cols = dstColumnNames == null ? new String[0] : dstColumnNames.toArray(new String[dstColumnNames.size()]);
		// source column names must not clash with the destination ones
		srcColsValidator = new DBNameUtils.DefaultValidator(DBNameUtils.VType.COLUMN, 
			cols, maxColumnNameLength);
		firePropertyChange("destColumnsNames", old, dstColumnNames);
		updateStatus();
	}
	
	/**
	 * Unlike updateJoinTable, this goes through setJoinTableName, so it fires a change and
	 * revalidates.
	 */
	private void updateJoinTableName() {
		String baseName = getNewDFItemName();
		String schemaName = getSchemaName();
		setJoinTableName(getJoinTableValidator(schemaName).normalizeName(new SchemaQualifiedName(getSchemaName(), baseName)));
	}
	
	/**
	 * Without a field capability the names become null. Otherwise each name is table, underscore,
	 * column, plus a numeric suffix from the second column on, normalized against the destination
	 * names. For example, table MOL with columns ID and CD gives MOL_ID and MOL_CD1 before
	 * normalization.
	 */
	private void updateJoinSrcNames() {
		DFField field = getSrcField();
		DBFieldCapability dbField = DIFUtilities.findCapability(field, DBFieldCapability.class);
		if (dbField == null) {
			setSrcColumnNames(null);
			return;
		}
		List<DBFieldCapability.DBColumn> cols = dbField.getColumns();
		List<String> names = new ArrayList<String>();
		String postfix = "";
		int postInt = 1;
		for (DBFieldCapability.DBColumn c : cols) {
			names.add(srcColsValidator.normalizeName(dbField.getTable() + "_" + c.getColumnName() + postfix));
			postfix = String.valueOf(postInt++);
		}
		setSrcColumnNames(names);
	}

	@Override
	protected void setFKNameSafe(DFNewTypeWellKnownOptions.NewRelationshipFK fk, SchemaQualifiedName name) {
		if (fk == sourceKey) {
			fk.setName(normalizeName(getFKValidator(srcEntity), name));
		} else {
			fk.setName(normalizeName(getFKValidator(dstEntity), name));
		}
	}

	private SchemaQualifiedName normalizeName(DBNameUtils.DefaultValidator validator, SchemaQualifiedName name) {
		return new SchemaQualifiedName(name.getSchema(), validator.normalizeName(name.getTable()));
	}		
	
	/**
	 * Mirrors updateJoinSrcNames, normalizing against the source names.
	 */
	private void updateJoinDstNames() {
		DFField field = getDstField();
		DBFieldCapability dbField = DIFUtilities.findCapability(field, DBFieldCapability.class);
		if (dbField == null) {
			setDstColumnNames(null);
			return;
		}
		List<DBFieldCapability.DBColumn> cols = dbField.getColumns();
		List<String> names = new ArrayList<String>();
		String postfix = "";
		int postInt = 1;
		for (DBFieldCapability.DBColumn c : cols) {
			names.add(dstColsValidator.normalizeName(dbField.getTable() + "_" + c.getColumnName() + postfix));
			postfix = String.valueOf(postInt++);
		}
		setDstColumnNames(names);
	}

	public DFNewTypeWellKnownOptions.NewRelationshipFK getSourceFK() {
		return sourceKey;
	}

	public DFNewTypeWellKnownOptions.NewRelationshipFK getDestFK() {
		return destKey;
	}

	@Override
	protected void notifyFieldChanged(boolean source, DFField field) {
		super.notifyFieldChanged(source, field);
		// Column names are regenerated before the key name, and the key update then re-derives the
		// join table name.
		if(source) {
			updateJoinSrcNames();
			updateSrcFK(field);
		}
		else {
			updateJoinDstNames();
			updateDstFK(field);
		}
	}

	@Override
	protected void notifyNewDFItemNameChanged(String oldName, String newName) {
		super.notifyNewDFItemNameChanged(oldName, newName);
		updateJoinTableName();
	}

	@Override
	protected void updateStatus() {
		super.updateStatus();
		// The join checks run only when the superclass checks have passed, so the first error
		// message shown comes from the superclass.
		if(!isValid()) {
			return;
		}
		updateJoinStatus();
	}

}

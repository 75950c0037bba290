/*
 * Builds a new many-to-many relationship by turning the shared DBRelationshipMtoNNTO options into
 * a list of schema operations. The list holds a join table whose columns copy the types of both
 * fields' columns, a unique constraint over all join columns, an optional foreign key per side,
 * and the relationship record itself. createOperations appends them in dependency order, with the
 * relationship last, because it references the join table operation ID and the foreign key
 * operation IDs. create checks the DDL lock and the options' validity, then delegates to
 * createNew.
 */
package com.im.ijc.df.impl.db;

import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.relationship.DBRelationshipsContainer;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.google.common.collect.ImmutableList;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DifDaoUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openide.util.NbBundle;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;

final class DBRelationshipMtoNNT extends DBRelationshipNT {

	/**
	 * Created on the first getOptions call and reused afterwards, so settings made on the returned
	 * object are the ones create and createOperations read.
	 */
	private DBRelationshipMtoNNTO options;
	
	DBRelationshipMtoNNT(DBRelationshipsContainer container) {
		super(container);
	}

	@Override
	public DBRelationshipNTO getOptions() {
		if(options == null) {
			options = new DBRelationshipMtoNNTO(getSchema().getRelationships());
		}
		return options;
	}
	
	/**
	 * Reports only the many-to-many capability type, in a new list on each call.
	 */
	public List<Class> getCapabilityTypes() {
		List<Class> ll = new ArrayList<Class>();
		ll.add(DBRelationshipMtoN.class);
		return ll;
	}

	@Override
	public Collection<DFRelationship> create(DFEnvironmentRW env) {
		try {
			// The lock test and the validity check both run before any operation is built. Invalid
			// options throw IllegalStateException carrying the options' own error message.
			DBLockingUtilities.testDDLLock(getSchema(), env);
			if(!getOptions().isValid()) {
				throw new IllegalStateException(getOptions().getErrorMessage());
			}
			return createNew(env);
		}
		catch(DataAccessException ex) {
			// rethrow unchanged when both fields are required, otherwise wrap with a more descriptive message
			DBRelationshipMtoNNTO opts = (DBRelationshipMtoNNTO)getOptions();
			// getOptions only ever returns a DBRelationshipMtoNNTO, so the cast holds. A failure
			// where either field is optional becomes a DataIntegrityViolationException with a
			// localized message that includes the original message.
			if(opts.getSrcField().getRequired() == DFField.Required.TRUE &&
				opts.getDstField().getRequired() == DFField.Required.TRUE) {
				throw ex;
			}
			String newMsg = NbBundle.getMessage(DBRelationshipMtoNNT.class, "MSG_DBRelationshipMtoN_CreationFailed", ex.getLocalizedMessage());
			throw new DataIntegrityViolationException(newMsg, ex);
		}
	}

	@Override
	protected String createOperations(List<OperationDefinition> ops) {
		// Names and native types are built as parallel lists, source columns first and destination
		// columns after, so index i of one matches index i of the other. For example, one source
		// column and two destination columns give three names and three types.
		DBRelationshipMtoNNTO mopts = (DBRelationshipMtoNNTO)getOptions();
		List<String> columnNames = new ArrayList<>();
		List<DBDatabaseInfo.NativeType> nts = new ArrayList<>();
		DBFieldCapability srcDbField = DIFUtilities.findCapability(mopts.getSrcField(), DBFieldCapability.class);
		DBSchemaImpl schema = (DBSchemaImpl) DFSchemas.find(mopts.getSrcField());
		columnNames.addAll(mopts.getSrcColumnNames());
		
		for (DBFieldCapability.DBColumn col : srcDbField.getColumns()) {
			// Each join column gets the native type that the schema's database info derives from
			// the referenced column's JDBC type, native type, length and scale.
			DBDatabaseInfo.NativeType nt  = schema.getDBInfo().nativeType(col.getJdbcType(), col.getNativeType(), col.getLength(), col.getScale());
			nts.add(nt); 
		}
		DBFieldCapability dstDbField = DIFUtilities.findCapability(mopts.getDstField(), DBFieldCapability.class);
		schema = (DBSchemaImpl) DFSchemas.find(mopts.getSrcField());
		columnNames.addAll(mopts.getDstColumnNames());
		
		for (DBFieldCapability.DBColumn col : dstDbField.getColumns()) {
			DBDatabaseInfo.NativeType nt  = schema.getDBInfo().nativeType(col.getJdbcType(), col.getNativeType(), col.getLength(), col.getScale());
			nts.add(nt); 
		}
		
		String joinTableName = mopts.getJoinTableName().getTable();
		String joinTableSchema = mopts.getJoinTableName().getSchema();
		//add new table
		OperationDefinition joinTable = OperationDefinitionFactory.addTableSetGeneric(schema.getId(), joinTableSchema, joinTableName, nts, columnNames);
		// The table operation comes first; its ID is passed later to the relationship operation.
		ops.add(joinTable);
		// The constraint covers every join column, so a given source/destination pair can be
		// stored only once.
		ops.add(OperationDefinitionFactory.addUniqueConstraint(joinTableSchema, joinTableName, "CK_"+joinTableName, columnNames));
		
		ImmutableList.Builder<String> fkOpIds = ImmutableList.builder();
		DFNewTypeWellKnownOptions.NewRelationshipFK sourceFK = mopts.getSourceFK();
		// The key name is required even when isCreateConstraints is false, because the name check
		// comes before that flag is tested.
		if(sourceFK.getName() == null) {
			throw new IllegalArgumentException("Source foreign key name must be present.");
		}
		
		if(mopts.isCreateConstraints() == true) {
			// updateConstraints is called for the source field before the key that points from the
			// source join columns to that field's table columns. The key uses the options' delete
			// and update actions, where delete defaults to CASCADE.
			updateConstraints(mopts.getSrcField(), ops, sourceFK.getName().getTable());
			OperationDefinition relOp1 = OperationDefinitionFactory.addForeignKey(
					sourceFK.getName().getTable(), 
					joinTableSchema,
					joinTableName, 
					getTableSqn(mopts.getSrcField()),
					DifDaoUtils.tableForField(mopts.getSrcField()).getName(), 
					mopts.getSrcColumnNames().toArray(new String[0]), 
					DifDaoUtils.columnNamesForField(mopts.getSrcField()),
					sourceFK.getOnDeleteAction(), 
					sourceFK.getOnUpdateAction());
			ops.add(relOp1);
			// The collected key operation IDs are handed to the relationship operation below.
			fkOpIds.add(relOp1.getID());
		}
		
		DFNewTypeWellKnownOptions.NewRelationshipFK dstFK = mopts.getDestFK();
		if (dstFK.getName() == null) {
			throw new IllegalArgumentException("Target foreign key name must be present.");
		}
		
		if(mopts.isCreateConstraints() == true) {
			updateConstraints(mopts.getDstField(), ops, dstFK.getName().getTable());
			OperationDefinition relOp2 = OperationDefinitionFactory.addForeignKey(
					dstFK.getName().getTable(), 
					joinTableSchema, 
					joinTableName, 
					getTableSqn(mopts.getDstField()),
					DifDaoUtils.tableForField(mopts.getDstField()).getName(), 
					mopts.getDstColumnNames().toArray(new String[0]), 
					DifDaoUtils.columnNamesForField(mopts.getDstField()), 
					dstFK.getOnDeleteAction(), 
					dstFK.getOnUpdateAction());
			ops.add(relOp2);
			fkOpIds.add(relOp2.getID());
		}

		// With constraints, the DTO records both key names; without them, the four key schema and
		// name slots are null.
		RelationshipInfo.JoinTableDTO joinTableDTO = mopts.isCreateConstraints() ? new RelationshipInfo.JoinTableDTO(mopts.getSrcColumnNames(), 
				mopts.getDstColumnNames(), joinTableSchema, joinTableName, sourceFK.getName().getSchema(), sourceFK.getName().getTable(), dstFK.getName().getSchema(), dstFK.getName().getTable()) :
					new RelationshipInfo.JoinTableDTO(mopts.getSrcColumnNames(), 
							mopts.getDstColumnNames(), joinTableSchema, joinTableName, null, null, null, null);
		
		
		// A fresh GUID identifies the relationship and is also the return value.
		String relationshipID = Utils.createGuid();
		String schemaID = schema.getId();
		String name = getOptions().getNewDFItemName();
		String description = getOptions().getDescription();
		String implType = "IJC_Default_Implementation_v2_DBStandardRelationship";
		RelationshipInfo.RelationshipType ordinality = getOptions().getRelType().getServerAPIConstant();
		String srcEntityID = getOptions().getSrcField().getEntity().getId();
		String srcFieldID = getOptions().getSrcField().getId();
		String destEntityID = getOptions().getDstField().getEntity().getId();
		String destFieldID = getOptions().getDstField().getId();
		//passed joinTables for many to many 
		OperationDefinition createRelOpDef = OperationDefinitionFactory.addRelationship(schemaID, relationshipID, name, description, implType, ordinality, srcEntityID, 
				srcFieldID, destEntityID, destFieldID, null, null, joinTableDTO, joinTable.getID(),
				fkOpIds.build());
		// Added last, after the table and key operations whose IDs it references.
		ops.add(createRelOpDef);
		
		return relationshipID;
	}

}

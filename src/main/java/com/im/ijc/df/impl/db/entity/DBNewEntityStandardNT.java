/*
 * Creates a new entity backed by a newly created standard table. createOperations appends, in
 * order: the table creation, a sequence when the chosen value generator asks for a new one, the
 * entity, and the integer ID field. Each operation refers to earlier ones by ID, so the order
 * matters. The ID column name comes from DBNewEntityStandardNTO, which always returns "ID". The
 * method returns the new entity's GUID.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.entity.newtype.DBNewEntityAbstractNT;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.SequenceValueGeneratorOptions;
import com.google.common.annotations.VisibleForTesting;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.impl.db.entity.DBEntityStandardImpl;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class DBNewEntityStandardNT extends DBNewEntityAbstractNT<DBNewEntityStandardNTO> {
	private static final Logger LOG = Logger.getLogger(DBNewEntityStandardNT.class.getName());

	public DBNewEntityStandardNT(DBEntitiesContainer container) {
		super(container);
	}

	public String getName() {
		return NbBundle.getMessage(DBNewEntityStandardNT.class, "NAME_newDBTable");
	}

	@Override
	public String getType() {
		return "IJC_Default_Implementation_v1_DBEntityStandard";
	}

	@Override
	protected DBNewEntityStandardNTO createOptions() {
		return new DBNewEntityStandardNTO(getContainer());
	}

	protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env){
		// The cast fails with ClassCastException unless the dto is an EntityInfo.
		return DBEntityStandardImpl.createInstance(getContainer().getSchemaImpl(), (EntityInfo) dto, null, env);
	}

	@VisibleForTesting
	public String createOperations(List<OperationDefinition> ops) {
		final DBNewEntityStandardNTO opts = (DBNewEntityStandardNTO) getOptions();
		final String pkColumnName = opts.getIdColumnName();

		// The table operation goes first, because both the entity and the ID field reference its
		// ID.
		final String createTableOpDefID = addCreateStdTableOperation(ops, null);

		// The options must have a value generator here, or vgOpts.isCreateNew() throws
		// NullPointerException. DBNewEntityStandardNTO.updateStatus marks options without one as
		// invalid.
		final DFValueGenerator.Options vgOpts = opts.getValueGeneratorOptions();
		OperationDefinition createSequenceOpDef = null;
		// A sequence is created only when the generator is a sequence generator set to create a
		// new one. In every other case createSequenceOpDef stays null, and the entity gets a null
		// sequence reference.
		if (vgOpts.isCreateNew() && vgOpts instanceof SequenceValueGeneratorOptions) {
			final SequenceValueGeneratorOptions svo = (SequenceValueGeneratorOptions) vgOpts;
			final SchemaQualifiedName sequenceName = svo.getSequenceName();
			createSequenceOpDef = OperationDefinitionFactory.addSequence(sequenceName.getSchema(),
					sequenceName.getTable());
			ops.add(createSequenceOpDef);
		}

		final String etyID = Utils.createGuid();
		final String idFldID = Utils.createGuid();
		// The entity links the table and the optional sequence by operation ID, and uses
		// pkColumnName and idFldID as its ID column and ID field.
		final OperationDefinition createEntityOpDef = OperationDefinitionFactory.addEntity(getSchemaImpl().getId(), etyID,
				createTableOpDefID, createSequenceOpDef == null ? null : createSequenceOpDef.getID(), pkColumnName, idFldID,
				getType(), opts.getNewDFItemName(), opts.getDescription(), null);
		ops.add(createEntityOpDef);

		// Unlike the SQL entity, the ID field here is always Types.INTEGER with the integer field
		// implementation.
		final OperationDefinition idFieldOpDef = OperationDefinitionFactory.promoteField(getSchemaImpl().getId(), etyID,
				idFldID, Collections.singletonList(pkColumnName), Collections.singletonList(Types.INTEGER), Collections
						.singletonList(null),
				null, createTableOpDefID, pkColumnName,
				"IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl", 0,
				AbstractFieldInfo.Required.AUTO,
				Collections.singletonList(Boolean.FALSE), null);
		ops.add(idFieldOpDef);

		return etyID;
	}
}

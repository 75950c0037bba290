/*
 * Creates a new entity backed by a user-supplied SQL SELECT. createOptions supplies a
 * DBNewEntitySqlNTO, and createOperations turns the values held in it into three operation
 * definitions appended in order: an inline view over the SQL, the entity reading from that view,
 * and the promoted ID field. Later operations refer to earlier ones by ID, so the order matters.
 * createEntity then builds the runtime DBEntitySqlImpl from the resulting EntityInfo.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.entity.newtype.DBNewEntityAbstractNT;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.SqlEntityCapability;
import com.im.df.impl.db.entity.DBEntitySqlImpl;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;

public final class DBNewEntitySqlNT extends DBNewEntityAbstractNT<DBNewEntitySqlNTO> {

	public DBNewEntitySqlNT(DBEntitiesContainer container) {
		super(container);
	}

	/**
	 * Returns a new mutable list on every call, holding only SqlEntityCapability.
	 */
	@Override
	public List<Class> getCapabilityTypes() {
		final List<Class> list = new ArrayList<Class>();
		list.add(SqlEntityCapability.class);
		return list;
	}

	public String getName() {
		return NbBundle.getMessage(DBNewEntitySqlNT.class, "NAME_newSqlEntity");
	}

	@Override
	public String getType() {
		// The same string is passed to addEntity in createOperations as the entity type, so the
		// created entity carries this identifier.
		return "IJC_Default_Implementation_v1_DBEntitySql";
	}

	@Override
	protected DBNewEntitySqlNTO createOptions() {
		return new DBNewEntitySqlNTO(getContainer());
	}

	protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env) {
		// The cast fails with ClassCastException if the dto is any AbstractEntityInfo subtype
		// other than EntityInfo.
		return DBEntitySqlImpl.createInstance(getSchemaImpl(), (EntityInfo) dto, null, env);
	}

	protected String createOperations(List<OperationDefinition> ops) {

		final DBNewEntitySqlNTO opts = getOptions();
		// The inline view must be defined first, because both the entity and the ID field
		// operation reference its ID. It is built from the target schema and table name, the SQL
		// text and the ID column name.
		final OperationDefinition createInlineViewOpDef = OperationDefinitionFactory
				.addTableSetInlineViewStd(getSchemaImpl().getId(), opts.getTableName().getSchema(), opts
						.getTableName().getTable(), opts.getSql(), opts.getIdColumnName());
		ops.add(createInlineViewOpDef);

		// Both GUIDs are generated up front so that the same idFldID links the entity's ID field
		// in addEntity to the field that promoteField creates.
		final String etyID = Utils.createGuid();
		final String idFldID = Utils.createGuid();
		final OperationDefinition createEntityOpDef = OperationDefinitionFactory.addEntity(getSchemaImpl().getId(), etyID,
				createInlineViewOpDef.getID(), null, opts.getIdColumnName(), idFldID, getType(), opts.getNewDFItemName(),
				opts.getDescription(), null);
		ops.add(createEntityOpDef);

		// The ID column type follows the options. With isIdColumnTypeInt true it is Types.INTEGER
		// with the integer field implementation; otherwise it is Types.VARCHAR with the text
		// implementation. The singleton lists describe exactly one column.
		final OperationDefinition idFieldOpDef = OperationDefinitionFactory.promoteField(getSchemaImpl().getId(), etyID,
				idFldID, Collections.singletonList(opts.getIdColumnName()),
				(opts.isIdColumnTypeInt() ? Collections.singletonList(Types.INTEGER) : Collections
						.singletonList(Types.VARCHAR)), Collections.singletonList(null), null,
				createInlineViewOpDef.getID(), opts.getIdColumnName(),
				(opts.isIdColumnTypeInt()
						? "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl"
						: "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl"),
				0, AbstractFieldInfo.Required.AUTO, Collections.singletonList(false), null);
		ops.add(idFieldOpDef);

		// ops is filled in place with three entries; only the entity GUID is returned to the
		// caller.
		return etyID;
	}
}

/*
 * Builds a schema relationship from its transfer object. It creates the relationship, resolves
 * both entities and both fields by id, and initialises the type and constraints. It then connects
 * the relationship to the environment and copies the extra attributes. A missing entity, field or
 * many-to-many join table aborts with a MissingItemException that carries a localised message.
 */
package com.im.df.impl.db;

import com.chemaxon.dif.db.api.item.MissingItemException;
import com.chemaxon.dif.db.api.relationship.DBRelationship;
import com.chemaxon.dif.db.api.relationship.RelationshipFromDTOProvider;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;

import java.util.List;

import org.openide.util.NbBundle;

/**
 * Implementation of <code>RelationshipFromDTOProvider</code>
 */
public final class DBRelationshipFromDTO implements RelationshipFromDTOProvider{

	@Override
	public DFRelationship create(DBSchemaImpl schema, RelationshipInfo relXml, DFEnvironmentRW env) {
		DBRelationship rel = DBRelationship.createInstance(schema, relXml.getId(), relXml.getName(), relXml.getDescription());
		DFEntity srcEntity = (DFEntity)schema.getEntities().findItemById(relXml.getSrcEntityId());
		DFEntity dstEntity = (DFEntity)schema.getEntities().findItemById(relXml.getDstEntityId());

		if (srcEntity == null) {
			String msg = NbBundle.getMessage(DtoToSchema.class, "MSG_SrcEntityMissing", relXml.getSrcEntityId());
			throw new MissingItemException(msg);
		}
		if (dstEntity == null) {
			String msg = NbBundle.getMessage(DtoToSchema.class, "MSG_DestEntityMissing", relXml.getDstEntityId());
			throw new MissingItemException(msg);
		}

		// Fields are looked up only inside their own entity, so a field id that exists only in the
		// other entity counts as missing.
		DFField srcField = (DFField)srcEntity.getFields().findItemById(relXml.getSrcFieldId());
		DFField dstField = (DFField)dstEntity.getFields().findItemById(relXml.getDstFieldId());

		if (srcField == null) {
			String msg = NbBundle.getMessage(DtoToSchema.class, "MSG_SrcFieldMissing", relXml.getSrcFieldId());
			throw new MissingItemException(msg);
		}
		if (dstField == null) {
			String msg = NbBundle.getMessage(DtoToSchema.class, "MSG_DestFieldMissing", relXml.getDstFieldId());
			throw new MissingItemException(msg);
		}

		// The DTO type is mapped by enum constant name; a name with no matching
		// DFRelationship.Type makes valueOf throw IllegalArgumentException.
		DFRelationship.Type type = DFRelationship.Type.valueOf(relXml.getRelationshipType().name());
		rel.init(srcField, dstField, type, false);
		// Relationships that are not many-to-many get one foreign-key constraint. When the DTO
		// gives no FK schema, the schema's default DB schema name is used.
		if (type != DFRelationship.Type.MANY_TO_MANY) {
			String schemaName = relXml.getFkSchemaName();
			if (schemaName == null) {
				schemaName = schema.getDefaultDBSchemaName();
			}
			rel.initConstraints(new SchemaQualifiedName(schemaName, relXml.getFkName()));
		}

		if (type == DFRelationship.Type.MANY_TO_MANY) {
			RelationshipInfo.JoinTableDTO jt = relXml.getJoinTable();
			if (jt == null) {
				String msg = NbBundle.getMessage(DtoToSchema.class, "MSG_JointableMissingInMtoN", rel.getId());
				throw new MissingItemException(msg);
			}
			// Many-to-many relationships get a source and a destination foreign key, taken from
			// the join table DTO as given with no schema default. They also get the join table's
			// name and its source and destination column lists.
			rel.initConstraints(new SchemaQualifiedName(jt.getSrcFkSchemaName(), jt.getSrcFkName()),
					new SchemaQualifiedName(jt.getDstFkSchemaName(), jt.getDstFkName()));

			List<String> srcCols = jt.getSrcColumns();
			List<String> dstCols = jt.getDstColumns();
			rel.initJoinTable(new SchemaQualifiedName(jt.getSchemaName(), jt.getName()), srcCols, dstCols);
		}
		// Connecting to the environment runs only after the type, constraints and join table are
		// initialised; the extra attributes are set last.
		rel.connectExisting(env);
		rel.initXAttributes(InfoUtils.propsToMap(relXml.getXAttributes()));
		return rel;
	}

}

/*
 * Turns options for a new relationship into a schema relationship, working in two directions.
 * createNew checks the options and the schema's DDL lock, then asks the subclass to fill a list of
 * server operations through createOperations. It applies that list to the schema and returns the
 * item whose id createOperations gave back. applyChangeToModel goes the other way: it builds a
 * DBRelationship from a RelationshipInfo record and registers it with the schema. Both directions
 * work on the one schema taken from the container in the constructor.
 */
package com.im.ijc.df.impl.db;

import com.chemaxon.dif.db.api.DFNewTypeChangeProcessor;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.relationship.DBRelationship;
import com.chemaxon.dif.db.api.relationship.DBRelationshipsContainer;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DifDaoUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/*package*/ abstract class DBRelationshipNT implements DFNewType<DFRelationship>,
    DFNewTypeChangeProcessor<DFRelationship, RelationshipInfo> {
  private static final Logger LOG = Logger.getLogger(DBRelationshipNT.class.getName());

  /**
   * The display name is a bundle message filled with the display name of the relationship type
   * held in the current options.
   */
  public final String getName() {
    return NbBundle.getMessage(DBRelationshipNT.class, "NAME_NewRelationship",
        getOptions().getRelType().getDisplayName());
  }

  /**
   * The schema whose entities are searched, whose lock is tested and to which operations are
   * applied; it is fixed at construction.
   */
  private final DBSchemaImpl schemaImpl;

  protected DBRelationshipNT(DBRelationshipsContainer container) {
    this.schemaImpl = container.getSchemaImpl();
  }

  @Override
  public final DFRelationship applyChangeToModel(RelationshipInfo info, DFEnvironmentRW env) {
    // Builds the model object from a server record: it resolves both fields, maps the type, then
    // sets up constraint and join-table names before registering it.
    DBRelationship rel = DBRelationship.createInstance(schemaImpl, info.getId(), info.getName(),
        info.getDescription());
    DFField srcField = getField(info.getSrcEntityId(), info.getSrcFieldId());
    Preconditions.checkState(srcField != null, "srcField");
    DFField destField = getField(info.getDstEntityId(), info.getDstFieldId());
    Preconditions.checkState(destField != null, "destField");
    DFRelationship.Type relType = null;
    // Maps the RelationshipInfo type back to DFRelationship.Type case by case; any value without a
    // case fails with IllegalStateException before anything is registered.
    switch (info.getRelationshipType()) {
      case ONE_TO_ONE: {
        relType = DFRelationship.Type.ONE_TO_ONE;
        break;
      }
      case MANY_TO_ONE: {
        relType = DFRelationship.Type.MANY_TO_ONE;
        break;
      }
      case ONE_TO_MANY: {
        relType = DFRelationship.Type.ONE_TO_MANY;
        break;
      }
      case MANY_TO_MANY: {
        relType = DFRelationship.Type.MANY_TO_MANY;
        break;
      }
      default: {
        throw new IllegalStateException();
      }
    }
    rel.init(srcField, destField, relType, false);
    String fkName = info.getFkName();
    // A record without an FK name gets no constraint name here; the FK schema name is only read
    // when a name is present.
    if (fkName != null) {
      rel.initConstraints(new SchemaQualifiedName(info.getFkSchemaName(), info.getFkName()));
    }
    RelationshipInfo.JoinTableDTO joinTable = info.getJoinTable();
    // A join table adds its own qualified name and column lists, plus one constraint name for each
    // side of the join.
    if (joinTable != null) {
      rel.initJoinTable(new SchemaQualifiedName(joinTable.getSchemaName(), joinTable.getName()),
          joinTable.getSrcColumns(), joinTable.getDstColumns());
      rel.initConstraints(
          new SchemaQualifiedName(joinTable.getSrcFkSchemaName(), joinTable.getSrcFkName()),
          new SchemaQualifiedName(joinTable.getDstFkSchemaName(), joinTable.getDstFkName()));
    }

    // The item is registered only after it is fully set up, so it appears in the schema with its
    // fields, type and constraints already set.
    this.schemaImpl.getRelationshipAccess().registerItem(rel, true, env);
    return rel;
  }

  /**
   * Looks up the entity, then the field inside it, by id; a missing field yields null, which the
   * Preconditions checks in applyChangeToModel reject.
   */
  private DFField getField(String entityId, String fieldId) {
    DFEntity entity = this.schemaImpl.getEntities().findItemById(entityId);
    return (DFField) entity.getFields().findItemById(fieldId);
  }

  @Override
  public abstract DBRelationshipNTO getOptions();

  /**
   * Fails with the options' own error message when they are invalid, then requires the DDL lock on
   * this schema for env.
   */
  protected final void creationParamsTest(DFEnvironmentRW env) {
    if (!getOptions().isValid()) {
      throw new IllegalStateException(getOptions().getErrorMessage());
    }
    DBLockingUtilities.testDDLLock(schemaImpl, env);
  }

  /**
   * The id returned by createOperations is the key used to pick the new relationship out of the
   * map of items that applyOperations created.
   */
  public final Collection<DFRelationship> createNew(DFEnvironmentRW env) {
    creationParamsTest(env);
    List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
    String id = createOperations(ops);
    Map<String, DFItem> instances = schemaImpl.applyOperations(ops, env);
    DFRelationship rel = (DFRelationship) instances.get(id);
    return Collections.singleton(rel);

  }

  /**
   * Subclasses append every operation needed to ops and return the id they gave the relationship
   * operation.
   */
  protected abstract String createOperations(List<OperationDefinition> ops);

  /**
   * Returns the schema part of the table that backs the field.
   */
  protected static String getTableSqn(DFField field) {
    return DifDaoUtils.tableForField(field).getSchema();
  }

  protected final DBSchemaImpl getSchema() {
    return schemaImpl;
  }

  public final boolean isForAddingExistingItem() {
    return false;
  }

  /**
   * This constant is the implementation type that subclasses pass to the relationship operation.
   */
  public final String getType() {
    return "IJC_Default_Implementation_v2_DBStandardRelationship";
  }

  public final boolean isForCreatingSingleItem() {
    return true;
  }

  /**
   * Appends at most one operation: a unique constraint named "UK_" plus fkName in upper case, so
   * "ord_fk_dst" gives "UK_ORD_FK_DST".
   */
  protected final void updateConstraints(DFField field, List<OperationDefinition> ops,
      String fkName) {
    String newConstraintName = "UK_" + fkName.toUpperCase();
    TableSetInfo tableSetInfo = ((DBEntityAbstractImpl) field.getEntity()).getTableSetInfo();
    // Only the first table of the entity's table set is checked and altered.
    DBTableInfo info = tableSetInfo.getTableInfos()[0];
    DBFieldCapability dbField = (DBFieldCapability) DIFUtilities.findCapability(field,
        DBFieldCapability.class);
    // columns of the field not yet covered by the primary key or any unique constraint get a new
    // unique constraint
    List<String> missingColumns = new ArrayList<String>();
    Set<String> ucNames = new HashSet<String>();
    for (DBFieldCapability.DBColumn dbCol : dbField.getColumns()) {
      // A column counts as covered when it matches a primary-key column or a column of any unique
      // constraint, ignoring case. For example, with field columns A and B, primary key A and a
      // unique constraint on C, only B is missing.
      boolean colExists = info.getPrimaryKeyColumns().stream().anyMatch(dbCol.getColumnName()::equalsIgnoreCase);
      for (DBConstraintInfo uc : info.getUniqueConstraints()) {
        ucNames.add(uc.getConstraintName());
        for (String ucCol : uc.getColumns()) {
          if (dbCol.getColumnName().equalsIgnoreCase(ucCol)) {
            colExists = true;
          }
        }
      }
      if (!colExists) {
        missingColumns.add(dbCol.getColumnName());
      }
    }
    // When every column is already covered, nothing is added, so a field that is already a key
    // creates no new constraint.
    if (missingColumns.size() > 0) {
      ops.add(OperationDefinitionFactory.addUniqueConstraint(info.getSchema(), info.getName(),
          newConstraintName, missingColumns));
    }
  }
}

/*
 * Creates a relationship of one fixed type between two fields, as an optional foreign key with
 * unique constraints plus a relationship record. The type given at construction goes into options
 * built on first use. createOperations reads those options and appends unique-constraint
 * operations, then one foreign-key operation, then the relationship operation that lists the
 * foreign-key operation's id. The base class applies the list and picks the result by the returned
 * relationship id.
 */
package com.im.ijc.df.impl.db;

import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.relationship.DBRelationshipsContainer;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.impl.db.dao.DifDaoUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

final class DBRelationshipSimpleNT extends DBRelationshipNT {
  private static final Logger LOG = Logger.getLogger(DBRelationshipSimpleNT.class.getName());

  /**
   * Set once and applied to the options only when they are first created.
   */
  private final DFRelationship.Type relationshipType;
  private DBRelationshipSimpleNTO options;

  DBRelationshipSimpleNT(DBRelationshipsContainer container, DFRelationship.Type type) {
    super(container);
    Preconditions.checkNotNull(type, "type");
    this.relationshipType = type;
  }

  @Override
  public Collection<DFRelationship> create(DFEnvironmentRW env) {
    DBLockingUtilities.testDDLLock(getSchema(), env);
    if (!getOptions().isValid()) {
      throw new IllegalStateException(getOptions().getErrorMessage());
    }
    return createNew(env);

  }

  @Override
  protected String createOperations(List<OperationDefinition> ops) {
    String foreignKeyOpId = null;
    DFNewTypeWellKnownOptions.NewRelationshipFK fk = getOptions().getForeignKey();
    // An FK name is required even when no constraints are created, since its schema and table
    // parts are also written into the relationship operation.
    if (fk.getName() == null) {
      throw new IllegalArgumentException("Foreign key name must be present");
    }
    SchemaQualifiedName fkName = fk.getName();
    // When constraints are off, no schema changes are queued, foreignKeyOpId stays null and only
    // the relationship operation is added.
    if (getOptions().isCreateConstraints()) {
      switch (getOptions().getRelType()) {
        case MANY_TO_ONE: {
          // MANY_TO_ONE makes the destination columns unique, then adds an FK from the source
          // table that references them. The name's table part is used as the FK name; for
          // "ORD_CUST" the unique constraint is "UK_ORD_CUST_DST".
          updateConstraints(getOptions().getDstField(), ops, fkName.getTable() + "_DST");
          OperationDefinition relOp = OperationDefinitionFactory.
              addForeignKey(fkName.getTable(),
                  getTableSqn(getOptions().getSrcField()),
                  DifDaoUtils.tableForField(getOptions().getSrcField()).getName(),
                  getTableSqn(getOptions().getDstField()),
                  DifDaoUtils.tableForField(getOptions().getDstField()).getName(),
                  DifDaoUtils.columnNamesForField(getOptions().getSrcField()),
                  DifDaoUtils.columnNamesForField(getOptions().getDstField())
                      , getOptions().getForeignKey().getOnDeleteAction(), getOptions().getForeignKey().getOnUpdateAction());
          ops.add(relOp);
          foreignKeyOpId = relOp.getID();
          break;
        }
        case ONE_TO_MANY: {
          // For ONE_TO_MANY the FK lives on the destination and references the source columns,
          // which need a unique key; the constraint is added before the FK that depends on it.
          updateConstraints(getOptions().getSrcField(), ops, fkName.getTable() + "_SRC");
          OperationDefinition relOp = OperationDefinitionFactory.addForeignKey(fkName.getTable(),
              getTableSqn(getOptions().getDstField()),
              DifDaoUtils.tableForField(getOptions().getDstField()).getName(),
              getTableSqn(getOptions().getSrcField()),
              DifDaoUtils.tableForField(getOptions().getSrcField()).getName(),
              DifDaoUtils.columnNamesForField(getOptions().getDstField()),
              DifDaoUtils.columnNamesForField(getOptions().getSrcField())
                  , getOptions().getForeignKey().getOnDeleteAction(), getOptions().getForeignKey().getOnUpdateAction());
          ops.add(relOp);
          foreignKeyOpId = relOp.getID();
          break;
        }
        case ONE_TO_ONE: {
          // ONE_TO_ONE makes both sides unique, with suffixes _SRC and _DST, then adds an FK from
          // the source to the destination, like MANY_TO_ONE.
          updateConstraints(getOptions().getSrcField(), ops, fkName.getTable() + "_SRC");
          updateConstraints(getOptions().getDstField(), ops, fkName.getTable() + "_DST");
          OperationDefinition relOp = OperationDefinitionFactory.addForeignKey(fkName.getTable(),
              getTableSqn(getOptions().getSrcField()),
              DifDaoUtils.tableForField(getOptions().getSrcField()).getName(),
              getTableSqn(getOptions().getDstField()),
              DifDaoUtils.tableForField(getOptions().getDstField()).getName(),
              DifDaoUtils.columnNamesForField(getOptions().getSrcField()),
              DifDaoUtils.columnNamesForField(getOptions().getDstField())
                  , getOptions().getForeignKey().getOnDeleteAction(), getOptions().getForeignKey().getOnUpdateAction());
          ops.add(relOp);
          foreignKeyOpId = relOp.getID();
          break;
        }
        // Any other type, MANY_TO_MANY included, fails when constraints are on.
        default: {
          throw new UnsupportedOperationException();
        }
      }
    }
    // A fresh id for every call; it is returned so createNew can find the created relationship.
    String relationshipID = Utils.createGuid();
    String schemaID = getSchema().getId();
    String name = getOptions().getNewDFItemName();
    String description = getOptions().getDescription();
    String implType = getType();
    // The server constant written here is the value that applyChangeToModel maps back to
    // DFRelationship.Type.
    RelationshipInfo.RelationshipType ordinality = getOptions().getRelType().getServerAPIConstant();
    String srcEntityID = getOptions().getSrcField().getEntity().getId();
    String srcFieldID = getOptions().getSrcField().getId();
    String destEntityID = getOptions().getDstField().getEntity().getId();
    String destFieldID = getOptions().getDstField().getId();
    // The relationship operation goes last and lists the FK operation's id when one was queued, or
    // null when none was.
    OperationDefinition createRelOpDef = OperationDefinitionFactory.addRelationship(schemaID,
        relationshipID, name, description, implType, ordinality, srcEntityID, srcFieldID,
        destEntityID, destFieldID, fkName.getSchema(), fkName.getTable(),
        null, null, foreignKeyOpId != null ? ImmutableList.of(foreignKeyOpId) : null);
    ops.add(createRelOpDef);
    return relationshipID;
  }

  @Override
  public DBRelationshipSimpleNTO getOptions() {
    // Options are built lazily, once per instance, with the type change flag false and the fixed
    // type applied straight away.
    if (options == null) {
      options = new DBRelationshipSimpleNTO(getSchema().getRelationships(),
          getSchema(), false);
      options.setRelType(relationshipType);
    }
    return options;
  }

  @Override
  public List<Class> getCapabilityTypes() {
    List<Class> ll = new ArrayList<Class>();
    return ll;
  }
}

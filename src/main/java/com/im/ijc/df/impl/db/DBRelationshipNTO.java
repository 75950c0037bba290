/*
 * Holds the choices for a new relationship and checks them as the user edits. The choices are
 * source and destination field, type, and whether to create constraints. Each setter stores the
 * value, fires a property change, calls a subclass hook where one applies and reruns updateStatus,
 * so the valid flag and error message always reflect the latest edit. The options also cache the
 * constraint and unique-index names of the entities they have seen, so subclasses can check a
 * proposed name against them. RelationFKImpl carries the name and referential actions of one
 * foreign key and reports its edits back through the outer object.
 */
package com.im.ijc.df.impl.db;

import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.api.relationship.DBRelationshipsContainer;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openide.util.NbBundle;

public abstract class DBRelationshipNTO extends SingleDFItemNTO<DFRelationship> implements
    DFNewTypeWellKnownOptions.NewRelationship {

  /**
   * Fixed at construction and only reported through canChangeRelType; this class itself never
   * blocks setRelType.
   */
  private final boolean canChangeRelType;
  private DFField srcField;

  public DBSchemaImpl getSchema() {
    return ((DBRelationshipsContainer) getParentContainer()).getSchemaImpl();
  }

  private DFField dstField;
  /**
   * Named createForeignKey but exposed as the createConstraints property; while true, updateStatus
   * also runs the not-null foreign-key checks.
   */
  private boolean createForeignKey = true;
  /**
   * Defaults to MANY_TO_ONE; subclasses may assign it directly, which skips the events and
   * revalidation done by setRelType.
   */
  protected DFRelationship.Type relType = DFRelationship.Type.MANY_TO_ONE;

  /**
   * The last array returned by getConstraintNames, returned again while no new entity is asked
   * for.
   */
  private SchemaQualifiedName[] existingFKNames = new SchemaQualifiedName[0];
  /**
   * Entities whose names have already been added to constraintNames; each entity is scanned once
   * for the life of these options.
   */
  private final Set<DFEntity> processedEntities = Sets.newHashSet();
  private final Set<SchemaQualifiedName> constraintNames = Sets.newHashSet();

  /**
   * The field initialisers above run before updateStatus and updateKeyValidators here, but
   * overrides called from here run before the subclass's own fields are initialised.
   */
  public DBRelationshipNTO(DFContainer<DFRelationship> parentContainer,
      boolean canChangeRelType) {
    super(parentContainer, DBNameUtils.VType.RELATIONSHIP, NbBundle
        .getMessage(DBRelationshipNTO.class, "NAME_Relationship"));
    this.canChangeRelType = canChangeRelType;
    updateStatus();
    updateKeyValidators();
  }

  /**
   * Source-side columns are checked for ONE_TO_MANY, ONE_TO_ONE and MANY_TO_MANY, destination-side
   * columns for MANY_TO_ONE and MANY_TO_MANY. Returns true, meaning an error, only when the
   * database requires not-null foreign-key columns and the field's Required is FALSE. For example,
   * MANY_TO_ONE with a non-required destination gives true on such a database.
   */
  protected boolean isFKRequired(boolean source, DFField fld) {
    boolean check;
    if (source) {
      check =
          getRelType() == DFRelationship.Type.ONE_TO_MANY || getRelType() == DFRelationship.Type.
              ONE_TO_ONE
              || getRelType() == DFRelationship.Type.MANY_TO_MANY;
    } else {
      check =
          getRelType() == DFRelationship.Type.MANY_TO_ONE || getRelType() == DFRelationship.Type.
              MANY_TO_MANY;
    }
    if (!check) {
      return false;
    } else {
      boolean notNull = getSchema().getDBInfo().requiresNotNullFK();
      return notNull && fld.getRequired() == DFField.Required.FALSE;
    }
  }

  @Override
  protected void updateStatus() {
    // An invalid state from the parent check is kept as it is, and its message is not replaced.
    super.updateStatus();
    if (!isValid()) {
      return;
    }
    // The checks are ordered: missing source, missing destination, both fields in one entity, then
    // the not-null rules. The first three are exclusive.
    if (srcField == null) {
      setErrorMessage(NbBundle.getMessage(DBRelationshipNTO.class,
          "MSG_Relationship_SourceFieldNotSet"));
    } else if (dstField == null) {
      setErrorMessage(NbBundle.getMessage(DBRelationshipNTO.class,
          "MSG_Relationship_DestFieldNotSet"));
    } else if (srcField.getEntity() == dstField.getEntity()) {
      setErrorMessage(NbBundle.getMessage(DBRelationshipNTO.class,
          "MSG_Relationship_EntityLoopback"));
    } else if (createForeignKey) {
      if (isFKRequired(true, srcField)) {
        setErrorMessage(NbBundle.getMessage(DBRelationshipNTO.class,
            "MSG_Relationship_FieldMustBeRequired", srcField.getName()));
      }

      // Both not-null checks run, so when both fail the destination field's message is the one set
      // last.
      if (isFKRequired(false, dstField)) {
        setErrorMessage(NbBundle.getMessage(DBRelationshipNTO.class,
            "MSG_Relationship_FieldMustBeRequired", dstField.getName()));
      }
    }
    if (getErrorMessage() != null) {
      setValid(false);
      return;
    }

    // Fields of different types are rejected for every type but MANY_TO_MANY. This runs only after
    // both fields are known to be non-null.
    if (!srcField.getType().equals(dstField.getType()) && getRelType()
        != DFRelationship.Type.MANY_TO_MANY) {
      setErrorMessage(NbBundle.getMessage(DBRelationshipNTO.class,
          "MSG_Relationship_Incompatible_Fields"));
      setValid(false);
      return;
    }

  }

  /**
   * Empty hook, called on construction, on every type change and when a field's entity may have
   * changed.
   */
  protected void updateKeyValidators() {
  }

  /**
   * Returns the names for every entity scanned so far, not just those in the list. Calling with
   * [A], then [A, B], scans only B the second time and returns the names of A and B; a later call
   * with [A] returns both again.
   */
  protected SchemaQualifiedName[] getConstraintNames(List<? extends DFEntity> entities) {
    Preconditions
        .checkState(!entities.contains(null), "The list of entities contains null entity.");
    Set<DFEntity> entitiesToProcess = Sets.newHashSet(entities);
    entitiesToProcess.removeAll(processedEntities);
    if (entitiesToProcess.isEmpty()) {
      return existingFKNames;
    }
    for (DFEntity entity : entitiesToProcess) {
      constraintNames.addAll(getConstraintNamesForEntity(entity));
      processedEntities.add(entity);
    }
    existingFKNames =
        constraintNames.toArray(new SchemaQualifiedName[constraintNames.size()]);
    return existingFKNames;
  }

  /**
   * Collects, from the entity's first table, the FK and PK names of each exported foreign key and
   * the name of each unique index. An entity without DBEntityCapability gives an empty set.
   */
  private Set<SchemaQualifiedName> getConstraintNamesForEntity(DFEntity entity) {
    Set<SchemaQualifiedName> result = new HashSet<SchemaQualifiedName>();
    DBEntityCapability dbEntity =
        (DBEntityCapability) DIFUtilities.findCapability(entity, DBEntityCapability.class);
    if (dbEntity != null) {
      DBTableInfo ti = dbEntity.getTableInfos()[0];
      for (DBForeignKeyInfo fk : ti.getExportedFKInfo()) {
        String n = fk.getFkName();
        if (n != null) {
          result.add(new SchemaQualifiedName(fk.getFkSchemaName(), n));
        }
        n = fk.getPkName();
        if (n != null) {
          result.add(new SchemaQualifiedName(fk.getPkSchemaName(), n));
        }
      }
      for (DBIndexInfo iinfo : ti.getIndexInfo()) {
        if (iinfo.isUnique()) {
          result.add(new SchemaQualifiedName(iinfo.getSchemaName(), iinfo.getIndexName()));
        }
      }
    }
    return result;
  }

  public DFField getSrcField() {
    return srcField;
  }

  public void setSrcField(DFField srcField) {
    DFField old = this.srcField;
    this.srcField = srcField;
    // Key validators are refreshed when the old or new field is null or the entity changes;
    // picking another field of the same entity skips them.
    if (old == null || srcField == null || srcField.getEntity() != old.getEntity()) {
      updateKeyValidators();
    }
    firePropertyChange("srcField", old, srcField);
    // The hook is compared by identity, so setting the same field object again does not call it.
    if (old != srcField) {
      notifyFieldChanged(true, srcField);
    }
    DBFieldCapability dbfc =
        (DBFieldCapability) DIFUtilities.findCapability(srcField, DBFieldCapability.class);
    // A field on a read-only table turns constraint creation off, which also drops the not-null
    // checks from updateStatus.
    if (dbfc != null && dbfc.getTableInfo().isReadOnly()) {
      setCreateConstraints(false);
    }
    updateStatus();
  }

  public DFField getDstField() {
    return dstField;
  }

  public void setDstField(DFField dstField) {
    DFField old = this.dstField;
    this.dstField = dstField;
    if (old == null || dstField == null || dstField.getEntity() != old.getEntity()) {
      updateKeyValidators();
    }
    // The event is named "destField", not "dstField", so listeners must use that name.
    firePropertyChange("destField", old, dstField);
    if (old != dstField) {
      notifyFieldChanged(false, dstField);
    }
    DBFieldCapability dbfc =
        (DBFieldCapability) DIFUtilities.findCapability(dstField, DBFieldCapability.class);
    if (dbfc != null && dbfc.getTableInfo().isReadOnly()) {
      setCreateConstraints(false);
    }
    updateStatus();
  }

  protected void notifyFieldChanged(boolean source, DFField field) {
    // is intended to override
  }

  public boolean isCreateConstraints() {
    return createForeignKey;
  }

  /**
   * The hook runs only on a real change, while the property event and the revalidation always run.
   */
  public void setCreateConstraints(boolean createForeignKey) {
    boolean old = this.createForeignKey;
    this.createForeignKey = createForeignKey;
    if (old != createForeignKey) {
      notifyCreateConstraintsChanged();
    }
    firePropertyChange("createConstraints", old, createForeignKey);
    updateStatus();
  }

  protected void notifyCreateConstraintsChanged() {
    // is intended to override
  }

  public DFRelationship.Type getRelType() {
    return relType;
  }

  /**
   * Unlike the field setters, this always refreshes the key validators, even when the type is
   * unchanged.
   */
  public void setRelType(DFRelationship.Type relType) {
    DFRelationship.Type old = this.relType;
    this.relType = relType;
    updateKeyValidators();
    firePropertyChange("relType", old, relType);
    updateStatus();
  }

  public boolean canChangeRelType() {
    return canChangeRelType;
  }

  /**
   * Overridable safe name set.
   */
  protected void setFKNameSafe(final DFNewTypeWellKnownOptions.NewRelationshipFK fk,
      SchemaQualifiedName name) {
    fk.setName(name);
  }

  /**
   * Empty hook, called by RelationFKImpl.setName when the name counts as changed.
   */
  protected void notifyFKNameChanged(DFNewTypeWellKnownOptions.NewRelationshipFK fk) {
    // is intended to override
  }

  /**
   * The options of one foreign key, reported under propName. It has its own listeners for name and
   * action changes, and it tells the options object too through notifyChanged.
   */
  protected final class RelationFKImpl implements DFNewTypeWellKnownOptions.NewRelationshipFK {

    private final String propName;
    private SchemaQualifiedName name;
    private String onUpdateAction;
    private String onDeleteAction;
    private final PropertyChangeSupport propSupport = new PropertyChangeSupport(this);

    protected RelationFKImpl(String propName) {
      this.propName = propName;
    }

    public void addPropertyChangeListener(PropertyChangeListener ll) {
      propSupport.addPropertyChangeListener(ll);
    }

    public void removePropertyChangeListener(PropertyChangeListener ll) {
      propSupport.removePropertyChangeListener(ll);
    }

    /**
     * Fires on the options object under propName with no old or new value, so its listeners learn
     * only that this FK changed.
     */
    protected void notifyChanged() {
      firePropertyChange(propName, null, null);
    }

    public SchemaQualifiedName getName() {
      return name;
    }

    public void setNameSafe(SchemaQualifiedName name) {
      // Goes through the outer setFKNameSafe so a subclass can check or change the name before
      // setName.
      setFKNameSafe(this, name);
    }

    public void setName(SchemaQualifiedName name) {
      SchemaQualifiedName old = this.name;
      this.name = name;
      propSupport.firePropertyChange("name", old, name);
      // Counts as changed unless both names are non-null and equal. For example, null to null
      // notifies, X to equal X does not, and X to null notifies. The options are revalidated in
      // every case.
      if ((old != name && old == null) || (name == null || !old.equals(name))) {
        notifyFKNameChanged(this);
        notifyChanged();
      }
      updateStatus();
    }

    public String getOnUpdateAction() {
      return onUpdateAction;
    }

    public String getOnDeleteAction() {
      return onDeleteAction;
    }

    public void setOnUpdateAction(String action) {
      String old = this.onUpdateAction;
      this.onUpdateAction = action;
      propSupport.firePropertyChange("onUpdateAction", old, action);
      // Action names are compared ignoring case, so "cascade" to "CASCADE" sends no notifyChanged,
      // though the local event still fires.
      if ((old == null ? action != null : !old.equalsIgnoreCase(action))) {
        notifyChanged();
      }
    }

    public void setOnDeleteAction(String action) {
      String old = this.onDeleteAction;
      this.onDeleteAction = action;
      propSupport.firePropertyChange("onDeleteAction", old, action);
      // Compared exactly, so a change of letter case alone counts as a change.
      if ((old == null ? action != null : !old.equals(action))) {
        notifyChanged();
      }
    }
  }
}

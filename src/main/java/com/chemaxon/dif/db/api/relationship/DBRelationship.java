package com.chemaxon.dif.db.api.relationship;

import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.google.common.base.Preconditions;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBRelationshipCapability;
import com.im.df.api.capabilities.DBRelationshipMtoN;
import com.im.df.api.capabilities.VirtualRelationshipCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;

import java.util.Collections;
import java.util.List;

/**
 * A relationship between the fields of two entities, backed by a foreign key, or for M:N by a join
 * table with one foreign key to each side. It is built in steps: {@link #createInstance}, then
 * {@link #init}, the constraints, the join table, and for a stored relationship
 * {@link #connectExisting}.
 */
public class DBRelationship extends DBItemAbstractImpl implements DFRelationship {

    static final String IMPL_TYPE = "IJC_Default_Implementation_v2_DBStandardRelationship";

    private final DBSchemaImpl schema;
    /**
     * Both directions are made once and read the fields of this relationship on every call, so a
     * later init shows through them.
     */
    private final Direction forward = new Forward();
    private final Direction reverse = new Reverse();
    private DFField srcField;
    private DFField dstField;
    private Type type;
    /**
     * Empty until initConstraints is called. getXmlBean reads one entry as the plain foreign key
     * and two as the join table keys.
     */
    private SchemaQualifiedName[] constraints = new SchemaQualifiedName[0];
    private SchemaQualifiedName joinTable;
    private List<String> srcColumns = Collections.emptyList();
    private List<String> dstColumns = Collections.emptyList();

    protected DBRelationship(DBSchemaImpl schema, String id, String name, String description) {
        super(id, name, description);
        this.schema = schema;
    }

    public static DBRelationship createInstance(DBSchemaImpl schema, String id, String name, String description) {
        return new DBRelationship(schema, id, name, description);
    }

    /**
     * Sets the joined fields and the ordinality seen from the source field.
     *
     * @param virtual true for a relationship with no database constraint behind it
     */
    public void init(DFField src, DFField dst, Type type, boolean virtual) {
        // Each argument is checked as it is assigned. If dst is null, src has already been set
        // when the exception is thrown.
        this.srcField = Preconditions.checkNotNull(src, "src");
        this.dstField = Preconditions.checkNotNull(dst, "dst");
        this.type = Preconditions.checkNotNull(type, "type");
        if (virtual) {
            // A marker capability with no methods; a relationship built without virtual gets none.
            addCapability(new VirtualRelationshipCapability() { });
        }
    }

    /**
     * Sets the foreign keys: one for a plain relationship, from the join table to the source and
     * to the destination side for M:N.
     */
    public void initConstraints(SchemaQualifiedName... fks) {
        // Copied, so later changes to the caller's array do not reach this relationship. Only a
        // single key adds the foreign key capability; zero or two keys add none.
        constraints = fks.clone();
        if (fks.length == 1) {
            final SchemaQualifiedName fk = fks[0];
            // The lambda captures this final local, so the capability keeps returning the key it
            // was built with.
            addCapability((DBRelationshipCapability) () -> fk);
        }
    }

    /**
     * Sets the join table of an M:N relationship and its columns pointing to the source and the
     * destination side.
     */
    public void initJoinTable(SchemaQualifiedName table, List<String> srcCols, List<String> dstCols) {
        this.joinTable = table;
        // These are views over the caller's lists, so later changes to those lists show through
        // here.
        this.srcColumns = Collections.unmodifiableList(srcCols);
        this.dstColumns = Collections.unmodifiableList(dstCols);
        addCapability(new MtoN());
    }

    /**
     * Completes a relationship read from the stored definition.
     *
     * @throws IllegalStateException when the fields are not set, an M:N relationship has no join
     * table, or the environment does not hold the DDL lock
     */
    public void connectExisting(DFEnvironmentRW env) {
        // Checked in order: initialized, then the M:N join table, then the DDL lock.
        Preconditions.checkState(type != null, "Relationship %s is not initialized", getId());
        Preconditions.checkState(type != Type.MANY_TO_MANY || joinTable != null,
                "M:N relationship %s has no join table", getId());
        DBLockingUtilities.testDDLLock(schema, env);
    }

    public SchemaQualifiedName getJoinTable() {
        return joinTable;
    }

    public List<String> getSrcColumnNames() {
        return srcColumns;
    }

    public List<String> getDestColumnNames() {
        return dstColumns;
    }

    @Override
    public Direction getForward() {
        return forward;
    }

    @Override
    public Direction getReverse() {
        return reverse;
    }

    @Override
    public Type getRelationshipType() {
        return type;
    }

    @Override
    protected DFSchema getSchema() {
        return schema;
    }

    @Override
    public RelationshipInfo getXmlBean() {
        // Example: with constraints {A} the relationship stores A as its foreign key. With {A, B}
        // and a join table it stores no plain key; A goes to the source side and B to the
        // destination side.
        SchemaQualifiedName fk = constraints.length == 1 ? constraints[0] : null;
        RelationshipInfo.JoinTableDTO jt = null;
        if (joinTable != null) {
            SchemaQualifiedName srcFk = constraints.length == 2 ? constraints[0] : null;
            SchemaQualifiedName dstFk = constraints.length == 2 ? constraints[1] : null;
            jt = new RelationshipInfo.JoinTableDTO(srcColumns, dstColumns, joinTable.getSchema(), joinTable.getTable(),
                    srcFk == null ? null : srcFk.getSchema(), srcFk == null ? null : srcFk.getTable(),
                    dstFk == null ? null : dstFk.getSchema(), dstFk == null ? null : dstFk.getTable());
        }
        // Requires init to have run, because the type and both fields are read here.
        return new RelationshipInfo(getId(), getName(), getDescription(), IMPL_TYPE, type.getServerAPIConstant(),
                srcField.getEntity().getId(), srcField.getId(), dstField.getEntity().getId(), dstField.getId(),
                fk == null ? null : fk.getSchema(), fk == null ? null : fk.getTable(), jt,
                InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()));
    }

    /**
     * Relationships are stored only when created; the plain updater has no operation.
     */
    @Override
    protected AbstractUpdater createUpdater() {
        // An anonymous subclass with nothing overridden.
        return new AbstractUpdater(this) { };
    }

    /**
     * @return the ordinality seen from the other end
     */
    private static Type opposite(Type t) {
        // A many-to-one relationship seen from the other end is one-to-many, and the reverse.
        // Every other type, such as many-to-many, is the same from both ends.
        switch (t) {
            case MANY_TO_ONE:
                return Type.ONE_TO_MANY;
            case ONE_TO_MANY:
                return Type.MANY_TO_ONE;
            default:
                return t;
        }
    }

    /** From the source field to the destination field. */
    private final class Forward implements Direction {

        @Override
        public DFRelationship getOwner() {
            return DBRelationship.this;
        }

        @Override
        public boolean isForward() {
            return true;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public DFField getSrcField() {
            return srcField;
        }

        @Override
        public DFField getDestField() {
            return dstField;
        }

        @Override
        public String toString() {
            return "Forward[" + getName() + "]";
        }
    }

    /** From the destination field back to the source field. */
    private final class Reverse implements Direction {

        @Override
        public DFRelationship getOwner() {
            return DBRelationship.this;
        }

        @Override
        public boolean isForward() {
            return false;
        }

        @Override
        public Type getType() {
            // Derived on each call from the forward type, so the two directions stay consistent
            // after init.
            return opposite(type);
        }

        @Override
        public DFField getSrcField() {
            // The fields are swapped relative to the forward direction.
            return dstField;
        }

        @Override
        public DFField getDestField() {
            return srcField;
        }

        @Override
        public String toString() {
            return "Reverse[" + getName() + "]";
        }
    }

    private final class MtoN implements DBRelationshipMtoN {

        @Override
        public String getJoinTableSchema() {
            return joinTable.getSchema();
        }

        @Override
        public String getJoinTableName() {
            return joinTable.getTable();
        }

        @Override
        public List<String> getSrcColumnNames() {
            return srcColumns;
        }

        @Override
        public List<String> getDestColumnNames() {
            return dstColumns;
        }
    }
}

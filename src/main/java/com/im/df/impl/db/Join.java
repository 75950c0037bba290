/*
 * Captures what is needed to work on one row of a many-to-many link table: both entity tables, the
 * link table and its column lists, the join-field and id-field column names with their JDBC types,
 * and the id values of the two linked rows. The static build method derives all of it from a
 * relationship direction and two ids. It always orders the data so that side 1 is the forward
 * relationship's source and side 2 its destination. The getters hand back the stored arrays
 * themselves.
 */
package com.im.df.impl.db;

import com.chemaxon.dif.db.api.relationship.DBRelationship;
import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DifDaoUtils;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

final class Join {

    private static final Logger LOG = Logger.getLogger(Join.class.getName());

    /**
     * Side 1 always belongs to the forward relationship's source entity and side 2 to its
     * destination, whichever direction build was called with; every paired field below follows
     * that split.
     */
    private final DBTableInfo table1;
    private final DBTableInfo table2;
    /**
     * Link table holding the pairs; joinTableCols1 and joinTableCols2 are its columns for sides 1
     * and 2, taken from the relationship's source and destination column lists.
     */
    private final SchemaQualifiedName joinTable;
    private final String[] joinTableCols1;
    private final String[] joinTableCols2;
    /**
     * Column names and JDBC types of the field the relationship joins on in each entity table.
     */
    private final String[] fkCols1;
    private final String[] fkCols2;
    private final int[] fkJdbcTypes1;
    private final int[] fkJdbcTypes2;
    /**
     * Null when the joined field on that side is the entity's id field itself, so the key columns
     * are already in fkCols; unlike every other array, the constructor accepts null here.
     */
    private final String[] pkCols1;
    private final String[] pkCols2;
    private final int[] pkJdbcTypes1;
    private final int[] pkJdbcTypes2;
    /**
     * Id values of the two linked rows, each split into parts by its id field's value handler.
     */
    private final Object[] values1;
    private final Object[] values2;

    /**
     * Every argument except the two primary-key column arrays must be non-null, otherwise
     * checkNotNull throws NullPointerException with the parameter name; array lengths and contents
     * are not checked against each other.
     */
    private Join(DBTableInfo srcTable, DBTableInfo dstTable, SchemaQualifiedName joinTable, String[] joinTableCols1, 
            String[] joinTableCols2, String[] srcFkCols, String[] dstFkCols, 
            int[] srcFkJdbcTypes, int[] dstFkJdbcTypes, String[] srcPkCols, String[] dstPkCols, 
            int[] srcPkJdbcTypes, int[] dstPkJdbcTypes, Object[] srcPkVals, Object[] dstPkVals) {
        this.table1 = Preconditions.checkNotNull(srcTable, "srcTable");
        this.table2 = Preconditions.checkNotNull(dstTable, "dstTable");
        this.joinTable = Preconditions.checkNotNull(joinTable, "joinTable");
        this.joinTableCols1 = Preconditions.checkNotNull(joinTableCols1, "joinTableCols1");
        this.joinTableCols2 = Preconditions.checkNotNull(joinTableCols2, "joinTableCols2");
        this.fkCols1 = Preconditions.checkNotNull(srcFkCols, "srcFkCols");
        this.fkCols2 = Preconditions.checkNotNull(dstFkCols, "dstFkCols");
        this.fkJdbcTypes1 = Preconditions.checkNotNull(srcFkJdbcTypes, "srcFkJdbcTypes");
        this.fkJdbcTypes2 = Preconditions.checkNotNull(dstFkJdbcTypes, "dstFkJdbcTypes");
        this.pkCols1 = srcPkCols;
        this.pkCols2 = dstPkCols;
        this.pkJdbcTypes1 = Preconditions.checkNotNull(srcPkJdbcTypes, "srcPkJdbcTypes");
        this.pkJdbcTypes2 = Preconditions.checkNotNull(dstPkJdbcTypes, "dstPkJdbcTypes");
        this.values1 = Preconditions.checkNotNull(srcPkVals, "srcPkVals");
        this.values2 = Preconditions.checkNotNull(dstPkVals, "dstPkVals");
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(super.toString()).append("\n");
        builder.append("table1 = ").append(table1).append("\n");
        builder.append("table2 = ").append(table2).append("\n");
        builder.append("joinTable = ").append(joinTable).append("\n");
        builder.append("joinTableCols1 = ").append(joinTableCols1 == null ? "null" : Arrays.asList(joinTableCols1)).append("\n");
        builder.append("joinTableCols2 = ").append(joinTableCols2 == null ? "null" : Arrays.asList(joinTableCols2)).append("\n");
        builder.append("fkCols1 = ").append(fkCols1 == null ? "null" : Arrays.asList(fkCols1)).append("\n");
        builder.append("fkCols2 = ").append(fkCols2 == null ? "null" : Arrays.asList(fkCols2)).append("\n");
        builder.append("fkJdbcTypes1 = ").append(fkJdbcTypes1 == null ? "null" : Arrays.asList(fkJdbcTypes1)).append("\n");
        builder.append("fkJdbcTypes2 = ").append(fkJdbcTypes2 == null ? "null" : Arrays.asList(fkJdbcTypes2)).append("\n");
        builder.append("pkCols1 = ").append(pkCols1 == null ? "null" : Arrays.asList(pkCols1)).append("\n");
        builder.append("pkCols2 = ").append(pkCols2 == null ? "null" : Arrays.asList(pkCols2)).append("\n");
        builder.append("pkJdbcTypes1 = ").append(pkJdbcTypes1 == null ? "null" : Arrays.asList(pkJdbcTypes1)).append("\n");
        builder.append("pkJdbcTypes2 = ").append(pkJdbcTypes2 == null ? "null" : Arrays.asList(pkJdbcTypes2)).append("\n");
        builder.append("values1 = ").append(values1 == null ? "null" : Arrays.asList(values1)).append("\n");
        builder.append("values2 = ").append(values2 == null ? "null" : Arrays.asList(values2)).append("\n");
        return builder.toString();
    }

    DBTableInfo getTable1() {
        return table1;
    }

    DBTableInfo getTable2() {
        return table2;
    }

    SchemaQualifiedName getJoinTable() {
        return joinTable;
    }

    String[] getJoinTableCols1() {
        return joinTableCols1;
    }

    String[] getJoinTableCols2() {
        return joinTableCols2;
    }

    String[] getFkCols1() {
        return fkCols1;
    }
    
    String[] getFkCols2() {
        return fkCols2;
    }
    
    int[] getFkJdbcTypes1() {
        return fkJdbcTypes1;
    }
    
    int[] getFkJdbcTypes2() {
        return fkJdbcTypes2;
    }

    String[] getPkCols1() {
        return pkCols1;
    }

    String[] getPkCols2() {
        return pkCols2;
    }

    int[] getPkJdbcTypes1() {
        return pkJdbcTypes1;
    }

    int[] getPkJdbcTypes2() {
        return pkJdbcTypes2;
    }

    Object[] getValues1() {
        return values1;
    }

    Object[] getValues2() {
        return values2;
    }


    /**
     * The owner of dir must be a DBRelationship, or the cast throws ClassCastException, and it
     * must be MANY_TO_MANY, or IllegalArgumentException is thrown. srcVal is an id of dir's source
     * entity and dstVal one of dir's destination entity.
     */
    static Join build(DFRelationship.Direction dir, Object srcVal, Object dstVal) {
        final DBRelationship rel = (DBRelationship) dir.getOwner();
        if (rel.getRelationshipType() != DFRelationship.Type.MANY_TO_MANY) {
            throw new IllegalArgumentException("Not a many-to-many relationship. Join not posible");
        }
        final Object val1;
        final Object val2;
        // A reverse direction runs from the forward destination to the forward source, so its ids
        // are swapped to keep val1 with side 1; e.g. reverse with srcVal=7 and dstVal=3 gives
        // val1=3 and val2=7.
        if (dir.isForward()) {
            LOG.fine("Creating join for forward relationship");
            val1 = srcVal;
            val2 = dstVal;
        } else {
            LOG.fine("Creating join for reverse relationship");
            val1 = dstVal;
            val2 = srcVal;
        }
        // Fields are always read from the forward direction, matching the ordering of val1 and
        // val2 above.
        final DFField srcFkFld = rel.getForward().getSrcField();
        final DFField dstFkFld = rel.getForward().getDestField();
        final DFField srcPkFld = srcFkFld.getEntity().getIdField();
        final DFField dstPkFld = dstFkFld.getEntity().getIdField();
        final int[] srcFkJdbcTypes = DifDaoUtils.jdbcTypesForField(srcFkFld);
        final int[] dstFkJdbcTypes = DifDaoUtils.jdbcTypesForField(dstFkFld);
        final String[] srcFkCols = DifDaoUtils.columnNamesForField(srcFkFld);
        final String[] dstFkCols = DifDaoUtils.columnNamesForField(dstFkFld);
        final int[] srcPkJdbcTypes = DifDaoUtils.jdbcTypesForField(srcPkFld);
        final int[] dstPkJdbcTypes = DifDaoUtils.jdbcTypesForField(dstPkFld);
        // Reference comparison: when the joined field is the id field itself, no separate key
        // columns are stored and the value stays null.
        final String[] srcPkCols = (srcFkFld == srcPkFld) ? null : DifDaoUtils.columnNamesForField(srcPkFld);
        final String[] dstPkCols = (dstFkFld == dstPkFld) ? null : DifDaoUtils.columnNamesForField(dstPkFld);
        final DBFieldCapability srcPkFldDb = (DBFieldCapability) DIFUtilities.findCapability(srcPkFld, DBFieldCapability.class);
        final DBFieldCapability dstPkFldDb = (DBFieldCapability) DIFUtilities.findCapability(dstPkFld, DBFieldCapability.class);
        // val1 is split by the id field of side 1's entity and val2 by that of side 2's, which
        // holds only because of the swap above.
        final Object[] srcPkVals = srcPkFldDb.getValueHandler().dissasembleValue(val1);
        final Object[] dstPkVals = dstPkFldDb.getValueHandler().dissasembleValue(val2);
        final SchemaQualifiedName joinTable = rel.getJoinTable();
        final List<String> srcCols = rel.getSrcColumnNames();
        final List<String> destCols = rel.getDestColumnNames();
        final String[] joinTableCols1 = srcCols.toArray(new String[srcCols.size()]);
        final String[] joinTableCols2 = destCols.toArray(new String[destCols.size()]);
        // Entity tables are resolved from the joined fields, not from the id fields.
        final DBTableInfo srcTable = DifDaoUtils.tableForField(srcFkFld);
        final DBTableInfo dstTable = DifDaoUtils.tableForField(dstFkFld);
        final Join join = new Join(srcTable, dstTable, joinTable, joinTableCols1, joinTableCols2,
                                   srcFkCols, dstFkCols, srcFkJdbcTypes, dstFkJdbcTypes, 
                                   srcPkCols, dstPkCols, srcPkJdbcTypes, dstPkJdbcTypes,
                                   srcPkVals, dstPkVals);
        return join;
    }
}

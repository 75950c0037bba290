/*
 * Static helpers that connect generic schema items and fields to their database-backed
 * implementations. They find the database schema and connection info for an item, build new field
 * data types from capability-type names, and send type initialisation and value-handler lookup to
 * the right field class. They also pick a Java class for a JDBC column type. The methods share no
 * state apart from the logger, so they can be called in any order.
 */
package com.im.df.impl.db;

import com.chemaxon.dif.db.api.datatree.DataTreeImpl;
import com.chemaxon.dif.db.api.field.ColumnlessFieldAbstractImpl;
import com.chemaxon.dif.db.api.field.ColumnlessFieldDataTypeAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldAbstractImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.support.SortDirective;
import com.im.df.impl.db.field.CalculatedFieldDataType;
import com.im.df.impl.db.field.DBFieldBinaryImpl;
import com.im.df.impl.db.field.DBFieldBooleanImpl;
import com.im.df.impl.db.field.DBFieldDateImpl;
import com.im.df.impl.db.field.DBFieldDoubleImpl;
import com.im.df.impl.db.field.DBFieldFloatImpl;
import com.im.df.impl.db.field.DBFieldIntegerImpl;
import com.im.df.impl.db.field.DBFieldJChemStructureImpl;
import com.im.df.impl.db.field.DBFieldTextArrayImpl;
import com.im.df.impl.db.field.DBFieldTextImpl;
import com.im.df.impl.db.field.DBFieldURLImpl;
import com.im.df.impl.db.field.FieldURLDynamicDataTypeImpl;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class DBSchemaUtilities {
    
    /**
     * Private constructor so the class cannot be instantiated; every member is static.
     */
    private DBSchemaUtilities() {
        
    }

    private static final Logger LOG = Logger.getLogger(DBSchemaUtilities.class.getName());

    public enum NullCheckValueControlStates {
        NOTPERFORMED, CONTAIN, NOTCONTAIN
    };

    /**
     * Narrows the schema found by DFSchemas.find to the database implementation; any other result,
     * including null (instanceof fails on null), is logged and null is returned.
     */
    private static DBSchemaImpl findSchemaImpl(DFItem item) {
        final DFSchema schema = DFSchemas.find(item);
        if (schema instanceof DBSchemaImpl) {
            return (DBSchemaImpl) schema;
        }
        // Passing a new Throwable with a null message records the caller's stack trace at INFO
        // level without throwing.
        LOG.log(Level.INFO, null, new Throwable("DFSchema " + schema +" is not DBSchemaImpl"));
        return null;
    }
    
    /**
     * Returns null when the item's schema is not a DBSchemaImpl, so callers must check for null
     * before using the info.
     */
    public static DBDatabaseInfo findDBInfo(DFItem item) {
        final DBSchemaImpl schema = findSchemaImpl(item);
        return schema == null ? null : schema.getDBInfo();

    }

    /**
     * Create a new Data Tree Impl.
     *
     * @param schema Parent schema.
     * @param id
     * @param name
     * @param desc
     * @param rootEntity
     * @param initialSortDirectives
     * @return Data Tree Implementation.
     */
    public static DataTreeImpl initDataTree(DBSchemaImpl schema, String id, String name, String desc, DFEntity rootEntity, Map<String, SortDirective> initialSortDirectives) {
        // Delegates entirely to DataTreeImpl.create and casts the result; a different return type
        // would raise ClassCastException here.
        final DataTreeImpl dt = (DataTreeImpl) DataTreeImpl.create(id, name, desc, rootEntity, initialSortDirectives);
        return dt;
    }

    /**
     * Create a new DataType from the name of its implementation.
     * Use when creating new columns.
     *
     * @param capabilityType A Capability name
     * @return A data type instance of the specified type (DBIntegerField, DBTextField, etc).
     */
    public static ColumnlessFieldDataTypeAbstractImpl createBasicFieldType(DFEntity entity, String capabilityType, String[] colNames, List<PropInfo> xAttrs) {
        // Matching uses exact, case-sensitive equals, so a null capabilityType throws
        // NullPointerException at the first comparison, and any unmatched name ends in
        // IllegalStateException.
        Object capabilityTypeImpl = null;
        if (capabilityType.equals("IJC_Default_Implementation_v1_DBIntegerImpl")) {
            // The integer type is the only one built with xAttrs; every other branch ignores them.
            capabilityTypeImpl = new DBFieldIntegerImpl( colNames, xAttrs);
        } else if (capabilityType.equals("IJC_Default_Implementation_v1_DBTextImpl")) {
            capabilityTypeImpl = new DBFieldTextImpl( colNames);
        } else if (capabilityType.equals("IJC_Default_Implementation_v1_DBFloatField")) {
            // The float capability name is resolved by a global flag read at call time: true gives
            // a single-precision field, false a double-precision one.
            if (DFFieldFloatCapability.SINGLE_PRECISION) {
                capabilityTypeImpl = new DBFieldFloatImpl( colNames);
            } else {
                capabilityTypeImpl = new DBFieldDoubleImpl( colNames);
            }
        } else if (capabilityType.equals("IJC_Default_Implementation_v1_DBDateImpl")) {
            capabilityTypeImpl = new DBFieldDateImpl( colNames);
        } else if (capabilityType.equals("IJC_Default_Implementation_v1_DBBinaryImpl")) {
            capabilityTypeImpl = new DBFieldBinaryImpl( colNames);
        } else if (capabilityType.equals("IJC_Default_Implementation_v1_DBBooleanImpl")) {
            capabilityTypeImpl = new DBFieldBooleanImpl( colNames);
        } else if (capabilityType.equals("IJC_Default_Implementation_v1_DBJChemStructureImpl")) {
            // The structure type comes from a factory rather than a constructor and is the only
            // branch that uses the entity argument.
            capabilityTypeImpl = DBFieldJChemStructureImpl.create(entity, colNames);
        } else if (capabilityType.equals("IJC_Default_Implementation_v1_DBTextArrayImpl")) {
            capabilityTypeImpl = new DBFieldTextArrayImpl( colNames);
        } else if (capabilityType.equals("IJC_Default_Implementation_v1_DBURLImpl")) {
            capabilityTypeImpl = new DBFieldURLImpl(colNames);
        } else if (capabilityType.equals("IJC_Default_Implementation_v1_DBURLDynamicImpl")
                || capabilityType.equals("IJC_Default_Implementation_v1_DBDynamicURLField")) {
            // Both dynamic URL aliases produce the same type, built without column names.
            capabilityTypeImpl = new FieldURLDynamicDataTypeImpl();
        } else if (capabilityType.equals("IJC_Default_Implementation_v1_DBIntegerImplWrapper")
                || capabilityType.equals("IJC_Default_Implementation_v1_DBFloatFieldWrapper")
                || capabilityType.equals("IJC_Default_Implementation_v1_DBTextImplWrapper")
                || capabilityType.equals("IJC_Default_Implementation_v1_DBBooleanImplWrapper")) {
            // All four wrapper names map to one calculated type whatever base type they wrap, and
            // the column names are not passed on.
            capabilityTypeImpl = new CalculatedFieldDataType();
        } else {
            throw new IllegalStateException("Unknown type: " + capabilityType);
        }
        // The cast throws ClassCastException if a constructed type does not extend
        // ColumnlessFieldDataTypeAbstractImpl.
        return (ColumnlessFieldDataTypeAbstractImpl) capabilityTypeImpl;
    }

    public static DBValueHandler valueHandlerForField(DFField fld) {
        // Column-backed fields supply their own handler, columnless fields give null, and every
        // other field class throws.
        if(fld instanceof DBFieldAbstractImpl) {
            final DBFieldAbstractImpl fldImpl = (DBFieldAbstractImpl) fld;
            return fldImpl.getValueHandler();
        } else if(fld instanceof ColumnlessFieldAbstractImpl) {
            return null; //no DB column for these fields
        } else {
            // Reached for any field that is neither kind checked above, whatever its actual type.
            throw new UnsupportedOperationException("Operation not supported for Dynamic URL fields");
        }
    }

    /**
     * Initialize a DBField's type.
     *
     * @param fld
     * @param required
     * @param validRequiredValues Null-swap values
     */
    public static void initType(DFField fld, boolean initInDB, DFField.Required required, DFField.Required[] validRequiredValues, final DFEnvironmentRW env) {
        if(fld instanceof DBFieldAbstractImpl) {
            final DBFieldAbstractImpl fldImpl = (DBFieldAbstractImpl) fld;
            // The in-memory type is set from required and validRequiredValues before the optional
            // database step, which runs only when initInDB is true and is the only use of env.
            fldImpl.initType( required, validRequiredValues);
            if(initInDB) {
                fldImpl.initTypeDB(env);
            }
        } else if(fld instanceof ColumnlessFieldAbstractImpl) {
            final ColumnlessFieldAbstractImpl fldImpl = (ColumnlessFieldAbstractImpl) fld;
            // Columnless fields get the same in-memory initialisation but never a database step,
            // so initInDB and env have no effect here.
            fldImpl.initType(required, validRequiredValues);
        } else {
            // Any other field class fails, with its type included in the message.
            throw new UnsupportedOperationException("Field type " + fld.getType() + " DBSchemaUtilities.initType() not yet implemented");
        }
    }

    /**
     * Determine the Java class used for string data of a given SQL type.
     *
     * @param jdbcType SQL type.
     * @return Class specific to data.
     */
    public static Class determineColumnClassForStringData(int jdbcType) {

        // Only the four binary types give byte[]; the character types and every other code, for
        // example Types.CLOB or Types.INTEGER, fall through to String, while Types.BLOB gives
        // byte[].class.
        switch (jdbcType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                //characters are handled as strings
                return String.class;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return byte[].class;
            default:
                return String.class;
        }

    }

}

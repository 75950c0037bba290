/*
 * Builds the field-promotion operations for a new structure table and appends them to a
 * caller-supplied list. addJChemSpecialFields always adds a structure field, and for table types 0
 * and 2 also a molecular-weight field and a formula field. Each of these depends on the
 * table-creation operation. Column names and JDBC types come from the optional TableSetInfo
 * through two lookup helpers, which fall back to the given name and to a default type when the
 * table set cannot supply them.
 */
package com.im.df.impl.db.entity;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.util.Utils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.JChemCols;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

import java.sql.Types;
import java.util.Collections;
import java.util.List;

public final class JChemEntityUtils {
    
    /**
     * Helper method to create the default fields of a structure table:
     * the structure field and, for table types 0 and 2, also the molecular
     * weight and formula fields.
     */
    public static void addJChemSpecialFields(DBSchemaImpl schema, List<OperationDefinition> ops, String entityID, int tableType, int tableIndex, String structureColName, String tableCreationOperationId, TableSetInfo tsi) {
        // Both derived fields stay null for table types other than 0 and 2, and the null checks
        // below then skip them.
        OperationDefinition molWtFldDef = null;
        OperationDefinition formulaFldFed = null;
        // The derived-field definitions are built here but added to ops only after the structure
        // field, so ops always receives the structure field first.
        if (tableType == 0 || tableType == 2) {
            //1. The molecular weight field
            molWtFldDef = OperationDefinitionFactory.promoteField(schema.getId(),
                    entityID,
                    Utils.createGuid(),
                    Collections.singletonList(getColumnNameFromDb(tsi, tableIndex, JChemCols.CD_MOLWEIGHT.lowerCase())),
                    Collections.singletonList(getColumnJdbcType(tsi, tableIndex, JChemCols.CD_MOLWEIGHT.lowerCase(), Types.DOUBLE)),
                    Collections.singletonList(null),
                    null, //Order
                    tableCreationOperationId, //dependency
                    JChemCols.CD_MOLWEIGHT.getDisplayName(),
                    "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBFloatField",
                    tableIndex,
                    AbstractFieldInfo.Required.AUTO,
                    Collections.singletonList(Boolean.FALSE), //nullable
                    null //default value
            );
            //2. The formula
            formulaFldFed = OperationDefinitionFactory.promoteField(schema.getId(),
                    entityID,
                    Utils.createGuid(),
                    Collections.singletonList(getColumnNameFromDb(tsi, tableIndex, JChemCols.CD_FORMULA.lowerCase())),
                    Collections.singletonList(getColumnJdbcType(tsi, tableIndex, JChemCols.CD_FORMULA.lowerCase(), Types.VARCHAR)),
                    Collections.singletonList(null),
                    null, //Order
                    tableCreationOperationId, //dependency
                    JChemCols.CD_FORMULA.getDisplayName(),
                    "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl",
                    tableIndex,
                    AbstractFieldInfo.Required.AUTO,
                    Collections.singletonList(Boolean.FALSE), //nullable
                    null //default value
            );
        }
        
        //3. The structure
        ops.add(OperationDefinitionFactory.promoteField(schema.getId(),
                entityID,
                Utils.createGuid(),
                Collections.singletonList(getColumnNameFromDb(tsi, tableIndex, structureColName)),
                Collections.singletonList(getColumnJdbcType(tsi, 0, structureColName, Types.BLOB)),
                Collections.singletonList(null),
                null, //Order
                tableCreationOperationId,
                JChemCols.getStructureColumnDisplayName(tableType),
                "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBJChemStructureImpl",
                0,
                AbstractFieldInfo.Required.FALSE,
                Collections.singletonList(Boolean.FALSE), //nullable
                null //default value
        ));
        // When present, molecular weight is appended before formula, so for table type 0 ops gains
        // structure, molecular weight, formula in that order.
        if (molWtFldDef != null) {
            ops.add(molWtFldDef);
        }
        if (formulaFldFed != null) {
            ops.add(formulaFldFed);
        }
    }
    
    
    /**
     * Looks up the column in the table at tableIndex and returns its database name. It returns
     * columnName unchanged when tsi is null, when the index is past the last table, or when no
     * such column exists. For example, with one table info and tableIndex 1, the check 1 > 1 fails
     * and the given name is used.
     */
    private static String getColumnNameFromDb(TableSetInfo tsi, int tableIndex, String columnName) {
        if(tsi != null && tsi.getTableInfos().length > tableIndex) {
            DBColInfo dbColInfo = tsi.getTableInfos()[tableIndex].getColumn(columnName);
            if(dbColInfo != null) {
                return dbColInfo.getColumnName();
            }
        }
        // This fallback lets callers pass a null TableSetInfo and still get the lowercase JChem
        // column name.
        return columnName;
    }
    
    /**
     * Works like getColumnNameFromDb but returns the column's JDBC type, or defaultJdbcType (for
     * example Types.DOUBLE for molecular weight) when the column cannot be found.
     */
    private static int getColumnJdbcType(TableSetInfo tsi, int tableIndex, String columnName, int defaultJdbcType) {
        if(tsi != null && tsi.getTableInfos().length > tableIndex) {
            DBColInfo dbColInfo = tsi.getTableInfos()[tableIndex].getColumn(columnName);
            if(dbColInfo != null) {
                return dbColInfo.getJdbcType();
            }
        }
        return defaultJdbcType;
    }
    
    
    /**
     * Only the static helpers are meant to be used, so instances cannot be created.
     */
    private JChemEntityUtils() {
    }
    
}

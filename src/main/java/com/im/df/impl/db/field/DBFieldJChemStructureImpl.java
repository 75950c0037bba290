/*
 * Holds structure-valued field data for JChem structure entities. create rejects entities that are
 * not structure entities, may drop a trailing cd_markush column for table type 3, and sets the
 * STRUCTURE convertor. A nested handler turns column strings or byte arrays into MarvinStructure
 * objects and writes encoded molecule text back in the column's String or byte[] form. Required is
 * raised to TRUE when the entity's JChem capability forbids empty structures, and the field
 * reports itself as not sortable.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.columnhandling.impl.DefaultDBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFEntities;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBSchemaUtilities;
import com.im.df.impl.db.convert.Convertors;
import com.im.df.util.ChemicalTermsExpressionUtils;
import com.im.ijcs.api.ddl.JChemCols;

import java.util.logging.Logger;

import org.openide.util.NbBundle;

public final class DBFieldJChemStructureImpl extends DBFieldDataTypeAbstractImpl implements DFFieldStructureCapability {

    private static final Logger LOG = Logger.getLogger(DBFieldJChemStructureImpl.class.getName());
    
    /**
     * Private, so every instance comes from create, which is where the convertor is set.
     */
    private DBFieldJChemStructureImpl(String[] colNames) {
        super(colNames);
    }

    public static DBFieldJChemStructureImpl create(DFEntity entity, String[] colNames) {
        // Non-structure entities are rejected before any column handling happens.
        if (!DFEntities.isStructureEntity(entity)) {
            throw new IllegalArgumentException("Not a JChem table");
        }
        int jchemTableType = ChemicalTermsExpressionUtils.getJchemTableTypeForCT(entity);
        String[] cols;
        // table type 3 may still list a cd_markush column as second column
        if (jchemTableType == 3 && colNames.length > 1 && JChemCols.CD_MARKUSH.match(colNames[1])) {
            // Keeps only the first column; for example, type 3 with {a, cd_markush} becomes {a}.
            // Any other table type or second column name keeps the array as given.
            cols = new String[]{ colNames[0] };
            LOG.info("Ignoring cd_markush column as no longer used");
        } else {
            cols = colNames;
        }
        DBFieldJChemStructureImpl fld = new DBFieldJChemStructureImpl(cols);
        fld.setConvertor(Convertors.STRUCTURE);
        return fld;
    }

    @Override
    public Class getFieldClass() {
        return Structure.class;
    }

    @Override
    public DFField.Required getRequired() {
        //the structure is required when the JChem entity does not allow empty structures
        DFField.Required superReq = super.getRequired();
        // Only a FALSE from super can be raised. TRUE and any other value pass through, and a
        // missing JChem capability leaves FALSE.
        if (superReq == DFField.Required.FALSE) {
            DFEntity entity = getField().getEntity();
            JChemEntityCapability jchem = DIFUtilities.findCapability(entity, JChemEntityCapability.class);
            if (jchem != null && !jchem.isEmptyStructuresAllowed()) {
                return DFField.Required.TRUE;
            }
        }
        return superReq;
    }

    @Override
    public boolean isSortable() {
        // Always false, whatever the column type.
        return false;
    }

    @Override
    public Class[] getColumnClasses() {
        //column class is derived from the JDBC type of the structure column
        return new Class[]{
                    DBSchemaUtilities.determineColumnClassForStringData(getColumns().get(0).getJdbcType())
                };
    }

    @Override
    protected DBValueHandler createValueHandler(String[] columnNames, int[] jdbcTypes,
            DBDatabaseInfo.ColumnSQLType[] sqlTypes, Class assembledValueClass,
            Class[] disassembledValueClasses, DBDatabaseInfo dbInfo) {
        return new JChemStrucDBValueHandler(columnNames, jdbcTypes, sqlTypes, assembledValueClass,
                disassembledValueClasses, dbInfo);
    }

    @Override
    public String getDataTypeName() {
        return NbBundle.getMessage(DBFieldJChemStructureImpl.class, "DBFieldJChemStructureImpl.lbl.Structure");
    }

    private static final class JChemStrucDBValueHandler extends DefaultDBValueHandler<Structure> {

        public JChemStrucDBValueHandler(String[] columnNames,
                int[] jdbcTypes,
                DBDatabaseInfo.ColumnSQLType[] sqlTypes,
                Class assembledValueClass,
                Class[] disassembledValueClasses,
                DBDatabaseInfo dbInfo) {
            super(columnNames, jdbcTypes, sqlTypes, assembledValueClass, disassembledValueClasses, dbInfo);
        }

        @Override
        public Structure assembleValue(Object[] v) {
            // Only the first element is read, and null gives a null structure. Byte arrays are
            // decoded with the platform default charset. Any other type throws with its class
            // name.
            if (v[0] == null) {
                return null;
            } else if (v[0] instanceof String) {
                String s = (String) v[0];
                return new MarvinStructure(s, false);
            } else if (v[0] instanceof byte[]) {
                byte[] b = (byte[]) v[0];
                return new MarvinStructure(new String(b), false);
            }
            throw new IllegalArgumentException("Unsupported data type for structure: " + v[0].getClass().getName());
        }

        @Override
        public Object[] dissasembleValue(Structure v) {
            // A null structure or null encoded molecule gives a one-element array holding null.
            // Otherwise the text is stored as bytes (default charset) when the first disassembled
            // class is byte[], and as a String in every other case.
            Object o = null;
            if (v != null) {
                String s = v.getEncodedMol();
                if (s != null) {
                    if (byte[].class == getDisassembledValuesClasses()[0]) {
                        o = s.getBytes();
                    } else {
                        o = s;
                    }
                }
            }
            return new Object[]{o};
        }
    }

}

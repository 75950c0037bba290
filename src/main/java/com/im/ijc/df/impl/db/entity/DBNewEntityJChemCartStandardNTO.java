/*
 * Holds the wizard options for a new standard JChem cartridge entity, adding value generator
 * handling and stricter checks to the shared JChem options. The structure column defaults to
 * STRUCTURE and may be renamed. updateStatus runs its checks after the parent's and stops at the
 * first failure. That leaves at most one message per pass, and the table must sit in the schema's
 * default database schema. Table renames are passed on to the value generator options as their
 * base name.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.GuidValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.NullValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.RowIdValueGenerator;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openide.util.NbBundle;

/** New JChem Cartridge Standard entity
 *
 *
 */
public final class DBNewEntityJChemCartStandardNTO extends DBNewEntityJChemNTO implements DFNewTypeWellKnownOptions.NewStandardDBEntity{
    /**
     * These generator factories are taken off the choices offered for this entity.
     */
    private static final List<Class> EXCLUDED =Arrays.asList( new Class[]{
          NullValueGenerator.Factory.class, GuidValueGenerator.Factory.class,RowIdValueGenerator.Factory.class
       }   );

    public DBNewEntityJChemCartStandardNTO(DBEntitiesContainer  dBEntitiesContainer) {
        super(dBEntitiesContainer);
        structureColumnName = "STRUCTURE";
        structureColumnNameCanBeSpecified = true;

    }

    protected void notifyTableNameChanged(SchemaQualifiedName old, SchemaQualifiedName newName) {
        // Null or blank table names, or a missing generator, are ignored, so a blank name never
        // becomes the generator's base name.
        if (newName == null || "".equals(newName.getTable().trim()) || getValueGeneratorOptions() == null) {
            return;
        }
        getValueGeneratorOptions().setBaseName(newName);
    }


    @Override
    protected void updateStatus() {
        super.updateStatus();
        // When the parent check already failed, its message is kept.
        if (!isValid()) {
            return;
        }
        if (getValueGeneratorOptions() == null){
            setErrorMessage(NbBundle.getMessage(DBNewEntityStandardNTO.class, "ERR_IncrementerRequired"));
            setValid(false);
        } else if (getValueGeneratorOptions() != null && !getValueGeneratorOptions().isValid()) {
            setValid(false);
            setErrorMessage(getValueGeneratorOptions().getErrorMessage());
        } else if (!isDefaultSchema()){
            setValid(false);
            setErrorMessage(NbBundle.getMessage(DBNewEntityJChemCartBaseNTO.class, "DBNewEntityJChemCartStandardNTO.onlyDefaultSchema"));
        }
    }

    @Override
    public boolean supportsMultiSchema() {
        return false;
    }


    /** The name of the Jchem Index created
     * @return
     */
    public String getIndexName(){
        // e.g. table MOLECULES in schema CHEM gives CHEM.IDX_MOLECULES; longer names are cut to 22
        // characters before the schema is prefixed.
        String idx = "IDX_" + getTableName().getTable();
        if (idx.length() > 22){
            idx = idx.substring(0,22);
        }

        String spi = getTableName().getSchema() + "." + idx;
        return spi;
    }

    /** Name of the column that will be created to represent the ID field for the table
     *
     * @return
     */
    public String getIdColumnName(){
        return "ID";
    }

    @Override
    public DFValueGenerator.Factory[] getValueGeneratorFactories() {
        DFValueGenerator.Factory[] factories = super.getValueGeneratorFactories();
        List<DFValueGenerator.Factory> modified = new ArrayList<DFValueGenerator.Factory>();
        for (DFValueGenerator.Factory f : factories){
            // This compares exact classes, so subclasses of the excluded factories still pass.
            if (!EXCLUDED.contains(f.getClass())){
                modified.add(f);
            }
        }
          return modified.toArray(new DFValueGenerator.Factory[modified.size()]);
    }


    private boolean isDefaultSchema(){
        String schemaName = getTableName().getSchema();

        String defaultSchema = getSchemaImpl().getDefaultDBSchemaName();
        // With no default schema only a null table schema matches; otherwise the names are
        // compared ignoring case.
        return defaultSchema == null ? schemaName == null : defaultSchema.equalsIgnoreCase(schemaName);
    }
}

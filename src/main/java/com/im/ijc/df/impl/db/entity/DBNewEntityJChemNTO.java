/*
 * Holds the shared wizard options for new JChem-table entities: fingerprint sizes, duplicate and
 * stereo flags, standardizer config, property table and JChem table type. Each setter fires a
 * property change, and the three fingerprint setters also reject values outside their allowed
 * arrays. setJchemTableType is the pivot. It rebuilds the allowed int counts from the type's unit
 * limits, resets all three fingerprint values to the type's defaults, revalidates and may rename
 * the item. updateStatus adds license, property-table and schema checks after the parent's.
 */
package com.im.ijc.df.impl.db.entity;

import chemaxon.jchem.db.TableTypeConstants;
import chemaxon.jchem.gui.TableCreateDialog;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.newtype.DBNewEntityAbstractNTO;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.impl.db.DBSchemaJChemImpl;
import com.im.df.util.JChemTableUtils;
import com.im.ijcs.api.ddl.JChemCols;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Wizard panel object
 */
public abstract class DBNewEntityJChemNTO extends DBNewEntityAbstractNTO implements DFNewTypeWellKnownOptions.NewJChemBaseEntity {
    /**
     * the length of the jchem table name suffix.
     */
    private static final int MAX_JCHEM_TABLE_NAME_SUFFIX = 5;
    /**
     * Changed only through setNumberOfInts, which keeps it inside validNumberOfIntsValues.
     */
    private int numberOfInts;
    private int numberOfOnes;
    private int numberOfEdges;
    private boolean absoluteStereo = true;
    private boolean duplicateFiltering = false;
    private boolean tautomerDuplicateChecking = false;
    private boolean emptyStructuresAllowed = false;
    /**
     * Null when no property table is known, which makes updateStatus mark the options invalid.
     */
    private SchemaQualifiedName propertyTableName;
    private String standardizerConfig = null;
    /** Name of structure column that will be created
     */
    protected String structureColumnName = null;
    /** Whether the user can edit the column name
     */
    protected boolean structureColumnNameCanBeSpecified;
    /**
     * Starts at 0, the same type the constructor passes, so only the still-null ints array lets
     * that first call through.
     */
    private int jchemTableType = 0;
    private int[] validJchemTableTypes;
    /**
     * Null until the first setJchemTableType call, then rebuilt on every table type change.
     */
    private int[] validNumberOfIntsValues;
    /**
     * Fixed at 1 to 19 for every table type; only the ints array depends on the type.
     */
    private final int[] validNumberOfOnesValues;
    private final int[] validNumberOfEdgesValues;

    /**
     * The default DB schema, captured at construction and never changed afterwards.
     */
    private final String schemaName;


    public DBNewEntityJChemNTO(DBEntitiesContainer  dBEntitiesContainer) {
        // The initial item name is the display name of table type 0, and the allowed table name
        // length leaves room for the suffix.
        super(dBEntitiesContainer, JChemCols.getTableDisplayName(0), getMaxTableNameLength(dBEntitiesContainer));
        this.schemaName = dBEntitiesContainer.getSchemaImpl().getDefaultDBSchemaName();


        // Both arrays must exist before setJchemTableType below, because its fingerprint reset
        // checks the ones and edges defaults against them.
        validNumberOfOnesValues = createIntArray(19);
        validNumberOfEdgesValues = createIntArray(19);



        // This call runs only because validNumberOfIntsValues is still null; it fills the ints
        // array and sets the three default fingerprint values.
        setJchemTableType(0);
        DBSchemaJChemImpl schema = (DBSchemaJChemImpl) dBEntitiesContainer.getSchemaImpl();
        // Property tables are looked up in the default schema, and the first one the collection
        // returns is preselected.
        Collection<String> propTables = schema.getJChemPropertyTables(schema.getDefaultDBSchemaName());
        if (!propTables.isEmpty()) {
            propertyTableName = new SchemaQualifiedName(schemaName, propTables.iterator().next());
        }  
        updateStatus();
    }

    private static int getMaxTableNameLength(DBEntitiesContainer  dBEntitiesContainer){

        // e.g. a database limit of 30 leaves 25 characters for the table name, keeping room for a
        // 5-character suffix.
        return dBEntitiesContainer.getSchemaImpl().getDBInfo().getMaxTableNameLength() - MAX_JCHEM_TABLE_NAME_SUFFIX;


    }
    
    /** Allow ordinary JChem tables, substances etc across schemas
     * @return 
     */
    public boolean supportsMultiSchema(){
        // Subclasses may return false, as the cartridge standard options do.
        return true;
    }

    private static int[] createIntArray(int count) {
        int[] ret = new int[count];
        // Values run from 1 up to count, e.g. count 3 gives {1, 2, 3}.
        for (int i = 0; i < count; i++) {
            ret[i] = i + 1;
        }
        return ret;
    }

    public int getNumberOfInts() {
        return numberOfInts;
    }

    public void setNumberOfInts(int numberOfInts) {
        String errorMsg = NbBundle.getMessage(DBNewEntityJChemNTO.class, "DBNewEntityJchemNTO.invalidNOfInts", numberOfInts);
        // An out-of-range value throws IllegalArgumentException with the localized message before
        // the field changes or any event fires.
        Preconditions.checkArgument(Ints.contains(getValidNumberOfIntsValues(), numberOfInts), errorMsg);
        int old = this.numberOfInts;
        this.numberOfInts = numberOfInts;
        firePropertyChange("numberOfInts", new Integer(old), new Integer(numberOfInts));
    }

    public int[] getValidNumberOfIntsValues() {
        return validNumberOfIntsValues;
    }

    public int getNumberOfOnes() {
        return numberOfOnes;
    }

    public void setNumberOfOnes(int numberOfOnes) {
        String errorMsg = NbBundle.getMessage(DBNewEntityJChemNTO.class, "DBNewEntityJchemNTO.invalidNOfOnes", numberOfOnes);
        // The value must lie in 1 to 19, otherwise IllegalArgumentException is thrown and nothing
        // changes.
        Preconditions.checkArgument(Ints.contains(getValidNumberOfOnesValues(), numberOfOnes), errorMsg);
        int old = this.numberOfOnes;
        this.numberOfOnes = numberOfOnes;
        firePropertyChange("numberOfOnes", new Integer(old), new Integer(numberOfOnes));
    }

    public int[] getValidNumberOfOnesValues() {
        return validNumberOfOnesValues;
    }

    public int getNumberOfEdges() {
        return numberOfEdges;
    }

    public void setNumberOfEdges(int numberOfEdges) {
        String errorMsg = NbBundle.getMessage(DBNewEntityJChemNTO.class, "DBNewEntityJchemNTO.invalidNOfEdges", numberOfEdges);
        // The value must lie in 1 to 19, otherwise IllegalArgumentException is thrown and nothing
        // changes.
        Preconditions.checkArgument(Ints.contains(getValidNumberOfEdgesValues(), numberOfEdges), errorMsg);
        int old = this.numberOfEdges;
        this.numberOfEdges = numberOfEdges;
        firePropertyChange("numberOfEdges", new Integer(old), new Integer(numberOfEdges));
    }

    public int[] getValidNumberOfEdgesValues() {
        return validNumberOfEdgesValues;
    }

    public boolean isAbsoluteStereo() {
        return absoluteStereo;
    }

    public void setAbsoluteStereo(boolean absoluteStereo) {
        boolean old = this.absoluteStereo;
        this.absoluteStereo = absoluteStereo;
        firePropertyChange("absoluteStereo", old, absoluteStereo);
    }

    public boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    public void setDuplicateFiltering(boolean duplicateFiltering) {
        boolean old = this.duplicateFiltering;
        this.duplicateFiltering = duplicateFiltering;
        firePropertyChange("duplicateFiltering", old, duplicateFiltering);
    }

    public boolean isTautomerDuplicateChecking() {
        return tautomerDuplicateChecking;
    }

    public void setTautomerDuplicateChecking(boolean tautomerDuplicateChecking) {
        boolean old = this.tautomerDuplicateChecking;
        this.tautomerDuplicateChecking = tautomerDuplicateChecking;
        firePropertyChange("tautomerDuplicateChecking", old, tautomerDuplicateChecking);
    }

    public boolean isEmptyStructuresAllowed() {
        return emptyStructuresAllowed;
    }

    public void setEmptyStructuresAllowed(boolean emptyStructuresAllowed) {
        boolean old = this.emptyStructuresAllowed;
        this.emptyStructuresAllowed = emptyStructuresAllowed;
        firePropertyChange("emptyStructuresAllowed", old, emptyStructuresAllowed);
    }

    public SchemaQualifiedName getJChemPropertyTable() {
        return propertyTableName;
    }

    public void setJChemPropertyTable(SchemaQualifiedName propertyTableName) {
        SchemaQualifiedName old = this.propertyTableName;
        this.propertyTableName = propertyTableName;
        // The event uses the property name domain rather than the field name, so listeners must
        // watch for domain; revalidation follows because validity depends on this table.
        firePropertyChange("domain", old, propertyTableName);
        updateStatus();
    }

    public String getStandardizerConfig() {
        return standardizerConfig;
    }

    public void setStandardizerConfig(String standardizerConfig) {
        String old = this.standardizerConfig;
        this.standardizerConfig = standardizerConfig;
        firePropertyChange("standardizerConfig", old, standardizerConfig);
    }

    public int getJchemTableType() {
        return jchemTableType;
    }
    /**
     * this method fixes fingerprint numbers as well.
     * @param tableType                 table type
     * @see  #fixFingerprintsForTableMode
     */
    public final void setJchemTableType(int tableType) {
        // Repeat calls with the same type return early once the ints array exists; the null check
        // lets the constructor's first call run.
        if (jchemTableType == tableType && validNumberOfIntsValues!=null) {
            return;
        }

        int old = this.jchemTableType;
        this.jchemTableType = tableType;
        // The fingerprint reset runs before updateStatus and the event, so jchemTableType
        // listeners already see the new fingerprint values.
        fixFingerprintsForTableMode(tableType);

        updateStatus();
        firePropertyChange("jchemTableType", new Integer(old), new Integer(tableType));

        String itemNameByOldTableType = JChemCols.getTableDisplayName(old);
        String currentItemName = getNewDFItemName();

        // The item name follows the table type only when it is blank or still the old type's
        // default name; a custom name is kept.
        if(currentItemName == null || currentItemName.trim().length() == 0 ||
                itemNameByOldTableType.equals(currentItemName)) {
            setNewDFItemName(JChemCols.getTableDisplayName(tableType));
        }
    }

    public void setValidJchemTableTypes(int[] types) {
        int[] old = this.validJchemTableTypes;
        this.validJchemTableTypes = types;
        firePropertyChange("validJChemTableTypes", old, types);
    }

    public int[] getValidJchemTableTypes() {
        if (validJchemTableTypes == null) {
            // Loaded lazily with the licensed types; an array given to setValidJchemTableTypes is
            // returned as is, and setting null makes the next call reload.
            validJchemTableTypes = JChemTableUtils.getLicensedTableTypesAsArray();
        }
        return validJchemTableTypes;
    }


    /** Whether {@link #getStructureColumnName()} represents a column that
     * will be created contain the structures
     * @return
     */
    public boolean canStructureColumnNameCanBeSpecified(){
        return structureColumnNameCanBeSpecified;
    }

    /** Name of the column that will contain the structures.
     * If the entity does not contain structures this returns null
     * @return
     * @see #canStructureColumnNameCanBeSpecified()
     */
    public String getStructureColumnName(){
        return structureColumnName;
    }




    /**
     * Set {@link #getStructureColumnName()}
     * 
     * @param name name of the column
     * @throws IllegalStateException if {@link #canStructureColumnNameCanBeSpecified()} returns false
     */
    public void setStructureColumnName(String name){
        // Setting the name fires no property change and does not revalidate.
        if (!structureColumnNameCanBeSpecified){
            throw new IllegalStateException(NbBundle.getMessage(DBNewEntityJChemNTO.class, "ERR_structureColCannotBeSpecified"));
        }
        this.structureColumnName = name;    
        
    }


    /**
     * method fixes fingerprint numbers according to table type
     * @see chemaxon.jchem.db.TableTypeConstants
     */
    private void fixFingerprintsForTableMode(int mode) {
        // The defaults come from per-type arrays indexed by mode, so mode must be a valid index
        // into all of them.
        fixFingerprintsForTableMode(mode,
                TableTypeConstants.FP_DEFAULT_LENGTH_IN_INTS[mode],
                TableTypeConstants.FP_DEFAULT_BITS_PER_PATTERN[mode],
                TableTypeConstants.FP_DEFAULT_PATTERN_LENGTH[mode]);
    }

    /**
     * method fixes fingerprint numbers according to table type
     * @see chemaxon.jchem.db.TableTypeConstants
     */
    private void fixFingerprintsForTableMode(int mode, int numberOfInts, int numberOfOnes, int numberOfEdges) {
        int minUnits = TableCreateDialog.FP_MIN_UNITS[mode];
        int maxUnits = TableCreateDialog.FP_MAX_UNITS[mode];
        int multiplier = TableCreateDialog.FP_UNIT_MULIPLIER[mode];

        List<Integer> values = new ArrayList<Integer>();
        int i = minUnits;
        int count = 0;
        // Collects the multiples of the multiplier from minUnits to maxUnits inclusive, e.g. min
        // 1, max 4, multiplier 4 gives 4, 8, 12, 16; at most 101 values are kept.
        while (i <= maxUnits) {
            values.add(i * multiplier);
            i++;

            if (++count > 100) {
                //oopps our algorithm might have a bug
                break;
            }
        }

        int[] intValues = new int[values.size()];
        Iterator<Integer> it = values.iterator();
        i=0;
        while(it.hasNext()){
            intValues[i] = it.next().intValue();
            i++;
        }
        
        validNumberOfIntsValues = intValues;
        // The type's default int count must appear in the new array or setNumberOfInts throws;
        // ones and edges are checked against the fixed 1 to 19 arrays.
        setNumberOfInts(numberOfInts);
        setNumberOfOnes(numberOfOnes);
        setNumberOfEdges(numberOfEdges);
    }


    @Override
    protected void updateStatus() {
        super.updateStatus();
        // The checks below are skipped when the parent already failed, keeping the parent's
        // message.
        if (!isValid()) {
            return;
        }

        String missingLicense = JChemTableUtils.tableTypeNeedsLicense(jchemTableType);
        // An unlicensed type does not return early; a missing property table then replaces this
        // message, while the schema check is skipped because isValid is already false.
        if (missingLicense!=null) {
            setErrorMessage(NbBundle.getMessage(DBNewEntityJChemNTO.class,"ERR_UnlicensedJChemTableType",missingLicense) );
            setValid(false);
        }

        SchemaQualifiedName jChemPropertyTable = getJChemPropertyTable();
        SchemaQualifiedName tableName = getTableName();
        if (jChemPropertyTable == null) {
            setErrorMessage(NbBundle.getMessage(DBNewEntityJChemNTO.class, "ERR_MissingJchemPropertyTable"));
            setValid(false);
        } else if (isValid() && tableName!=null &&
                       !(Objects.equal(jChemPropertyTable.getSchema(), tableName.getSchema()))){
             
            // The property table and the entity table must share a schema; Objects.equal is
            // null-safe, so two null schemas count as equal.
            setErrorMessage(NbBundle.getMessage(DBNewEntityJChemNTO.class, "ERR_JchemPropertyTableSchemaDifferent"));
            setValid(false);
        }
    }

    /**
     * Returns the default schema captured at construction, not the schema of the chosen table.
     */
    public String getSchemaName() {
        return schemaName;
    }
}

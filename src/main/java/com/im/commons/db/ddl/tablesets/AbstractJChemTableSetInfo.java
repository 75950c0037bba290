package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import java.util.Collections;
import java.util.Map;

/**
 * A table set that holds chemical structures in a JChem structure table.
 */
public abstract class AbstractJChemTableSetInfo extends TableSetInfo {

    /**
     * The settings of a JChem structure table as stored in its property table.
     */
    public static final class JChemSettings {

        /**
         * The fields are read directly by the getters of the outer class.
         */
        final SchemaQualifiedName propertyTable;
        final String structureColumnName;
        final int tableType;
        final int numberOfInts;
        final int numberOfOnes;
        final int numberOfEdges;
        final boolean absoluteStereo;
        final boolean tautomerDuplicateChecking;
        final String standardizerConfig;
        final String tableVersion;
        final Map<String, String> chemicalTermsDefinitions;

        /**
         * @param chemicalTermsDefinitions the chemical terms formula of each chemical terms column
         */
        public JChemSettings(SchemaQualifiedName propertyTable, String structureColumnName, int tableType,
                int numberOfInts, int numberOfOnes, int numberOfEdges, boolean absoluteStereo,
                boolean tautomerDuplicateChecking, String standardizerConfig, String tableVersion,
                Map<String, String> chemicalTermsDefinitions) {
            this.propertyTable = propertyTable;
            this.structureColumnName = structureColumnName;
            this.tableType = tableType;
            this.numberOfInts = numberOfInts;
            this.numberOfOnes = numberOfOnes;
            this.numberOfEdges = numberOfEdges;
            this.absoluteStereo = absoluteStereo;
            this.tautomerDuplicateChecking = tautomerDuplicateChecking;
            this.standardizerConfig = standardizerConfig;
            this.tableVersion = tableVersion;
            // A null map becomes empty; Map.copyOf gives an unmodifiable copy and throws on null
            // keys or values.
            this.chemicalTermsDefinitions = chemicalTermsDefinitions == null
                    ? Collections.<String, String>emptyMap() : Map.copyOf(chemicalTermsDefinitions);
        }
    }

    private final int jchemTableIndex;
    private final JChemSettings settings;

    /**
     * @param jchemTableIndex the index of the JChem structure table in tableInfos
     */
    protected AbstractJChemTableSetInfo(DBTableInfo[] tableInfos, int jchemTableIndex, JChemSettings settings) {
        // The index is not checked here; it must lie within tableInfos, or getJChemTableInfo
        // throws ArrayIndexOutOfBoundsException.
        super(tableInfos);
        this.jchemTableIndex = jchemTableIndex;
        this.settings = settings;
    }

    public int getJChemTableIndex() {
        return jchemTableIndex;
    }

    public DBTableInfo getJChemTableInfo() {
        // getTableInfos copies the array on every call.
        return getTableInfos()[jchemTableIndex];
    }

    public SchemaQualifiedName getPropertyTable() {
        return settings.propertyTable;
    }

    public String getStructureColumnName() {
        return settings.structureColumnName;
    }

    /**
     * The JChem table type (chemaxon.jchem.db.TableType legacy code).
     */
    public int getTableType() {
        return settings.tableType;
    }

    public int getNumberOfInts() {
        return settings.numberOfInts;
    }

    public int getNumberOfOnes() {
        return settings.numberOfOnes;
    }

    public int getNumberOfEdges() {
        return settings.numberOfEdges;
    }

    public boolean isAbsoluteStereo() {
        return settings.absoluteStereo;
    }

    public boolean isTautomerDuplicateChecking() {
        return settings.tautomerDuplicateChecking;
    }

    public String getStandardizerConfig() {
        return settings.standardizerConfig;
    }

    public String getTableVersion() {
        return settings.tableVersion;
    }

    /**
     * The chemical terms formula of each chemical terms column, by column name.
     */
    public Map<String, String> getChemicalTermsDefinitions() {
        return settings.chemicalTermsDefinitions;
    }

    /**
     * The chemical terms formula of a column, null when it is no chemical terms column.
     */
    public String getChemicalTermsDefinitionForColumn(String column) {
        // Column names are compared ignoring case, so a linear search is used; if two keys differ
        // only in case, which one is found is not fixed, as the iteration order of Map.copyOf is
        // unspecified.
        for (Map.Entry<String, String> e : settings.chemicalTermsDefinitions.entrySet()) {
            if (e.getKey().equalsIgnoreCase(column)) {
                return e.getValue();
            }
        }
        return null;
    }
}

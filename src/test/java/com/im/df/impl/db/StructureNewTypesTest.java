/*
 * Creates structure entities, chemical terms fields and extension fields through the new types
 * their containers offer, on top of NewTypesHost. setUp stores S1 with the JChem properties table
 * APP.JCHEMPROPERTIES and a JChemBase table set on APP.OLD, then reads and locks the schema. A
 * test picks a new type by class, fills its options and creates the item under the host's locked
 * environment. The result is then read again from the store, or the schema is opened from the
 * start, and rows inserted through the entity data provider show the computed columns. Cartridge
 * kinds appear only after cartridge() has made the APP.JC_IDX_PROPERTY table; cartMolecules fills
 * the cartMols and cartEdp fields that later tests read.
 */
package com.im.df.impl.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.formats.MolExporter;
import chemaxon.struc.Molecule;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.spi.field.NewTypeForFieldProvider;
import com.im.commons.db.ddl.GenericColumnType;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeStandardTableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.SortDirective;
import com.im.df.impl.db.entity.DBEntityJChemBaseImpl;
import com.im.df.impl.db.entity.DBEntityJChemCartJChemBaseImpl;
import com.im.df.impl.db.entity.DBEntityJChemCartStandardImpl;
import com.im.df.impl.db.field.extension.ExtensionField;
import com.im.df.impl.db.field.extension.ExtensionFieldNT;
import com.im.df.impl.db.field.extension.ExtensionFieldNTO;
import com.im.df.impl.db.field.extension.use.ChemicalTermMolecule;
import com.im.df.impl.db.sprovider.GenericMessageStateOpts;
import com.im.ijc.df.impl.db.entity.DBExistingEntityJChemBaseNT;
import com.im.ijc.df.impl.db.entity.DBExistingEntityJChemCartJChemBaseNT;
import com.im.ijc.df.impl.db.entity.DBExistingEntityJChemCartStandardNT;
import com.im.ijc.df.impl.db.entity.DBNewEntityJChemBaseNT;
import com.im.ijc.df.impl.db.entity.DBNewEntityJChemBaseNTO;
import com.im.ijc.df.impl.db.entity.DBNewEntityJChemCartJChemBaseNT;
import com.im.ijc.df.impl.db.entity.DBNewEntityJChemCartStandardNT;
import com.im.ijc.df.impl.db.entity.DBNewEntityJChemNTO;
import com.im.ijc.df.impl.db.field.DBExistingCTFieldNT;
import com.im.ijc.df.impl.db.field.DBNewCTFieldNT;
import com.im.ijc.df.impl.db.field.DBNewCTFieldNTO;
import com.im.ijcs.api.OperationDefinitionFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Structure entities, chemical terms fields and extension fields created through the providers' new
 * types on Derby, as stored and read again, with rows written through the schema's data provider.
 */
class StructureNewTypesTest extends NewTypesHost {

    @BeforeEach
    void setUp() throws Exception {
        // The properties table is added first because the JChemBase table set on APP.OLD refers to
        // APP.JCHEMPROPERTIES.
        open(List.of(OperationDefinitionFactory.addTableSetJChemProperty("S1", "APP", "JCHEMPROPERTIES", Map.of()),
                OperationDefinitionFactory.addTableSetJCB("S1", "APP", "OLD", "APP", "JCHEMPROPERTIES", 0, 16, 2, 7,
                        false, false, null)));
    }

    /** Inserts the structure through the schema's entity data provider; @return the row read back */
    private Map<String, Object> insert(DFEntity entity, String structure) {
        // The data provider comes from the entity's own schema, so this also works for entities
        // from a schema read again.
        DBEntityDataProviderImpl edp = (DBEntityDataProviderImpl) entity.getSchema().getDataProvider()
                .getEntityDataProvider(entity);
        DFUpdateInfo info = edp.insert(Map.of(StructureTablesTest.field(entity, "Structure").getId(), structure), null,
                DataSchema.locked(edp.getLockable()));
        // The insert reports a failure through getException rather than throwing, so it is checked
        // here.
        assertNull(info.getException());
        // Reading back by the returned id gives the row with the computed columns filled in.
        return edp.getData(List.of(info.getId()), DFEnvironmentRO.DEV_NULL).get(info.getId());
    }

    /** @return the structure entity Molecules on the new table MOLS, created through its new type */
    private DFEntity molecules() {
        // A null type takes the first DBNewEntityJChemBaseNT offered.
        DBNewEntityJChemBaseNT nt = newType(schema.getEntities(), DBNewEntityJChemBaseNT.class, null);
        DBNewEntityJChemBaseNTO opts = (DBNewEntityJChemBaseNTO) nt.getOptions();
        opts.setNewDFItemName("Molecules");
        opts.setTableName(new SchemaQualifiedName("APP", "MOLS"));
        // Created under env, the host's edit lock.
        return create(nt);
    }

    @Test
    void newAndPromotedStructureEntitiesKeepStructuresWithFormulaAndMass() throws Exception {
        // Before cartridge() has run, no cartridge kind of entity is offered.
        for (DFNewType<DFEntity> nt : schema.getEntities().getNewTypes()) {
            assertFalse(nt instanceof DBNewEntityJChemCartStandardNT || nt instanceof DBExistingEntityJChemCartStandardNT
                    || nt instanceof DBNewEntityJChemCartJChemBaseNT || nt instanceof DBExistingEntityJChemCartJChemBaseNT);
        }
        String created = molecules().getId();
        DBExistingEntityJChemBaseNT existing = newType(schema.getEntities(), DBExistingEntityJChemBaseNT.class, null);
        // Takes over the JChemBase table set stored on APP.OLD in setUp.
        existing.getOptions().setTableName(new SchemaQualifiedName("APP", "OLD"));
        String promoted = create(existing).getId();

        // Reading again from the store checks what was persisted, not the objects just created.
        DBSchemaImpl again = read("alice");
        for (String id : List.of(created, promoted)) {
            DBEntityAbstractImpl e = again.findItemById(id, DBEntityAbstractImpl.class);
            assertInstanceOf(DBEntityJChemBaseImpl.class, e);
            Map<String, Object> row = insert(e, "CCO");
            // For CCO the formula is C2H6O and the mass about 46.07, within 0.01.
            assertEquals("C2H6O", row.get(StructureTablesTest.field(e, "Formula").getId()));
            assertEquals(46.07, (Double) row.get(StructureTablesTest.field(e, "Mol Weight").getId()), 0.01);
        }
    }

    /** Installs the stand-in cartridge, with the given settings, in the database of the schema. */
    private void cartridge(String... settings) {
        JdbcTemplate db = new JdbcTemplate(platform.getDataSource());
        // Its presence makes the schema offer the cartridge kinds of entity.
        db.execute("CREATE TABLE APP.JC_IDX_PROPERTY (PROP_NAME VARCHAR(200) NOT NULL PRIMARY KEY, PROP_VALUE VARCHAR(4000))");
        // Settings come in name and value pairs, so their count must be even.
        for (int i = 0; i < settings.length; i += 2) {
            db.update("INSERT INTO APP.JC_IDX_PROPERTY VALUES (?, ?)", settings[i], settings[i + 1]);
        }
    }

    /** @return a new cartridge entity on a new table, created through its new type */
    private <N extends DFNewType<DFEntity>> DFEntity cartridgeEntity(Class<N> cls, String table) {
        N nt = newType(schema.getEntities(), cls, null);
        // Both cartridge new types have DBNewEntityJChemNTO options; the table name is also the
        // item name.
        DBNewEntityJChemNTO opts = (DBNewEntityJChemNTO) nt.getOptions();
        opts.setNewDFItemName(table);
        opts.setTableName(new SchemaQualifiedName("APP", table));
        return create(nt);
    }

    @Test
    void theCartridgeKindsAreOfferedWhereItIsInstalledAndAStoppedServerIsShownOnOpening() {
        cartridge("server.running", "false");
        List<Class<?>> offered = new ArrayList<>();
        for (DFNewType<DFEntity> nt : schema.getEntities().getNewTypes()) {
            offered.add(nt.getClass());
        }
        assertTrue(offered.containsAll(List.of(DBNewEntityJChemCartStandardNT.class, DBExistingEntityJChemCartStandardNT.class,
                DBNewEntityJChemCartJChemBaseNT.class, DBExistingEntityJChemCartJChemBaseNT.class)), offered::toString);

        List<String> messages = new ArrayList<>();
        // List.add returns true, so every state is answered yes while the message of each
        // GenericMessageStateOpts is recorded and other states record null.
        DFSchema opened = openFromTheStart(opts -> messages.add(opts instanceof GenericMessageStateOpts
                ? ((GenericMessageStateOpts) opts).getMessage() : null));
        // With server.running false the opening shows the message and the schema still opens.
        assertTrue(messages.contains(NbBundle.getMessage(GenericMessageStateOpts.class, "MSG_CartServerNotRunning")));
        assertEquals("S1", opened.getId());
    }

    @Test
    void cartridgeEntitiesAreCreatedAndAnIndexedTableIsTakenOver() throws Exception {
        cartridge();
        DBEntityAbstractImpl cartMols = (DBEntityAbstractImpl) cartridgeEntity(DBNewEntityJChemCartStandardNT.class, "CARTMOLS");
        String standard = cartMols.getId();
        // After a chemical terms column is added the table set is still a
        // JChemCartridgeStandardTableSetInfo, as checked next.
        schema.applyOperations(List.of(OperationDefinitionFactory.addChemicalTermsColumn((AbstractJChemTableSetInfo)
                cartMols.getTableSetInfo(), "CT_ATOMS", Integer.class, null, "INTEGER", "atomCount()")), env);
        assertInstanceOf(JChemCartridgeStandardTableSetInfo.class, cartMols.getTableSetInfo());
        String base = cartridgeEntity(DBNewEntityJChemCartJChemBaseNT.class, "CARTBASE").getId();
        // INDEXED gets a cartridge index through the DDL service so that the existing-table new
        // type can take it over.
        new JdbcTemplate(platform.getDataSource()).execute("CREATE TABLE APP.INDEXED (ID INTEGER PRIMARY KEY, MOL CLOB)");
        ddl.performOperation(OperationDefinitionFactory.addJCCIndexToStdTable("APP", "INDEXED", "JCHEMPROPERTIES", 0, 16,
                2, 7, false, false, false, null, "APP.IDX_INDEXED", "MOL", null), null);
        DBExistingEntityJChemCartStandardNT existing = newType(schema.getEntities(), DBExistingEntityJChemCartStandardNT.class, null);
        existing.getOptions().setTableName(new SchemaQualifiedName("APP", "INDEXED"));
        String taken = create(existing).getId();

        DFSchema opened = openFromTheStart(opts -> true);
        assertInstanceOf(DBEntityJChemCartStandardImpl.class, opened.getEntities().findItemById(standard));
        assertInstanceOf(DBEntityJChemCartJChemBaseImpl.class, opened.getEntities().findItemById(base));
        assertInstanceOf(DBEntityJChemCartStandardImpl.class, opened.getEntities().findItemById(taken));
    }

    /**
     * Inserts the structures from the start into a new cartridge standard entity, also "hello world";
     * @return the ids of the structures
     */
    private List<Comparable<?>> cartMolecules(String... smiles) {
        // Each call creates the cartridge table and CARTMOLS, so a test calls it only once.
        cartridge();
        String id = cartridgeEntity(DBNewEntityJChemCartStandardNT.class, "CARTMOLS").getId();
        // The entity comes from the schema opened from the start, and its data provider does the
        // inserts.
        cartMols = openFromTheStart(opts -> true).getEntities().findItemById(id);
        DFField structure = StructureTablesTest.field(cartMols, "Structure");
        cartEdp = (DBEntityDataProviderImpl) cartMols.getSchema().getDataProvider().getEntityDataProvider(cartMols);
        DFEnvironmentRW locked = DataSchema.locked(cartEdp.getLockable());
        List<Comparable<?>> ids = new ArrayList<>();
        for (String s : smiles) {
            ids.add(cartEdp.insert(Map.of(structure.getId(), s), null, locked).getId());
        }
        // "hello world" is not a structure, so its insert reports an exception and adds no id.
        assertNotNull(cartEdp.insert(Map.of(structure.getId(), "hello world"), null, locked).getException());
        return ids;
    }

    private DFEntity cartMols;
    private DBEntityDataProviderImpl cartEdp;

    @Test
    void rowsOfACartridgeEntityAreIndexedAndSearched() throws Exception {
        List<Comparable<?>> ids = cartMolecules("c1ccc2ccccc2c1", "CCO", "Clc1ccccc1", "C1CCCCC1", "OC(=O)c1ccccc1");
        // Naphthalene, chlorobenzene and benzoic acid contain a benzene ring; ethanol and
        // cyclohexane do not.
        assertEquals(List.of(ids.get(0), ids.get(2), ids.get(4)), cartEdp.queryForIds(DFTermsFactory.createFieldOperatorValueExpr(
                Operators.SUBSTRUCTURE, StructureTablesTest.field(cartMols, "Structure"), null,
                new MarvinStructure("C1=CC=CC=C1")), null, DFEnvironmentRO.DEV_NULL));
        assertNotNull(((DBEntityJChemCartStandardImpl) cartMols).getDissimilarityMetrics());
    }

    @Test
    void formulaAndMassOfACartridgeStandardEntityAreReadQueriedAndSortedFromItsIndexTable() {
        List<Comparable<?>> ids = cartMolecules("c1ccc2ccccc2c1", "CCO", "Clc1ccccc1", "C1CCCCC1", "c1ccncc1");
        DFField formula = StructureTablesTest.field(cartMols, "Formula");
        DFField mass = StructureTablesTest.field(cartMols, "Mol Weight");
        // Naphthalene is C10H8 with mass about 128.17.
        Map<String, Object> naphthalene = cartEdp.getData(List.of(ids.get(0)), DFEnvironmentRO.DEV_NULL).get(ids.get(0));
        assertEquals("C10H8", naphthalene.get(formula.getId()));
        assertEquals(128.17, (Double) naphthalene.get(mass.getId()), 0.01);
        // Ethanol, cyclohexane and pyridine are under 100; sorted by formula descending: C6H12 (id
        // 3), C5H5N (id 4), C2H6O (id 1).
        assertEquals(List.of(ids.get(3), ids.get(4), ids.get(1)), cartEdp.queryForIds(DFTermsFactory.createFieldOperatorValueExpr(
                Operators.LESS_THAN, mass, null, 100.0), SortDirective.create(formula, false), DFEnvironmentRO.DEV_NULL));
    }

    @Test
    void chemicalTermsFieldsComputeTheirValuesAndAnInvalidExpressionIsRefused() throws Exception {
        DBEntityAbstractImpl mols = (DBEntityAbstractImpl) molecules();
        DBNewCTFieldNT nt = newType(mols.getFields(), DBNewCTFieldNT.class, null);
        DBNewCTFieldNTO opts = (DBNewCTFieldNTO) nt.getOptions();
        opts.setNewDFItemName("Mass");
        opts.setGenericTypeSync(GenericColumnType.FLOAT);
        // With the unknown function weight() the options are invalid, and create throws with the
        // same message, so no field is made.
        opts.setFormulaSync("weight()");
        assertFalse(opts.isValid());
        String invalid = "The expression is not valid: Unknown function \"weight\" at column 1";
        assertEquals(invalid, opts.getErrorMessage());
        assertEquals(invalid, assertThrows(IllegalStateException.class, () -> nt.create(env)).getMessage());
        opts.setFormulaSync("mass()");
        assertTrue(opts.isValid(), opts.getErrorMessage());
        String mass = create(nt).getId();

        AbstractJChemTableSetInfo tsi = (AbstractJChemTableSetInfo) mols.getTableSetInfo();
        // Adds column CT_ATOMS to the MOLS table so the existing chemical terms field type can
        // bind to it.
        schema.applyOperations(List.of(OperationDefinitionFactory.addChemicalTermsColumn(tsi, "CT_ATOMS", Integer.class,
                null, "INTEGER", "atomCount()")), env);
        // The type string picks the chemical terms field with an integer implementation.
        DBExistingCTFieldNT existing = newType(mols.getFields(), DBExistingCTFieldNT.class,
                "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBIntegerImpl");
        existing.getOptions().setColumnNames("CT_ATOMS");
        String atoms = create(existing).getId();

        DFEntity e = reloaded(mols.getId(), DBEntityAbstractImpl.class);
        Map<String, Object> row = insert(e, "CCO");
        assertEquals(46.07, (Double) row.get(mass), 0.01);
        // CCO with explicit hydrogens has 9 atoms: 2 carbon, 1 oxygen, 6 hydrogen.
        assertEquals(9, row.get(atoms));
        // The formula is kept when the field is read again.
        assertEquals("mass()", ((DFFieldChemicalTermsCapability) e.getFields().findItemById(mass)).getFormula());
    }

    @Test
    void extensionFieldCreatedThroughItsNewTypeComputesItsValuesFromRows() throws Exception {
        DBEntityAbstractImpl mols = (DBEntityAbstractImpl) molecules();
        ExtensionFieldNT nt = newType(mols.getFields(), ExtensionFieldNT.class, null);
        ExtensionFieldNTO opts = (ExtensionFieldNTO) nt.getOptions();
        opts.setNewDFItemName("Largest fragment");
        opts.setHandlerClass(ChemicalTermMolecule.class.getName());
        opts.setConfig("{\"expression\": \"largestFragment()\"}");
        ExtensionField created = (ExtensionField) create(nt);
        assertEquals("Largest fragment", created.getName());

        // The two fragments are acetic acid and ammonia; the largest fragment, acetic acid, is the
        // field's value.
        Map<String, Object> row = insert(mols, "CC(=O)O.N");
        assertEquals("CC(=O)O", MolExporter.exportToFormat((Molecule) row.get(created.getId()), "smiles"));
        DFField again = reloaded(mols.getId(), DBEntityAbstractImpl.class).getFields().findItemById(created.getId());
        assertInstanceOf(ExtensionField.class, again);
        // The provider found in the default lookup gives ExtensionFieldNT for the FIELD_EXTENSION
        // kind on this entity.
        assertInstanceOf(ExtensionFieldNT.class, Lookup.getDefault().lookup(NewTypeForFieldProvider.class)
                .findNewTypeImpl(ExtensionField.FIELD_EXTENSION, mols));
    }
}

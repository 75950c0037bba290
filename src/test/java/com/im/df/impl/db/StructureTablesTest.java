/*
 * Exercises structure tables on an embedded Derby database that is created fresh in a temporary
 * directory for each test. setUp builds the metadata tables, a DDL service and the JChem property
 * table. Each test then issues table, entity and field operations through that service and reads
 * the resulting schema back. Rows are inserted and fetched through the entity DAO, and searches
 * run through a query service on the platform's data source. Entity settings change only under an
 * edit lock obtained from the schema and released afterwards, and most tests start from
 * molecules(), which creates table MOLS with entity E1.
 */
package com.im.df.impl.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.formats.MolExporter;
import chemaxon.sss.search.JChemSearchOptions;
import chemaxon.struc.Molecule;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.query.api.QueryDefinitionBuilder;
import com.chemaxon.dif.query.builders.QueryDefinitionBuilders;
import com.chemaxon.dif.query.impl.QueryServiceImpl;
import com.chemaxon.ijc.db.dao.TestPlatforms;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.Roles;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.chem.MarvinStructure;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.SortDirective;
import com.im.df.impl.db.entity.DBEntityJChemBaseImpl;
import com.im.df.impl.db.entity.JChemEntityUtils;
import com.im.df.impl.db.field.extension.ExtensionField;
import com.im.df.impl.db.field.extension.use.ChemicalTermMolecule;
import com.im.df.impl.db.field.extension.use.SimilarityCalculator;
import com.im.df.impl.db.query.QueryStructureExpressionTransformer;
import com.im.df.query.JChemSearchConstants;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.ModelInfo;
import com.im.ijcs.api.util.DFUser;
import com.im.ijcs.impl.ddl.DDLServiceImpl;
import com.im.ijcs.impl.util.DFUserImpl;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Structure tables on Derby, made by the DDL operations the new-entity types issue, read by
 * DtoToSchema with the schema-edit role, and their rows written and read through the entity DAO.
 */
class StructureTablesTest {

    /**
     * Schema id given to the DDL service and to each operation the helpers build.
     */
    private static final String S = "S1";
    /**
     * Entity type used for both new and promoted structure entities, so reading the schema yields
     * a DBEntityJChemBaseImpl for each, as the first test asserts.
     */
    private static final String JCB = "IJC_Default_Implementation_v1_DBEntityJChemBase";
    /**
     * Ethanol as a V2000 molfile with three atoms and two single bonds; inserting it must give the
     * same formula and mass as the SMILES CCO.
     */
    private static final String ETHANOL_MOLFILE = "\n  test\n\n  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.2500    1.2990    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0\n  2  3  1  0\nM  END\n";

    /**
     * JUnit supplies a new directory per test, so every test starts from an empty Derby database.
     */
    @TempDir
    Path dir;

    /**
     * Test user holding only the USER role, passed to getModel and, by name, to readSchema.
     */
    private final DFUser alice = new DFUserImpl("alice", List.of(Roles.USER));
    private DatabasePlatformX platform;
    private DDLServiceImpl ddl;

    @BeforeEach
    void setUp() {
        // The metadata artifacts and the JChem property table are created first, since the DDL
        // service and every structure table operation refer to them.
        platform = TestPlatforms.derby(dir);
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).createDatabaseArtifacts();
        ddl = new DDLServiceImpl(S, platform);
        ddl.performOperation(OperationDefinitionFactory.addTableSetJChemProperty(S, "APP", "JCHEMPROPERTIES", Map.of()), null);
    }

    /**
     * JChem base structure table in APP whose properties live in JCHEMPROPERTIES. Table type 0 is
     * the plain structure table the tests use, and 3 is the type refused for want of a licence.
     * The remaining numeric arguments are the same for every table here.
     */
    private static OperationDefinition structureTable(String table, int tableType) {
        return OperationDefinitionFactory.addTableSetJCB(S, "APP", table, "APP", "JCHEMPROPERTIES", tableType, 16, 2, 7,
                false, false, null);
    }

    /** The operations of a new structure entity on the table made by tableOp, or on the existing table set. */
    private void structureEntity(List<OperationDefinition> ops, String id, String name, String tableOp, TableSetInfo tsi) {
        // A schema is built from the current model so addJChemSpecialFields can see existing ids.
        // It is rebuilt on each call, so it includes what earlier performOperations calls created.
        DBSchemaImpl forIds = DBSchemaJChemImpl.createInstance(ddl.getModel(alice, true, null), ddl);
        // Without a table set, the entity goes on the table that tableOp creates in the same
        // batch; with one, it is promoted over an existing table. Its id field is named F-<id>,
        // e.g. F-E1.
        ops.add(tsi == null
                ? OperationDefinitionFactory.addEntity(S, id, tableOp, null, "cd_id", "F-" + id, JCB, name, null, Map.of())
                : OperationDefinitionFactory.promoteEntity(S, id, tsi, null, "cd_id", "F-" + id, JCB, name, null, Map.of()));
        // Declares column cd_id as the automatically filled integer id field that the entity
        // operation names.
        ops.add(OperationDefinitionFactory.promoteField(S, id, "F-" + id, List.of("cd_id"), null, null, null, tableOp, "Id",
                "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl", 0,
                AbstractFieldInfo.Required.AUTO, null, null));
        // Appends the structure field operations on cd_structure, later read as Structure, Formula
        // and Mol Weight. Operations are only collected here, and the caller performs them.
        JChemEntityUtils.addJChemSpecialFields(forIds, ops, id, 0, 0, "cd_structure", tableOp, tsi);
    }

    /**
     * Reads the schema again from the database on each call, so a second call shows what was
     * stored rather than an earlier schema's in-memory state.
     */
    private DBSchemaImpl read() throws Exception {
        return NewTypesHost.readSchema(platform, ddl, "alice", true, DFEnvironmentRO.DEV_NULL, null);
    }

    /**
     * Linear search by display name that returns the first match. When no field matches, it fails
     * the test with an AssertionError.
     */
    static DFField field(DFEntity entity, String name) {
        for (DFField f : entity.getFields().getItems()) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new AssertionError("No field " + name);
    }

    /**
     * Inserts one structure, checks that the update info carries no exception, then fetches the
     * stored row by the returned id, keyed by field id. Derived columns such as Formula therefore
     * come back as the database holds them.
     */
    private static Map<String, Object> row(DBEntityAbstractImpl entity, String structure) {
        DFUpdateInfo info = entity.getDao().insert(Map.of(field(entity, "Structure").getId(), structure), null, null);
        assertNull(info.getException());
        return entity.getDao().getData(List.of(info.getId())).get(info.getId());
    }

    @Test
    void newAndPromotedStructureEntitiesKeepStructuresWithFormulaAndMass() throws Exception {
        // E1 is made on a new table, while OLD below is first made as a bare table, so E2 covers
        // promoting an entity onto an existing structure table.
        molecules();
        List<OperationDefinition> ops = new ArrayList<>();
        ops.add(structureTable("OLD", 0));
        ddl.performOperations(ops, null);
        ModelInfo model = ddl.getModel(alice, true, null);
        // The table set is taken from a freshly read model because promoteEntity needs the
        // existing table's TableSetInfo.
        TableSetInfo old = model.getDBItemsCache().getTableSetInfo("APP", "OLD");
        assertInstanceOf(JChemBaseTableSetInfo.class, old);
        // The list is reused; clearing it keeps the OLD table operation from being performed a
        // second time.
        ops.clear();
        structureEntity(ops, "E2", "Old molecules", null, old);
        ddl.performOperations(ops, null);

        DBSchemaImpl schema = read();
        DBEntityAbstractImpl e1 = (DBEntityAbstractImpl) schema.getEntities().findItemById("E1");
        DBEntityAbstractImpl e2 = (DBEntityAbstractImpl) schema.getEntities().findItemById("E2");
        assertInstanceOf(DBEntityJChemBaseImpl.class, e1);
        assertInstanceOf(DBEntityJChemBaseImpl.class, e2);

        // The structure comes back as given, while formula and mass are derived: C2H6O and about
        // 46.07 for ethanol.
        Map<String, Object> ethanol = row(e1, "CCO");
        assertEquals("CCO", ((Structure) ethanol.get(field(e1, "Structure").getId())).getEncodedMol());
        assertEquals("C2H6O", ethanol.get(field(e1, "Formula").getId()));
        assertEquals(46.07, (Double) ethanol.get(field(e1, "Mol Weight").getId()), 0.01);
        Map<String, Object> fromMolfile = row(e2, ETHANOL_MOLFILE);
        assertEquals("C2H6O", fromMolfile.get(field(e2, "Formula").getId()));
        assertEquals(46.07, (Double) fromMolfile.get(field(e2, "Mol Weight").getId()), 0.01);

        // Unparsable text is reported in the update info rather than thrown, and no row is
        // written, so the count stays 1.
        DFUpdateInfo refused = e1.getDao().insert(Map.of(field(e1, "Structure").getId(), "hello world"), null, null);
        assertTrue(refused.getException().getMessage().startsWith("Cannot read structure"), refused.getException().getMessage());
        assertEquals(1, e1.getDao().getRowCount(null));

        // Duplicate filtering is an entity setting and needs the edit lock. The lock is released
        // right after the change.
        DFLock lock = schema.getLockable().obtainLock("edit");
        ((DBEntityJChemBaseImpl) e1).setDuplicateFiltering(true, EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        lock.release();
        // With filtering on, a second CCO in E1 is refused. The same molecule put into E2, where
        // filtering was not turned on, is accepted, leaving two rows there.
        DFUpdateInfo duplicate = e1.getDao().insert(Map.of(field(e1, "Structure").getId(), "CCO"), null, null);
        assertTrue(duplicate.getException().getMessage().startsWith("Duplicate structure"), duplicate.getException().getMessage());
        assertEquals(1, e1.getDao().getRowCount(null));
        row(e2, ETHANOL_MOLFILE);
        assertEquals(2, e2.getDao().getRowCount(null));
    }

    /** Structure entity E1 "Molecules" on the new table MOLS. */
    private void molecules() {
        // One batch holds the table operation and the entity operations that refer to it through
        // mols.getID().
        List<OperationDefinition> ops = new ArrayList<>();
        OperationDefinition mols = structureTable("MOLS", 0);
        ops.add(mols);
        structureEntity(ops, "E1", "Molecules", mols.getID(), null);
        ddl.performOperations(ops, null);
    }

    @Test
    void chemicalTermsColumnIsComputedForEachRowAndAnInvalidExpressionIsRefused() throws Exception {
        molecules();
        // A row is inserted before the column exists, to show that the chemical-terms value is
        // filled for old rows as well as new ones.
        DBEntityAbstractImpl before = (DBEntityAbstractImpl) read().getEntities().findItemById("E1");
        Comparable<?> ethanol = before.getDao().insert(Map.of(field(before, "Structure").getId(), "CCO"), null, null).getId();
        AbstractJChemTableSetInfo tsi = (AbstractJChemTableSetInfo) before.getTableSetInfo();
        // CT_MASS is computed from the table's structures with mass(). The field F-CT in the same
        // batch refers to the column by this operation's id.
        OperationDefinition column = OperationDefinitionFactory.addChemicalTermsColumn(tsi, "CT_MASS", Double.class,
                null, "DOUBLE", "mass()");
        ddl.performOperations(List.of(column, OperationDefinitionFactory.addField(S, "E1", "F-CT", column.getID(), "CT mass",
                "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBFloatField", 0,
                AbstractFieldInfo.Required.AUTO, Map.of())), null);

        DBSchemaImpl schema = read();
        DBEntityAbstractImpl e1 = (DBEntityAbstractImpl) schema.getEntities().findItemById("E1");
        DFFieldChemicalTermsCapability ct = (DFFieldChemicalTermsCapability) e1.getFields().findItemById("F-CT");
        assertEquals("mass()", ct.getFormula());
        // Ethanol, inserted before the column existed, reads about 46.07; benzene, inserted after,
        // reads about 78.11.
        assertEquals(46.07, (Double) e1.getDao().getData(List.of(ethanol)).get(ethanol).get("F-CT"), 0.01);
        Comparable<?> benzene = e1.getDao().insert(Map.of(field(e1, "Structure").getId(), "c1ccccc1"), null, null).getId();
        assertEquals(78.11, (Double) e1.getDao().getData(List.of(benzene)).get(benzene).get("F-CT"), 0.01);

        // Changing the formula under the edit lock recomputes stored values: ethanol goes from
        // 46.07 to 92.14, twice its mass.
        DFLock lock = schema.getLockable().obtainLock("edit");
        ct.setFormula("2 * mass()", EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        lock.release();
        assertEquals("2 * mass()", ct.getFormula());
        assertEquals(92.14, (Double) e1.getDao().getData(List.of(ethanol)).get(ethanol).get("F-CT"), 0.01);

        // An unknown function fails validation with IllegalArgumentException, and the table is
        // left without a CT_BAD column.
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> ddl.performOperation(
                OperationDefinitionFactory.addChemicalTermsColumn(tsi, "CT_BAD", Double.class, null, "DOUBLE", "weight()"),
                null));
        assertEquals("The expression is not valid: Unknown function \"weight\" at column 1", ex.getMessage());
        assertNull(platform.buildTableInfo("APP", "MOLS", null, null).getColumn("CT_BAD"));
    }

    /** Molecules with the given SMILES, inserted into E1; their ids in the order given. */
    private List<Comparable<?>> insertMolecules(DBEntityAbstractImpl e1, String... smiles) {
        // Ids keep the order of the SMILES arguments, so callers can pick rows by index.
        List<Comparable<?>> ids = new ArrayList<>();
        for (String s : smiles) {
            ids.add(e1.getDao().insert(Map.of(field(e1, "Structure").getId(), s), null, null).getId());
        }
        return ids;
    }

    /**
     * Similarity condition on the structure field, with options passed under the JChem search
     * options key. The threshold is a dissimilarity, so a smaller value admits fewer molecules.
     */
    private static DFTermExpression similarTo(DFField structure, String smiles, float dissimilarity) {
        JChemSearchOptions options = new JChemSearchOptions(JChemSearchOptions.SIMILARITY);
        options.setDissimilarityThreshold(dissimilarity);
        return DFTermsFactory.createFieldOperatorValueExpr(Operators.SIMILARITY, structure,
                Map.of(JChemSearchConstants.JCHEM_SEARCH_OPTIONS, options), new MarvinStructure(smiles));
    }

    @Test
    void substructureAndSimilarityConditionsFindTheMatchingIds() throws Exception {
        molecules();
        DBEntityAbstractImpl e1 = (DBEntityAbstractImpl) read().getEntities().findItemById("E1");
        // Index 0 is benzene, 1 toluene, 2 ethanol, 3 phenol and 4 heptane; 0, 1 and 3 contain a
        // benzene ring.
        List<Comparable<?>> ids = insertMolecules(e1, "c1ccccc1", "Cc1ccccc1", "CCO", "Oc1ccccc1", "CCCCCCC");
        DFField structure = field(e1, "Structure");

        // The Kekulé query goes through the structure transformer before searching, and it matches
        // the aromatic rings of benzene, toluene and phenol.
        DFTermExpression benzeneRing = DFTermsFactory.createFieldOperatorValueExpr(Operators.SUBSTRUCTURE, structure, null,
                new MarvinStructure("C1=CC=CC=C1"));
        assertEquals(List.of(ids.get(0), ids.get(1), ids.get(3)),
                find(e1, new QueryStructureExpressionTransformer().transform(benzeneRing)));
        // At 0.1, only toluene itself is close enough; at 0.8, benzene and phenol join it, while
        // ethanol and heptane stay out.
        assertEquals(List.of(ids.get(1)), find(e1, similarTo(structure, "Cc1ccccc1", 0.1f)));
        assertEquals(List.of(ids.get(0), ids.get(1), ids.get(3)), find(e1, similarTo(structure, "Cc1ccccc1", 0.8f)));
    }

    /**
     * Returns the matching id values sorted ascending by the id field, from the first result
     * onward, using the Derby dialect to match the test platform.
     */
    private List<?> find(DBEntityAbstractImpl entity, DFTermExpression expr) {
        QueryDefinitionBuilder builder = QueryDefinitionBuilders.create(new DBDatabaseInfo(DBType.DERBY));
        builder.setResultField(entity.getIdField());
        builder.setExpression(expr);
        builder.setSort(SortDirective.create(entity.getIdField(), true));
        builder.setEnvironment(DFEnvironmentRO.DEV_NULL);
        return new QueryServiceImpl(platform.getDataSource()).find(builder.build(), builder.getPreferredFetchSize(), 0,
                null, DFEnvironmentRO.DEV_NULL.getFeedback());
    }

    @Test
    void moleculeAndSimilarityHandlersComputeTheirValuesFromRows() throws Exception {
        molecules();
        DBEntityAbstractImpl e1 = (DBEntityAbstractImpl) read().getEntities().findItemById("E1");
        // The first SMILES has two fragments, acetic acid and ammonia, so largestFragment() has to
        // choose between them.
        List<Comparable<?>> ids = insertMolecules(e1, "CC(=O)O.N", "Cc1ccccc1", "c1ccccc1");
        Map<Comparable<?>, Map<String, Object>> rows = e1.getDao().getData(ids);
        String type = "IJC_Default_Implementation_v1_ExtensionField";

        // An extension field built only in memory, whose JSON configuration holds the
        // chemical-terms expression; it is not added to the schema.
        ExtensionField largest = new ExtensionField(e1, "X1", "Largest fragment", null, type, List.of(), null, 0, true,
                ChemicalTermMolecule.class.getName(), "{\"expression\": \"largestFragment()\"}");
        Map<Comparable<?>, Object> fragments = largest.retrieveValues(ids, rows, DFTermExpression.ALL_DATA);
        // The largest fragment of CC(=O)O.N is acetic acid.
        assertEquals("CC(=O)O", MolExporter.exportToFormat((Molecule) fragments.get(ids.get(0)), "smiles"));

        // Similarity scores come from the query passed to retrieveValues: each row is scored
        // against the structure in its similarity condition.
        ExtensionField similarity = new ExtensionField(e1, "X2", "Similarity", null, type, List.of(), null, 0, true,
                SimilarityCalculator.class.getName(), "{}");
        DFTermExpression query = similarTo(field(e1, "Structure"), "Cc1ccccc1", 0.8f);
        Map<Comparable<?>, Object> scores = similarity.retrieveValues(ids, rows, query);
        // Toluene scores 1 against itself, benzene falls between 0.2 and 1, and the acetic acid
        // and ammonia row falls below 0.2. Without a similarity condition, every score is null.
        assertEquals(1.0, (Double) scores.get(ids.get(1)), 1e-6);
        double benzene = (Double) scores.get(ids.get(2));
        assertTrue(benzene > 0.2 && benzene < 1, "benzene " + benzene);
        assertTrue((Double) scores.get(ids.get(0)) < 0.2);
        assertTrue(similarity.retrieveValues(ids, rows, DFTermExpression.ALL_DATA).values().stream().allMatch(v -> v == null));
    }

    @Test
    void standardizerAndAbsoluteStereoSetOnTheEntityAreStoredAndTakenOver() throws Exception {
        molecules();
        DBSchemaImpl schema = read();
        DBEntityJChemBaseImpl e1 = (DBEntityJChemBaseImpl) schema.getEntities().findItemById("E1");
        // Standardizer configuration with a single ClearStereo action.
        String config = "<StandardizerConfiguration><Actions><ClearStereo/></Actions></StandardizerConfiguration>";
        // Both setters run under one edit lock, and each gets its own read-write environment built
        // on it.
        DFLock lock = schema.getLockable().obtainLock("edit");
        e1.setAbsoluteStereo(true, EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        e1.setStandardizerConfig(config, EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        lock.release();

        assertTrue(e1.isAbsoluteStereo());
        assertEquals(config, e1.getStandardizerConfig());
        // A second schema read shows that both settings were stored, not only held by the
        // in-memory entity.
        DBEntityJChemBaseImpl again = (DBEntityJChemBaseImpl) read().getEntities().findItemById("E1");
        assertTrue(again.isAbsoluteStereo());
        assertEquals(config, again.getStandardizerConfig());
    }

    @Test
    void markushTableTypeIsRefusedForWantOfItsLicence() {
        // Type 3 is refused with an IllegalStateException naming the Markush Search licence, and
        // no MARKUSH table is created.
        IllegalStateException ex = assertThrows(IllegalStateException.class,
                () -> ddl.performOperation(structureTable("MARKUSH", 3), null));
        assertEquals("The structure table type needs a licence that is missing: Markush Search licence", ex.getMessage());
        assertFalse(List.of(platform.getTableNames("APP")).contains("MARKUSH"));
    }
}

/*
 * On first use, creates a Derby database in the directory and stores the test schema in it as one
 * batch of DDL operations, then opens it through a database schema provider. The schema has
 * compounds, samples and projects, relationships R1–R3, and data trees DT and DT2. open reuses the
 * database whenever the directory already has a "db" folder, adds the named database user when
 * that user is missing, and connects with that user's name as the password. Every provider call
 * that needs a lock obtains it, passes it inside a read-write environment over the discard-all
 * environment, and releases it afterwards. close must be called to close the opened schema.
 */
package com.im.df.impl.db;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.chemaxon.ijc.db.dao.TestPlatforms;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.Roles;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.df.impl.db.sprovider.ConnectType;
import com.im.df.impl.db.sprovider.Hosts;
import com.im.df.impl.db.sprovider.UsernamePasswdOpts;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo.RelationshipType;
import com.im.ijcs.impl.ddl.DDLServiceImpl;
import com.im.ijcs.impl.util.DFUserImpl;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;

/**
 * The schema of the data tests, stored through the DDL service and opened through the schema
 * provider: compounds (sequence ids, name, weight, a calculated double weight), their samples
 * (many-to-one), projects (SQL filter: not 'hidden') with a lead compound (one-to-one) and compounds of projects (many-to-many),
 * and the data trees compounds - samples (DT) and samples - compound (DT2).
 */
public final class DataSchema {

    /**
     * The schema id under which every operation is stored.
     */
    private static final String S = "S1";
    /**
     * Prefix of the standard field types; field() appends a type name such as "DBTextImpl".
     */
    private static final String STD = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_";

    final DFSchemaProvider provider;
    public final DFSchema schema;
    final DFSchemaDataProvider data;
    public final DFEntity compounds;
    final DFEntity samples;
    final DFEntity projects;
    final DFRelationship sampleOf;
    final DFRelationship lead;
    final DFRelationship members;
    public final DFDataTree tree;

    /**
     * Looks up the stored items by the ids that store() gives them. E1, E2 and E3 are compounds,
     * samples and projects; R1, R2 and R3 are the many-to-one, one-to-one and many-to-many
     * relationships.
     */
    private DataSchema(DFSchemaProvider provider) {
        this.provider = provider;
        schema = provider.getSchema();
        data = schema.getDataProvider();
        compounds = schema.getEntities().findItemById("E1");
        samples = schema.getEntities().findItemById("E2");
        projects = schema.getEntities().findItemById("E3");
        sampleOf = schema.getRelationships().findItemById("R1");
        lead = schema.getRelationships().findItemById("R2");
        members = schema.getRelationships().findItemById("R3");
        tree = schema.getDataTrees().findItemById("DT");
    }

    /**
     * Stores the schema (the first time) and opens it as the user (null: the anonymous user of a local schema; else a
     * database user with only the user role, added when missing).
     */
    public static DataSchema open(Path dir, String user) {
        // An existing "db" folder means an earlier open already stored the schema, so the database
        // is only reopened rather than stored again.
        DatabasePlatformX platform = java.nio.file.Files.exists(dir.resolve("db")) ? TestPlatforms.derby(dir) : store(dir);
        // The user is added only when no stored user has that name, so later opens with the same
        // name find the user and skip this.
        if (user != null && IjcSchemaDaoFactory.getInstance().createIjcUserDetailsDao(platform).getAllUsers().stream()
                .noneMatch(u -> u.getUsername().equals(user))) {
            addUser(platform, user);
        }

        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(Hosts.over(Hosts.props(dir, true)));
        DFLock lock = sp.getLockable().obtainLock("open");
        // For the IJC connect type, both username and password are set to the user name, and both
        // are null for a null user. Returning true lets the open go on.
        Hosts.open(sp, EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock), opts -> {
            if (opts instanceof UsernamePasswdOpts && ((UsernamePasswdOpts) opts).getType() == ConnectType.IJC) {
                ((UsernamePasswdOpts) opts).setUsername(user);
                ((UsernamePasswdOpts) opts).setPassword(user);
            }
            return true;
        });
        // The lock covers only the open itself; the schema stays open until close.
        lock.release();
        // A null schema means opening stopped, and the message names the provider state it stopped
        // in.
        assertNotNull(sp.getSchema(), () -> "stopped in " + sp.getState().getName());
        return new DataSchema(sp);
    }

    /**
     * Metadata tables are created first, and then every table, sequence, entity, field,
     * relationship and data tree is stored in one call. The data trees are then updated one by
     * one, because the update needs each tree's stored info from the model.
     */
    private static DatabasePlatformX store(Path dir) {
        DatabasePlatformX platform = TestPlatforms.derby(dir);
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).createDatabaseArtifacts();
        DDLServiceImpl ddl = new DDLServiceImpl(S, platform);
        List<OperationDefinition> ops = new ArrayList<>();
        entity(ops, "E1", "COMPOUNDS", "Compounds", "NAME VARCHAR(100), WEIGHT DOUBLE", Map.of());
        ops.add(field("E1", "F-NAME", "NAME", "Name", "DBTextImpl"));
        ops.add(field("E1", "F-WEIGHT", "WEIGHT", "Weight", "DBFloatField"));
        // Calculated field F-DOUBLE depends on F-WEIGHT. Its argument "VALUE" is bound to the
        // script variable w, so the script w * 2 gives twice the weight.
        ops.add(OperationDefinitionFactory.addCalculatedField(S, "E1", "F-DOUBLE", "Double weight",
                "IJC_Default_Implementation_v1_DBCalculatedField#IJC_Default_Implementation_v1_DBFloatFieldWrapper", 0,
                AbstractFieldInfo.Required.FALSE, null, new FieldInfo.Script("w * 2"), List.of("F-WEIGHT"),
                List.of(new FieldInfo.CalcFieldArgInfo("VALUE", "w", null, "1", null)), null));
        entity(ops, "E2", "SAMPLES", "Samples", "COMPOUND_ID INTEGER, AMOUNT INTEGER", Map.of());
        ops.add(field("E2", "F-COMPOUND_ID", "COMPOUND_ID", "Compound", "DBIntegerImpl"));
        ops.add(field("E2", "F-AMOUNT", "AMOUNT", "Amount", "DBIntegerImpl"));
        // This filter keeps projects whose title is null or anything but 'hidden'.
        entity(ops, "E3", "PROJECTS", "Projects", "TITLE VARCHAR(100), LEAD_ID INTEGER",
                Map.of("SQLFilter", "TITLE IS NULL OR TITLE <> 'hidden'"));
        ops.add(field("E3", "F-TITLE", "TITLE", "Title", "DBTextImpl"));
        ops.add(field("E3", "F-LEAD_ID", "LEAD_ID", "Lead", "DBIntegerImpl"));
        // The link table has two INTEGER columns, COMPOUND_ID and PROJECT_ID. It gets no entity,
        // and R3 refers to its operation by id.
        DBDatabaseInfo.NativeType integer = new DBDatabaseInfo.NativeType("INTEGER", Types.INTEGER, null, null);
        OperationDefinition join = OperationDefinitionFactory.addTableSetGeneric(S, "APP", "COMPOUND_PROJECTS",
                List.of(integer, integer), List.of("COMPOUND_ID", "PROJECT_ID"));
        ops.add(join);
        // R1 and R2 point at the compounds id field F-E1, which entity() creates.
        ops.add(relationship("R1", RelationshipType.MANY_TO_ONE, "E2", "F-COMPOUND_ID", "E1", "F-E1", null, null));
        ops.add(relationship("R2", RelationshipType.ONE_TO_ONE, "E3", "F-LEAD_ID", "E1", "F-E1", null, null));
        // The join table maps COMPOUND_ID to compounds and PROJECT_ID to projects, with one
        // foreign key for each side.
        ops.add(relationship("R3", RelationshipType.MANY_TO_MANY, "E1", "F-E1", "E3", "F-E3",
                new RelationshipInfo.JoinTableDTO(List.of("COMPOUND_ID"), List.of("PROJECT_ID"), "APP",
                        "COMPOUND_PROJECTS", "APP", "FK_CP_C", "APP", "FK_CP_P"), join.getID()));
        ops.add(OperationDefinitionFactory.addDataTree(S, "E1", "DT", "Compounds and samples",
                "IJC_Default_Implementation_v1_DataTree", null, null));
        ops.add(OperationDefinitionFactory.addDataTree(S, "E2", "DT2", "Samples and compounds",
                "IJC_Default_Implementation_v1_DataTree", null, null));
        ddl.performOperations(ops, null);
        // The model is read as an admin user with the user role. Each tree, DT rooted at compounds
        // and DT2 rooted at samples, gets one child vertex over R1, which itself has no children.
        for (DataTreeInfo dt : ddl.getModel(new DFUserImpl("admin", List.of(Roles.USER)), true, null)
                .getSchemaInfo().getDataTrees()) {
            ddl.performOperation(OperationDefinitionFactory.updateDataTree(S, dt, new DataTreeInfo(dt.getId(),
                    dt.getName(), null, dt.getImplType(), dt.getEntityId(), List.of(new DataTreeInfo.ChildVertexDTO("R1",
                    List.of())), List.of(), null, List.of(), List.of(), List.of())), null);
        }
        return platform;
    }

    /** A database user (password = name) with only the user role, under the stored database security. */
    private static void addUser(DatabasePlatformX platform, String user) {
        // The database-security template is read from the class path and stored under the schema
        // before the user is added. A read failure is rethrown as IllegalStateException.
        try {
            String template = new String(DataSchema.class.getClassLoader()
                    .getResourceAsStream("META-INF/spring/database-security-template.xml").readAllBytes(),
                    StandardCharsets.UTF_8);
            IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).updateSecurityInfo(S, S,
                    "SECURITY_CONFIGURATION", template, new String[]{"database users", "text/xml"});
        } catch (java.io.IOException ex) {
            throw new IllegalStateException(ex);
        }
        // The stored password is the user name, encoded with Spring Security's delegating password
        // encoder, and the only authority is the user role.
        IjcSchemaDaoFactory.getInstance().createIjcUserDetailsDao(platform).addUser(user,
                PasswordEncoderFactories.createDelegatingPasswordEncoder().encode(user), true, -1, false,
                new GrantedAuthority[]{Roles.USER});
    }

    /**
     * For example, id E1 with table COMPOUNDS gets table APP.COMPOUNDS with key column ID,
     * sequence SEQ_COMPOUNDS, and an id field F-E1 over column ID. The table and sequence
     * operations come before the entity in the list, because the entity refers to their ids.
     */
    private static void entity(List<OperationDefinition> ops, String id, String table, String name, String columns,
            Map<String, String> xAttributes) {
        OperationDefinition t = OperationDefinitionFactory.addTableSetStd(S, "APP", table, "ID", columns);
        OperationDefinition seq = OperationDefinitionFactory.addSequence("APP", "SEQ_" + table);
        ops.add(t);
        ops.add(seq);
        ops.add(OperationDefinitionFactory.addEntity(S, id, t.getID(), seq.getID(), "ID", "F-" + id,
                "IJC_Default_Implementation_v1_DBEntityStandard", name, null, xAttributes));
        ops.add(field(id, "F-" + id, "ID", "Id", "DBIntegerImpl"));
    }

    /**
     * Promotes one column to a field whose type is the standard prefix followed by type.
     */
    private static OperationDefinition field(String entity, String id, String column, String name, String type) {
        return OperationDefinitionFactory.promoteField(S, entity, id, List.of(column), null, null, null, null, name,
                STD + type, 0, AbstractFieldInfo.Required.FALSE, null, null);
    }

    private static OperationDefinition relationship(String id, RelationshipType type, String src, String srcField,
            String dst, String dstField, RelationshipInfo.JoinTableDTO joinTable, String joinOp) {
        return OperationDefinitionFactory.addRelationship(S, id, id, null, "IJC_Default_Implementation_v1_DBRelationship",
                type, src, srcField, dst, dstField, null, null, joinTable, joinOp, null);
    }

    DFField field(DFEntity entity, String id) {
        return entity.getFields().findItemById(id);
    }

    /** @return an environment holding a new lock of the lockable */
    public static DFEnvironmentRW locked(DFLockable lockable) {
        // The lock is obtained here and not released, so the caller must release it.
        return EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lockable.obtainLock("test"));
    }

    /**
     * A new lock is taken only for the close and released once the schema is closed.
     */
    public void close() {
        DFLock lock = provider.getLockable().obtainLock("close");
        provider.closeSchema(EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        lock.release();
    }
}

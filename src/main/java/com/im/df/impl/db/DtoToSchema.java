package com.im.df.impl.db;

import com.chemaxon.dif.db.api.XAttributeCapabilityImpl;
import com.chemaxon.dif.db.api.datatree.DataTreeImpl;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.exporttemplate.ExportTemplateImpl;
import com.chemaxon.dif.db.api.field.DBFieldAbstractImpl;
import com.chemaxon.dif.db.api.field.FieldAbstract;
import com.chemaxon.dif.db.api.item.MissingItemException;
import com.chemaxon.dif.db.api.list.ListImpl;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.pythonscript.PythonScriptImpl;
import com.chemaxon.dif.db.api.query.QueryImpl;
import com.chemaxon.dif.db.api.relationship.RelationshipFromDTOProvider;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaManager;
import com.chemaxon.dif.db.api.schema.DBSchemaPersistence;
import com.chemaxon.dif.db.api.script.ScriptImpl;
import com.chemaxon.dif.db.api.view.ViewsContainer;
import com.chemaxon.dif.db.api.visibilityrestrictions.DFVisibilityRestrictionImpl;
import com.chemaxon.dif.db.spi.ddl.DFSchemaAccess;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFExportTemplate;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFPythonScript;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScriptParent;
import com.im.df.api.dml.DFExportTemplateContent;
import com.im.df.api.dml.DFPythonScriptContent;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.df.api.util.xml.XMLUtils;
import com.im.df.impl.db.view.ViewImpl;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.DataTreeSortInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.ExportTemplateInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.ModelInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.ScriptXml;
import com.im.ijcs.api.ddl.dto.SortInfo;
import com.im.ijcs.api.ddl.dto.ViewInfo;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.lookup.Lookups;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.util.StopWatch;

/**
 * This class is responsible for creating a {@link DBSchemaImpl} object from DTOs.
 *
 */
public class DtoToSchema {

    /**
     * Per-item timings are logged at FINE and raw DTO dumps at FINER, so normal runs only see
     * failures and the final StopWatch summary.
     */
    private static final Logger LOG = Logger.getLogger(DtoToSchema.class.getName());

    /**
     * Passed to every schema this instance creates, through setSchemaBeanFactory in
     * deserializeSchema.
     */
    private final ListableBeanFactory beanFactory;
    /**
     * The three collaborators are resolved once, by bean name and type, in the constructor and are
     * shared by every readSchema call.
     */
    private final DBSchemaPersistence schemaPersistence;
    private final DBSchemaManager manager;
    private final DDLService ddlService;

    /**
     * Taken from the "ijc.username" property and compared with the owner of scripts, views and
     * queries to set their iAmOwner flag. The property must be present, because those checks call
     * equals on this value.
     */
    private final String username;

    /**
     * Spring's getBean throws if any of the three named beans is absent, so construction fails
     * early instead of at read time. Of the properties, only the user name is read.
     */
    public DtoToSchema(
            ListableBeanFactory beanFactory,
            Properties props,
            boolean adminRole
    ) {
        this.beanFactory = beanFactory;
        this.schemaPersistence = this.beanFactory.getBean("dbSchemaPersistence", DBSchemaPersistence.class);
        this.manager = this.beanFactory.getBean("dbSchemaManager", DBSchemaManager.class);
        this.ddlService =this.beanFactory.getBean("ddlService", DDLService.class);
        this.username = props.getProperty("ijc.username");
    }

    /**
     * Deserializes schema from the given model object, uses the provided
     * environment objects to share progress information and eventual user
     * feedback gathered during the process.
     *
     * @param modelInfo {@link ModelInfo} object to deserialize schema from
     * @param ddlEditorRole {@code true} if DDL editor mode should be set on
     * the newly created schema once reading is finished.
     * @param dmlEditorRole {@code true} if DML editor mode should be set on
     * the newly created schema.
     * @param env contains objects which an operation can use to share progress
     * information and eventual user feedback.
     */
    public DFSchemaAccess readSchema(ModelInfo modelInfo, boolean ddlEditorRole,
            boolean dmlEditorRole, DFEnvironmentRO env) throws IOException {
        // Each phase is timed separately. The pretty-printed summary is logged at INFO only when
        // every phase completes, because it is printed inside the try block.
        StopWatch clock = new StopWatch("Deserializing schema from DTOs");

        // Obtain or create schema
        clock.start("Schema");
        // The schema must exist before locking, because the lock is obtained from the schema's own
        // lockable.
        DBSchemaImpl schema = deserializeSchema(modelInfo, env);
        clock.stop();

        // The DML role is applied before loading. The DDL role is applied only in the finally
        // block, after the lock is released, so it is set even if loading throws.
        schema.setupDmlRole(dmlEditorRole);

        // Lock the schema for DDL reading
        DFLock lock = DIFUtilities.getLockable(schema).obtainLock(
                NbBundle.getMessage(DtoToSchema.class, "LOCK_DBSchemaPersistenceImpl_Reading"));
        // The read-write environment carries the lock. Every registerItem call and testDDLLock
        // check further down receives envRW, while user feedback goes through the original env.
        DFEnvironmentRW envRW = EnvUtils.createRWFromRO(env, lock);
        try {
            clock.start("xattributes");
            // If two properties share a name, the later one overwrites the earlier in this map.
            Map<String, String> attrs = new HashMap<>();
            for (PropInfo prop : modelInfo.getSchemaInfo().getXAttributes()) {
                attrs.put(prop.getName(), prop.getValue());
            }
            schema.initXAttributes(attrs);
            clock.stop();

            clock.start("Entities");
            // Entities are processed one at a time: build, register, attach fields and lists, then
            // activate. A failure in one entity does not stop the others.
            for (AbstractEntityInfo aei : modelInfo.getSchemaInfo().getEntities()) {
                DBEntityAbstractImpl ety = deserializeEntity(
                        aei, modelInfo, schema, env, envRW);
                // A null result means deserializeEntity has already reported the problem to the
                // user. The entity's fields and lists are skipped along with it.
                if (ety == null) {
                    LOG.log(Level.INFO, "Failed to deserialize entity: name={0}, id={1}", new Object[]{aei.getName(), aei.getId()});
                    continue;
                }

                // The entity is registered before its fields and lists are attached to it.
                schema.getEntityAccess().registerItem(ety, false, envRW);

                List<? extends AbstractFieldInfo> fldItems = aei.getFields();
                // Field failures are caught per field inside addFieldsToEntity, so one unreadable
                // field leaves the entity and its other fields in place.
                addFieldsToEntity(username, ety, modelInfo, fldItems, schema, env, envRW);

                // Deserialize entity's lists
                List<ListInfo> etyLists = aei.getLists();
                // A DTO with no lists returns null here, which is treated the same as an empty
                // list.
                if (etyLists != null) {
                    for (ListInfo listDTO : etyLists) {
                        // Lists are created lazily from their DTO with the current user name;
                        // their content is not read at this point.
                        ListImpl listImpl = ListImpl.createLazy(ety, listDTO, username);
                        ety.getListAccess().registerItem(listImpl, false, envRW);
                    }
                }

                // Activation happens only after all fields and lists are attached.
                ety.activateItem();

            }

            clock.stop();

            clock.start("Relationships");
            // Runs after every entity and field is registered. Data trees are read next, because
            // their child vertices resolve relationships by ID through schema.getRelationships().
            addRelationshipsToSchema(modelInfo, schema, env, envRW);
            clock.stop();

            clock.start("Data trees");
            // Each data tree brings its own views, queries and scripts, so these are read here
            // rather than in separate phases.
            handleDataTrees(modelInfo, schema, env, envRW);
            clock.stop();

            clock.start("Scripts on schema");
            handleScriptsOnSchema(modelInfo, schema, env, envRW);
            clock.stop();

            clock.start("Visibility restrictions on schema");
            // Each entry of the restrictions map becomes one DFVisibilityRestrictionImpl, built
            // from the entry's key and value.
            modelInfo.getSchemaInfo().getVisibilityRestrictions().
                    getRestrictionsMap().
                    entrySet().stream().
                    forEach(
                            restrictionEntry -> schema.getVisibilityRestrictionsAccess().
                                    registerItem(new DFVisibilityRestrictionImpl(restrictionEntry.getKey(), restrictionEntry.getValue()), false, envRW));
            clock.stop();

            //Post registration filling
            clock.start("Activating schema");
            // Activation runs last, once every entity, relationship, data tree, script and
            // restriction has been registered.
            schema.activate();
            clock.stop();

            LOG.info(clock.prettyPrint());

        } finally {
            // The lock is released even when a phase throws. An IOException from deserializeSchema
            // happens before the try block and propagates with no lock taken.
            lock.release();
            schema.setupDdlRole(ddlEditorRole);
        }

        return schema;
    }

    /**
     * Creates the concrete schema instance from the model and wires in the persistence, manager
     * and bean factory. Only the elapsed time is logged; the environment is not consulted.
     */
    private DBSchemaImpl deserializeSchema(ModelInfo modelInfo, DFEnvironmentRO env)
            throws IOException {
        SchemaInfo schemaInfo = modelInfo.getSchemaInfo();
        LOG.log(Level.FINER, "Schema XML:\n{0}", schemaInfo);

        // Obtain schema
        long start = System.currentTimeMillis();
        DBSchemaJChemImpl schema
                = DBSchemaJChemImpl.createInstance(modelInfo, ddlService);

        // Persistence and manager are set right after creation, before the bean factory and before
        // any item is registered by readSchema.
        schema.init(schemaPersistence, manager);
        schema.setSchemaBeanFactory(beanFactory);

        long finish = System.currentTimeMillis();
        LOG.log(Level.FINE, "  reading schema {0} took {1}ms", new Object[]{schema.getName(), finish - start});
        return schema;
    }

    /**
     * Returns the built entity, or null after reporting the failure, so the caller just skips
     * null. A MissingItemException, for example when the entity's table is absent from the DB
     * items cache, yields a WARNING plus an ErrorToDelete entry that lets the user delete the
     * stored definition. Any other RuntimeException yields an ERROR that carries the exception,
     * and no fix is offered.
     */
    private DBEntityAbstractImpl deserializeEntity(AbstractEntityInfo aei,
            ModelInfo modelInfo, DBSchemaImpl schema, DFEnvironmentRO env, DFEnvironmentRW envRW) {
        LOG.log(Level.FINER, "Entity XML:\n{0}", aei);

        long start = System.currentTimeMillis();
        DBEntityAbstractImpl ety = null;
        try {
            ety = createEntityFromDTO(schema, modelInfo, aei, envRW);
            long finish = System.currentTimeMillis();
            // Timing is logged only on success, because the finish time is taken inside the try
            // block.
            LOG.log(Level.FINE, "  reading entity {0} took {1}ms", new Object[]{ety.getName(), finish - start});
        } catch (MissingItemException mie) {
            LOG.log(Level.INFO, "Failed to read entity because a required item was missing.", mie);
            String msg = NbBundle.getMessage(DtoToSchema.class,
                    "ERR_DBSchemaEntityRefError",
                    new Object[]{aei.getName(), schema.getId(), schema.getName(), mie.getMessage(), aei});
            env.getFeedback().addMessage(DFFeedback.Type.WARNING, msg, null);
            // The schema ID is used as the parent ID, because entities belong directly to the
            // schema.
            SchemaErrorLogger.getDefault().log(new ErrorToDelete(schema, SchemaErrorInfo.Type.ENTITY, schema.getId(), aei.getId(), aei.getName()), env);

        } catch (RuntimeException re) {
            LOG.log(Level.INFO, "Failed to read entity from XML.", re);
            String msg = NbBundle.getMessage(DtoToSchema.class, "ERR_DBSchemaEntityXMLError", new Object[]{aei, schema.getId(), schema.getName()});
            env.getFeedback().addMessage(DFFeedback.Type.ERROR, msg, re);
        }

        return ety;
    }

    /**
     * Each field DTO is built and registered on its own. A null field from createFieldFromDTO
     * (null DTO) is silently skipped, and a RuntimeException is reported as an ERROR naming the
     * field DTO, entity and schema, after which the loop continues.
     */
    private void addFieldsToEntity(String username, DBEntityAbstractImpl ety, ModelInfo modelInfo,
            List<? extends AbstractFieldInfo> fldItems, DBSchemaImpl schema, DFEnvironmentRO env, DFEnvironmentRW envRW) {
        for (AbstractFieldInfo fldItem : fldItems) {
            try {
                // Deserialize field from DTO
                DFField fld = createFieldFromDTO(username, ety, modelInfo, fldItem, envRW);
                if (fld != null) {
                    // Add the field to the entity
                    ety.getFieldAccess().registerItem(fld, false, envRW);
                }
            } catch (RuntimeException re) {
                LOG.log(Level.INFO, "Failed to read field from XML.", re);
                String msg = NbBundle.getMessage(DtoToSchema.class, "ERR_DBSchemaFieldXMLError",
                        new Object[]{fldItem, ety.getId(), ety.getName(), schema.getId(), schema.getName()});
                env.getFeedback().addMessage(DFFeedback.Type.ERROR, msg, re);
            }
        }
    }

    /**
     * Relationships are built in DTO order. A ONE_TO_MANY relationship is still registered, but
     * the user gets a warning that the type is obsolete. A missing-item failure offers deletion
     * through ErrorToDelete, other runtime failures become errors, and the elapsed time is logged
     * in every case because it is measured outside the try.
     */
    private void addRelationshipsToSchema(ModelInfo modelInfo, DBSchemaImpl schema, DFEnvironmentRO env, DFEnvironmentRW envRW) {
        Iterator<RelationshipInfo> rIt = modelInfo.getSchemaInfo().getRelationships().iterator();
        while (rIt.hasNext()) {
            RelationshipInfo x = rIt.next();
            LOG.log(Level.FINER, "Relationship XML:\n{0}", x);
            long start = System.currentTimeMillis();
            try {
                DFRelationship dbRel = createRelationshipFromDTO(schema, x, envRW);
                if (dbRel.getRelationshipType() == DFRelationship.Type.ONE_TO_MANY) {
                    String msg = NbBundle.getMessage(DtoToSchema.class, "WARN_RelationshipOneToManyObsolete", dbRel.getId(), dbRel.getName());
                    LOG.info(msg);
                    env.getFeedback().addMessage(DFFeedback.Type.WARNING, msg, null);
                }
                schema.getRelationshipAccess().registerItem(dbRel, false, envRW);
            } catch (MissingItemException mie) {
                LOG.log(Level.INFO, "Failed to create Relationship because a required item was missing.", mie);
                String msg = NbBundle.getMessage(DtoToSchema.class,
                        "ERR_DBSchemaRelationshipRefError",
                        new Object[]{x.getName(), schema.getId(), schema.getName(), mie.getMessage(), x});
                env.getFeedback().addMessage(DFFeedback.Type.WARNING, msg, null);
                SchemaErrorLogger.getDefault().log(new ErrorToDelete(schema, SchemaErrorInfo.Type.RELATIONSHIP, schema.getId(), x.getId(), x.getName()), env);

            } catch (RuntimeException re) {
                LOG.log(Level.INFO, "Failed to read relationship from XML.", re);
                String msg = NbBundle.getMessage(DtoToSchema.class, "ERR_DBSchemaRelationshipXMLError", new Object[]{x, schema.getId(), schema.getName()});
                env.getFeedback().addMessage(DFFeedback.Type.ERROR, msg, re);
            }

            long finish = System.currentTimeMillis();
            LOG.log(Level.FINE, "  reading relationship XML took {0}ms", (finish - start));
        }
    }

    /**
     * Schema-level scripts use the schema itself as the script parent, so initAndRegisterScript
     * registers them in the schema's script access.
     */
    private void handleScriptsOnSchema(
            ModelInfo modelInfo,
            DBSchemaImpl schema,
            DFEnvironmentRO env,
            DFEnvironmentRW envRW) {
        List<ScriptInfo> scripts = modelInfo.getSchemaInfo().getScripts();
        iterateScripts(scripts, this.username, modelInfo, schema, env, envRW);
    }

    /**
     * Same handling as schema scripts, but the data tree is the parent, so scripts register in the
     * tree's script access and error entries carry the tree's ID as parent.
     */
    private void handleScriptsOnDataTree(DataTreeImpl dataTree, DataTreeInfo dataTreeInfo, ModelInfo modelInfo, DFEnvironmentRO env, DFEnvironmentRW envRW) {
        long start = System.currentTimeMillis();
        List<ScriptInfo> scripts = dataTreeInfo.getScripts();
        iterateScripts(scripts, this.username, modelInfo, dataTree, env, envRW);

        long finish = System.currentTimeMillis();
        LOG.log(Level.FINE, "Reading datatree''s script XML took {0}ms", (finish - start));
    }

    /**
     * Failures are handled per script inside deserializeScript, so one bad script does not stop
     * the rest. The returned ScriptImpl is not needed here, because registration already happened
     * during creation.
     */
    private void iterateScripts(List<ScriptInfo> scripts, String username, ModelInfo modelInfo, DFScriptParent scriptParent, DFEnvironmentRO env, DFEnvironmentRW envRW) {
        for (ScriptInfo script : scripts) {
            deserializeScript(username, script, modelInfo, scriptParent, env, envRW);
        }
    }

    /**
     * Returns the registered script, or null after reporting. The error entry's parent ID is the
     * script parent's ID, which may be the schema or a data tree, and the schema is reached
     * through scriptParent.getSchema().
     */
    private ScriptImpl deserializeScript(String username, ScriptInfo script, ModelInfo modelInfo, DFScriptParent scriptParent, DFEnvironmentRO env, DFEnvironmentRW envRW) {
        LOG.log(Level.FINER, "Script XML for {0}", script);
        long start = System.currentTimeMillis();
        ScriptImpl scriptImpl = null;

        try {
            scriptImpl = createScriptFromDTO(username, scriptParent, modelInfo, script, envRW);
        } catch (MissingItemException mie) {
            LOG.log(Level.INFO, "Failed to create script because a required item was missing.", mie);
            String msg = NbBundle.getMessage(DtoToSchema.class,
                    "ERR_DBSchemaScriptRefError",
                    new Object[]{script.getName(), scriptParent.getId(), scriptParent.getName(), mie.getMessage(), script});
            env.getFeedback().addMessage(DFFeedback.Type.WARNING, msg, null);
            SchemaErrorLogger.getDefault().log(new ErrorToDelete((DBSchemaImpl) scriptParent.getSchema(), SchemaErrorInfo.Type.SCRIPT, scriptParent.getId(), script.getId(), script.getName()), env);

        } catch (RuntimeException re) {
            LOG.log(Level.INFO, "Failed to read Script from XML.", re);
            String msg = NbBundle.getMessage(DtoToSchema.class, "ERR_DBSchemaScriptXMLError",
                    new Object[]{script, scriptParent.getId(), scriptParent.getName()});
            env.getFeedback().addMessage(DFFeedback.Type.ERROR, msg, re);
        }
        long finish = System.currentTimeMillis();
        LOG.log(Level.FINE, "  reading script XML took {0}ms", (finish - start));
        return scriptImpl;
    }

    /**
     * For each data tree that could be built, the views, queries and scripts attached to it are
     * loaded in that order. A tree that failed (null) is skipped together with all of those.
     */
    private void handleDataTrees(ModelInfo modelInfo, DBSchemaImpl schema, DFEnvironmentRO env, DFEnvironmentRW envRW) {
        // Deserialize schema's data trees
        Iterator<DataTreeInfo> dtIt = modelInfo.getSchemaInfo().getDataTrees().iterator();
        while (dtIt.hasNext()) {
            DataTreeInfo dtItem = dtIt.next();
            DataTreeImpl dt = deserializeDataTree(dtItem, modelInfo, schema, env, envRW);
            if (dt == null) {
                continue;
            }

            createViewsForDataTree(dtItem, dt, schema, env, envRW);

            // Queries have no per-item catch here. An unreadable query payload is handled inside
            // createQueryFromDTO, which falls back to ALL_DATA and still registers a query.
            addQueriesToDataTree(dtItem, dt, env, envRW);

            handleScriptsOnDataTree(dt, dtItem, modelInfo, env, envRW);
        }
    }

    /**
     * Initial sort directives are resolved before the tree is created, because
     * createDataTreeFromDTO passes them to DataTreeImpl.create. Error handling follows
     * deserializeEntity: a missing item gives a WARNING and an ErrorToDelete entry, other runtime
     * failures an ERROR, and null is returned in both cases.
     */
    private DataTreeImpl deserializeDataTree(DataTreeInfo dtItem, ModelInfo modelInfo, DBSchemaImpl schema, DFEnvironmentRO env, DFEnvironmentRW envRW) {
        LOG.log(Level.FINER, "Data tree XML for {0}", dtItem);
        long start = System.currentTimeMillis();
        DataTreeImpl dt = null;

        try {
            Map<String, SortDirective> initialSortDirectives = determineInitialSortDirectives(dtItem, schema);

            dt = createDataTreeFromDTO(schema, modelInfo, dtItem, initialSortDirectives, envRW);
        } catch (MissingItemException mie) {
            LOG.log(Level.INFO, "Failed to create Data Tree because a required item was missing.", mie);
            String msg = NbBundle.getMessage(DtoToSchema.class,
                    "ERR_DBSchemaDatatreeRefError",
                    new Object[]{dtItem.getName(), schema.getId(), schema.getName(), mie.getMessage(), dtItem});
            env.getFeedback().addMessage(DFFeedback.Type.WARNING, msg, null);
            SchemaErrorLogger.getDefault().log(new ErrorToDelete(schema, SchemaErrorInfo.Type.DATATREE, schema.getId(), dtItem.getId(), dtItem.getName()), env);

        } catch (RuntimeException re) {
            LOG.log(Level.INFO, "Failed to read Data Tree from XML.", re);
            String msg = NbBundle.getMessage(DtoToSchema.class, "ERR_DBSchemaDatatreeXMLError",
                    new Object[]{dtItem, schema.getId(), schema.getName()});
            env.getFeedback().addMessage(DFFeedback.Type.ERROR, msg, re);
        }
        long finish = System.currentTimeMillis();
        LOG.log(Level.FINE, "  reading datatree XML took {0}ms", (finish - start));
        return dt;
    }

    /**
     * Each view is built and registered on its own, with ownership decided by comparing the
     * configured user name with the view's owner. A RuntimeException is reported with the view,
     * tree and schema IDs and names, and the next view is still read.
     */
    private void createViewsForDataTree(DataTreeInfo dataTreeDTO, DataTreeImpl dt, DBSchemaImpl schema, DFEnvironmentRO env, DFEnvironmentRW envRW) {
        // Deserialize views
        for (ViewInfo view : dataTreeDTO.getViews()) {
            LOG.log(Level.FINER, "View name: {0}", view.getName());
            long start = System.currentTimeMillis();
            try {
                createViewFromConfiguration(dt, view,
                        username.equals(view.getOwner()), envRW);
            } catch (RuntimeException re) {
                LOG.log(Level.INFO, "Failed to read View definition.", re);
                String msg = NbBundle.getMessage(DtoToSchema.class, "ERR_DBSchemaViewXMLError",
                        new Object[]{view.getId(), view.getName(), dt.getId(), dt.getName(),
                            schema.getId(), schema.getName()});
                env.getFeedback().addMessage(DFFeedback.Type.ERROR, msg, re);
            }
            long finish = System.currentTimeMillis();
            LOG.log(Level.FINE, "  reading view XML took {0}ms", (finish - start));
        }
    }

    /**
     * A null query list is tolerated. Each query is created with the current user name for
     * ownership and registered in the tree's query access.
     */
    private void addQueriesToDataTree(DataTreeInfo dataTreeDTO, DataTreeImpl dt, DFEnvironmentRO env, DFEnvironmentRW envRW) {
        long start = System.currentTimeMillis();
        List<QueryInfo> treeQueries = dataTreeDTO.getQueries();
        if (treeQueries != null) {
            for (QueryInfo qInfo : treeQueries) {
                QueryImpl queryImpl = createQueryFromDTO(username, dt, qInfo, envRW);
                dt.getQueryAccess().registerItem(queryImpl, false, envRW);
            }
        }
        long finish = System.currentTimeMillis();
        LOG.log(Level.FINE, "  adding queries took {0}ms", (finish - start));
    }

    /**
     * Returns null when the tree has no sort info; otherwise it returns a map from entity ID to
     * SortDirective. A SortInfo whose entity no longer exists is skipped. Field entries whose
     * field is missing or whose flag is null are dropped, so fields and flags stay aligned index
     * by index. If several SortInfos name the same entity, the last one wins.
     */
    private Map<String, SortDirective> determineInitialSortDirectives(
            DataTreeInfo dtItem, DFSchema schema) {
        DataTreeSortInfo dtsi = dtItem.getSortInfo();
        if (dtsi != null) {
            Map<String, SortDirective> sortDirectiveByEntity = new HashMap<>();
            for (SortInfo si : dtsi.getSortInfos()) {
                DFEntity entity = (DFEntity) schema.getEntities().findItemById(si.getEntityId());
                if (entity == null) {
                    continue;
                }

                // Both lists are sized from the full flag map, even though dropped entries can
                // leave them shorter.
                List<DFField> fields = Lists.newArrayListWithCapacity(si.getFieldFlags().size());
                List<Boolean> flags = Lists.newArrayListWithCapacity(si.getFieldFlags().size());
                for (Map.Entry<? extends String, ? extends Boolean> fieldFalg : si.getFieldFlags().entrySet()) {
                    DFField field = (DFField) schema.findItemById(fieldFalg.getKey(), DFField.class);
                    Boolean flag = fieldFalg.getValue();

                    // Example: flags {f1=true, f2=null, f3=false}, with f3 not found in the
                    // schema, give fields [f1] and flags [true]. If every entry is dropped, an
                    // empty directive is still stored for the entity.
                    if (field != null && flag != null) {
                        fields.add(field);
                        flags.add(flag);
                    }
                }

                // Each flag is unboxed into the ascendings array at the same index as its field.
                // Nulls were filtered out above, so unboxing cannot fail. Order follows the
                // iteration order of getFieldFlags().
                boolean[] ascendings = new boolean[flags.size()];
                for (int i = 0; i < ascendings.length; i++) {
                    ascendings[i] = flags.get(i);
                }

                SortDirective sd = SortDirective.create(fields.toArray(new DFField[fields.size()]), ascendings);
                sortDirectiveByEntity.put(entity.getId(), sd);
            }

            return sortDirectiveByEntity;
        } else {
            return null;
        }
    }

    /**
     * Creates a Script, given a configuration DTO and a parent to put it to.
     *
     * @param username the current user
     * @param scriptParent the parent
     * @param modelInfo schema configuration DTO
     * @param dto the Script configuration DTO
     * @param env the environment used for locking checks and registration
     * @return a Script
     */
    public static ScriptImpl createScriptFromDTO(
            String username,
            DFScriptParent scriptParent,
            ModelInfo modelInfo,
            ItemPersistentInfo dto,
            DFEnvironmentRW env) {
        // The lock check runs before anything is parsed, so a caller without the schema lock fails
        // before any script object exists.
        DBLockingUtilities.testDDLLock(scriptParent, env);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Creating Script from XML: {0}", dto);
        }

        // The DTO is typed as ItemPersistentInfo, but it must be a ScriptInfo. Another type throws
        // ClassCastException, which deserializeScript reports as an ERROR.
        ScriptInfo scriptInfo = (ScriptInfo) dto;

        String id = scriptInfo.getId();
        String name = scriptInfo.getName();
        String description = scriptInfo.getDescription();
        int sharing = scriptInfo.getSharing();

        // Ownership is computed from the given user name, and the raw owner is also passed on, so
        // the script keeps both.
        boolean iAmOwner = username.equals(scriptInfo.getOwner());

        // The script body lives in the DTO's config string and is unmarshalled into a ScriptXml
        // bean before the script is built.
        ScriptXml scriptXml = (ScriptXml) InfoUtils.unmarshall(scriptInfo.getConfig(), ScriptXml.class);

        ScriptImpl scriptImpl = initAndRegisterScript(
                scriptParent, id, name, description, sharing, scriptInfo.getOwner(), iAmOwner, scriptXml, env);

        return scriptImpl;
    }

    /**
     * Initializes and registers Script item.
     *
     * @param scriptParent the parent
     * @param id the ID of Script item; a new one is generated if {@code null}
     * @param name the name of Script item
     * @param description the description of Script item
     * @param sharingCode the sharing code
     * @param owner the owner
     * @param iAmOwner whether I am owner
     * @param scriptXml the underlying XML bean
     * @param env the environment used for registration
     * @return a Script
     */
    public static ScriptImpl initAndRegisterScript(
            DFScriptParent scriptParent,
            String id,
            String name,
            String description,
            int sharingCode,
            String owner,
            boolean iAmOwner,
            ScriptXml scriptXml,
            DFEnvironmentRW env) {
        // A null ID means a new script, so a fresh GUID is generated. A non-null ID from a stored
        // DTO is kept unchanged.
        if (id == null) {
            id = Utils.createGuid();
        }
        ScriptImpl scriptImpl = new ScriptImpl(id, name, description, sharingCode, owner, iAmOwner, scriptParent, scriptXml);
        // Registration happens only for schema and data-tree parents. For any other DFScriptParent
        // implementation the script is returned without being registered.
        if (scriptParent instanceof DBSchemaImpl) {
            ((DBSchemaImpl) scriptParent).getScriptAccess().registerItem(scriptImpl, false, env);
        } else if (scriptParent instanceof DataTreeImpl) {
            ((DataTreeImpl) scriptParent).getScriptAccess().registerItem(scriptImpl, false, env);
        }
        LOG.log(Level.FINE, "Registered Script named {0}", name);
        return scriptImpl;
    }

    /**
     * Parses the stored payload with the data tree's schema in the lookup, so references inside
     * the XML can resolve against that schema. A read failure is rethrown as IllegalStateException
     * naming the template ID. The template is returned without being registered.
     */
    public static DFExportTemplate createExportTemplateFromDTO(String username, DFDataTree dataTree,
            ExportTemplateInfo exportTemplateInfo) {
        DFExportTemplateContent content;
        try {
            content = (DFExportTemplateContent) XMLUtils.loadBean(exportTemplateInfo.getPayload(), null, Lookups.fixed(dataTree.getSchema()));
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read export template " + exportTemplateInfo.getId(), e);
        }

        return new ExportTemplateImpl(exportTemplateInfo.getSharing(),
                exportTemplateInfo.getOwner(),
                username.equals(exportTemplateInfo.getOwner()),
                exportTemplateInfo.getId(),
                exportTemplateInfo.getName(),
                exportTemplateInfo.getDescription(), dataTree, content);
    }

    /**
     * The content is resolved through DIFUtilities from the tree and the DTO, and the returned
     * script is not registered here. Ownership comes from comparing the user name with the DTO's
     * owner.
     */
    public static DFPythonScript createPythonScriptFromDTO(String username, DFDataTree dataTree,
            PythonScriptInfo pythonScriptInfo) {

        DFPythonScriptContent content = DIFUtilities.getPythonScriptContent(dataTree, pythonScriptInfo);

        return new PythonScriptImpl(pythonScriptInfo.getSharing(),
                pythonScriptInfo.getOwner(),
                username.equals(pythonScriptInfo.getOwner()),
                pythonScriptInfo.getId(),
                pythonScriptInfo.getName(),
                pythonScriptInfo.getDescription(), dataTree, content);
    }

    /**
     * Creates a query from its configuration DTO. If the query expression
     * cannot be read, the expression falls back to "All Data".
     *
     * @param username the current user
     * @param parent the parent
     * @param qInfo the configuration DTO
     * @param env the environment for user feedback; may be {@code null}
     * @return a QueryImpl
     */
    public static QueryImpl createQueryFromDTO(String username, DFDataTree parent, QueryInfo qInfo, DFEnvironmentRW env) {
        DFTermExpression expr;
        Map<String, String> attributes;
        try {
            // The expression and the extended attributes are read in the same try, so a payload
            // that fails to parse also discards attributes that were readable.
            expr = deserializeQueryContents(parent.getSchema(), qInfo.getPayload());
            attributes = InfoUtils.propsToMap(qInfo.getXAttributes());
        } catch (IOException ex) {
            LOG.log(Level.INFO, "Failed to read query" + qInfo.getId() + ". Expression is set to \"All Data\"", ex);
            // With a null env, the failure is only logged and no error entry is recorded. With an
            // env, the user gets a warning and an ErrorToDelete entry, whose parent ID is the data
            // tree's ID.
            if (env != null) {
                String msg = NbBundle.getMessage(DtoToSchema.class,
                        "ERR_DBSchemaQueryXMLError",
                        new Object[]{qInfo.getId(), qInfo.getName(), parent.getId(), parent.getName()});
                env.getFeedback().addMessage(DFFeedback.Type.WARNING, msg, null);
                SchemaErrorLogger.getDefault().log(new ErrorToDelete(
                        (DBSchemaImpl) parent.getSchema(), SchemaErrorInfo.Type.QUERY,
                        parent.getId(), qInfo.getId(), qInfo.getName()), env);
            }
            // The fallback keeps the query usable: it matches all data and has an empty attribute
            // map.
            expr = DFTermExpression.ALL_DATA;
            attributes = Maps.newHashMap();
        }

        QueryImpl impl = QueryImpl.create(
                parent, qInfo.getId(), qInfo.getName(), qInfo.getDescription(),
                expr, qInfo.getSharing(), qInfo.getOwner(), username.equals(qInfo.getOwner()));
        // Attributes are applied only when the query exposes an XAttributeCapabilityImpl.
        // Otherwise the parsed map is discarded.
        XAttributeCapabilityImpl xAttrs = (XAttributeCapabilityImpl) DIFUtilities.findCapability(impl, XAttributeCapabilityImpl.class);
        if (xAttrs != null) {
            xAttrs.setXAttributes(attributes);
        }
        return impl;
    }

    /**
     * Loads the expression bean from XML with the schema in a fixed lookup, so fields and entities
     * named in the XML can resolve against that schema. IOException is passed to the caller.
     */
    public static DFTermExpression deserializeQueryContents(DFSchema schema, String xml) throws IOException {
        return (DFTermExpression) XMLUtils.loadBean(xml, null, Lookups.fixed(schema));
    }

    /**
     * Deserializes a field from the given model object.
     *
     * @param entity the entity to create field for
     * @param modelInfo object to retrieve database-related info from
     * @param dto to create field from
     * @param env contains objects to share progress information and user
     * feedback during the production of the DBSchema.
     * @param username the current user
     * @return Field created for the parent, or {@code null} if {@code dto} is
     * {@code null}
     */
    public static DFField createFieldFromDTO(String username,
            DBEntityAbstractImpl entity, ModelInfo modelInfo, AbstractFieldInfo dto, DFEnvironmentRW env) {
        // The lock is tested before the null check, so even a null DTO needs the entity's DDL lock
        // in env.
        DBLockingUtilities.testDDLLock(entity, env);

        if (dto == null) {
            return null;
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.fine(dto.getAsXml());
        }

        // The concrete field type is chosen by the providers. The remaining steps only refine
        // whatever object they return.
        DFField fld = FieldFromDTOProviders.createField(
                username, entity, dto, env);

        // Required-flag and database initialisation apply only to FieldInfo DTOs. Other
        // AbstractFieldInfo types get only the extended attributes further down.
        if (dto instanceof FieldInfo) {
            FieldInfo fldXml = (FieldInfo) dto;

            if (fld instanceof FieldAbstract) {
                FieldAbstract field = (FieldAbstract) fld;

                // A missing required value means FALSE. Otherwise the DTO enum is mapped by
                // constant name, so both enums must share names or valueOf throws
                // IllegalArgumentException.
                AbstractFieldInfo.Required fldRequiredStr = fldXml.getRequired();
                DFField.Required required = fldRequiredStr == null
                        ? DFField.Required.FALSE
                        : DFField.Required.valueOf(fldRequiredStr.name());

                // preset valid values for required property
                DFField.Required[] validRequiredValues = createValidRequiredValues(required);
                // The field starts with its required value and the set of values it may later
                // take, as computed by createValidRequiredValues.
                field.initType(required, validRequiredValues);
            }

            if (fld instanceof DBFieldAbstractImpl) {
                DBFieldAbstractImpl dbfld = (DBFieldAbstractImpl) fld;

                // The entity's table metadata is read once and used to check that the field's
                // columns exist.
                DBTableInfo[] tis = entity.getTableInfos();
                boolean virtualField = isVirtualField(entity, tis, fldXml, env);

                // A virtual field has no backing column, so database type setup is skipped for it.
                // Data-edit setup runs for every DB field either way.
                if (!virtualField) {
                    dbfld.initTypeDB(env);
                }
                dbfld.initDataEdit(env);
            }
        }

        // Runs for any FieldAbstract, whether or not the DTO was a FieldInfo.
        if (fld instanceof FieldAbstract) {
            FieldAbstract field = (FieldAbstract) fld;
            field.initXAttributes(InfoUtils.propsToMap(dto.getXAttributes()));
        }

        return fld;
    }

    /**
     * An AUTO field can only stay AUTO. Any other starting value may later be changed to FALSE,
     * TRUE or AUTO.
     */
    private static DFField.Required[] createValidRequiredValues(DFField.Required required) {
        DFField.Required[] validRequiredValues;
        if (required == DFField.Required.AUTO) {
            validRequiredValues = new DFField.Required[]{DFField.Required.AUTO};
        } else {
            validRequiredValues = new DFField.Required[]{
                DFField.Required.FALSE,
                DFField.Required.TRUE,
                DFField.Required.AUTO};
        }
        return validRequiredValues;
    }

    /**
     * The entity's ID field is never virtual. For other fields the answer comes from
     * verifyColumnExists. If a column is missing there, the field is treated as virtual, so it
     * still loads without DB typing, and the user gets a warning plus an ErrorToDelete entry whose
     * parent ID is the entity's ID.
     */
    private static boolean isVirtualField(DBEntityAbstractImpl entity, DBTableInfo[] tis, FieldInfo fldXml, DFEnvironmentRW env) throws MissingResourceException {
        boolean virtualField;
        try {
            virtualField = entity.getIdFieldId().equals(fldXml.getId()) ? false : verifyColumnExists(tis, fldXml);
        } catch (MissingItemException mie) {
            virtualField = true;
            String msg = NbBundle.getMessage(DtoToSchema.class, "ERR_DBSchemaFieldRefError",
                    new Object[]{
                        fldXml.getName(),
                        entity.getId(),
                        entity.getName(),
                        entity.getSchema().getId(),
                        entity.getSchema().getName(),
                        mie.getMessage(),
                        fldXml});
            env.getFeedback().addMessage(DFFeedback.Type.WARNING, msg, null);
            SchemaErrorLogger.getDefault().log(new ErrorToDelete(
                    entity.getSchemaImpl(), SchemaErrorInfo.Type.FIELD, entity.getId(),
                    fldXml.getId(), fldXml.getName()), env);
        }

        return virtualField;
    }

    /**
     * Checks each column name against the table at the field's table index. A missing column makes
     * the field virtual when the implementation type equals the quoted constant; for any other
     * type it throws MissingItemException. Example: columns [a, b] with b absent return true for
     * that type and throw for any other type. If no column is missing, the result is false.
     */
    private static boolean verifyColumnExists(DBTableInfo[] tis, FieldInfo fldXml) {
        boolean virtualField = false;
        for (String colName : fldXml.getDBColumnNames()) {
            if (tis[fldXml.getTableIndex()].getColumn(colName) == null) {
                // dynamic URL fields need no DB column
                if (fldXml.getImplType().equals("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDynamicURLField")) {
                    virtualField = true;
                } else {
                    String msg = NbBundle.getMessage(DtoToSchema.class, "ERR_ColumnNotFoundInDB", colName, fldXml.getName(), fldXml.getId(), fldXml.getImplType());
                    throw new MissingItemException(msg);
                }
            }
        }
        return virtualField;
    }

    /**
     * Creates an entity from the given entity configuration DTO, updates table
     * metadata in the cache of {@code modelInfo} when the schema is in caching
     * mode.
     *
     * @param schema the parent schema
     * @param modelInfo object to retrieve database-related info from
     * @param aei the configuration DTO of the Entity
     * @param envRW contains objects to share progress information and user
     * feedback during the production of the DBSchema.
     * @return the created Entity
     */
    private static DBEntityAbstractImpl createEntityFromDTO(DBSchemaImpl schema, ModelInfo modelInfo, AbstractEntityInfo aei, DFEnvironmentRW envRW) {
        // For database-backed entity DTOs, the table set must be in the model's DB items cache
        // under the DTO's schema and table names. If it is not, MissingItemException is thrown,
        // and deserializeEntity turns it into a warning with a delete option.
        if (aei instanceof EntityInfo) {
            EntityInfo ei = (EntityInfo) aei;
            String schemaName = ei.getSchemaName();
            String tableName = ei.getTableName();
            TableSetInfo cachedTsi = modelInfo.getDBItemsCache().getTableSetInfo(schemaName, tableName);

            if (cachedTsi == null) {
                throw new MissingItemException(NbBundle.getMessage(DtoToSchema.class, "MSG_TableNotFoundInDB", tableName, ei.getName()));
            }

            TableSetInfo entityTsi = ei.getTableSet();
            // In CACHING mode, table infos carried by the DTO are merged into the cached set, and
            // the merged set is written back to the cache before the entity is built from it.
            if (entityTsi != null && schema.getPerformanceMode() == SchemaInfo.PerformanceMode.CACHING) {
                cachedTsi = cachedTsi.updateTableInfos(entityTsi.getTableInfos());
                modelInfo.getDBItemsCache().addTableSetInfo(cachedTsi);
            }

            return EntityFromDTOProviders.createEntity(schema, ei, cachedTsi, envRW);
        } else {
            // Other entity DTO kinds are built without table metadata.
            return EntityFromDTOProviders.createEntity(schema, aei, null, envRW);
        }
    }

    //  RELATIONSHIPS
    /**
     * Creates a relationship item by its configuration DTO.
     *
     * @param parent to put created relationship to
     * @param dto to create relationship from
     * @param env the environment passed to the providers
     * @return a relationship which is based on {@code dto}
     */
    public static DFRelationship createRelationshipFromDTO(DBSchemaImpl parent,
            ItemPersistentInfo dto, DFEnvironmentRW env) {
        // A DTO that is not a RelationshipInfo throws ClassCastException here.
        RelationshipInfo relXml = (RelationshipInfo) dto;

        // Providers are asked in Lookup order, and the first non-null result wins. If none accepts
        // the DTO, MissingItemException naming the implementation type is thrown, so the caller
        // offers to delete the stored relationship.
        for (RelationshipFromDTOProvider p
                : Lookup.getDefault().lookupAll(RelationshipFromDTOProvider.class)) {
            DFRelationship rel = p.create(parent, relXml, env);
            if (rel != null) {
                return rel;
            }
        }
        throw new MissingItemException(MessageFormat.format(
                "No RelationshipFromDTOProvider registered for {0}.", relXml.getImplType()));
    }

    //  DATA TREES
    /**
     * Creates a data tree item by its configuration DTO.
     *
     * @param schema to put created Data Tree to
     * @param modelInfo object to retrieve database-related info from
     * @param dto the data definition object to create from
     * @param initialSortDirectives map of entity ID to SortDirective
     * @param env the environment used for locking checks and registration
     * @return {@code DataTreeImpl} created
     */
    public static DataTreeImpl createDataTreeFromDTO(
            DBSchemaImpl schema, ModelInfo modelInfo, ItemPersistentInfo dto, Map<String, SortDirective> initialSortDirectives, DFEnvironmentRW env) {
        // The lock check runs first, before the root entity is looked up or any tree is
        // registered.
        DBLockingUtilities.testDDLLock(schema, env);
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, "Creating DataTree from XML: {0}", dto);
        }
        DataTreeInfo dtBean = (DataTreeInfo) dto;
        String id = dtBean.getId();
        String name = dtBean.getName();
        String description = dtBean.getDescription();
        String rootEtyId = dtBean.getEntityId();
        // The root entity must already be registered. If it is not, MissingItemException is thrown
        // before anything is registered for this tree.
        DFEntity rootEntity = (DFEntity) schema.getEntities().findItemById(rootEtyId);
        if (rootEntity == null) {
            String msg = NbBundle.getMessage(DtoToSchema.class, "MSG_RootEntityMissingInDT", rootEtyId, id, name);
            throw new MissingItemException(msg);
        }
        // The tree is registered before its vertices are built, so child vertices are attached to
        // an already-registered tree.
        DataTreeImpl dt = initAndRegisterDataTree(schema, id, name, description, rootEntity, initialSortDirectives, env);
        DFDataTree.Vertex v = dt.getRootVertex();
        List<DataTreeInfo.ChildVertexDTO> kidBeans = dtBean.getChildVertices();
        // Child vertices are added recursively from the root. Unresolvable vertices are reported
        // and skipped inside addChildVertex without aborting the tree.
        for (DataTreeInfo.ChildVertexDTO kid : kidBeans) {
            addChildVertex(schema, v, kid, env);
        }

        // Sort directives are corrected only after all vertices exist, because the initial
        // directives were computed before the tree's shape was known.
        dt.correctInitialSortDirectives();

        dt.initXAttributes(InfoUtils.propsToMap(dtBean.getXAttributes()));

        return dt;
    }

    /**
     * Initializes and registers a data tree item.
     *
     * @param schema the parent {@code DBSchemaImpl}
     * @param id the ID of the data tree item
     * @param name the name of the data tree item
     * @param description the description of the data tree item
     * @param rootEntity the entity the root vertex of the data tree will
     * point to
     * @param initialSortDirectives the initial sort directives by entity ID
     * @param env the environment used for registration
     * @return {@code DataTreeImpl} created
     */
    public static DataTreeImpl initAndRegisterDataTree(
            DBSchemaImpl schema,
            String id,
            String name,
            String description,
            DFEntity rootEntity,
            Map<String, SortDirective> initialSortDirectives,
            DFEnvironmentRW env) {
        // Creates the tree with its root entity and initial sort directives, then registers it in
        // the schema's data tree access.
        DataTreeImpl dt = (DataTreeImpl) DataTreeImpl.create(id, name, description, rootEntity, initialSortDirectives);
        schema.getDataTreeAccess().registerItem(dt, false, env);
        LOG.log(Level.FINE, "Registered DataTree named {0}", name);
        return dt;
    }

    /**
     * Creates a data tree vertex.
     *
     * @param schema the parent {@code DBSchemaImpl}
     * @param parent the parent vertex
     * @param childBean the DTO object to create this vertex from
     * @param env the environment for user feedback
     */
    public static void addChildVertex(DBSchemaImpl schema,
            DFDataTree.Vertex parent,
            DataTreeInfo.ChildVertexDTO childBean,
            DFEnvironmentRW env) {
        // Resolves the child's relationship by ID. If it is missing, the user gets a warning and a
        // FixDataTree entry, and this vertex and its whole subtree are skipped.
        String relID = childBean.getRelationshipId();
        DFRelationship rel = (DFRelationship) schema.getRelationships().findItemById(relID);
        if (rel == null) {
            String dtName = parent.getDataTree().getName();
            env.getFeedback().addMessage(DFFeedback.Type.WARNING,
                    NbBundle.getMessage(DtoToSchema.class, "MSG_RelationshipNotFound", relID, dtName), null);
            logSchemaErrorDt(schema, parent, env);
        } else {
            DFEntity parentEty = parent.getEntity();
            DataTreeImpl.V vImpl = (DataTreeImpl.V) parent;
            DFDataTree.Edge edge = null;
            // The direction is chosen by identity of the source field's entity, checking the
            // reverse side first. Example: with forward A→B, a parent vertex on B gets the reverse
            // edge and a parent on A gets the forward edge. When both sides start at the parent's
            // entity, the reverse edge is used.
            if (rel.getReverse().getSrcField().getEntity() == parentEty) {
                edge = vImpl.addEdgeInternal(rel.getReverse(), false, env);
            } else if (rel.getForward().getSrcField().getEntity() == parentEty) {
                edge = vImpl.addEdgeInternal(rel.getForward(), false, env);
            } else {
                // Neither end starts at the parent's entity, so no edge is added. The user is
                // warned and a FixDataTree entry is recorded.
                String dtName = parent.getDataTree().getName();
                env.getFeedback().addMessage(DFFeedback.Type.WARNING,
                        NbBundle.getMessage(DtoToSchema.class, "MSG_RelationshipNotCompatible", relID, dtName), null);
                logSchemaErrorDt(schema, parent, env);
            }
            // Grandchildren are added only under a newly created edge's destination. When no edge
            // was created, the deeper DTO vertices are dropped.
            if (edge != null) {
                List<DataTreeInfo.ChildVertexDTO> kids = childBean.getChildVertices();
                for (DataTreeInfo.ChildVertexDTO kid : kids) {
                    addChildVertex(schema, edge.getDestination(), kid, env);
                }
            }
        }

    }

    /**
     * Records a repair, not a deletion, for the whole tree: the entry's item ID is the tree's ID,
     * and its parent ID is the schema's ID.
     */
    private static void logSchemaErrorDt(DBSchemaImpl schema, DFDataTree.Vertex parent, DFEnvironmentRO env) {
        SchemaErrorLogger.getDefault().log(new FixDataTree(schema, SchemaErrorInfo.Type.DATATREE, schema.getId(), parent.getDataTree().getId(), parent.getDataTree().getName()), env);
    }

    /**
     * Builds the view with the implementation type from its DTO and registers it in the tree's
     * views, which must be a ViewsContainer for the cast to succeed.
     */
    private static ViewImpl createViewFromConfiguration(DataTreeImpl dt,
            ViewInfo dto, boolean iAmOwner, DFEnvironmentRW env) {
        String type = dto.getImplType();
        String id = dto.getId();
        String name = dto.getName();
        String description = dto.getDescription();
        int sharing = dto.getSharing();
        String owner = dto.getOwner();
        ViewImpl view = ViewImpl.create(type, dt,
                id, name, description, sharing, owner, iAmOwner);
        ((ViewsContainer) dt.getViews()).registerItem(view, false, env);
        return view;
    }

    /**
     * An error entry whose fix deletes the stored definition of one unreadable item, identified by
     * the schema, parent and item IDs.
     */
    private static final class ErrorToDelete extends SchemaErrorInfo {

        /**
         * Set on the background runner's thread once the delete operation returns, and read back
         * through isFixed.
         */
        private boolean fixed = false;

        public ErrorToDelete(DBSchemaImpl schema, Type type, String parentId, String itemId, String itemName) {
            super(schema, type, parentId, itemId, itemName);
        }

        /**
         * The delete runs on a background runner tied to the schema's lockable. fix() returns
         * right after starting it, so isFixed stays false until the operation has returned. If
         * performOperation throws, the flag is never set.
         */
        @Override
        public void fix() {
            UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(schema.getLockable(),
                    org.openide.util.NbBundle.getMessage(DtoToSchema.class, "MSG_RefErrFix_DeletingSchemaItemDefinition"), false) {
                public void phase1InRequestProcessor() {
                    DFEnvironmentRW env = getEnvironment();
                    // Only the stored XML metadata for the item is removed; objects already loaded
                    // in memory are untouched.
                    OperationDefinition op = OperationDefinitionFactory.deleteDFItemXMLMetaData(schema.getId(), parentId, itemId);
                    schema.getDDLService().
                            performOperation(op, env.getFeedback());
                    fixed = true;
                }
            };
            runner.start();
        }

        @Override
        public String toString() {
            // User-facing text built from the item's type, name and ID.
            return org.openide.util.NbBundle.getMessage(DtoToSchema.class, "MSG_RefErrFix_DeleteSchemaItemDefinition", type, itemName, itemId);
        }

        @Override
        public boolean isDelete() {
            return true;
        }

        @Override
        public boolean isFixed() {
            return fixed;
        }
    }

    /**
     * An error entry whose fix rewrites a data tree's stored definition instead of deleting it. It
     * is used when some child vertex could not be resolved.
     */
    private static final class FixDataTree extends SchemaErrorInfo {

        private boolean fixed = false;

        public FixDataTree(DBSchemaImpl schema, Type type, String parentId, String itemId, String itemName) {
            super(schema, type, parentId, itemId, itemName);
        }

        @Override
        public void fix() {
            // Runs on a background runner tied to the schema's lockable. The tree is looked up at
            // fix time, not when the entry was created.
            UIBackgroundRunnerRW runner = new UIBackgroundRunnerRW(schema.getLockable(),
                    org.openide.util.NbBundle.getMessage(DtoToSchema.class, "MSG_RefErrFix_UpdatingSchemaItemDefinition"), false) {
                public void phase1InRequestProcessor() {
                    DFDataTree datatree = (DFDataTree) schema.getDataTrees().findItemById(itemId);
                    if (datatree instanceof DataTreeImpl) {
                        DFEnvironmentRW env = getEnvironment();
                        DataTreeInfo dti = ((DataTreeImpl) datatree).getXmlBean();
                        // The in-memory tree's own bean is passed as both arguments of the update,
                        // so the stored definition is rewritten from the tree as it was loaded.
                        OperationDefinition op = OperationDefinitionFactory.updateDataTree(schema.getId(), dti, dti);
                        schema.getDDLService().
                                performOperation(op, env.getFeedback());
                    } else if (datatree == null) {
                        LOG.log(Level.INFO,
                                "Can't find DataTree {0} [ {1} ] in schema {2} [ {3} ]",
                                new Object[]{itemName, itemId, schema.getName(), schema.getId()});
                    } else {
                        LOG.log(Level.INFO,
                                "Can't update DataTree {0} [ {1} ] in schema {2} [ {3} ] which is not {4}",
                                new Object[]{itemName, itemId, schema.getName(), schema.getId(), DataTreeImpl.class.getName()});
                    }

                    // The entry is marked fixed in all three branches, including when the tree was
                    // missing or of another type and nothing was written.
                    fixed = true;
                }
            };
            runner.start();
        }

        @Override
        public String toString() {
            // User-facing text built from the item's type, name and ID, using the "update" message
            // instead of the delete one.
            return org.openide.util.NbBundle.getMessage(DtoToSchema.class, "MSG_RefErrFix_UpdateSchemaItemDefinition", type, itemName, itemId);
        }

        @Override
        public boolean isDelete() {
            return false;
        }

        @Override
        public boolean isFixed() {
            return fixed;
        }

    }

}

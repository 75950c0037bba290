/*
 * Base class for entities stored in JChem tables: it exposes table settings and keeps two boolean
 * flags (duplicateFiltering, emptyStructuresAllowed) that are read from the entity descriptor's
 * extra attributes. Most other settings, such as stereo, fingerprint sizes and standardizer
 * config, are read live from the JChem table-set info. Setters never change state directly: each
 * builds a JUpdater, which turns the requested changes into operation definitions and hands them
 * to the schema. Local fields change only in handleChanges and handleUpdateTableSetInfo, which
 * compare the new persisted info with the current values and fire property-change events. The
 * entity standardizer is built lazily from the table's config under szrLock and falls back to a
 * shared default; the cached standardizer is cleared when the config changes.
 */
package com.im.df.impl.db.entity;

import chemaxon.descriptors.MolecularDescriptor;
import chemaxon.jchem.db.JChemSearch;
import chemaxon.jchem.version.JChemVersionInfo;
import chemaxon.standardizer.Standardizer;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.DBColumnImpl;
import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.JChemEntityCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.support.PropertiesEditingConfigurable;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBEntityDataProviderImpl;
import com.im.df.impl.db.DBSchemaJChemImpl;
import com.im.df.impl.db.dao.DifDaoUtils;
import com.im.df.impl.db.field.DBFieldChemicalTerms;
import com.im.df.query.JChemSearchConstants;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.JChemCols;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;

/**
 * Common base class for all JChem-based entites.
 */
public abstract class DBEntityAbstractJChemImpl extends DBEntityAbstractImpl implements JChemEntityCapability {

    /**
     * Used for two cases: a default standardizer that fails to build is logged at SEVERE, and a
     * per-entity config that fails to parse is logged via Logger.throwing, which records at FINER.
     */
    private static final Logger LOG = Logger.getLogger(DBEntityAbstractJChemImpl.class.getName());
    /**
     * This is the value to store the version number until the entity is fully initialized.
     * <p/>
     * Currently it's -1, which is most sensible as normal jchem versions are nonnegative integers.
     */
    public static final int VERSION_UNSPECIFIED = -1;
    /**
     * Default value for whether stereo is absolute or relative.
     * <p/>
     * Currently it's {@code true} (absolute stereo).
     */
    public static final boolean DEFAULT_ABSOLUTE_STEREO = true;
    /**
     * Default value for duplicate filtering.
     * <p/>
     * Currently it's {@code false}.
     */
    public static final boolean DEFAULT_DUPLICATE_FILTERING = false;
    /**
     * Default value for tautomer duplicate checking.
     * <p/>
     * Currently it's {@code false}.
     */
    public static final boolean DEFAULT_TAUTOMER_DUPLICATE_CHECKING = false;
    /**
     * Default value for whether import of empty structures is acceptable.
     * <p/>
     * Currently it's {@code false}.
     */
    public static final boolean DEFAULT_EMPTY_STRUCTURES_ALLOWED = false;
    /**
     * Whether duplicate multicodes are filtered upon insert/update.
     */
    private boolean duplicateFiltering = DEFAULT_DUPLICATE_FILTERING;
    /**
     * Whether empty structures are allowed.
     */
    private boolean emptyStructuresAllowed = DEFAULT_EMPTY_STRUCTURES_ALLOWED;
    /**
     * Used to run struture cleanup.
     */
    @GuardedBy("szrLock")
    private transient Standardizer standardizer;
    /**
     * Used to synchronize access to base standardizer.
     */
    private final transient Object szrLock = new Object();
    /**
     * If initializing the szr has failed.
     */
    @GuardedBy("szrLock")
    private transient boolean stndzrInitializationFailed;
    /**
     * List of molecular descriptors installed in the table.
     */
    private List<MolecularDescriptor> molecularDescriptors;
    /**
     * The Dissimilarity Metrics stored in the table
     */
    private JChemSearch.DissimilarityMetrics dissimilarityMetrics;

    /**
     * Holds the default standardizer. It is shared by all entities.
     */
    private static class DefaultStandardizerHolder {

        /**
         * The holder-class idiom defers building this standardizer until first use, and the JVM's
         * class initialization makes that build happen once. The value is null if construction
         * threw IllegalArgumentException.
         */
        public static final Standardizer DEFAULT_STANDARDIZER;

        static {
            // The local starts at null so a rejected config leaves the constant null rather than
            // failing class loading. Only IllegalArgumentException is caught; any other exception
            // would surface as ExceptionInInitializerError.
            Standardizer szr = null;
            try {
                szr = new Standardizer(JChemSearchConstants.DEFAULT_STANDARDIZER_CONFIG_XML);
            } catch (IllegalArgumentException ex) {
                LOG.log(Level.SEVERE, "Default standardizer initialization failed.", ex);
            }
            DEFAULT_STANDARDIZER = szr;
        }
    }

    /**
     * The field initializers set both flags to their defaults first; these two calls then
     * overwrite them with whatever the DTO's extra attributes say.
     */
    DBEntityAbstractJChemImpl(DBSchemaImpl schema, EntityInfo dto, TableSetInfo tsi, DFEnvironmentRW env) {
        super(schema, dto, tsi, env);
        this.duplicateFiltering = determineDuplicateFilteringFromDTO(dto);
        this.emptyStructuresAllowed = determineEmptyStrucutresAllowedFromDTO(dto);
    }

    /**
     * Helper method, deduces the value of {@code emptyStructuresAllowed} property from doc
     *
     * @param dto Doc
     */
    protected static boolean determineEmptyStrucutresAllowedFromDTO(EntityInfo dto) {
        // A null attribute list yields the default, false. The first attribute with this exact
        // name decides: Boolean.valueOf ignores case, so "TRUE" or "true" give true, while any
        // other value, including null, gives false.
        boolean emptyStructuresAllowed = DEFAULT_EMPTY_STRUCTURES_ALLOWED;
        if (dto.getXAttributes() != null) {
            for (PropInfo prop : dto.getXAttributes()) {
                if ("emptyStructuresAllowed".equals(prop.getName())) {
                    emptyStructuresAllowed = Boolean.valueOf(prop.getValue());
                    break;
                }
            }
        }
        return emptyStructuresAllowed;
    }

    /**
     * Helper method, deduces the value of {@code duplicateFiltering} property from doc
     *
     * @param dto Doc
     */
    protected static boolean determineDuplicateFilteringFromDTO(EntityInfo dto) {
        // Same lookup as for emptyStructuresAllowed, keyed on "duplicateFiltering". For example,
        // the attributes [duplicateFiltering=TRUE] give true, and a missing entry gives false.
        boolean duplicateFiltering = DEFAULT_DUPLICATE_FILTERING;
        if (dto.getXAttributes() != null) {
            for (PropInfo prop : dto.getXAttributes()) {
                if ("duplicateFiltering".equals(prop.getName())) {
                    duplicateFiltering = Boolean.valueOf(prop.getValue());
                    break;
                }
            }
        }
        return duplicateFiltering;
    }

    /**
     * Locks the table properties that JChem manages itself, so property editors show them as
     * read-only.
     */
    void fixPropertyEditing(DFEnvironmentRW env) {
        // JChem system props
        setPropertyEditable("numberOfOnes", false, env);
        setPropertyEditable("numberOfInts", false, env);
        setPropertyEditable("numberOfEdges", false, env);
        setPropertyEditable("jchemTableType", false, env);
        setPropertyEditable("tautomerDuplicateChecking", false, env);
        setPropertyEditable("tableName", false, env);
    }

    /**
     * A field counts as a system field if it is the structure field or if its first column has a
     * JChem column name. Only that first column is checked, so a field with no columns is a system
     * field only when it is the structure field.
     */
    protected final void fixFieldEditing(DFField f, DFEnvironmentRW env) {
        final List<? extends DBFieldCapability.DBColumn> cols = DifDaoUtils.columnsForField(f);
        // For a field that maps to no columns, the size check keeps cols.get(0) from being called.
        final boolean systemField = f == getStructureField() || (cols.size() > 0 && JChemCols.isJChemColumn(cols.get(0).getColumnName()));
        if (f instanceof PropertiesEditingConfigurable.Extra) {
            PropertiesEditingConfigurable.Extra e = (PropertiesEditingConfigurable.Extra) f;
            if (systemField) {
                e.setPropertyEditable("required", false, env);
                e.setPropertyEditable("defaultValue", false, env);
            }
            // Runs for every field that supports editing configuration, whether or not it is a
            // system field. For system fields, the two lock calls above come first.
            fixEditingFlags(f, e, env);
        }
        // JChem system columns are made undroppable and fixed in names, lengths, scales
        if (systemField) {
            // Each column of a system field is made undroppable. Those that accept editing
            // configuration also get their name, length and scale locked.
            for (DBFieldCapability.DBColumn col : cols) {
                if (col instanceof DBColumnImpl) {
                    ((DBColumnImpl) col).setCanDrop(false);
                }
                // if the column supports editing configuration ...
                if (col instanceof PropertiesEditingConfigurable.Extra) {
                    PropertiesEditingConfigurable.Extra c = (PropertiesEditingConfigurable.Extra) col;
                    // ... its name, length and scale are made not editable
                    c.setPropertyEditable("columnName", false, env);
                    c.setPropertyEditable("length", false, env);
                    c.setPropertyEditable("scale", false, env);
                }
            }
        }
    }

    /**
     * A field is mandatory if the base class says so, or if its first column matches the structure
     * column, ignoring case. The id field also counts, but only when it maps to at least one
     * column, because the id check sits inside the length test.
     */
    @Override
    public final boolean isMandatoryField(final DFField field) {
        if (super.isMandatoryField(field)) {
            return true;
        }
        // An empty array skips both checks below, so the method returns false unless super already
        // returned true.
        final String[] colNames = DifDaoUtils.columnNamesForField(field);
        if (colNames.length > 0) {
            final String upperName = colNames[0];
            if (getJChemTableSetInfo().getStructureColumnName().equalsIgnoreCase(upperName)) {
                return true;
            } else if (field == getIdField()) {
                return true;
            }
        }
        return false;
    }

    private DBSchemaJChemImpl getJChemSchemaImpl() {
        return (DBSchemaJChemImpl) getSchemaImpl();
    }

    /**
     * JChem tables cannot be renamed here: every call throws, with a localized message.
     */
    public void setTableName(String tableName, DFEnvironmentRW env) {
        throw new UnsupportedOperationException(NbBundle.getMessage(DBEntityAbstractJChemImpl.class, "EXC_renameJChemNotPerm"));
    }

    /**
     * Finds the field whose column is the structure column named in the table-set info. The lookup
     * is done on each call, not cached.
     */
    public final DFField getStructureField() {
        final String structCol = getJChemTableSetInfo().getStructureColumnName();
        DFField fld = DIFUtilities.fieldForColumn(this, structCol);
        return fld;
    }

    /**
     * This getter and the next three read straight from the current table-set info, so they change
     * only when that info object is replaced.
     */
    public final int getNumberOfInts() {
        return getJChemTableSetInfo().getNumberOfInts();
    }

    public final int getNumberOfOnes() {
        return getJChemTableSetInfo().getNumberOfOnes();
    }

    public final int getNumberOfEdges() {
        return getJChemTableSetInfo().getNumberOfEdges();
    }

    public final boolean isAbsoluteStereo() {
        return getJChemTableSetInfo().isAbsoluteStereo();
    }

    @Override
    public final int getJchemTableType() {
        return getJChemTableSetInfo().getTableType();
    }

    /**
     * Does nothing when the value is unchanged. Otherwise it queues a stereo operation;
     * isAbsoluteStereo keeps returning the old value until the table-set info itself is replaced.
     */
    public final void setAbsoluteStereo(boolean absoluteStereo, final DFEnvironmentRW env) {
        if (absoluteStereo == isAbsoluteStereo()) {
            return;
        }
        // createUpdater is final in this class and returns a JUpdater, so this cast holds.
        final JUpdater u = (JUpdater) createUpdater();
        u.setNewAbsoluteStereo(absoluteStereo);
        u.execute(env);
    }

    public final SchemaQualifiedName getJChemPropertyTable() {
        return getJChemTableSetInfo().getPropertyTable();
    }

    /**
     * Whether duplicate filtering is enabled.
     */
    public final boolean isDuplicateFiltering() {
        return duplicateFiltering;
    }

    /**
     * Whether tautomer duplicate checking is enabled.
     */
    public final boolean isTautomerDuplicateChecking() {
        return getJChemTableSetInfo().isTautomerDuplicateChecking();
    }

    /**
     * Sets duplicate multicodes filtering.
     *
     * @param duplicateFiltering Whether duplicate filtering is to be enabled / disabled.
     * @param env                Events env.
     */
    public final void setDuplicateFiltering(final boolean duplicateFiltering, DFEnvironmentRW env) {
        // The duplicateFiltering field is not written here. It changes only when handleChanges
        // receives an EntityInfo whose attributes carry the new value.
        if (duplicateFiltering == isDuplicateFiltering()) {
            return;
        }
        final JUpdater u = (JUpdater) createUpdater();
        u.setNewDuplicateFiltering(duplicateFiltering);
        u.execute(env);
    }

    /**
     * Whether empty structures are allowed.
     */
    @Override
    public final boolean isEmptyStructuresAllowed() {
        return emptyStructuresAllowed;
    }

    /**
     * Set whether empty structures are allowed.
     *
     * @param emptyStructuresAllowed Whether empty structures are allowed.
     * @param env                    Events environment.
     */
    public final void setEmptyStructuresAllowed(boolean emptyStructuresAllowed, DFEnvironmentRW env) {
        // As with duplicate filtering, the field itself is updated later by handleChanges, not by
        // this setter.
        if (emptyStructuresAllowed == isEmptyStructuresAllowed()) {
            return;
        }
        final JUpdater u = (JUpdater) createUpdater();
        u.setNewEmptyStructuresAllowed(emptyStructuresAllowed);
        u.execute(env);
    }

    public final String getStandardizerConfig() {
        return getJChemTableSetInfo().getStandardizerConfig();
    }

    /**
     * Returns the entity standardizer.
     *
     * @return Standardizer used for this entity. It can be {@code null}.
     */
    private Standardizer getEntityStandardizer() {
        // Every read and write of standardizer and stndzrInitializationFailed happens under
        // szrLock. That keeps concurrent callers from building the standardizer twice or seeing a
        // half-finished reset.
        synchronized (szrLock) {
            if (this.standardizer == null) {
                String szrConf = getStandardizerConfig();
                // A null config, or a config that failed to parse before, skips parsing. The
                // failure flag stops a bad config from being re-parsed on every call until
                // handleUpdateStandardizerConfig clears it.
                if (szrConf != null && !stndzrInitializationFailed) {
                    try {
                        this.standardizer = new Standardizer(szrConf);
                    } catch (IllegalArgumentException ex) {
                        LOG.throwing(DBEntityAbstractJChemImpl.class.getName(), "getEntityStandardizer", ex);
                        stndzrInitializationFailed = true;
                    }
                }
                // Once the default is cached here, later calls return it without retrying the
                // entity config. If the default itself is null, the field stays null and the next
                // call tries again.
                if (this.standardizer == null) {
                    this.standardizer = DefaultStandardizerHolder.DEFAULT_STANDARDIZER;
                }
            }
            return this.standardizer;
        }
    }

    private Standardizer getEntityDefaultStandardizer() {
        return DefaultStandardizerHolder.DEFAULT_STANDARDIZER;
    }

    /**
     * Returns the entity's own standardizer, or the shared default. checkNotNull throws
     * NullPointerException only when both are null, meaning the default failed to build and the
     * entity config is missing or rejected.
     */
    public Standardizer getStandardizer() {
        Standardizer ret = getEntityStandardizer();
        if (ret == null) {
            ret = getEntityDefaultStandardizer();
        }
        Preconditions.checkNotNull(ret, "at least entity default standardizer exists");
        return ret;
    }

    /**
     * Equal configs, including both null, return early. After the update operation is applied, the
     * entity's data provider gets fireUpdateAll when it is a DBEntityDataProviderImpl; other
     * provider types are left alone.
     */
    public final void setStandardizerConfig(String standardizerConfig, final DFEnvironmentRW env) {
        if (Objects.equal(standardizerConfig, getStandardizerConfig())) {
            return;
        }
        final JUpdater u = (JUpdater) createUpdater();
        u.setNewStandardizerConfig(standardizerConfig);
        u.execute(env);
        final DFEntityDataProvider edp = getSchema().getDataProvider().getEntityDataProvider(this);
        if (edp instanceof DBEntityDataProviderImpl) {
            ((DBEntityDataProviderImpl) edp).fireUpdateAll();
        }
    }

    /**
     * The table's own version comes back as a String from the table-set info, while the version
     * supported by the loaded JChem library is an int.
     */
    public final String getCurrentVersionNumber() {
        return getJChemTableSetInfo().getTableVersion();
    }

    public final int getSupportedVersionNumber() {
        return JChemVersionInfo.getJChemTableVersion();
    }

    @Override
    public DBNameUtils.Validator createColumnNameValidator() {
        // The parent validator is wrapped, so JChem's reserved names are checked before the usual
        // rules apply.
        return new ColValidator(super.createColumnNameValidator());
    }

    /**
     * Fetched from the table manager on first call and then kept. This class never resets it, and
     * the check is not synchronized. A null result causes a fresh fetch on the next call.
     */
    public final List<MolecularDescriptor> getMolecularDescriptors() {
        if (molecularDescriptors == null) {
            molecularDescriptors = getJChemSchemaImpl().getJChemTableManager().retrieveMolecularDescriptors(getJChemTableSetInfo());
        }
        return molecularDescriptors;
    }

    /**
     * Caches the result of retrieveDissimilarityMetrics the same way as the descriptors: a null
     * result means another fetch next time.
     */
    public final JChemSearch.DissimilarityMetrics getDissimilarityMetrics() {
        if (dissimilarityMetrics == null) {
            dissimilarityMetrics = retrieveDissimilarityMetrics();
        }
        return dissimilarityMetrics;
    }

    /**
     * Queries the table manager on every call; any caching is left to getDissimilarityMetrics.
     */
    JChemSearch.DissimilarityMetrics retrieveDissimilarityMetrics() {
        return getJChemSchemaImpl().getJChemTableManager().retrieveDissimilarityMetrics(getJChemTableSetInfo());
    }

    /**
     * Assumes the entity was created with JChem table-set info. Any other kind would cause a
     * ClassCastException.
     */
    public final AbstractJChemTableSetInfo getJChemTableSetInfo() {
        return (AbstractJChemTableSetInfo) getTableSetInfo();
    }

    /**
     * Chemical-terms fields are computed, so the field is created with Required.AUTO as its only
     * allowed requirement.
     */
    public DBFieldChemicalTerms createChemicalTermsField(FieldInfo dto, DFEnvironmentRW env) {
        final DBFieldChemicalTerms fld = DBFieldChemicalTerms.createInstance(this, dto, env);
        fld.initType(DFField.Required.AUTO, new DFField.Required[]{DFField.Required.AUTO});
        return fld;
    }

    /**
     * Validator for column names.
     * JChem column names are reserved.
     */
    protected static final class ColValidator implements DBNameUtils.Validator {

        /**
         * Receives every name that is not a reserved JChem column, both for validation and for
         * normalization.
         */
        private final DBNameUtils.Validator parent;

        ColValidator(DBNameUtils.Validator parent) {
            this.parent = parent;
        }

        @Override
        public String validate(String dbName) {
            // A reserved JChem column name is rejected with a localized message before the parent
            // sees it. Any other name gets the parent's verdict.
            if (JChemCols.isJChemColumn(dbName)) {
                return NbBundle.getMessage(DBEntityAbstractJChemImpl.class, "MSG_cdColsReserved");
            }
            return parent.validate(dbName);
        }

        @Override
        public String normalizeName(String dbName) {
            // The parent normalizes first. If the result is a reserved JChem name N, the result is
            // the parent's normalization of "X" + N; otherwise the parent's result is returned
            // unchanged.
            final String normalizedFromParent = parent.normalizeName(dbName);
            final boolean isJChem = JChemCols.isJChemColumn(normalizedFromParent);
            return isJChem ? parent.normalizeName("X" + normalizedFromParent) : normalizedFromParent;
        }

        /**
         * Keeps the schema part as it is and normalizes only the table part.
         */
        public SchemaQualifiedName normalizeName(SchemaQualifiedName dbName) {
            return new SchemaQualifiedName(dbName.getSchema(), normalizeName(dbName.getTable()));
        }
    }

    /**
     * Each call returns a fresh updater holding no pending changes.
     */
    public final DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new JUpdater();
    }

    /**
     * Builds XAttrs for this item, customized to also include jchem properties.
     */
    @Override
    protected final List<PropInfo> buildPropInfos() {
        // The base attributes come first, then the two JChem flags are added or removed, so the
        // written attributes match the current field values.
        List<PropInfo> props = super.buildPropInfos();
        props = updateExtraJChemProperty(props, "emptyStructuresAllowed", emptyStructuresAllowed, DEFAULT_EMPTY_STRUCTURES_ALLOWED);
        props = updateExtraJChemProperty(props, "duplicateFiltering", duplicateFiltering, DEFAULT_DUPLICATE_FILTERING);
        return props;
    }

    /**
     * Records the property in XAttrs when its value differs from the default, removes it otherwise.
     */
    private List<PropInfo> updateExtraJChemProperty(List<PropInfo> props, String propName, boolean value, boolean defaultValue) {
        // Defaults are never stored. For example, value=false with default false removes any
        // existing entry, while value=true stores "TRUE". The removal changes the passed list in
        // place, and the add path uses the list that addOrUpdateProperty returns.
        final PropInfo prop = PropInfo.findByKey(props, propName);
        // default values are not recorded in attrs
        if (value == defaultValue) {
            if (prop != null) {
                props.remove(prop);
            }
        } else {
            props = PropInfo.addOrUpdateProperty(props, propName, Boolean.toString(value).toUpperCase());
        }
        return props;
    }

    /**
     * Updates items capabilities.
     */
    @VisibleForTesting
    final class JUpdater extends DBItemAbstractImpl.AbstractUpdater {

        /**
         * Pending values. execute only acts on a value whose name was added to updatedProps, so an
         * unset field's default, such as false or null, is never applied.
         */
        private String newStandardizerConfig;
        private boolean newDuplicateFiltering;
        private boolean newAbsoluteStereo;
        private boolean newEmptyStructuresAllowed;

        private JUpdater() {
            super(DBEntityAbstractJChemImpl.this);
        }

        @VisibleForTesting
        void setNewEmptyStructuresAllowed(boolean emptyStrAllowed) {
            this.newEmptyStructuresAllowed = emptyStrAllowed;
            updatedProps.add("emptyStructuresAllowed");
        }

        @VisibleForTesting
        void setNewAbsoluteStereo(boolean absStereo) {
            this.newAbsoluteStereo = absStereo;
            updatedProps.add("absoluteStereo");
        }

        @VisibleForTesting
        void setNewDuplicateFiltering(boolean dupFiltering) {
            this.newDuplicateFiltering = dupFiltering;
            updatedProps.add("duplicateFiltering");
        }

        @VisibleForTesting
        void setNewStandardizerConfig(String standardizerConfig) {
            this.newStandardizerConfig = standardizerConfig;
            updatedProps.add("standardizerConfig");
        }

        /**
         * A lock in the environment is required before anything is built. Changes to the name,
         * description and the two flags are folded into one updated EntityInfo. The standardizer
         * and stereo changes each become their own table operation. Everything collected is
         * applied in one applyOperations call.
         */
        public void execute(DFEnvironmentRW env) {
            if (env.getLock() == null) {
                throw new IllegalStateException("No lock provided.");
            }
            final List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
            // oldEI stays as the baseline, while newEI picks up each change in turn through update
            // calls that return a new EntityInfo.
            final EntityInfo oldEI = (EntityInfo) getXmlBean();
            EntityInfo newEI = oldEI;
            boolean entityInfoNeedsUpdating = false;
            // doc props
            if (updatedProps.contains("name")) {
                String old = getName();
                if (!Objects.equal(old, this.newName)) {
                    newEI = (EntityInfo) newEI.updateName(this.newName);
                    entityInfoNeedsUpdating = true;
                }
            }
            if (updatedProps.contains("description")) {
                String old = getDescription();
                if (!Objects.equal(old, this.newDescription)) {
                    newEI = (EntityInfo) newEI.updateDescription(this.newDescription);
                    entityInfoNeedsUpdating = true;
                }
            }
            // schema changes
            if (updatedProps.contains("standardizerConfig")) {
                // Each branch compares with the current value, so setting a value that is already
                // in place adds no operation.
                String old = getStandardizerConfig();
                if (!Objects.equal(this.newStandardizerConfig, old)) {
                    final OperationDefinition szrOp = OperationDefinitionFactory.updateStandardizer(
                        getSchema().getId(), getJChemTableSetInfo(), newStandardizerConfig);
                    ops.add(szrOp);
                }
            }
            if (updatedProps.contains("absoluteStereo")) {
                final boolean old = isAbsoluteStereo();
                if (old != this.newAbsoluteStereo) {
                    OperationDefinition stereoOp = OperationDefinitionFactory.updateAbsoluteStereo(
                        getSchema().getId(), getJChemTableSetInfo(), newAbsoluteStereo);
                    ops.add(stereoOp);
                }
            }
            if (updatedProps.contains("emptyStructuresAllowed")) {
                // The comparison uses the in-memory field, which reflects the last EntityInfo seen
                // by handleChanges.
                final boolean old = emptyStructuresAllowed;
                if (old != this.newEmptyStructuresAllowed) {
                    // The value is written in upper case, for example "TRUE".
                    // determineEmptyStrucutresAllowedFromDTO reads it back through the
                    // case-insensitive Boolean.valueOf.
                    List<PropInfo> newProps = PropInfo.addOrUpdateProperty(newEI.getXAttributes()
                        , "emptyStructuresAllowed", Boolean.toString(newEmptyStructuresAllowed).toUpperCase());
                    newEI = (EntityInfo) newEI.updateProps(newProps);
                    entityInfoNeedsUpdating = true;
                }
            }
            if (updatedProps.contains("duplicateFiltering")) {
                final boolean old = duplicateFiltering;
                if (old != this.newDuplicateFiltering) {
                    List<PropInfo> newProps = PropInfo.addOrUpdateProperty(newEI.getXAttributes()
                        , "duplicateFiltering", Boolean.toString(newDuplicateFiltering).toUpperCase());
                    newEI = (EntityInfo) newEI.updateProps(newProps);
                    entityInfoNeedsUpdating = true;
                }
            }
            // One updateEntity operation covers the name, description and both flag changes, with
            // the untouched oldEI as its old value.
            if (entityInfoNeedsUpdating) {
                // there has been a change to EntityInfo => update the entity
                ops.add(OperationDefinitionFactory.updateEntity(getSchema().getId(), oldEI, newEI));
            }
            // Extra-attribute edits start again from the current bean, not from newEI, so they
            // form a separate updateEntity operation with their own old and new pair. An add and a
            // delete in the same run are both applied, the delete last.
            if (updatedProps.contains("xAttributes")) {
                EntityInfo oldBean = (EntityInfo) getXmlBean();
                EntityInfo newBean = new EntityInfo(oldBean);
                if (newXAttrName != null && newXAttrValue != null) {
                    List<PropInfo> props = PropInfo.addOrUpdateProperty(newBean.getXAttributes(), newXAttrName, newXAttrValue);
                    newBean = (EntityInfo) newBean.updateProps(props);
                }
                if (deletedXAttrName != null) {
                    List<PropInfo> props = PropInfo.removeProperty(newBean.getXAttributes(), deletedXAttrName);
                    newBean = (EntityInfo) newBean.updateProps(props);
                }
                ops.add(OperationDefinitionFactory.updateEntity(getSchema().getId(), oldBean, newBean));
            }

            // With no effective change, the schema is never called.
            if (ops.size() > 0) {
                getSchemaImpl().applyOperations(ops, env);
            }
        }
    }

    /**
     * Handles property changes and fires them re. JChemEntityCapability props if needed.
     */
    @Override
    public void handleChanges(ItemPersistentInfo nue) {
        // The base class handles its own properties first. Then both flags are recomputed from the
        // new descriptor, and an event is fired only for a flag that actually changed.
        super.handleChanges(nue);
        handleUpdateEmptyStructuresAllowed(determineEmptyStrucutresAllowedFromDTO((EntityInfo) nue));
        handleUpdateDuplicateFiltering(determineDuplicateFilteringFromDTO((EntityInfo) nue));
    }

    /**
     * The field is written before the event fires, so a listener that calls the getter sees the
     * new value.
     */
    private void handleUpdateEmptyStructuresAllowed(boolean esa) {
        if (esa != this.emptyStructuresAllowed) {
            final boolean old = this.emptyStructuresAllowed;
            this.emptyStructuresAllowed = esa;
            firePropertyChange("emptyStructuresAllowed", old, esa);
        }
    }

    /**
     * Same pattern as for emptyStructuresAllowed: the value is assigned before the event fires,
     * and an unchanged value fires nothing.
     */
    private void handleUpdateDuplicateFiltering(boolean df) {
        if (df != this.duplicateFiltering) {
            final boolean old = this.duplicateFiltering;
            this.duplicateFiltering = df;
            firePropertyChange("duplicateFiltering", old, df);
        }
    }

    /**
     * Both arguments must be JChem table-set infos. Only the standardizer config and stereo are
     * compared; the other table settings fire no events here.
     */
    public void handleUpdateTableSetInfo(final TableSetInfo old, final TableSetInfo nue) {
        final AbstractJChemTableSetInfo oldJTI = (AbstractJChemTableSetInfo) old;
        final AbstractJChemTableSetInfo nueJTI = (AbstractJChemTableSetInfo) nue;
        handleUpdateStandardizerConfig(oldJTI.getStandardizerConfig(), nueJTI.getStandardizerConfig());
        handleUpdateAbsoluteStereo(oldJTI.isAbsoluteStereo(), nueJTI.isAbsoluteStereo());
    }

    /**
     * Under the lock, the cached standardizer and the failure flag are cleared, so the next
     * getEntityStandardizer parses the new config. The event is fired after the lock is released.
     */
    private void handleUpdateStandardizerConfig(final String old, final String nue) {
        if (!Objects.equal(old, nue)) {
            synchronized (szrLock) {
                this.stndzrInitializationFailed = false;
                this.standardizer = null;
            }
            firePropertyChange("standardizerConfig", old, nue);
        }
    }

    /**
     * Only an event is fired: isAbsoluteStereo already reads from the new table-set info, so there
     * is no field to update.
     */
    private void handleUpdateAbsoluteStereo(final boolean old, final boolean nue) {
        if (old != nue) {
            firePropertyChange("absoluteStereo", old, nue);
        }
    }
}

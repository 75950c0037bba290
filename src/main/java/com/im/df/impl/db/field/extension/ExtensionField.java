/*
 * Implements a field with no database column that gets its values, value class, dependencies and
 * query behaviour from a pluggable handler. The handler is chosen by class name among handlers
 * registered in the default Lookup, a fresh instance is made for each field, and it receives the
 * JSON config text parsed into a map. After setup, the dependency graph through other extension
 * fields is walked, and a cycle swaps the handler for one that returns an error message for every
 * row. The handler's custom operators are registered in a shared provider, and getXmlBean writes
 * the handler class and config back into a DTO.
 */
package com.im.df.impl.db.field.extension;

import chemaxon.struc.Molecule;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.ColumnlessFieldAbstractImpl;
import com.chemaxon.dif.db.api.field.ColumnlessFieldDataTypeAbstractImpl;
import com.chemaxon.dif.db.api.field.FieldAbstract;
import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.item.SharedObjectCapImpl;
import com.chemaxon.dif.db.api.item.SharedObjectOwnerCapImpl;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldExtensionCapability;
import com.im.df.api.chem.Structure;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.impl.db.convert.Convertors;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.PropInfo;

import groovy.json.JsonException;
import groovy.json.JsonSlurper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.openide.util.Lookup;

public final class ExtensionField extends ColumnlessFieldAbstractImpl
        implements DFFieldExtensionCapability, DFUserItem {

    private static final Logger LOG = Logger.getLogger(ExtensionField.class.getName());
    public static final String FIELD_EXTENSION = "IJC_Default_Implementation_v1_ExtensionField";
    /**
     * Set by createFieldType: it is true for the built-in value classes and, for any other class,
     * true only when the handler supplies custom operators.
     */
    private boolean queryable;
    /**
     * Replaced by an ErrorHandler when no handler class matches or a dependency cycle is found, so
     * it is never null once construction completes.
     */
    private ExtensionFieldHandler handler;
    /**
     * Raw config text, kept unparsed so getXmlBean can write it back unchanged.
     */
    private String config;

    /**
     * iAmOwner is true when the schema's current username equals the DTO owner, and it decides
     * which shared-object capability is added.
     */
    public ExtensionField(DBEntityAbstractImpl entity, ExtensionFieldInfo dto, DFEnvironmentRW env) {
        this(entity, dto.getId(), dto.getName(), dto.getDescription(), dto.getImplType(),
                dto.getXAttributes(), dto.getOwner(), dto.getSharing(),
                entity.getSchemaImpl().getUsername().equals(dto.getOwner()),
                dto.getHandlerClass(),
                dto.getConfig());
    }

    public ExtensionField(DFEntity entity, String id, String name, String description, String implType,
            List<PropInfo> xAttr, String owner, int sharing, boolean iAmOwner, String handlerClass, String config) {
        super(id, name, description);
        // With no owner, no sharing capability is added; the owner gets SharedObjectOwnerCapImpl
        // and anyone else gets SharedObjectCapImpl.
        if (owner != null) {
            addCapability(iAmOwner ? (DFCapability) new SharedObjectOwnerCapImpl(this, sharing, owner) : new SharedObjectCapImpl(this, sharing, owner));
        }
        // The handler is resolved early because createFieldType and fieldDependencies both read
        // it.
        this.handler = findExtensionFieldHandler(handlerClass);
        if (handler == null) {
            this.handler = new ErrorHandler("Could not find class " + handlerClass);
        }
        this.config = config;
        init(entity, implType, xAttr);
        // A null or unparsable config, or one that is not a JSON object, reaches the handler as an
        // empty map.
        handler.init(this, getConfigAsMap(config));
        // Runs after handler.init because the dependencies come from the handler. Example: if A
        // depends on B and B depends on A, the chain is A, B, A, and the message is "Chain
        // detected A -> B -> A", which the new ErrorHandler then returns as every value.
        List<ExtensionField> chain = detectCycle(this);
        if (!chain.isEmpty()) {
            List<String> fieldNames = chain.stream().map(f -> f.getName()).collect(Collectors.toList());
            String msg = "Chain detected " + Joiner.on(" -> ").join(fieldNames);
            handler = new ErrorHandler(msg);
            LOG.log(Level.SEVERE, msg);
        }
        // Register the handler's custom operators
        Set<DFOperator> operators = handler.customOperators(this);
        // Operators go into a static provider, so they are shared across all extension fields.
        for (DFOperator operator : operators) {
            ExtensionFieldOperatorProvider.addOperator(operator);
        }
    }

    /**
     * Returns a new instance, made with the no-argument constructor, of the registered handler
     * whose class name equals handlerClass exactly, so each field gets its own handler object
     * rather than the Lookup instance. A null, empty or unmatched name gives null, and a failed
     * instantiation throws IllegalStateException.
     */
    public static ExtensionFieldHandler findExtensionFieldHandler(String handlerClass) {
        if (!Strings.isNullOrEmpty(handlerClass)) {
            for (ExtensionFieldHandler handler : Lookup.getDefault().lookupAll(ExtensionFieldHandler.class)) {
                String className = handler.getClass().getName();
                if (className.equals(handlerClass)) {
                    try {
                        return handler.getClass().newInstance();
                    } catch (InstantiationException | IllegalAccessException ex) {
                        throw new IllegalStateException("Could not instantiate " + className, ex);
                    }
                }
            }
        }
        return null;
    }

    /**
     * A config that fails to parse, or that is valid JSON but not an object such as "[1,2]", also
     * yields the immutable empty map.
     */
    private static Map<String, Object> getConfigAsMap(String config) {
        if (config == null) {
            return Collections.EMPTY_MAP;
        }
        try {
            Object json = new JsonSlurper().parseText(config);
            if (json instanceof Map) {
                return (Map<String, Object>) json;
            }
            return Collections.EMPTY_MAP;
        } catch (JsonException ex) {
            return Collections.EMPTY_MAP;
        }
    }

    /**
     * Starts the walk with a mutable one-element path holding the new field; fieldChain then adds
     * to and removes from this list.
     */
    private static List<ExtensionField> detectCycle(ExtensionField field) {
        return fieldChain(Lists.newArrayList(field));
    }

    /**
     * Depth-first walk with backtracking: the chain holds the current path, and reaching a
     * dependency already on the path ends the search with that path plus the repeated field. A
     * cycle further down also counts; for example, A -> B -> C -> B returns A, B, C, B. An empty
     * result means no cycle was reached.
     */
    private static List<ExtensionField> fieldChain(List<ExtensionField> chain) {
        ExtensionField last = chain.get(chain.size() - 1);
        for (DFField field : last.fieldDependencies()) {
            if (field instanceof ExtensionField) {
                ExtensionField extField = (ExtensionField) field;
                if (chain.contains(extField)) {
                    chain.add(extField);
                    return chain; // CYCLIC
                }
                chain.add(extField);
                List<ExtensionField> ret = fieldChain(chain);
                if (!ret.isEmpty()) {
                    return ret;
                }
                // Removing the dead-end field restores the path before the next dependency is
                // tried.
                chain.remove(chain.size() - 1);
            }
        }
        // NON-CYCLIC
        return Collections.emptyList();
    }

    public ExtensionFieldHandler getHandler() {
        return handler;
    }

    public String getConfig() {
        return config;
    }

    /**
     * Copies the handler's non-null entries into a new HashSet; a null or empty handler result
     * gives an immutable empty set.
     */
    @Override
    public Set<DFField> fieldDependencies() {
        Set<DFField> deps = handler.getFieldDependencies(this);
        if (deps != null && !deps.isEmpty()) {
            Set<DFField> ret = Sets.newHashSet();
            for (DFField dep : deps) {
                if (dep != null) {
                    ret.add(dep);
                }
            }
            return ret;
        }
        return Collections.emptySet();
    }

    /**
     * Values are keyed by row id as the handler returns them, and a null result is replaced by an
     * empty mutable map so callers never receive null.
     */
    @Override
    public Map<Comparable<?>, Object> retrieveValues(List<Comparable<?>> rowIds,
            Map<Comparable<?>, Map<String, Object>> inputData, DFTermExpression query) {
        Map<Comparable<?>, Object> values = handler.getValues(rowIds, inputData, this, query);
        if (values == null) {
            values = Maps.newHashMap();
        }
        return values;
    }

    @Override
    public boolean isQueryDependent() {
        return handler.isQueryDependent();
    }

    @Override
    public boolean hasValueCache() {
        return handler.hasValueCache();
    }

    public Set<DFOperator> customOperators() {
        return handler.customOperators(this);
    }

    @Override
    public void clearQuery() {
        handler.clearQuery();
    }

    /**
     * Maps the handler's value class to a data type with the matching capability and convertor;
     * Float and Long share the decimal and integer types with Double and Integer but keep their
     * own convertors. Any other class, such as BigDecimal, gets a generic type named "BigDecimal
     * Extension field" with no conversion. Since dataType.getClass() is ExtensionFieldDataType
     * itself, every queryable generic type registers that same class.
     */
    @Override
    protected ColumnlessFieldDataTypeAbstractImpl createFieldType(String type, DFEntity entity, List<PropInfo> xAttrs) {
        Class<?> fieldClass = handler.getFieldClass();
        // Each built-in class below leaves this true; only the fallback branch recomputes it.
        queryable = true;
        if (Double.class.isAssignableFrom(fieldClass)) {
            return new ExtensionFieldDataType.DecimalDataType(fieldClass, Convertors.DOUBLE);
        } else if (Float.class.isAssignableFrom(fieldClass)) {
            return new ExtensionFieldDataType.DecimalDataType(fieldClass, Convertors.FLOAT);
        } else if (Integer.class.isAssignableFrom(fieldClass)) {
            return new ExtensionFieldDataType.IntegerDataType(fieldClass, Convertors.INTEGER);
        } else if (Long.class.isAssignableFrom(fieldClass)) {
            return new ExtensionFieldDataType.IntegerDataType(fieldClass, Convertors.LONG);
        } else if (String.class.isAssignableFrom(fieldClass)) {
            return new ExtensionFieldDataType.TextDataType();
        } else if (String[].class.isAssignableFrom(fieldClass)) {
            return new ExtensionFieldDataType.TextArrayDataType();
        } else if (Boolean.class.isAssignableFrom(fieldClass)) {
            return new ExtensionFieldDataType.BooleanDataType();
        } else if (byte[].class.isAssignableFrom(fieldClass)) {
            return new ExtensionFieldDataType.BinaryDataType();
        } else if (Date.class.isAssignableFrom(fieldClass)) {
            return new ExtensionFieldDataType.DateDataType();
        } else if (Structure.class.isAssignableFrom(fieldClass)) {
            return new ExtensionFieldDataType.StructureDataType(Structure.class);
        } else if (Molecule.class.isAssignableFrom(fieldClass)) {
            return new ExtensionFieldDataType.StructureDataType(Molecule.class);
        } else if (Molecule[].class.isAssignableFrom(fieldClass)) {
            return new ExtensionFieldDataType.StructureDataType(Molecule[].class);
        } else {
            ExtensionFieldDataType dataType = new ExtensionFieldDataType(fieldClass.getSimpleName() + " Extension field", fieldClass, Convertors.NONE);
            queryable = !handler.customOperators(this).isEmpty();
            if (queryable) {
                // Register the data type as queryable
                ExtensionFieldQueryableTypeProvider.addType((Class) dataType.getClass());
            }
            return dataType;
        }
    }

    public boolean isQueryable() {
        return queryable;
    }

    @Override
    public Class getFieldClass() {
        return handler.getFieldClass();
    }

    /**
     * Id, name and type must be non-empty, or IllegalStateException is thrown. The DTO gets
     * sharing 0, the current owner, the handler's class name and the raw config.
     */
    @Override
    public AbstractFieldInfo getXmlBean() {
        String fldId = getId();
        String fldName = getName();
        String fldType = getType();
        Preconditions.checkState(fldId != null && fldId.length() > 0,
                "Field id must be defined");
        Preconditions.checkState(fldName != null && fldName.length() > 0,
                "Field name must be defined");
        Preconditions.checkState(fldType != null && fldType.length() > 0,
                "Field type must be defined");
        String desc = getDescription();
        AbstractFieldInfo.Required required = getRequired().getFieldInfoConstant();
        return new ExtensionFieldInfo(fldId, fldName, fldType, required, desc, InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()),
                findOwner(), 0, handler.getClass().getName(), config);
    }

    @Override
    protected DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new FieldUpdater();
    }

    /**
     * Used when no handler is found or a cycle is detected: its values are Strings, and every row
     * shows the message.
     */
    private static class ErrorHandler implements ExtensionFieldHandler {

        private final String msg;

        ErrorHandler(String msg) {
            this.msg = msg;
        }

        @Override
        public Class getFieldClass() {
            return String.class;
        }

        @Override
        public String getValue(Comparable<?> rowId, Map<String, Object> inputRowData, DFField field, DFTermExpression query) {
            return msg;
        }

    }

    private final class FieldUpdater extends FieldAbstract.FUpdater {

        private FieldUpdater() {
            super(ExtensionField.this);
        }

        /**
         * Only name and description changes are applied by this updater.
         */
        protected void handleChanges(DFEnvironmentRW env) {
            handleName();
            handleDescription();
        }

    }

}

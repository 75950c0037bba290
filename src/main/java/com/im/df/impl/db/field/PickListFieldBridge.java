/*
 * Connects a database field to its pick list capability. Pick list settings live in the field's
 * extended attributes under a key prefix: store writes each prefixed key and load reads them back
 * with the prefix removed, so the two calls round-trip. Changes are announced as property change
 * events from the field, and edits are guarded by the schema's DDL lock. The list is refreshed by
 * applying an update operation to the schema, and values can come from a loader script's
 * loadValues closure.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldAbstractImpl;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.capabilities.DFFieldPickListCapability;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.scripting.api.Script;
import com.im.ijc.scripting.api.ScriptContext;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Bridge between the pick list capability and the field implementation.
 */
class PickListFieldBridge implements DFFieldPickListCapability.FieldBridge {

    private static final Logger LOG = Logger.getLogger(PickListFieldBridge.class.getName());

    /**
     * Example: key "source" is stored as attribute "PickList:source", and load returns it as
     * "source".
     */
    @VisibleForTesting
    static final String XATTR_PREFIX = "PickList:";

    private final DBFieldAbstractImpl fieldImpl;
    private final XAttributeCapability xAttrImpl;

    PickListFieldBridge(DBFieldAbstractImpl fieldImpl, XAttributeCapability xAttrImpl) {
        this.fieldImpl = fieldImpl;
        this.xAttrImpl = xAttrImpl;
    }

    /**
     * The lock is tested on the schema that contains the field, using the caller's environment.
     */
    @Override
    public void checkLock(DFEnvironmentRW env) {
        DBLockingUtilities.testDDLLock(DFSchemas.find(fieldImpl), env);
    }

    /**
     * The field is the event source, so listeners registered on the field see pick list changes.
     */
    @Override
    public void firePropertyChangeEvent(String propName, Object oldValue, Object newValue) {
        fieldImpl.firePropertyChange(new PropertyChangeEvent(fieldImpl, propName, oldValue, newValue));
    }

    @Override
    public void updatePickList() {

        // No-op environment
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, null);

        // The cast requires the field's schema to be a DBSchemaImpl, and the operation identifies
        // the field by entity id and field id.
        DBSchemaImpl schema = (DBSchemaImpl) fieldImpl.getSchema();
        OperationDefinition def = OperationDefinitionFactory.updateFieldPickList(
                fieldImpl.getEntity().getId(), fieldImpl.getId());
        schema.applyOperation(def, env);
    }

    /**
     * Only prefixed attributes are copied, with the prefix stripped; if none are present, an empty
     * Properties is returned.
     */
    @Override
    public Properties load() {
        Properties props = new Properties();
        Map<String, String> xAttributes = xAttrImpl.getXAttributes();
        for (String key : xAttributes.keySet()) {
            if (key.startsWith(XATTR_PREFIX)) {
                props.put(key.substring(XATTR_PREFIX.length()), xAttributes.get(key));
            }
        }
        return props;
    }

    @Override
    public void store(Properties propsToSet, Set<String> propsToClear, DFEnvironmentRW env) {

        // stringPropertyNames skips entries whose key or value is not a String. Sets run before
        // clears, so a key that appears in both ends up cleared.
        for (String key : propsToSet.stringPropertyNames()) {
            String value = propsToSet.getProperty(key);
            xAttrImpl.putXAttribute(XATTR_PREFIX + key, value, env);
        }

        for (String key : propsToClear) {
            xAttrImpl.clearXAttribute(XATTR_PREFIX + key, env);
        }

    }

    /**
     * A validation error, or a missing or non-list result, throws RuntimeException after the
     * localized message is logged at INFO.
     */
    @Override
    public List executeScript(String loaderScript) {
        Script script = Script.newInstance(loaderScript,
                NbBundle.getMessage(PickListFieldBridge.class, "PickListForField",
                        fieldImpl.getName()),
                ScriptContext.defaultFor(fieldImpl));
        Optional<String> validationResults = script.validate();
        if (validationResults.isPresent()) {
            String msg = NbBundle.getMessage(PickListFieldBridge.class, "PickListScriptValidationError",
                    (Object) validationResults.get());
            LOG.log(Level.INFO, msg);
            throw new RuntimeException(msg);
        }
        String cName = "loadValues";
        DFFieldPickListCapability pickListCap = DIFUtilities
                .findCapability(fieldImpl, DFFieldPickListCapability.class);
        // The closure receives the field and its pick list capability as its two arguments.
        Optional<Object> ret = script.callClosureByName(cName, false, new Object[]{fieldImpl, pickListCap});
        if (ret.isPresent() && ret.get() instanceof List) {
            List values = (List) ret.get();
            // Nulls are dropped into a new list; for example, [a, null, b] gives [a, b].
            return Lists.newArrayList(Iterables.filter(values, Predicates.not(Predicates.isNull())));
        }

        String msg = NbBundle.getMessage(PickListFieldBridge.class, "PickListScriptExecutionError", cName);
        LOG.log(Level.INFO, msg);
        throw new RuntimeException(msg);
    }

}

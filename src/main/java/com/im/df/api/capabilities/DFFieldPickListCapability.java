package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * The pick list of a field: the values offered when editing it, kept as properties of the field
 * and optionally loaded by a script. The field implementation is reached through a
 * {@link FieldBridge}.
 */
public class DFFieldPickListCapability implements DFCapability {

    /**
     * The field whose pick list this is; the bridge reaches that field's implementation.
     */
    private final DFField field;
    private final FieldBridge bridge;

    public DFFieldPickListCapability(DFField field, FieldBridge bridge) {
        this.field = field;
        this.bridge = bridge;
    }

    public DFField getField() {
        return field;
    }

    /**
     * Protected, so only subclasses reach the field implementation; other callers see only the
     * field.
     */
    protected FieldBridge getBridge() {
        return bridge;
    }

    /**
     * What the pick list needs from the field implementation.
     */
    public interface FieldBridge {

        /**
         * @throws IllegalStateException when the environment does not hold the lock for schema changes
         */
        void checkLock(DFEnvironmentRW env);

        /**
         * Tells the listeners of the field that a pick list property changed, with its old and new
         * value.
         */
        void firePropertyChangeEvent(String propName, Object oldValue, Object newValue);

        /**
         * Records the changed pick list in the schema.
         */
        void updatePickList();

        /**
         * @return the stored pick list properties
         */
        Properties load();

        /**
         * Stores the properties and then removes the cleared ones.
         */
        void store(Properties propsToSet, Set<String> propsToClear, DFEnvironmentRW env);

        /**
         * @return the values the loader script returns
         */
        List executeScript(String loaderScript);
    }
}

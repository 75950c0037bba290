package com.im.df.impl.db.sprovider;

import com.im.commons.db.JChemTableUpdater;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFSchema;
import com.im.df.impl.db.DBSchemaJChemImpl;
import com.im.ijcs.api.ddl.JChemTableManager;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Iterator over the upgrade actions of the JChem property tables.
 */
@SuppressWarnings("FinalizeDeclaration")
final class UpgradeJChemIterator implements Iterator<UpgradeJChemIterator.UpgradeAction> {

    private static final Logger LOG = Logger.getLogger(UpgradeJChemIterator.class.getName());

    // Remaining property tables.
    private Iterator<String> propTablesIterator;

    // Current property table being updated.
    private JChemTableUpdater currentUpdater;

    // Current action to be performed.
    private UpgradeAction currentAction;

    /**
     * Next action was previously returned by {@link #next()} but not performed on previous
     * {@link UpgradeJChemTablesState}.
     */
    private boolean nextActionReturned;

    // Table manager required for table updater.
    private JChemTableManager tableManager;

    /**
     * Constructor.
     * @param schema source DB schema with JChem tables.
     */
    UpgradeJChemIterator(final DFSchema schema) throws SQLException {
        // A schema that is not a JChem schema has no property tables, so the iterator starts empty
        // and hasNext() returns false.
        if (schema instanceof DBSchemaJChemImpl) {
            final DBSchemaJChemImpl jSchema = (DBSchemaJChemImpl) schema;
            tableManager = jSchema.getJChemTableManager();
            propTablesIterator = jSchema.getJChemPropertyTables(jSchema.getDefaultDBSchemaName()).iterator();
            // Simulate that previous action was returned
            // and find first next action.
            nextActionReturned = true;
            findNext();
        } else {
            clean(false);
        }
    }

    /**
     * Finds the first next action which needs user input.
     */
    private void findNext() throws SQLException {
        //If table has more actions continue
        if (currentUpdater != null && currentUpdater.hasMoreActions()) {
            nextActionReturned = false;
            currentAction = new UpgradeAction(currentUpdater);
        } else {
            // Till there are some property table updaters
            while (propTablesIterator != null && propTablesIterator.hasNext()) {
                if (currentUpdater != null) {
                    // Close connection before switching to the next property table.
                    currentUpdater.getConnectionHandler().close();
                }
                // Get next property table name.
                String propTable = propTablesIterator.next();
                // Get updater for next property table.
                currentUpdater = tableManager.createJChemTableUpdater(
                        tableManager.getDBItemsCache().getDefaultSchema(), propTable);
                // If updater has more actions set it 
                if (currentUpdater != null && currentUpdater.hasMoreActions()) {
                    nextActionReturned = false;
                    currentAction = new UpgradeAction(currentUpdater);
                    return;
                }
            }
            // All the property tables were processed - cleaning up.
            clean(false);
        }
    }

    /**
     * Dereferences used objects and closes connection.
     */
    private void clean(boolean printWarning) {
        if (currentUpdater != null) {
            if (printWarning) {
                System.err.println("[UpgradeJChemIterator] Closing connection handler in finalize() method. Fix the code.");
            }
            try {
                currentUpdater.getConnectionHandler().close();
            } catch (SQLException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }
        propTablesIterator = null;
        currentUpdater = null;
        currentAction = null;
    }

    public void close() {
        clean(false);
    }

    @Override
    public boolean hasNext() {
        return currentAction != null;
    }

    /**
     * Only one action may be handed out at a time; it must be performed through UpgradeAction
     * before next() is called again.
     */
    @Override
    public UpgradeAction next() {
        if (currentAction == null) {
            throw new NoSuchElementException();
        }
        if (nextActionReturned) {
            throw new IllegalStateException("Previous action was not performed! You must perform it before trying to get next one.");
        }
        nextActionReturned = true;
        return currentAction;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /**
     * Last-resort release of a connection that was not closed through close() or by running all
     * actions to the end.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            clean(true);
        } finally {
            super.finalize();
        }
    }

    /**
     * Action to be performed.
     */
    public final class UpgradeAction {

        private JChemTableUpdater jchemUpdater;

        private final String question;

        private final String warning;

        UpgradeAction(JChemTableUpdater jchemUpdater) {
            this.jchemUpdater = jchemUpdater;
            this.question = jchemUpdater.getQuestion();
            this.warning = jchemUpdater.getWarning();
        }

        public String getQuestion() {
            return question;
        }

        public String getWarning() {
            return warning;
        }

        /**
         * Performs current action. Once this method is called the iterator moves to the next
         * action.
         *
         * @throws SQLException if SQL exception occurs
         */
        public void performNextAction(DFEnvironmentRO env) throws SQLException {
            jchemUpdater.performNextAction(env);
            // Cleaning.
            jchemUpdater = null;
            // Setting next action..
            findNext();
        }
    }
}

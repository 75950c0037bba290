package com.im.commons.db;

import chemaxon.util.ConnectionHandler;

import com.im.commons.progress.DFEnvironmentRO;

import java.sql.SQLException;

/**
 * The upgrade actions a JChem property table and its structure tables need, one at a time, each
 * with a question for the user and a warning. The stand-in toolkit defines no table upgrades, so
 * an updater has no actions; it holds the connection handler its caller closes.
 */
public class JChemTableUpdater {

    private final ConnectionHandler connectionHandler;

    public JChemTableUpdater(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    /**
     * Always false, so a loop that asks for actions while this holds never reaches the methods
     * below.
     */
    public boolean hasMoreActions() {
        return false;
    }

    /** @return the question of the next action; there is none */
    public String getQuestion() {
        // Call only after hasMoreActions returned true; here every call throws, and
        // performNextAction does nothing before it throws.
        throw new IllegalStateException("No upgrade action left");
    }

    /** @return the warning of the next action; there is none */
    public String getWarning() {
        throw new IllegalStateException("No upgrade action left");
    }

    /**
     * Performs the next action; there is none.
     */
    public void performNextAction(DFEnvironmentRO env) throws SQLException {
        throw new IllegalStateException("No upgrade action left");
    }
}

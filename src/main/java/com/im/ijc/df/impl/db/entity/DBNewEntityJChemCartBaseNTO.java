/*
 * Options for a new JChem cartridge base entity, identical to the JChem base options except that
 * the table must live in the database's default schema, which is checked after the inherited
 * validation.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;

import org.openide.util.NbBundle;

public final class DBNewEntityJChemCartBaseNTO extends DBNewEntityJChemBaseNTO {
    public DBNewEntityJChemCartBaseNTO(final DBEntitiesContainer dBEntitiesContainer) {
        super(dBEntitiesContainer);
    }

    @Override
    protected void updateStatus() {
        super.updateStatus();
        // Options that are already invalid keep the inherited error message.
        if (!isValid()) {
            return;
        }
        if (!isDefaultSchema()) {
            setValid(false);
            setErrorMessage(NbBundle.getMessage(DBNewEntityJChemCartBaseNTO.class, "DBNewEntityJChemCartBaseNTO.onlyDefaultSchema"));
        }
    }

    @Override
    public boolean supportsMultiSchema() {
        return false;
    }

    private boolean isDefaultSchema() {
        final String schemaName = getTableName().getSchema();
        final String defaultSchema = getSchemaImpl().getDefaultDBSchemaName();
        // Schema names are compared ignoring case; when no default schema is known, only a null
        // schema name counts as the default.
        return (defaultSchema == null) ? (schemaName == null) : defaultSchema.equalsIgnoreCase(schemaName);
    }
}

/*
 * Options for a new JChem base entity: the structure column is fixed to cd_structure and cannot be
 * chosen, the ID column is cd_id, and only the schema's JChemBase value generator factory is
 * offered.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.ijcs.api.ddl.JChemCols;

public class DBNewEntityJChemBaseNTO extends DBNewEntityJChemNTO implements DFNewTypeWellKnownOptions.NewStandardDBEntity {

    public DBNewEntityJChemBaseNTO(final DBEntitiesContainer dBEntitiesContainer) {
        super(dBEntitiesContainer);
        structureColumnName = JChemCols.CD_STRUCTURE.name();
        // Turned off so the fixed structure column name cannot be replaced.
        structureColumnNameCanBeSpecified = false;
    }

    @Override
    public DFValueGenerator.Factory[] getValueGeneratorFactories() {
        return new DFValueGenerator.Factory[]{getSchemaImpl().getValueGeneratorFactory("JChemBase")};
    }

    public String getIdColumnName() {
	return JChemCols.CD_ID.name();
    }
}

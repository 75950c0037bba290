package com.chemaxon.dif.db.api.schema;

import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.google.common.collect.Table;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFSchemaDataProvider;
import java.util.List;

/**
 * The access to the data of a schema, made for the schema by a {@link Factory}.
 */
public abstract class DBSchemaDataProviderAbstract implements DFSchemaDataProvider {

    /**
     * Makes the data provider of a schema.
     */
    public interface Factory {

        /**
         * The schema asks for a provider only while it holds none, keeps the first one made, and
         * sets the DML role on it right after this call and again on each role change.
         */
        DBSchemaDataProviderAbstract create(DBSchemaImpl schema);
    }

    /**
     * @param dmlEditorRole whether the user may change the data
     */
    public abstract void setDmlEditorRole(boolean dmlEditorRole);

    /**
     * @param masterRowIds the rows of the master vertex whose data is read
     * @return the values of the fields (of the master and of the vertices below it) for the rows
     */
    public abstract RelationalData queryForData(DFDataTree.Vertex masterVertex, List<? extends Comparable<?>> masterRowIds,
            List<? extends DFField> fields, DFEnvironmentRO env);

    /**
     * @return the values of the fields by row id and field id, for the rows of the master vertex
     * @deprecated the relational form of the query replaces it
     */
    @Deprecated
    public abstract Table<Comparable<?>, String, Object> queryForData(DFDataTree.Vertex masterVertex,
            List<? extends DFField> fields, List<? extends Comparable<?>> masterRowIds);
}

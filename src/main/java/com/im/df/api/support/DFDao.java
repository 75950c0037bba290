package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the rows of one entity in its data store, without caches or events.
 */
public interface DFDao {

    /**
     * Reads take a read-only environment and insert, deleteIds and update a read-write one;
     * retrieveDistinctValues and getData take none.
     */
    int getRowCount(DFEnvironmentRO env);

    /**
     * @param values the values by field id
     * @param options the options of the insert, may be null
     * @return the id of the new row, or the failure
     */
    DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> options, DFEnvironmentRW env);

    /**
     * @return the ids of the deleted rows
     */
    List<? extends Comparable<?>> deleteIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env);

    /**
     * @param readOriginalData whether the results keep the values before the update
     */
    Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updates, boolean readOriginalData,
            DFEnvironmentRW env);

    /**
     * @return the distinct values of the field
     */
    List<?> retrieveDistinctValues(String fieldId);

    /**
     * @return the values of all fields of the rows, by row id
     */
    Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids);

    /**
     * @return the values of the fields of the rows, by row id
     */
    Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, List<? extends DFField> fields);
}

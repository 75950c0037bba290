package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFRelationDataListener;
import com.im.df.api.support.SortDirective;
import java.util.List;
import java.util.Set;

/**
 * Reads and changes which rows a relationship joins, walked in one direction.
 */
public interface DFRelationDataProvider {

    /**
     * @param filter limits the related rows, may be null
     * @return the ids of the destination rows joined to the source row
     */
    List<? extends Comparable<?>> getRelatedIds(Comparable<?> masterId, DFTermExpression filter, SortDirective sort);

    /**
     * Joins the destination rows to the source row.
     */
    void addRelation(Comparable<?> idMaster, Set<? extends Comparable<?>> idDetail, DFEnvironmentRW env)
            throws DFRelationDataException;

    /**
     * Separates the destination rows from the source row.
     */
    void removeRelation(Comparable<?> idMaster, Set<? extends Comparable<?>> removeIds, DFEnvironmentRW env)
            throws DFRelationDataException;

    /**
     * Listeners are told about joins added or removed through this provider.
     */
    void addDFRelationDataListener(DFRelationDataListener listener);

    void removeDFRelationDataListener(DFRelationDataListener listener);
}

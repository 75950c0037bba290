package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.SortDirective;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads, queries and changes the rows of one entity.
 */
public interface DFEntityDataProvider {

    DFEntity getEntity();


    /**
     * @return the lockable guarding changes of the rows
     */
    DFLockable getLockable();

    /**
     * The number of rows of the entity, read under the given environment.
     */
    int getRowCount(DFEnvironmentRO env);

    /**
     * @return the ids of the rows the query finds, sorted
     */
    List<? extends Comparable<?>> queryForIds(DFTermExpression query, SortDirective sort, DFEnvironmentRO env);


    /**
     * @return the values by field id of the rows, by row id
     */
    Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env);

    /**
     * @return the values of the fields of the rows, by row id
     */
    Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, Set<? extends DFField> fields,
            DFEnvironmentRO env);

    /**
     * @param dataTree the data tree whose query the values may depend on
     */
    Map<Comparable<?>, Map<String, Object>> getData(DFDataTree dataTree, List<? extends Comparable<?>> ids,
            Set<? extends DFField> fields, DFEnvironmentRO env);

    /**
     * @return the values of the rows, computed values still wrapped
     */
    Map<Comparable<?>, Map<String, Object>> getWrappedData(List<? extends Comparable<?>> ids, DFEnvironmentRO env);




    /**
     * Listeners are told when data changes; reloadData tells them all data changed.
     */
    void addDFEntityDataListener(DFEntityDataListener listener);

    void removeDFEntityDataListener(DFEntityDataListener listener);

    /**
     * Forgets cached rows and tells the listeners that all data changed.
     */
    void reloadData();
}

package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFSearchDomain;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows a query found over a data tree: the ids of the root rows, and for every vertex the ids,
 * sort and selection of the rows related to the selected parent row.
 */
public interface DFResultSet {

    DFDataTree getDataTree();

    /**
     * Sets the query that {@link #applyWorkingQuery(DFEnvironmentRW)} runs.
     */
    void setWorkingQuery(DFTermExpression workingQuery, DFEnvironmentRW env);

    /**
     * The query stored by setWorkingQuery; it may differ from getLastExecutedQuery until
     * applyWorkingQuery runs it.
     */
    DFTermExpression getWorkingQuery();

    /**
     * @return the query that found the current rows (with the search domain merged in)
     */
    DFTermExpression getLastExecutedQuery();

    /**
     * Runs the query stored by setWorkingQuery; setting it alone finds no rows.
     */
    void applyWorkingQuery(DFEnvironmentRW env);

    /**
     * Runs the given query instead of the working query.
     */
    void applyQuery(DFTermExpression query, DFEnvironmentRW env);

    /**
     * True while a query runs; requestStopQuery only asks for a stop.
     */
    boolean isQueryRunning();

    /**
     * Asks the running query to stop.
     */
    void requestStopQuery();

    /**
     * True after requestStopQuery, even if the query has not stopped yet.
     */
    boolean isQueryCancelRequested();

    /**
     * Shows the root rows of the ids, in their order.
     */
    void applyList(List<? extends Comparable<?>> ids, DFEnvironmentRW env);

    /**
     * Runs the last query again.
     */
    void reload(DFEnvironmentRW env);

    DFLockable getLockable();

    /**
     * The state of one vertex of this result set's data tree; the root has its own getter.
     */
    VertexState getVertexState(DFDataTree.Vertex vertex);

    VertexState getRootVertexState();

    /**
     * Limits every query to the rows of the domain.
     */
    void setSearchDomain(DFSearchDomain searchDomain, DFEnvironmentRW env);

    /**
     * The domain set by setSearchDomain, which every query is limited to.
     */
    DFSearchDomain getSearchDomain();

    /**
     * Forgets the cached child ids of the edge and loads them again.
     */
    void clearIdCachesAndRefresh(DFDataTree.Edge edge, DFEnvironmentRO env);

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * @return a new result set with the same query, ids, sorts and selections
     */
    DFResultSet createCopy();

    /**
     * Runs the first query if none ran yet.
     */
    void ensureLoaded(DFEnvironmentRO env);

    /**
     * @deprecated set the option on the query with DFTermExpressions.setFilterChildData
     */
    @Deprecated
    void enableFilterSearchResults(boolean filterResults, DFEnvironmentRW env);

    /**
     * @deprecated read the option of the query with DFTermExpressions.isFilterChildData
     */
    @Deprecated
    boolean isFilterSearchResults();

    /**
     * Marks the ids of the vertex state to be loaded.
     */
    void setLoadIds(VertexState vertexState);

    /**
     * Tells whether setLoadIds marked the state's ids to be loaded.
     */
    boolean isLoadIds(VertexState vertexState);

    /**
     * @deprecated read the option of the query with DFTermExpressions.isLoadAllConvergentData
     */
    @Deprecated
    boolean isLoadAllChildRows();

    /**
     * @deprecated set the option on the query with DFTermExpressions.setLoadAllConvergentData
     */
    @Deprecated
    void setLoadAllChildRows(boolean loadAllChildRows, DFEnvironmentRW env);

    /**
     * The ids, sort and selection of the rows of one vertex.
     */
    interface VertexState {

        /**
         * The result set this state belongs to; a copy from createCopy has its own states.
         */
        DFResultSet getResultSet();

        DFDataTree.Vertex getVertex();

        /**
         * @return the ids of the rows in their order
         */
        List<? extends Comparable<?>> getIds();

        /**
         * @return the ids of the rows related to the parent row
         */
        List<? extends Comparable<?>> getIdsForParentId(Comparable<?> parentRowId, DFEnvironmentRO env);

        /**
         * The number of ids; getIdAt accepts indexes from 0 up to this size minus one.
         */
        int getSize();

        /**
         * The id at the position in the order of getIds.
         */
        Comparable<?> getIdAt(int index);

        /**
         * @return the position of the id, or -1
         */
        int indexOfId(Comparable<?> id);

        /**
         * The ids of the rows the selection covers, among the ids of this vertex.
         */
        List<? extends Comparable<?>> getSelectedRowsIds();

        /**
         * Adds the id of a new row.
         */
        void insertId(Comparable<?> id, boolean selectIt, DFEnvironmentRW env);

        /**
         * Removes the ids from this state; the change needs a read-write environment.
         */
        void removeIds(List<? extends Comparable<?>> ids, DFEnvironmentRW env);

        /**
         * @deprecated use {@link #getData(List, Set, DFEnvironmentRO)}
         */
        @Deprecated
        Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env);

        Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids,
                Set<? extends DFField> fields, DFEnvironmentRO env);

        Map<Comparable<?>, Map<String, Object>> getWrappedData(List<? extends Comparable<?>> ids, DFEnvironmentRO env);

        /**
         * Changing the sort needs a read-write environment, unlike setting the selection.
         */
        void setSort(SortDirective sort, DFEnvironmentRW env);

        SortDirective getSort();

        /**
         * Takes only a read-only environment, unlike setSort.
         */
        void setSelection(SelectionDescription selection, DFEnvironmentRO env);

        SelectionDescription getSelection();

        void addPropertyChangeListener(PropertyChangeListener listener);

        void removePropertyChangeListener(PropertyChangeListener listener);
    }
}

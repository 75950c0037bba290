/*
 * Runnable task that computes a vertex's child ids for a set of parent ids and reports them to an
 * IdsListener. run skips invalid vertices and delivers an empty list when there are no parents or
 * more than the relationship's master-detail retrieval limit. Otherwise it runs fetchIds through
 * EarlyResultsBatcher, which passes partial results to the callback, and then delivers the full
 * list. The retriever gets an environment whose feedback wraps the caller's, so cancel() can stop
 * the running query.
 */
package com.im.df.impl.db.resultset;

import com.google.common.base.Optional;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.EarlyResultsConsumer;
import com.im.df.api.friend.extraproperties.BEMasterDetailRetrievalLimitProperty;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.ExtraDFItemProperties;
import com.im.df.util.earlyresults.EarlyResultsBatcher;
import com.im.df.util.earlyresults.IdsListener;
import com.im.df.util.earlyresults.QueryFunction;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Cancellable;

class VSIdsUpdater implements Runnable, Cancellable {

    private final static Logger LOG = Logger.getLogger(VSIdsUpdater.class.getName());

    private final DFDataTree.Vertex vertex;
    private final MasterDetailRetriever mdRetriever;
    private final List<? extends Comparable<?>> parentIds;
    private final SortDirective sort;
    private final IdsListener idsCallback;
    private final DFEnvironmentRO env;
    private final EnvUtils.DFFeedbackWithCancel cancellableFeedback;

    /**
     * Passed to EarlyResultsBatcher as its timeout for batching early results to the callback.
     */
    private static final long UPDATE_TIMEOUT = 500;


    VSIdsUpdater(DFDataTree.Vertex vertex, MasterDetailRetriever mdRetriever, List<? extends Comparable<?>> parentIds, SortDirective sort,
            IdsListener callback,
            DFEnvironmentRO env) {
        this.vertex = vertex;
        this.mdRetriever = mdRetriever;
        this.parentIds = parentIds;
        this.sort = sort;
        idsCallback = callback;

        // Wraps the caller's feedback so cancel() can request cancellation; env below exposes only
        // this wrapper to the query.
        cancellableFeedback = EnvUtils.createFeedbackWithCancel(env.getFeedback());

        this.env = new DFEnvironmentRO() {
                    @Override
                    public DFFeedback getFeedback() {
                        return cancellableFeedback;
                    }
                };
    }

    @Override
    public void run() {
        // An invalid vertex ends the task without calling the callback at all.
        if (!vertex.isValid()) { // just some correctness check
            return;
        }
        if (this.shouldDisplayIds()) {
            try {
                // Partial ids found while the query runs reach idsCallback through the batcher;
                // the complete list is then delivered with idsFound.
                List<? extends Comparable<?>> ids = EarlyResultsBatcher.runQuery(prepareQuery(), idsCallback, UPDATE_TIMEOUT);
                idsCallback.idsFound(ids);
            } catch (RuntimeException ex) {
                // An interrupt wrapped in a RuntimeException ends the task with only a log and no
                // idsFound call; any other runtime exception propagates.
                if (ex.getCause() instanceof InterruptedException) {
                    //An InterruptedException wrapped in a RuntimeException is a normal situation, just log it:
                    LOG.log(Level.FINE, "Somebody rethrows InterruptedException in RuntimeException", ex);
                } else {
                    throw ex;
                }
            }

        } else {
            // No parents or too many parents still give the listener a result, an empty list.
            idsCallback.idsFound(Collections.<Comparable<?>>emptyList());
        }
    }

    private QueryFunction<Comparable<?>> prepareQuery() {
        return new QueryFunction<Comparable<?>>() {
                    @Override
                    public List<? extends Comparable<?>> executeQuery(EarlyResultsConsumer consumer) {
                        // Uses the wrapped env so cancellation reaches the retriever's query.
                        return mdRetriever.fetchIds(parentIds, vertex, sort, consumer, env);
                    }
                };
    }

    @Override
    public boolean cancel() {
        cancellableFeedback.requestCancel();
        return true;
    }

    /**
     * With a limit of 100, 100 selected parents are queried and 101 give an empty result; with no
     * limit configured any non-empty selection is queried.
     */
    private boolean shouldDisplayIds() {
        if (parentIds.isEmpty()) {
            return false;
        }
        Optional<Integer> masterDetailSelectionLimit = getMasterDetailSelectionLimit(vertex);
        if (masterDetailSelectionLimit.isPresent()) {
            return parentIds.size() <= masterDetailSelectionLimit.get();
        } else {
            return true;
        }
    }

    /**
     * The limit is an extra property of the relationship owning the vertex's incoming edge, so the
     * vertex must have one; a null value counts as no limit.
     */
    private static Optional<Integer> getMasterDetailSelectionLimit(DFDataTree.Vertex vertex) {
        DFRelationship.Direction relationshipDir = vertex.getIncomingEdge().getRelationshipDir();
        DFRelationship rel = relationshipDir.getOwner();
        Optional<Integer> mdSelectionLimit = ExtraDFItemProperties.getExtraPropertyValue(rel, BEMasterDetailRetrievalLimitProperty.class);
        return mdSelectionLimit == null ? Optional.<Integer>absent() : mdSelectionLimit;
    }

}

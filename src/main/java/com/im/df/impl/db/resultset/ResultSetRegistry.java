/*
 * Keeps, per data tree, a most-recent-first list of weakly referenced result sets, and treats the
 * first live one belonging to the tree's current schema as active. The singleton is bound to the
 * global action context. Its lookup listener, started lazily on the first create or copy,
 * activates every result set that appears there. activate moves a result set to the front and
 * drops cleared references and entries from other schemas. Lists are immutable and replaced whole,
 * so readers work on snapshots.
 */
package com.im.df.impl.db.resultset;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.friend.data.filter.ResultsFilterRegistry;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.Utilities;

/**
 * A runtime registry of result sets, kept per data tree.
 */
public final class ResultSetRegistry {

    private final static Logger LOG = Logger.getLogger(ResultSetRegistry.class.getName());
    /**
     * Bound to the global action context, so result sets appearing there become active.
     */
    private static final ResultSetRegistry INSTANCE = new ResultSetRegistry(Utilities.actionsGlobalContext());

    public static ResultSetRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Weak keys on data tree handles: an entry vanishes once its handle is no longer strongly
     * reachable. Values are replaced whole under the map's lock, so readers iterate an immutable
     * snapshot without holding it.
     */
    @GuardedBy("resultSetsForDataTree")
    private final Map<DFItem.Handle<DFDataTree>, ImmutableList<Reference<ResultSetImpl>>> resultSetsForDataTree;
    @GuardedBy("this")
    private ResultSetActivationListener listener = null;
    private final Lookup lookup;

    @VisibleForTesting
    ResultSetRegistry(Lookup lookup) {
        this.lookup = lookup;
        this.resultSetsForDataTree = new WeakHashMap<DFItem.Handle<DFDataTree>, ImmutableList<Reference<ResultSetImpl>>>();
    }

    /**
     * Creates and starts the lookup listener at most once; both newResultSet and copyResultSet
     * call it.
     */
    private synchronized void startListener() {
        if (listener == null) {
            listener = new ResultSetActivationListener();
            listener.start();
        }
    }

    /**
     * Retrieve the active result set for the given data tree. If none exists,
     * a new one is created and activated.
     */
    public synchronized ResultSetImpl getActiveResultSet(DFDataTree dataTree, DFEnvironmentRO env) {
        ResultSetImpl resultSet = getActiveResultSetIfExists(dataTree);
        if (resultSet == null) {
            resultSet = newResultSet(dataTree, env);
        }
        return resultSet;
    }

    /**
     * Starting the listener first activates result sets already in the lookup; the new one is
     * activated afterwards, so it ends up at the front of its tree's list before being registered
     * with the filter registry.
     */
    ResultSetImpl newResultSet(DFDataTree dataTree, DFEnvironmentRO env) {
        startListener();
        LOG.log(Level.INFO, "Creating default result set for data tree ''{0}''", dataTree.getName());
        ResultSetImpl rs = new ResultSetImpl(dataTree, env);
        activate(rs);
        ResultsFilterRegistry.getInstance().registerResultSet(rs);
        return rs;
    }

    /**
     * The copy is registered for filters but not activated, so getActiveResultSetIfExists returns
     * it only after a later activation, for example through the lookup.
     */
    ResultSetImpl copyResultSet(ResultSetImpl other) {
        startListener();
        ResultSetImpl rs = new ResultSetImpl(other);
        ResultsFilterRegistry.getInstance().registerResultSet(rs);
        return rs;
    }

    private ImmutableList<Reference<ResultSetImpl>> getList(DFDataTree dataTree) {
        ImmutableList<Reference<ResultSetImpl>> result;
        synchronized (resultSetsForDataTree) {
            result = resultSetsForDataTree.get(dataTree.getHandle());
        }
        // A tree without an entry yields an empty list rather than null.
        if (result == null) {
            result = ImmutableList.of();
        }
        return result;
    }

    private void putList(DFDataTree dataTree, ImmutableList<Reference<ResultSetImpl>> list) {
        synchronized (resultSetsForDataTree) {
            resultSetsForDataTree.put(dataTree.getHandle(), list);
        }
    }

    /**
     * Scans front to back and returns the first live result set whose tree has the identical
     * schema object, so the most recently activated one for the current schema wins; cleared
     * references are skipped.
     */
    public ResultSetImpl getActiveResultSetIfExists(DFDataTree dataTree) {
        List<Reference<ResultSetImpl>> list = getList(dataTree);
        for (Reference<ResultSetImpl> ref : list) {
            ResultSetImpl rs = ref.get();
            if (rs != null) {
                //Maybe can happen that old list contains result set for old schema with the same id
                if (rs.getDataTree().getSchema() == dataTree.getSchema()) {
                    return rs;
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the tree's list with resultSet first. Trace: with live same-schema list [B, A],
     * activate(A) keeps B, takes out A's existing reference and reuses it, giving [A, B];
     * other-schema entries and cleared references are dropped on the way.
     */
    private void activate(ResultSetImpl resultSet) {
        List<Reference<ResultSetImpl>> list = Lists.newLinkedList(getList(resultSet.getDataTree()));
        ListIterator<Reference<ResultSetImpl>> iter = list.listIterator();
        Reference<ResultSetImpl> first = null;
        while (iter.hasNext()) {
            Reference<ResultSetImpl> ref = iter.next();
            ResultSetImpl rs = ref.get();
            if (rs != null) {
                if (rs.getDataTree().getSchema() == resultSet.getDataTree().getSchema()) {
                    if (resultSet.equals(ref.get())) {
                        first = ref;
                        iter.remove();
                    }
                } else {
                    // old schema
                    iter.remove();
                }
            } else {
                // remove stale references while we are here
                iter.remove();
            }
        }
        // A result set not yet listed gets a new weak reference, so the registry alone never keeps
        // it alive.
        if (first == null) {
            first = new WeakReference<>(resultSet);
        }
        list.add(0, first);
        putList(resultSet.getDataTree(), ImmutableList.<Reference<ResultSetImpl>>copyOf(list));
    }

    public boolean containsDataTree(DFDataTree dataTree) {
        return getActiveResultSetIfExists(dataTree) != null;
    }

    /**
     * Listens for result set activations on the global lookup.
     */
    private final class ResultSetActivationListener implements LookupListener {

        private final Lookup.Result<ResultSetImpl> lookupResult;

        private ResultSetActivationListener() {
            lookupResult = lookup.lookupResult(ResultSetImpl.class);
        }

        private void start() {
            lookupResult.addLookupListener(this);
            // Handles instances already in the lookup before any change event arrives.
            resultChanged(null);
        }

        public void resultChanged(LookupEvent le) {
            // The linked set drops duplicates but keeps lookup order; each is activated in turn,
            // so the last one iterated ends up active.
            Collection<? extends ResultSetImpl> allResultSets = Sets.newLinkedHashSet(lookupResult.allInstances());
            for (ResultSetImpl rs : allResultSets) {
                activate(rs);
            }
            // Several result sets are logged with a freshly created exception so the log shows a
            // stack trace; all of them were still activated.
            if (allResultSets.size() > 1) {
                LOG.log(Level.INFO, null, new Exception(MessageFormat.format("One result set was expected in lookup {0}", allResultSets)));
            }
        }
    }
}

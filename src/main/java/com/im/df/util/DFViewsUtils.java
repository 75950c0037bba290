/*
 * Creates one new view under a data tree and returns it. It takes the grid view new-type from the
 * tree's view container and applies the optional name. It then holds a blocking lock on the tree
 * while the view is created, combining the caller's environment with that lock. The lock is
 * released in every case once it has been obtained.
 */
package com.im.df.util;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFView;
import com.im.df.api.friend.locks.DFLockables;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;

import org.openide.util.NbBundle;

public final class DFViewsUtils {

    private DFViewsUtils() {
    }

    public static DFView createViewForDataTree(DFDataTree dataTree, String name, DFEnvironmentRW env) {
        // Stays null until the lock is obtained, so the finally block releases only a lock that
        // was actually acquired.
        DFLock userLock = null;
        // One localized text serves both as the reason given when asking for the lock and as the
        // message if waiting is interrupted.
        String errMsg = NbBundle.getMessage(DFViewsUtils.class,
                "REASON_createViewForDataTree");

        try {
            DFContainer<DFView> views = dataTree.getViews();
            DFNewType<DFView> nt = DIFUtilities.findAppropriateNewType(views.getNewTypes(), false,
                    "IJC_Default_Implementation_v1_GridView");
            // The cast relies on the chosen new-type offering view options. A null name leaves the
            // default name from those options in place.
            DFNewTypeWellKnownOptions.NewView options = (DFNewTypeWellKnownOptions.NewView) nt.getOptions();
            if (name != null) {
                options.setNewDFItemNameSafe(name);
            }

            DFLockable lockable = DIFUtilities.getLockable(dataTree, true);
            // Blocks until the tree's lock is free; an interrupt during the wait leads to the
            // catch below.
            userLock = DFLockables.obtainLockBlocking(lockable, errMsg);
            DFEnvironmentRW envView = EnvUtils.createRWFromRO(env, userLock);

            // Only the first created item is returned.
            return nt.create(envView).iterator().next();

        } catch (InterruptedException e) {
            throw new IllegalStateException(errMsg, e);
        } finally {
            if (userLock != null) {
                userLock.release();
            }
        }
    }
}

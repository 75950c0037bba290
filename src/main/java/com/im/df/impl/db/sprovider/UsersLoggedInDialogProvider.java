/*
 * Supplies one shared dialog for showing schema transfer objects: getDefault looks up an
 * implementation through the NetBeans global Lookup and caches it, falling back to DefaultDialog
 * when none is registered.
 */
package com.im.df.impl.db.sprovider;

import java.util.Collection;

import org.openide.util.Lookup;

public abstract class UsersLoggedInDialogProvider {

    private static UsersLoggedInDialogProvider instance = null;

    /**
     * Synchronized so that concurrent first calls resolve and cache a single instance.
     */
    public synchronized static UsersLoggedInDialogProvider getDefault() {
        if(instance == null) {
            instance = Lookup.getDefault().lookup(UsersLoggedInDialogProvider.class) ;
        }
        if (instance == null) {
            instance = new DefaultDialog();
        }
        return instance;
    }
    
    /**
     * Displays the given schemas.
     * @param users set of schemas
     * @return the result of the dialog
     */
    public abstract boolean display(Collection<SchemaTransferObject> users);

    public static class DefaultDialog extends UsersLoggedInDialogProvider {
        @Override
        public boolean display(Collection<SchemaTransferObject> users) {
            // Shows nothing and always answers false.
            return false;
        }
    }

}

/*
 * Options for cloning another user's item, built from the item descriptions that the subclass
 * returns for the current user and the parent item. Descriptions owned by the current user are
 * left out. The lookup runs lazily on the first call to checkInit, getAllUsers or
 * getItemDescriptionsFor, and it fills a multimap keyed by owner username plus an ordered set of
 * those owners. setItemDescription records the selection, fires a property change and revalidates.
 * updateStatus reports the subclass's "no item selected" error until a description is chosen, and
 * otherwise defers to the inherited validation.
 */
package com.im.ijc.df.impl.db;

import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.util.DFUser;

import java.util.List;
import java.util.Set;

/**
 * 
 * @param <D> the type of the user item descriptions
 * @param <I> the cloned item
 */
public abstract class ClonedItemNTO<D extends DFNewTypeWellKnownOptions.UserItemDescription, I extends DFItem> extends SingleDFItemNTO<I> implements DFNewTypeWellKnownOptions.ClonedUserItem
{
    private final DFItem parentItem;

    /**
     * Also acts as the init marker: null means init has not run yet, and it stays non-null
     * afterwards, even when nothing was found.
     */
    private Set<String> users;
    /**
     * Keyed by owner username, keeping the order in which createUserItemsFor returned each owner's
     * descriptions.
     */
    private ListMultimap<String, D> items;
    
    private D itemDescription;  
    
    public ClonedItemNTO(DFContainer<I> parentContainer, DFItem parentItem, DBNameUtils.VType type, String defaultName)
    {
        super(parentContainer, type, defaultName);
        this.parentItem = parentItem;
        // Reports the initial default name as a change from null, so inherited name-dependent
        // state is set up on construction.
        notifyNewDFItemNameChanged(null, getNewDFItemName());
    }



    @Override
    public void checkInit(DFEnvironmentRO env)
    {
        if (users == null)
        {
            init(env);
        }
        
    }

    public static boolean isSupported(DFSchema schema)
    {
        IJCUserLoginService uls = DIFUtilities.findCapability(schema, IJCUserLoginService.class);
        return uls != null;
    }

    private void init(DFEnvironmentRO env)
    {
        items = ArrayListMultimap.create();
        // A linked set keeps owners in first-seen order and drops duplicates.
        users = Sets.newLinkedHashSet();
        DFSchema schema = DFSchemas.find(parentItem);

        // Without the login capability, both collections stay empty but non-null, so init is not
        // retried and the getters return empty lists.
        if(! isSupported(schema)) return;
        
        IJCUserLoginService userService = DIFUtilities.findCapability(schema, IJCUserLoginService.class);      
        DFUser me = userService.getMe();

        for (D itemDesc : createUserItemsFor(me, parentItem, env))
        {
            // Skips the current user's own items; for example, if the user is alice and the owners
            // are alice, bob, bob, then users is [bob] and bob maps to two descriptions.
            if (!itemDesc.getOwnerUsername().equals(me.getUsername()))
            {
                items.put(itemDesc.getOwnerUsername(), itemDesc);
                users.add(itemDesc.getOwnerUsername());
            }
        }
    }

    protected abstract List<D> createUserItemsFor(DFUser user, DFItem parentItem, DFEnvironmentRO env); 
    
    
    

    
    @Override
    public List<String> getAllUsers()
    {
        // These getters take no environment, so initialization runs against DEV_NULL; the returned
        // list is an immutable copy.
        checkInit(DFEnvironmentRO.DEV_NULL);
        return ImmutableList.copyOf(users);
    }

    @Override
    public List<D> getItemDescriptionsFor(String user)
    {
        checkInit(DFEnvironmentRO.DEV_NULL);
        // An unknown user gives an empty list, because the multimap returns an empty collection
        // for missing keys.
        return ImmutableList.copyOf(items.get(user));
    }

    @Override
    public void setItemDescription(DFNewTypeWellKnownOptions.UserItemDescription itemDescription)
    {
        DFNewTypeWellKnownOptions.UserItemDescription oldValue = this.itemDescription;
        this.itemDescription = (D) itemDescription;
        
        // The event carries the old and new description; updateStatus then recomputes the valid
        // and errorMessage properties for the new selection.
        firePropertyChange("itemDescription", oldValue, itemDescription);
        updateStatus();
    }

    public D getItemDescription()
    {
        return itemDescription;
    }
    
    /**
     * Validates the values and sets the valid and errorMessage properties.
     */
    @Override
    protected void updateStatus()
    {
        // A missing selection makes the options invalid before any inherited check, such as the
        // name check, is consulted.
        if (itemDescription == null)
        {
            setErrorMessage(getErrorNoItemSelected());
            setValid(false);
            return;
        }

        super.updateStatus();
    }

    protected abstract String getErrorNoItemSelected();

}

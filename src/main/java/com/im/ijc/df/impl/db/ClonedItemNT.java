/*
 * Abstract base for a new-type that creates one user item by cloning an item that belongs to
 * another user. The options object is built lazily through the subclass hook createOptions on the
 * first getOptions call, and then it is cached. getType reads the chosen item description from
 * those options. creationParamsTest validates the options and checks the user lock before an item
 * is created.
 */
package com.im.ijc.df.impl.db;

import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @param <T> the expected type
 * @param <S> the containerS type
 */
public abstract class ClonedItemNT<T extends DFUserItem, S extends DFContainer> implements DFNewType<T>
{
    private final DFSchema schema;
    private final S parentContainer;
    private final String ntName;

    /**
     * Null until the first getOptions call; getType treats null, or options with no chosen
     * description, as "UnknownType" rather than forcing the options to be created.
     */
    private ClonedItemNTO options;

    public ClonedItemNT(DFSchema schema, S parentContainer, String ntName)
    {
        this.schema = schema;
        this.parentContainer = parentContainer;
        this.ntName = ntName;
    }
    
    @Override
    public String getName()
    {
        return ntName;
    }

    @Override
    public List<Class> getCapabilityTypes()
    {
        return new ArrayList<>();
    }

    @Override
    public String getType()
    {
        if (options!=null)
        {
            DFNewTypeWellKnownOptions.UserItemDescription vd = options.getItemDescription();
            return vd==null? "UnknownType" : vd.getType();
        }
        else
        {
            return "UnknownType";
        }
        
    }

    protected S getParentContainer()
    {
        return parentContainer;
    }


    @Override
    public boolean isForAddingExistingItem()
    {
        return false;
    }

    /**
     * Synchronized so that concurrent first calls build the options only once; every later call
     * returns the same cached instance.
     */
    @Override
    public synchronized DFNewTypeWellKnownOptions.ClonedUserItem getOptions()
    {
        if (options==null)
        {
            options = createOptions(parentContainer);
        }
        return options;
    }
    
    /**
     * Subclasses build the cloning options for the given parent container; it is called at most
     * once per instance.
     */
    protected abstract ClonedItemNTO<?, ?> createOptions(S container);

    /**
     * Call this before creating: it throws IllegalStateException carrying the options' error
     * message when they are invalid, and only then runs the schema's user-lock test for adding new
     * items.
     */
    protected void creationParamsTest(DFEnvironmentRW env)
    {
        if (!getOptions().isValid())
        {
            throw new IllegalStateException(getOptions().getErrorMessage());
        }

        DBLockingUtilities.testUserLockForAddingNew(schema, env);    
    }
    
    
    @Override
    public boolean isForCreatingSingleItem()
    {
        return true;
    }
    
    
}

/*
 * Exposes a UserItemInfo as a UserItemDescription by forwarding name, owner and type, the type
 * being the item's implementation type; subclasses read the wrapped info through getDelegate.
 */
package com.im.df.impl.db;

import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.ijcs.api.ddl.dto.UserItemInfo;

public class UserItemDescriptionImpl<I extends UserItemInfo> implements DFNewTypeWellKnownOptions.UserItemDescription {
    private final I delegate;
    
    public UserItemDescriptionImpl(I delegate) {
        this.delegate = delegate;
    }
    
    public String getName() {
        return delegate.getName();
    }
    
    @Override
    public String getType() {
        return delegate.getImplType();
    }
    
    @Override
    public String getOwnerUsername() {
        return delegate.getOwner();
    }
    
    protected I getDelegate() {
        return delegate;
    }
}

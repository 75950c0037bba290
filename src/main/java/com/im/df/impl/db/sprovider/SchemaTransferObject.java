package com.im.df.impl.db.sprovider;

import com.im.df.api.SchemaType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * A SchemaTransferObject class that can be used to transfer schema objects to the client.
 * 
 * 
 * <br><b>WARNING: </b> This class is not thread safe!
 */
@NotThreadSafe
public class SchemaTransferObject  {
    
    private final SchemaType type;

    private final String id;

    private final String name;

    private final List<String> userNames = new ArrayList<>();

    public SchemaTransferObject(
        final SchemaType type, 
        final String id, 
        final String name
    ) {
        this.type = type;
        this.id = id;
        this.name = name;
    }
    
    public SchemaType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live internal list, not a copy, so later addUser calls show through to callers.
     */
    public Collection<? extends String> getUserNames() {
        return userNames;
    }
    
    public void addUser(final String username) {
        userNames.add(username);
    }
}

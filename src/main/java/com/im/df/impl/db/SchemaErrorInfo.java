/*
 * Describes one problem found in a DBSchemaImpl, naming the affected item by kind, parent id, id
 * and name; subclasses decide how it is repaired (fix, isFixed) and whether the item is to be
 * deleted (isDelete).
 */
package com.im.df.impl.db;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;

public abstract  class SchemaErrorInfo {

    public SchemaErrorInfo(DBSchemaImpl schema, Type type, 
            String parentId, String itemId, String itemName) {
        this.schema = schema;
        this.type = type;
        this.parentId = parentId;
        this.itemId = itemId;
        this.itemName = itemName;
    }

    public Type getType() {
        return type;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }
    
    public DBSchemaImpl getSchema() {
        return schema;
    }

    public abstract void fix();
    
    public abstract boolean isFixed();
    
    public abstract boolean isDelete();
    
    protected final DBSchemaImpl schema;
    protected final Type type;
    protected final String parentId;
    protected final String itemId;
    protected final String itemName;

    public enum Type {FIELD, ENTITY, RELATIONSHIP, DATATREE, SCRIPT, QUERY};
}

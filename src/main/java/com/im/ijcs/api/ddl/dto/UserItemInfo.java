package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * An item that belongs to a user (view, query, list, script, export template, python script) and
 * may be shared with others. The sharing code has bit 1 set when the item is shared for READ and
 * bit 2 when it is shared for COPY.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class UserItemInfo implements ItemPersistentInfo, ImplTypeInfo {

    private String id;
    private String name;
    private String description;
    private String implType;
    private String owner;
    /**
     * The sharing code is a bit set. 0 means not shared, 1 READ, 2 COPY, 3 both. The service
     * recomputes it from the stored sharing rows on every read.
     */
    private int sharing;
    private String parentItemId;

    /**
     * JAXB needs this no-argument constructor to unmarshal.
     */
    protected UserItemInfo() {
    }

    protected UserItemInfo(Builder<?, ?> b) {
        this.id = b.id;
        this.name = b.name;
        this.description = b.description;
        this.implType = b.implType;
        this.owner = b.owner;
        this.sharing = b.sharing;
        this.parentItemId = b.parentItemId;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getImplType() {
        return implType;
    }

    public String getOwner() {
        return owner;
    }

    public int getSharing() {
        return sharing;
    }

    /**
     * @return the id of the item this one hangs on: the data tree, the field of a list, or the
     * parent of a script
     */
    public String getParentItemId() {
        return parentItemId;
    }

    /**
     * Collects the values of a new DTO.
     *
     * @param <T> the DTO built
     * @param <B> the concrete builder
     */
    public abstract static class Builder<T extends UserItemInfo, B extends Builder<T, B>> {

        private String id;
        private String name;
        private String description;
        private String implType;
        private String owner;
        private int sharing;
        private String parentItemId;

        protected Builder() {
        }

        /**
         * All seven values are copied, so an updateBuilder round trip changes only what is set
         * afterwards. A new field must be added here and in the DTO constructor.
         */
        protected Builder(UserItemInfo from) {
            this.id = from.id;
            this.name = from.name;
            this.description = from.description;
            this.implType = from.implType;
            this.owner = from.owner;
            this.sharing = from.sharing;
            this.parentItemId = from.parentItemId;
        }

        public B setId(String id) {
            this.id = id;
            return self();
        }

        public B setName(String name) {
            this.name = name;
            return self();
        }

        public B setDescription(String description) {
            this.description = description;
            return self();
        }

        public B setImplType(String implType) {
            this.implType = implType;
            return self();
        }

        public B setOwner(String owner) {
            this.owner = owner;
            return self();
        }

        public B setSharing(int sharing) {
            this.sharing = sharing;
            return self();
        }

        public B setParentItemId(String parentItemId) {
            this.parentItemId = parentItemId;
            return self();
        }

        /**
         * Each concrete builder returns its own DTO type.
         */
        public abstract T build();

        /**
         * The cast holds because every subclass declares itself as B, as in ScriptInfo.Builder
         * extends Builder<ScriptInfo, Builder>. A subclass that passes another type as B would
         * fail at the caller.
         */
        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }
    }
}

package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import java.util.List;

/**
 * A permanent list of values of one field (its parent item); the payload keeps the data of a list
 * written by an older version.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "list")
public final class ListInfo extends UserItemInfo {

    /**
     * Written as a values element holding one value element per entry.
     */
    @XmlElementWrapper(name = "values")
    @XmlElement(name = "value")
    private List<String> values;
    private String payload;

    /**
     * For JAXB.
     */
    ListInfo() {
    }

    /**
     * The values list and payload are taken from the builder as is, not copied.
     */
    private ListInfo(Builder b) {
        super(b);
        this.values = b.values;
        this.payload = b.payload;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return a builder holding the values of this DTO
     */
    public Builder updateBuilder() {
        return new Builder(this);
    }

    public List<String> getValues() {
        return values;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * Collects the values of a new ListInfo.
     */
    public static final class Builder extends UserItemInfo.Builder<ListInfo, Builder> {

        private List<String> values;
        private String payload;

        Builder() {
        }

        /**
         * Starts from an existing list. The new DTO shares its values list unless setValues
         * replaces it.
         */
        Builder(ListInfo from) {
            super(from);
            this.values = from.values;
            this.payload = from.payload;
        }

        public Builder setValues(List<String> values) {
            this.values = values;
            return this;
        }

        public Builder setPayload(String payload) {
            this.payload = payload;
            return this;
        }

        /**
         * Each call builds a new DTO from the builder's current state.
         */
        @Override
        public ListInfo build() {
            return new ListInfo(this);
        }
    }
}

package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import java.util.List;

/**
 * A query of a data tree; the payload is the XML of its term expression.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "query")
public final class QueryInfo extends UserItemInfo {

    private String payload;
    /**
     * Written as a props element holding one prop element per entry.
     */
    @XmlElementWrapper(name = "props")
    @XmlElement(name = "prop")
    private List<PropInfo> props;

    /**
     * For JAXB.
     */
    QueryInfo() {
    }

    private QueryInfo(Builder b) {
        super(b);
        this.payload = b.payload;
        this.props = b.props;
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

    public String getPayload() {
        return payload;
    }

    /**
     * @return the payload, under the name the copy of a query reads it by
     */
    public String getConfig() {
        // Reads the same field as getPayload, so the two can never differ.
        return payload;
    }

    /**
     * The list as given or as read, not copied. It is null when the XML has no props element.
     */
    public List<PropInfo> getXAttributes() {
        return props;
    }

    /**
     * Collects the values of a new QueryInfo.
     */
    public static final class Builder extends UserItemInfo.Builder<QueryInfo, Builder> {

        private String payload;
        private List<PropInfo> props;

        Builder() {
        }

        /**
         * Shares the payload and props list with the query it copies.
         */
        Builder(QueryInfo from) {
            super(from);
            this.payload = from.payload;
            this.props = from.props;
        }

        public Builder setPayload(String payload) {
            this.payload = payload;
            return this;
        }

        public Builder setXAttributes(List<PropInfo> props) {
            this.props = props;
            return this;
        }

        /**
         * Each call makes a new DTO from the builder's current state.
         */
        @Override
        public QueryInfo build() {
            return new QueryInfo(this);
        }
    }
}

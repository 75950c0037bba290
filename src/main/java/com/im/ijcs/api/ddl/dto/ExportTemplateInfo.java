package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * An export template of a data tree.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "exportTemplate")
public final class ExportTemplateInfo extends UserItemInfo {

    private String payload;

    /**
     * No-argument constructor for JAXB.
     */
    ExportTemplateInfo() {
    }

    /**
     * Reached only through Builder.build(). The common user item values are set by the superclass
     * constructor.
     */
    private ExportTemplateInfo(Builder b) {
        super(b);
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

    /**
     * @return the XML of the template content
     */
    public String getPayload() {
        return payload;
    }

    /**
     * Collects the values of a new ExportTemplateInfo.
     */
    public static final class Builder extends UserItemInfo.Builder<ExportTemplateInfo, Builder> {

        private String payload;

        Builder() {
        }

        /**
         * Starts from an existing template, so setters change only what differs. The payload
         * string is shared.
         */
        Builder(ExportTemplateInfo from) {
            super(from);
            this.payload = from.payload;
        }

        public Builder setPayload(String payload) {
            this.payload = payload;
            return this;
        }

        /**
         * Each call makes a new DTO, so the builder can be reused.
         */
        @Override
        public ExportTemplateInfo build() {
            return new ExportTemplateInfo(this);
        }
    }
}

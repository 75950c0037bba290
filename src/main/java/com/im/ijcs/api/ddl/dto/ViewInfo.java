package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The short form of a view: everything but its configuration.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "view")
public final class ViewInfo extends UserItemInfo {

    /**
     * JAXB needs this no-argument constructor to unmarshal.
     */
    ViewInfo() {
    }

    /**
     * This type has no fields of its own. The service builds these from stored ViewConfigInfo
     * rows, leaving out the configuration.
     */
    private ViewInfo(Builder b) {
        super(b);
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
     * Collects the values of a new ViewInfo.
     */
    public static final class Builder extends UserItemInfo.Builder<ViewInfo, Builder> {

        Builder() {
        }

        Builder(ViewInfo from) {
            super(from);
        }

        @Override
        public ViewInfo build() {
            return new ViewInfo(this);
        }
    }
}

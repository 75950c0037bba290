package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A view with its configuration (the full form of a ViewInfo).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "viewConfig")
public final class ViewConfigInfo extends UserItemInfo {

    /**
     * This stays null in a builder started from a ViewInfo until setConfig is called.
     */
    private String config;

    ViewConfigInfo() {
    }

    private ViewConfigInfo(Builder b) {
        super(b);
        this.config = b.config;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return a builder holding the values of the short view, without configuration
     */
    public static Builder fromViewInfo(ViewInfo view) {
        // getFullView starts from this and adds only the config read from storage.
        return new Builder(view);
    }

    /**
     * @return a builder holding the values of this DTO
     */
    public Builder updateBuilder() {
        return new Builder(this);
    }

    public String getConfig() {
        return config;
    }


    /**
     * Collects the values of a new ViewConfigInfo.
     */
    public static final class Builder extends UserItemInfo.Builder<ViewConfigInfo, Builder> {

        private String config;

        Builder() {
        }

        /**
         * The builder accepts any UserItemInfo, so fromViewInfo can start from a ViewInfo. Config
         * is copied only from another ViewConfigInfo and stays null otherwise.
         */
        Builder(UserItemInfo from) {
            super(from);
            if (from instanceof ViewConfigInfo) {
                this.config = ((ViewConfigInfo) from).config;
            }
        }

        public Builder setConfig(String config) {
            this.config = config;
            return this;
        }

        @Override
        public ViewConfigInfo build() {
            return new ViewConfigInfo(this);
        }
    }
}

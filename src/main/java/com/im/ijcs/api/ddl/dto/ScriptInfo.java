package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A script of a data tree or of the schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "script")
public final class ScriptInfo extends UserItemInfo {

    /**
     * This holds the script content as XML text (a marshalled ScriptXml), kept as a string and not
     * as a nested element.
     */
    private String config;

    ScriptInfo() {
    }

    private ScriptInfo(Builder b) {
        super(b);
        this.config = b.config;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * @return a builder holding the values of this DTO
     */
    public Builder updateBuilder() {
        // The builder gets every UserItemInfo value plus config, so one value can be changed and
        // the DTO rebuilt. withSharing relies on this.
        return new Builder(this);
    }

    /**
     * @return the script XML (ScriptXml)
     */
    public String getConfig() {
        return config;
    }

    /**
     * Collects the values of a new ScriptInfo.
     */
    public static final class Builder extends UserItemInfo.Builder<ScriptInfo, Builder> {

        private String config;

        Builder() {
        }

        Builder(ScriptInfo from) {
            super(from);
            this.config = from.config;
        }

        public Builder setConfig(String config) {
            this.config = config;
            return this;
        }

        @Override
        public ScriptInfo build() {
            return new ScriptInfo(this);
        }
    }
}

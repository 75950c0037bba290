package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A python script of a data tree, attached to a view.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "pythonScript")
public final class PythonScriptInfo extends UserItemInfo {

    private String payload;
    private String viewId;

    /**
     * For JAXB.
     */
    PythonScriptInfo() {
    }

    /**
     * Reached only through Builder.build(). The user item values are set by the superclass.
     */
    private PythonScriptInfo(Builder b) {
        super(b);
        this.payload = b.payload;
        this.viewId = b.viewId;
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
     * @return the XML of the script content
     */
    public String getPayload() {
        return payload;
    }

    /**
     * @return the view the script belongs to
     */
    public String getViewId() {
        return viewId;
    }

    /**
     * Collects the values of a new PythonScriptInfo.
     */
    public static final class Builder extends UserItemInfo.Builder<PythonScriptInfo, Builder> {

        private String payload;
        private String viewId;

        Builder() {
        }

        /**
         * Takes both fields from the script, so setViewId alone is enough to attach a copy to
         * another view.
         */
        Builder(PythonScriptInfo from) {
            super(from);
            this.payload = from.payload;
            this.viewId = from.viewId;
        }

        public Builder setPayload(String payload) {
            this.payload = payload;
            return this;
        }

        public Builder setViewId(String viewId) {
            this.viewId = viewId;
            return this;
        }

        /**
         * Each call makes a new DTO; later setter calls do not change it.
         */
        @Override
        public PythonScriptInfo build() {
            return new PythonScriptInfo(this);
        }
    }
}

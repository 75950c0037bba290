package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * The content of a script, stored as the configuration of a ScriptInfo.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "scriptXml")
public final class ScriptXml {

    private String code;

    /**
     * JAXB needs this no-argument constructor to unmarshal.
     */
    ScriptXml() {
    }

    public ScriptXml(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

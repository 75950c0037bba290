/*
 * Binds one per-user item to the connectCustomItem root element. JAXB reads and writes the private
 * fields directly, and callers only read them through getters.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A piece of data the server keeps for a user, one per user and type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "connectCustomItem")
public final class ConnectCustomItemInfo {

    private String username;
    private String type;
    /**
     * Kept as plain text: this class stores and returns it unchanged.
     */
    private String payload;

    ConnectCustomItemInfo() {
    }

    public ConnectCustomItemInfo(String username, String type, String payload) {
        this.username = username;
        this.type = type;
        this.payload = payload;
    }

    public String getUsername() {
        return username;
    }

    public String getType() {
        return type;
    }

    public String getPayload() {
        return payload;
    }
}

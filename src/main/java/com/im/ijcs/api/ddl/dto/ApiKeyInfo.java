/*
 * Carries one API key record as the apiKey root element. JAXB fills the private fields directly,
 * and callers can only read them through getters.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * An API key of a user of the server.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "apiKey")
public final class ApiKeyInfo {

    private String id;
    private String username;
    private String keyHash;
    private String description;

    /**
     * Package-private so that only JAXB and classes in this package can create an empty instance.
     */
    ApiKeyInfo() {
    }

    public ApiKeyInfo(String id, String username, String keyHash, String description) {
        this.id = id;
        this.username = username;
        this.keyHash = keyHash;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getKeyHash() {
        return keyHash;
    }

    public String getDescription() {
        return description;
    }
}

/*
 * Carries one stored structure with its id and hash as a JAXB DTO. DDLServiceImpl keeps it in
 * IJC_ITEMS as type STRUCTURE with the hash in PARENT_ID, so getMatchingStructures returns every
 * structure that shares a hash.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * A structure known to the server under an id, found by the hash of the structure.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "structureIdMapping")
public final class StructureIdMappingInfo {

    private String id;
    private String structureHash;
    private String structure;

    StructureIdMappingInfo() {
    }

    public StructureIdMappingInfo(String id, String structureHash, String structure) {
        this.id = id;
        this.structureHash = structureHash;
        this.structure = structure;
    }

    public String getId() {
        return id;
    }

    public String getStructureHash() {
        return structureHash;
    }

    public String getStructure() {
        return structure;
    }
}

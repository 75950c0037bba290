/*
 * Holds the ordered sort entries of a data tree, read and written by JAXB straight from its field,
 * each entry as a sort element.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import java.util.List;

/**
 * The initial sorting of the entities of a data tree.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class DataTreeSortInfo {

    @XmlElement(name = "sort")
    private List<SortInfo> sortInfos;

    DataTreeSortInfo() {
    }

    public DataTreeSortInfo(List<SortInfo> sortInfos) {
        this.sortInfos = sortInfos;
    }

    public List<SortInfo> getSortInfos() {
        // An empty immutable list stands in when no list was given or read, so callers need no
        // null check.
        return sortInfos == null ? List.of() : sortInfos;
    }
}

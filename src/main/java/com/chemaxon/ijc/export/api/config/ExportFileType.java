package com.chemaxon.ijc.export.api.config;

/**
 * The file formats data can be exported to.
 */
public enum ExportFileType {
    /**
     * The order of the constants is their ordinal and the order values() returns.
     */
    SDF, SMILES, CSV
}

package com.im.df.api.dml;

/**
 * A description of rows to delete through {@link DFSchemaDataProvider#deleteData}. Deleting by
 * description is not supported yet, so the description has no content.
 */
public final class DFDeleteDescription {
}

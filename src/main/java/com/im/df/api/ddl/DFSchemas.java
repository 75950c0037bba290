package com.im.df.api.ddl;

/**
 * Helpers to reach the schema of an item.
 */
public final class DFSchemas {

    private DFSchemas() {
    }

    /**
     * @return the schema of the item: the item itself for a schema, else through its entity,
     * data tree or script parent
     * @throws IllegalArgumentException for an item that does not tell its schema (a script)
     */
    public static DFSchema find(DFItem item) {
        // Checks run in this order and the first match wins. An item implementing several of these
        // interfaces takes its schema from the earliest branch, and DFScriptParent comes last.
        if (item instanceof DFSchema) {
            return (DFSchema) item;
        } else if (item instanceof DFEntity) {
            return ((DFEntity) item).getSchema();
        } else if (item instanceof DFField) {
            return ((DFField) item).getEntity().getSchema();
        } else if (item instanceof DFRelationship) {
            // A relationship has no schema getter of its own, so the schema comes from the entity
            // of its forward source field.
            return ((DFRelationship) item).getForward().getSrcField().getEntity().getSchema();
        } else if (item instanceof DFDataTree) {
            return ((DFDataTree) item).getSchema();
        } else if (item instanceof DFView) {
            return ((DFView) item).getDataTree().getSchema();
        } else if (item instanceof DFQuery) {
            return ((DFQuery) item).getDataTree().getSchema();
        } else if (item instanceof DFList) {
            return ((DFList) item).getEntity().getSchema();
        } else if (item instanceof DFExportTemplate) {
            return ((DFExportTemplate) item).getDataTree().getSchema();
        } else if (item instanceof DFPythonScript) {
            return ((DFPythonScript) item).getDataTree().getSchema();
        } else if (item instanceof DFScriptParent) {
            return ((DFScriptParent) item).getSchema();
        }
        // A null item also ends here, since instanceof is false for null.
        throw new IllegalArgumentException("Cannot find the schema of " + item);
    }
}

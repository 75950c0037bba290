package com.im.df.api.ddl;

/**
 * A saved export configuration of a data tree.
 */
public interface DFExportTemplate extends DFItem {

    /**
     * The data tree of the template; DFSchemas.find reaches the template's schema through it.
     */
    DFDataTree getDataTree();
}

package com.im.df.api.ddl;

/**
 * A python script of a data tree, bound to one view.
 */
public interface DFPythonScript extends DFItem {

    /**
     * The data tree of the script; DFSchemas.find reaches the script's schema through it.
     */
    DFDataTree getDataTree();

    /**
     * @return the id of the view the script belongs to
     */
    String getViewId();
}

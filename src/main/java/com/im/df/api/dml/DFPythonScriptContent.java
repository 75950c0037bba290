package com.im.df.api.dml;

/**
 * The content of a python script item: the script and the view it belongs to.
 */
public class DFPythonScriptContent {

    private String script;
    private String viewId;

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getViewId() {
        return viewId;
    }

    public void setViewId(String viewId) {
        this.viewId = viewId;
    }
}

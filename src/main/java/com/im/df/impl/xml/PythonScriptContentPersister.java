/*
 * Stores a Python script content's script and view id as two attributes and reads them back into a
 * new or supplied DFPythonScriptContent.
 */
package com.im.df.impl.xml;

import com.im.df.api.dml.DFPythonScriptContent;
import com.im.df.api.util.xml.BasicPersister;

    public class PythonScriptContentPersister extends BasicPersister<DFPythonScriptContent> {

        @Override
        protected void writeElement() {
            writeAttr("script", String.join(",", getBean().getScript()));
            writeAttr("viewId", getBean().getViewId());
        }

        @Override
        protected Object readElement(final Object prototype) {
            // A missing attribute reads as null, and that null is then set on the object.
            final String script = readAttr("script", null);
            final String viewId = readAttr("viewId", null);

            final DFPythonScriptContent dfPythonScript;
            // A supplied prototype is filled in place and must be a DFPythonScriptContent,
            // otherwise IllegalArgumentException is thrown.
            if (prototype != null) {
                if (!(prototype instanceof DFPythonScriptContent)) {
                    throw new java.lang.IllegalArgumentException();
                }
                dfPythonScript = (DFPythonScriptContent) prototype;
            } else {
                dfPythonScript = new DFPythonScriptContent();
            }
            dfPythonScript.setScript(script);
            dfPythonScript.setViewId(viewId);
            return dfPythonScript;
        }
    }

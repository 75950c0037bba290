/*
 * Options for a new script: name handling is inherited from SingleDFItemNTO, plus a ScriptXml
 * configuration whose changes are published as property-change events.
 */
package com.im.ijc.df.impl.db.scripts;

import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.api.script.ScriptsContainer;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.ijcs.api.ddl.dto.ScriptXml;

/**
 * Basic options object for creating scripts.
 *
 */
public class NewScriptNTO extends SingleDFItemNTO implements DFNewTypeWellKnownOptions.NewScript {
    
    private ScriptXml scriptXml;
    
    public NewScriptNTO(ScriptsContainer scriptsContainer, String defaultScriptName) {
        super((DFContainer) scriptsContainer, DBNameUtils.VType.SCRIPT, defaultScriptName);
        // The default name is reported as a change from null before updateStatus runs, so the
        // first status is based on that name.
        notifyNewDFItemNameChanged(null, getNewDFItemName());
        updateStatus();
    }
    
    // no validation to be done yet.
    public void setScriptXml(ScriptXml scriptXml) {
        ScriptXml old = this.scriptXml;
        this.scriptXml = scriptXml;
        // Listeners receive the property name "scriptXml" together with the old and new values.
        firePropertyChange("scriptXml", old, this.scriptXml);
    }

    public ScriptXml getScriptXml() {
        return scriptXml;
    }
    
}

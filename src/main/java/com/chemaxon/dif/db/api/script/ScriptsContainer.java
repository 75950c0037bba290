package com.chemaxon.dif.db.api.script;

import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.item.DBItemsContainer;
import com.chemaxon.dif.db.spi.script.ScriptNewTypeProvider;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFScriptParent;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.ddl.dto.ScriptXml;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.Lookup;

/**
 * The scripts of a schema or of a data tree.
 */
public class ScriptsContainer extends DBItemsContainer<DFScript> {

    public static final String PROP_SCRIPTS = "scripts";

    /**
     * @param parent the schema or the data tree; it must be a {@link DFScriptParent}
     */
    public ScriptsContainer(DBItemAbstractImpl parent) {
        // PROP_SCRIPTS names the property that changes of the list are announced under.
        super(parent, PROP_SCRIPTS, true);
    }

    public DFScriptParent getScriptParent() {
        // Throws ClassCastException when the parent is not a DFScriptParent.
        return (DFScriptParent) getParent();
    }

    /**
     * @return the configuration a new script starts with: no code
     */
    public ScriptXml getScriptXml() {
        // A new instance on each call, so changes to one never reach another script.
        return new ScriptXml("");
    }

    /**
     * @return the new types of the ScriptNewTypeProviders in the default Lookup
     */
    @Override
    public List<DFNewType<DFScript>> getNewTypes() {
        List<DFNewType<DFScript>> types = new ArrayList<>();
        // Types keep the lookup order; a provider returning null makes addAll throw.
        for (ScriptNewTypeProvider p : Lookup.getDefault().lookupAll(ScriptNewTypeProvider.class)) {
            types.addAll(p.getNewTypes(this));
        }
        return types;
    }
}

/*
 * Supplies the new-type choices for a scripts container. A plain new-script type, seeded with
 * localized names and the container's ScriptXml, is always included. A clone type is added only
 * when the container's schema supports cloning.
 */
package com.im.ijc.df.impl.db.scripts;

import com.chemaxon.dif.db.api.script.ScriptsContainer;
import com.chemaxon.dif.db.spi.script.ScriptNewTypeProvider;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.support.DFNewType;
import com.im.ijc.df.impl.db.ClonedItemNTO;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

public final class ScriptsNewTypesProvider implements ScriptNewTypeProvider {

    @Override
    public List<DFNewType<DFScript>> getNewTypes(final ScriptsContainer scriptsContainer) {
        // A new list is built on each call, with the plain type first and the clone type second.
        List<DFNewType<DFScript>> list = new ArrayList<DFNewType<DFScript>>();
        list.add(new NewScriptNT(scriptsContainer,NbBundle.getMessage(ScriptsNewTypesProvider.class, "NAME_scriptNT"),
                                 NbBundle.getMessage(ScriptsNewTypesProvider.class, "NAME_defaultScriptName"),
                                 scriptsContainer.getScriptXml()));
        // Cloning support is checked against the script parent's schema each time the list is
        // built.
        if (ClonedItemNTO.isSupported(scriptsContainer.getScriptParent().getSchema())) {
            list.add(new ClonedScriptNT(scriptsContainer));
        }
        return list;
    }

}

/*
 * Options for cloning a script. For a given user and parent item, the schema's DDL service lists
 * the scripts that user may copy, and each one is wrapped as a ScriptDescriptionImpl.
 * ClonedScriptNT later copies the XML config of the chosen wrapper into the new script. The
 * remaining option state comes from ClonedItemNTO.
 */
package com.im.ijc.df.impl.db.scripts;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.api.script.ScriptsContainer;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.google.common.collect.Lists;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.SharingPrivilege;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFScriptParent;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.impl.db.UserItemDescriptionImpl;
import com.im.ijc.df.impl.db.ClonedItemNTO;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.util.DFUser;

import java.util.List;

import org.openide.util.NbBundle;

/**
 * NTO class for cloning scripts.
 *
 */
@SuppressWarnings(value = "unchecked")
public class ClonedScriptNTO extends ClonedItemNTO<ClonedScriptNTO.ScriptDescriptionImpl, DFScript> implements DFNewTypeWellKnownOptions.ClonedScript {
    
    public ClonedScriptNTO(ScriptsContainer container,DFScriptParent scriptParent) {
        // updateStatus runs after super, so the status reflects the initial name and container.
        super((DFContainer) container, scriptParent, DBNameUtils.VType.SCRIPT, NbBundle.getMessage(ClonedScriptNTO.class,"NAME_cloneScriptName"));
        updateStatus();
    }

    @Override
    protected List<ScriptDescriptionImpl> createUserItemsFor(DFUser user,
                                                             DFItem parentItem,
                                                             DFEnvironmentRO env) {
        // The container and its schema are cast without checks, so a schema other than
        // DBSchemaImpl throws a ClassCastException here.
        ScriptsContainer scriptsContainer = (ScriptsContainer)getParentContainer();
        DFSchema schema = scriptsContainer.getScriptParent().getSchema();
        DDLService ddl = ((DBSchemaImpl)schema).getDDLService();
        // Only scripts the user holds the COPY privilege on are returned; an empty result gives an
        // empty list.
        List<ScriptInfo> origItems = ddl.getScriptsForUser(parentItem.getId(), user, SharingPrivilege.COPY);
        List<ScriptDescriptionImpl> convertedItems = Lists.newArrayList();
        for (ScriptInfo origItem : origItems) {
            convertedItems.add(new ScriptDescriptionImpl(origItem));
        }
        return convertedItems;
    }

    @Override
    protected String getErrorNoItemSelected() {
        // This localized message is the one reported as the error when no item is selected.
        return NbBundle.getMessage(ClonedScriptNTO.class, "ERR_NoScriptSelected");
    }
    
    /**
     * Wraps a ScriptInfo so it can be offered as a selectable source item.
     */
    static class ScriptDescriptionImpl extends UserItemDescriptionImpl<ScriptInfo> {
        
        ScriptDescriptionImpl(final ScriptInfo delegate) {
            super(delegate);
        }
        
        public String getScriptXml() {
            // Returns the raw config string from the ScriptInfo, not a parsed ScriptXml.
            return getDelegate().getConfig();
        }
    }
}

/*
 * Clones an existing script into a scripts container. ClonedScriptNTO supplies the chosen source
 * script, the new name and the description, and create turns them into a single add-script
 * operation that carries the source's XML configuration. The schema applies that operation.
 * applyChangeToModel turns a ScriptInfo for the stored script into an in-memory ScriptImpl and
 * registers it in the parent container. The owner is whichever user the schema's login capability
 * reports, and the schema used throughout is the script parent's schema cast to DBSchemaImpl.
 */
package com.im.ijc.df.impl.db.scripts;

import com.chemaxon.dif.db.api.DFNewTypeChangeProcessor;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.api.script.ScriptImpl;
import com.chemaxon.dif.db.api.script.ScriptsContainer;
import com.google.common.base.Objects;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.df.impl.db.ClonedItemNT;
import com.im.ijc.df.impl.db.ClonedItemNTO;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.ScriptXml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * Implements the new type for cloning scripts.
 *
 */
public class ClonedScriptNT extends ClonedItemNT<DFScript, ScriptsContainer> implements DFNewTypeChangeProcessor<DFScript, ScriptInfo> {

    /**
     * Kept alongside the container passed to super so that applyChangeToModel can reach the script
     * parent directly.
     */
    private final ScriptsContainer scriptsContainer;

    public ClonedScriptNT(ScriptsContainer scriptsContainer) {
        // The schema handed to the superclass is the script parent's schema, the same one
        // getSchemaImpl later casts.
        super(scriptsContainer.getScriptParent().getSchema(), scriptsContainer,
                NbBundle.getMessage(ClonedScriptNT.class, "NAME_cloneScript"));
        this.scriptsContainer = scriptsContainer;
    }

    @Override
    protected ClonedItemNTO<?, ?> createOptions(ScriptsContainer scriptsContainer) {
        // createOperations casts getOptions() back to ClonedScriptNTO, so this must keep returning
        // that type.
        return new ClonedScriptNTO(scriptsContainer, scriptsContainer.getScriptParent());
    }

    @Override
    public Collection<DFScript> create(DFEnvironmentRW processingEnvironment) {
        // The inherited checks run before any operation is built, so a failure leaves the schema
        // untouched.
        creationParamsTest(processingEnvironment);
        List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
        // The returned GUID is the key under which the new script appears in the map returned by
        // applyOperations.
        String id = createOperations(ops);
        Map<String,DFItem> instances = getSchemaImpl().applyOperations(ops, processingEnvironment);
        DFScript script = (DFScript)instances.get(id);
        return Collections.singletonList(script);
    }

    @Override
    public DFScript applyChangeToModel(ScriptInfo dto, DFEnvironmentRW processingEnvironment) {
        DFSchema schema = getSchemaImpl();
        assert schema instanceof DBSchemaImpl;
        // The DTO carries the configuration as an XML string; the assert below only runs when
        // assertions are enabled.
        ScriptXml scriptXml = (ScriptXml)InfoUtils.unmarshall(dto.getConfig(),ScriptXml.class);
        assert scriptXml != null;
        String owner = dto.getOwner();
        // Objects.equal treats two nulls as equal, so amIOwner is true when there is no login
        // capability and the DTO has no owner.
        boolean amIOwner = Objects.equal(getUser(schema), owner);
        ScriptImpl script = new ScriptImpl(dto.getId(), dto.getName(), dto.getDescription(),
                dto.getSharing(), owner, amIOwner, scriptsContainer.getScriptParent(), scriptXml);
        //register the new item
        getParentContainer().registerItem(script, true, processingEnvironment);
        return script;
    }

    private String createOperations(List<OperationDefinition> ops) {
        ClonedScriptNTO opts = (ClonedScriptNTO)getOptions();
        ClonedScriptNTO.ScriptDescriptionImpl selectedItemDescription = opts.getItemDescription();
        // A fresh GUID is made on each call, so every create yields a distinct script id.
        String scriptID = Utils.createGuid();
        String description = opts.getDescription();
        String owner = getUser(getParentContainer().getScriptParent().getSchema());
        // The source script's config string is passed on as is, without being unmarshalled or
        // re-marshalled.
        OperationDefinition createScriptOpDef = OperationDefinitionFactory.addScript(
                                        getSchemaImpl().getId(),
                                        getParentContainer().getScriptParent().getId(),
                                        scriptID,
                                        opts.getNewDFItemName(),
                                        getType(),
                                        description,
                                        selectedItemDescription.getScriptXml(),
                                        owner);
        ops.add(createScriptOpDef);
        return scriptID;
    }

    private String getUser(DFSchema schema) {
        IJCUserLoginService loginService =
                (IJCUserLoginService) DIFUtilities.findCapability(schema, IJCUserLoginService.class);
        // This is null when the schema offers no login service.
        return loginService == null ? null : loginService.whoAmI();
    }

    private DBSchemaImpl getSchemaImpl() {
        DFSchema schema = getParentContainer().getScriptParent().getSchema();
        assert schema instanceof DBSchemaImpl;
        // With assertions off, a schema that is not a DBSchemaImpl fails here with a
        // ClassCastException.
        return (DBSchemaImpl)schema;
    }
}

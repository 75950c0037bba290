/*
 * Creates a fresh script in a scripts container from a name, a description and a starting
 * ScriptXml. getOptions builds one NewScriptNTO on first use, seeded with the default name and
 * XML. create validates those options, checks the user lock on the script parent, marshals the
 * options' XML into a single add-script operation under a new GUID, and applies it through the
 * schema. applyChangeToModel turns a ScriptInfo for the stored script into a ScriptImpl and
 * registers it through the script access of the parent, which is expected to be a data tree or a
 * schema.
 */
package com.im.ijc.df.impl.db.scripts;

import com.chemaxon.dif.db.api.DFNewTypeChangeProcessor;
import com.chemaxon.dif.db.api.datatree.DataTreeImpl;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.api.script.ScriptImpl;
import com.chemaxon.dif.db.api.script.ScriptsContainer;
import com.chemaxon.dif.db.spi.ddl.DFContainerAccess;
import com.google.common.base.Objects;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFScriptParent;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeOptions;
import com.im.df.api.util.DIFUtilities;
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

/**
 * Basic NewType for creating scripts.
 *
 */
public class NewScriptNT implements DFNewType<DFScript>,DFNewTypeChangeProcessor<DFScript,ScriptInfo> {
    private final ScriptsContainer scriptsContainer;
    private String ntName;
    private String defScriptName;
    /**
     * Created on the first getOptions call and reused afterwards, so edits made to it are what
     * create reads.
     */
    private  NewScriptNTO options;
    /**
     * This is only the initial value; createOperations reads the XML from the options instead, so
     * a later setScriptXml on the options wins.
     */
    private ScriptXml scriptXml;

    public NewScriptNT(ScriptsContainer scriptsContainer,
                       String ntName,
                       String defScriptName,
                       ScriptXml scriptXml) {
        this.scriptsContainer = scriptsContainer;
        this.ntName = ntName;
        this.defScriptName = defScriptName;
        this.scriptXml = scriptXml;
    }

    public String getName() {
        return ntName;
    }

    /**
     * A new empty list is returned on each call.
     */
    public List<Class> getCapabilityTypes() {
        return new ArrayList<Class>();
    }

    /**
     * This fixed type string is passed as the item type of every add-script operation this class
     * builds.
     */
    public String getType() {
        return "IJC_Default_Implementation_v1_Script";
    }

    public boolean isForAddingExistingItem() {
        return false;
    }

    @Override
    public DFNewTypeOptions getOptions() {
        // Built lazily, so the constructor arguments are read only on first use.
        if (options == null) {
            options = new NewScriptNTO(scriptsContainer, defScriptName);
            options.setScriptXml(scriptXml);
        }
        return options;
    }

    public boolean isForCreatingSingleItem() {
        return true;
    }

    @Override
    public Collection<DFScript> create(DFEnvironmentRW processingEnvironment) {
        // Throws before any operation is built if the options are invalid or the lock check fails.
        creationParamsTest(processingEnvironment);

        List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
        String id = createOperations(ops);
        Map<String,DFItem> instances = getSchemaImpl().applyOperations(ops, processingEnvironment);
        // The new script is looked up by the GUID generated in createOperations.
        DFScript script = (DFScript)instances.get(id);
        return Collections.singletonList(script);
    }

    @Override
    public DFScript applyChangeToModel(ScriptInfo dto, DFEnvironmentRW processingEnvironment) {
        DBSchemaImpl schema = getSchemaImpl();
        DFScriptParent scriptParent = scriptsContainer.getScriptParent();
        ScriptXml scriptXmlConfig = (ScriptXml)InfoUtils.unmarshall(dto.getConfig(), ScriptXml.class);
        assert scriptXmlConfig != null;
        String owner = dto.getOwner();
        // Two nulls compare equal here, so a missing login service together with a missing owner
        // gives amIOwner true.
        boolean amIOwner = Objects.equal(getUser(schema), owner);
        ScriptImpl scriptImpl = new ScriptImpl(dto.getId(), dto.getName(), dto.getDescription(),
                dto.getSharing(), owner, amIOwner, scriptParent, scriptXmlConfig);
        //register the new item
        DFContainerAccess<DFScript> scriptAccess = null;
        // The script access is picked by the parent's runtime type, and only these two parent
        // types supply one; the assert states that the parent is one of them.
        if (scriptParent instanceof DataTreeImpl) {
            scriptAccess = ((DataTreeImpl)scriptParent).getScriptAccess();
        }
        else if (scriptParent instanceof DBSchemaImpl) {
            scriptAccess = ((DBSchemaImpl)scriptParent).getScriptAccess();
        }
        assert scriptAccess != null;
        scriptAccess.registerItem(scriptImpl, true, processingEnvironment);
        return scriptImpl;
    }

    private void creationParamsTest(DFEnvironmentRW processingEnvironment) {
        // getOptions() is called again for the message, which is the same cached options object.
        if (!getOptions().isValid()) {throw new IllegalStateException(getOptions().getErrorMessage());}
        // The lock is tested only after the options pass validation.
        DBLockingUtilities.testUserLockForAddingNew(scriptsContainer.getScriptParent(), processingEnvironment);
    }

    private String createOperations(List<OperationDefinition> ops) {
        NewScriptNTO opts = (NewScriptNTO)getOptions();
        String scriptID = Utils.createGuid();
        String description = opts.getDescription();
        String xml = null;
        String owner = getUser(scriptsContainer.getScriptParent().getSchema());
        // The XML comes from the options, not from the scriptXml field, so edits made through the
        // options take effect.
        xml = InfoUtils.marshall(opts.getScriptXml());
        OperationDefinition createScriptOpDef = OperationDefinitionFactory.addScript(getSchemaImpl().getId(),
                                                                                     scriptsContainer.getScriptParent().getId(),
                                                                                     scriptID,
                                                                                     opts.getNewDFItemName(),
                                                                                     getType(),
                                                                                     description,
                                                                                     xml, owner);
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
        DFSchema schema = scriptsContainer.getScriptParent().getSchema();
        assert schema instanceof DBSchemaImpl;
        // With assertions off, a schema other than DBSchemaImpl fails here with a
        // ClassCastException.
        return (DBSchemaImpl)schema;
    }
}

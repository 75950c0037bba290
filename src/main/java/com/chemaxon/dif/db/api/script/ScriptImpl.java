/*
 * Models one script item that belongs to a parent implementing DFScriptParent, which supplies both
 * the schema and the parent item to the shared-item base class. getXmlBean turns the item into its
 * stored ScriptInfo form by letting the base class fill the common fields and then adding the
 * implementation type and the marshalled script configuration. Name checks compare against the
 * sibling scripts of a data tree or schema parent. Changes go through SUpdater, whose getOperation
 * throws unconditionally, so any update that reaches it fails.
 */
package com.chemaxon.dif.db.api.script;

import com.chemaxon.dif.db.api.datatree.DataTreeImpl;
import com.chemaxon.dif.db.api.item.DBSharedItemAbstractImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFScriptParent;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.ScriptXml;

/**
 * A script of a schema or of a data tree; its code is kept in a {@link ScriptXml}.
 */
public class ScriptImpl extends DBSharedItemAbstractImpl<ScriptInfo> implements DFScript {

    /**
     * Written into every ScriptInfo that getXmlBean builds, marking which implementation reads the
     * stored definition back.
     */
    static final String IMPL_TYPE = "IJC_Default_Implementation_v1_Script";

    private final DFScriptParent parent;
    private final ScriptXml scriptXml;

    public ScriptImpl(String id, String name, String description, int sharing, String owner, boolean iAmOwner,
            DFScriptParent parent, ScriptXml scriptXml) {
        super(sharing, owner, iAmOwner, id, name, description);
        this.parent = parent;
        this.scriptXml = scriptXml;
    }

    public ScriptXml getScriptXml() {
        return scriptXml;
    }

    @Override
    protected DFSchema getSchema() {
        return parent.getSchema();
    }

    @Override
    protected DFItem getParentItem() {
        return parent;
    }

    @Override
    public DBNameUtils.Validator getNameValidator() {
        // Sibling names count as in use, except the script's own current name, so keeping the name
        // on rename passes; SCRIPT is not a database name, so no identifier format is enforced.
        if (parent instanceof DataTreeImpl) {
            return new DBNameUtils.DefaultValidator(DBNameUtils.VType.SCRIPT, ((DataTreeImpl) parent).getScripts(), getName());
        } else if (parent instanceof DBSchemaImpl) {
            return new DBNameUtils.DefaultValidator(DBNameUtils.VType.SCRIPT, ((DBSchemaImpl) parent).getScripts(), getName());
        }
        // Any other parent gives a validator with no names in use and no length limit, so only
        // emptiness is checked.
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.SCRIPT);
    }

    @Override
    public ScriptInfo getXmlBean() {
        ScriptInfo.Builder b = ScriptInfo.builder();
        fillBuilder(b);
        // A null scriptXml is stored as a null config rather than failing in marshall.
        return b.setImplType(IMPL_TYPE)
                .setConfig(scriptXml == null ? null : InfoUtils.marshall(scriptXml))
                .build();
    }

    @Override
    protected SUpdater createUpdater() {
        return new SUpdater();
    }

    /**
     * The DDL service has no operation updating a script, so no change can be stored.
     */
    final class SUpdater extends DBSharedItemAbstractImpl<ScriptInfo>.CustomItemUpdater {

        SUpdater() {
            super(ScriptImpl.this);
        }

        @Override
        protected ScriptInfo updateInfo(ScriptInfo dto) {
            // Returns the DTO unchanged.
            return dto;
        }

        @Override
        protected OperationDefinition getOperation(ScriptInfo oldInfo, ScriptInfo newInfo) {
            throw new UnsupportedOperationException("Scripts cannot be updated: " + getId());
        }
    }
}

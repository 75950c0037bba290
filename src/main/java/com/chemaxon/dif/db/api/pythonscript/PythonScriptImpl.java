package com.chemaxon.dif.db.api.pythonscript;

import com.chemaxon.dif.db.api.item.DBDataTreeItemAbstractImpl;
import com.chemaxon.dif.db.api.item.DBSharedItemAbstractImpl;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFPythonScript;
import com.im.df.api.dml.DFPythonScriptContent;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;

/**
 * A python script of a data tree, bound to one view; its content is stored as XML written by its
 * persister.
 */
public class PythonScriptImpl extends DBDataTreeItemAbstractImpl<PythonScriptInfo> implements DFPythonScript {

    /**
     * Written as the impl type of every script info this class builds.
     */
    static final String IMPL_TYPE = "IJC_Default_Implementation_v1_PythonScript";

    private final DFPythonScriptContent content;

    public PythonScriptImpl(int sharing, String owner, boolean iAmOwner, String id, String name, String description,
            DFDataTree dataTree, DFPythonScriptContent content) {
        super(sharing, owner, iAmOwner, id, name, description, dataTree);
        this.content = content;
    }

    public DFPythonScriptContent getContent() {
        return content;
    }

    @Override
    public String getViewId() {
        // The view is the one named by the content; the script stores no view of its own.
        return content.getViewId();
    }

    /**
     * Python scripts have no names of their own to keep apart.
     */
    @Override
    public DBNameUtils.Validator getNameValidator() {
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.SCRIPT);
    }

    /**
     * @throws IllegalStateException when the content cannot be written to XML
     */
    @Override
    public PythonScriptInfo getXmlBean() {
        // The XML is written before the builder is filled, so a failure throws before anything is
        // built.
        String xml = contentXml(content, "python script");
        PythonScriptInfo.Builder b = PythonScriptInfo.builder();
        fillBuilder(b);
        // The view id is copied from the content, matching getViewId.
        return b.setImplType(IMPL_TYPE).setPayload(xml).setViewId(content.getViewId()).build();
    }

    @Override
    protected PSUpdater createUpdater() {
        return new PSUpdater();
    }

    /**
     * The DDL service has no operation updating a python script, so no change can be stored.
     */
    final class PSUpdater extends DBSharedItemAbstractImpl<PythonScriptInfo>.CustomItemUpdater {

        PSUpdater() {
            super(PythonScriptImpl.this);
        }

        @Override
        protected PythonScriptInfo updateInfo(PythonScriptInfo dto) {
            return dto;
        }

        @Override
        protected OperationDefinition getOperation(PythonScriptInfo oldInfo, PythonScriptInfo newInfo) {
            // Every attempt to store a changed script fails here, naming the script id.
            throw new UnsupportedOperationException("Python scripts cannot be updated: " + getId());
        }
    }
}

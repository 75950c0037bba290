package com.chemaxon.dif.db.api.exporttemplate;

import com.chemaxon.dif.db.api.item.DBSharedItemAbstractImpl;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFExportTemplate;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFExportTemplateContent;
import com.im.df.api.util.xml.XMLUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.ExportTemplateInfo;

import java.io.IOException;

import org.openide.util.lookup.Lookups;

/**
 * A saved export configuration of a data tree; its content is stored as XML written by its
 * persister.
 */
public class ExportTemplateImpl extends DBSharedItemAbstractImpl<ExportTemplateInfo> implements DFExportTemplate {

    static final String IMPL_TYPE = "IJC_Default_Implementation_v1_ExportTemplate";

    private final DFDataTree dataTree;
    private final DFExportTemplateContent content;

    public ExportTemplateImpl(int sharing, String owner, boolean iAmOwner, String id, String name, String description,
            DFDataTree dataTree, DFExportTemplateContent content) {
        super(sharing, owner, iAmOwner, id, name, description);
        this.dataTree = dataTree;
        this.content = content;
    }

    public DFExportTemplateContent getContent() {
        return content;
    }

    @Override
    public DFDataTree getDataTree() {
        return dataTree;
    }

    @Override
    protected DFSchema getSchema() {
        return dataTree.getSchema();
    }

    @Override
    protected DFItem getParentItem() {
        return dataTree;
    }

    /**
     * Export templates are not named in a container of the schema model, so no name is taken.
     */
    @Override
    public DBNameUtils.Validator getNameValidator() {
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.SCRIPT);
    }

    /**
     * @throws IllegalStateException when the content cannot be written to XML
     */
    @Override
    public ExportTemplateInfo getXmlBean() {
        String xml;
        try {
            xml = XMLUtils.saveBean(content, Lookups.fixed(getSchema()));
        } catch (IOException ex) {
            throw new IllegalStateException("Conversion of export template " + getId() + " to xml failed.", ex);
        }
        ExportTemplateInfo.Builder b = ExportTemplateInfo.builder();
        fillBuilder(b);
        return b.setImplType(IMPL_TYPE).setPayload(xml).build();
    }

    @Override
    protected ETUpdater createUpdater() {
        return new ETUpdater();
    }

    final class ETUpdater extends DBSharedItemAbstractImpl<ExportTemplateInfo>.CustomItemUpdater {

        ETUpdater() {
            super(ExportTemplateImpl.this);
        }

        @Override
        protected ExportTemplateInfo updateInfo(ExportTemplateInfo dto) {
            return dto;
        }

        @Override
        protected OperationDefinition getOperation(ExportTemplateInfo oldInfo, ExportTemplateInfo newInfo) {
            return OperationDefinitionFactory.updateExportTemplate(getSchema().getId(), dataTree.getId(), oldInfo, newInfo);
        }
    }
}

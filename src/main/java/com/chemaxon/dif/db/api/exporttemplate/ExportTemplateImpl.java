/*
 * Represents an export template that belongs to a data tree and holds its content object.
 * getXmlBean writes that content to XML and stores it as the payload of the template's definition,
 * together with the shared item properties set by fillBuilder and a fixed implementation type.
 * Changes are saved through ETUpdater, which keeps the new definition as given and produces an
 * update operation tied to the schema and the data tree. Names are checked with the script kind of
 * validator.
 */
package com.chemaxon.dif.db.api.exporttemplate;

import com.chemaxon.dif.db.api.item.DBDataTreeItemAbstractImpl;
import com.chemaxon.dif.db.api.item.DBSharedItemAbstractImpl;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFExportTemplate;
import com.im.df.api.dml.DFExportTemplateContent;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.ExportTemplateInfo;

/**
 * A saved export configuration of a data tree; its content is stored as XML written by its
 * persister.
 */
public class ExportTemplateImpl extends DBDataTreeItemAbstractImpl<ExportTemplateInfo> implements DFExportTemplate {

    static final String IMPL_TYPE = "IJC_Default_Implementation_v1_ExportTemplate";

    private final DFExportTemplateContent content;

    public ExportTemplateImpl(int sharing, String owner, boolean iAmOwner, String id, String name, String description,
            DFDataTree dataTree, DFExportTemplateContent content) {
        super(sharing, owner, iAmOwner, id, name, description, dataTree);
        this.content = content;
    }

    public DFExportTemplateContent getContent() {
        return content;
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
        // The XML is written before the builder is filled, so a content that cannot be written
        // stops the call before any bean is built.
        String xml = contentXml(content, "export template");
        ExportTemplateInfo.Builder b = ExportTemplateInfo.builder();
        fillBuilder(b);
        // Every template bean carries the same implementation type, with the written content as
        // its payload.
        return b.setImplType(IMPL_TYPE).setPayload(xml).build();
    }

    @Override
    protected ETUpdater createUpdater() {
        return new ETUpdater();
    }

    /**
     * An inner class, so it is bound to its enclosing template, which it passes to the updater
     * base.
     */
    final class ETUpdater extends DBSharedItemAbstractImpl<ExportTemplateInfo>.CustomItemUpdater {

        ETUpdater() {
            super(ExportTemplateImpl.this);
        }

        @Override
        protected ExportTemplateInfo updateInfo(ExportTemplateInfo dto) {
            // The new definition is kept exactly as given, because an export template has nothing
            // to derive from it.
            return dto;
        }

        @Override
        protected OperationDefinition getOperation(ExportTemplateInfo oldInfo, ExportTemplateInfo newInfo) {
            // The operation carries both the old and the new definitions and is keyed by the
            // schema id and the id of the template's data tree.
            return OperationDefinitionFactory.updateExportTemplate(getSchema().getId(), getDataTree().getId(), oldInfo, newInfo);
        }
    }
}

/*
 * Stores an export template's field ids, export format, file name and template name as four
 * attributes, and reads them back into a new or supplied DFExportTemplateContent.
 */
package com.im.df.impl.xml;

import com.chemaxon.ijc.export.api.config.ExportFileType;
import com.im.df.api.dml.DFExportTemplateContent;
import com.im.df.api.util.xml.BasicPersister;

import java.util.Arrays;
import java.util.List;

public class ExportTemplateContentPersister extends BasicPersister<DFExportTemplateContent> {

    @Override
    protected void writeElement() {
        // Ids are joined with commas here and split on commas when read, so an id must not contain
        // a comma if it is to come back unchanged.
        writeAttr("fieldIds", String.join(",", getBean().getFieldIds()));
        // The format is stored by enum constant name and restored with ExportFileType.valueOf.
        writeAttr("exportFormat", getBean().getExportFormat().name());
        writeAttr("fileName", getBean().getFileName());
        writeAttr("templateName", getBean().getTemplateName());
    }

    @Override
    protected Object readElement(final Object prototype) {
        final List<String> fieldIds = Arrays.asList(readAttr("fieldIds", "").split(","));
        final String exportFormat = readAttr("exportFormat", null);
        final String fileName = readAttr("fileName", null);
        final String templateName = readAttr("templateName", null);

        final DFExportTemplateContent content;
        // A supplied prototype is filled in place and must be a DFExportTemplateContent, otherwise
        // IllegalArgumentException is thrown; with no prototype a fresh object is created.
        if (prototype != null) {
            if (!(prototype instanceof DFExportTemplateContent)) {
                throw new java.lang.IllegalArgumentException();
            }
            content = (DFExportTemplateContent) prototype;
        } else {
            content = new DFExportTemplateContent();
        }
        content.setExportFormat(ExportFileType.valueOf(exportFormat));
        content.setTemplateName(templateName);
        content.setFileName(fileName);
        content.setFieldIds(fieldIds);
        return content;
    }
}

/*
 * Plain bean of getters and setters over four settings; no field is checked or defaulted, so each
 * stays null until its setter runs, and callers read back exactly what was last set.
 */
package com.im.df.api.dml;

import com.chemaxon.ijc.export.api.config.ExportFileType;
import java.util.List;

/**
 * The content of an export template item: the fields to export, the format and the file.
 */
public class DFExportTemplateContent {

    /**
     * The list is stored by reference, not copied, so changes the caller later makes to it show
     * through getFieldIds.
     */
    private List<String> fieldIds;
    private ExportFileType exportFormat;
    private String fileName;
    private String templateName;

    public List<String> getFieldIds() {
        return fieldIds;
    }

    public void setFieldIds(List<String> fieldIds) {
        this.fieldIds = fieldIds;
    }

    public ExportFileType getExportFormat() {
        return exportFormat;
    }

    public void setExportFormat(ExportFileType exportFormat) {
        this.exportFormat = exportFormat;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
}

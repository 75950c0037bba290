/*
 * A field DTO adds to the common field data the names of its database columns, the index of the
 * table of the entity's table set they belong to, and an optional template for calculated or URL
 * fields. Copies all go through the constructor taking a field and a template, so every other
 * value is kept as it was. The nested classes describe the template: a script with its variables,
 * or a format pattern, each with the ids of the fields it reads. getAsXml hands the object to
 * InfoUtils.marshall, which writes it under the field root element.
 */
package com.im.ijcs.api.ddl.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import java.util.List;
import java.util.Map;

/**
 * A field stored on database columns of one table of the entity's table set, or a calculated or
 * dynamic field described by a template.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "field")
public class FieldInfo extends AbstractFieldInfo<FieldInfo> {

    /**
     * Written as a columns element wrapping one column element per name.
     */
    @XmlElementWrapper(name = "columns")
    @XmlElement(name = "column")
    private List<String> dbColumnNames;
    /**
     * Which table of the entity's table set holds the columns; being an int, it stays 0 when the
     * XML has no value for it.
     */
    private int tableIndex;
    /**
     * Made by the factory methods of CalculatedTemplateInfo, holding either a script template or a
     * URL template.
     */
    private CalculatedTemplateInfo calculatedTemplate;

    protected FieldInfo() {
    }

    public FieldInfo(String id, String name, String type, Required required, String description, List<PropInfo> props,
            String owner, int sharing, List<String> dbColumnNames, int tableIndex, CalculatedTemplateInfo calculatedTemplate) {
        super(id, name, type, required, description, props, owner, sharing);
        this.dbColumnNames = dbColumnNames;
        this.tableIndex = tableIndex;
        this.calculatedTemplate = calculatedTemplate;
    }

    public FieldInfo(FieldInfo orig) {
        // Keeps the original template, so the copy matches the original in every value.
        this(orig, orig.calculatedTemplate);
    }

    /**
     * A copy of the field with another template.
     */
    public FieldInfo(FieldInfo orig, CalculatedTemplateInfo calculatedTemplate) {
        // Reads the superclass fields directly; the lists and template are passed as the same
        // objects, so the copy is shallow.
        this(orig.id, orig.name, orig.type, orig.required, orig.description, orig.props, orig.owner, orig.sharing,
                orig.dbColumnNames, orig.tableIndex, calculatedTemplate);
    }

    public List<String> getDBColumnNames() {
        return dbColumnNames;
    }

    public int getTableIndex() {
        return tableIndex;
    }

    public CalculatedTemplateInfo getCalculatedTemplate() {
        return calculatedTemplate;
    }

    public FieldInfo updateCalculatedTemplate(CalculatedTemplateInfo template) {
        // The receiver is left unchanged; the new field shares every other value with it.
        return new FieldInfo(this, template);
    }

    @Override
    public FieldInfo getClone() {
        // A shallow copy: the column list, properties and template are the same objects as in the
        // receiver.
        return new FieldInfo(this);
    }

    @Override
    public String getAsXml() {
        // FieldInfo has a root element, so marshall writes it as field without wrapping it in a
        // JAXBElement.
        return InfoUtils.marshall(this);
    }

    /**
     * The code of a calculated field.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class Script {

        private String code;

        Script() {
        }

        public Script(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * One variable of a calculated field: the field it reads, through which relationship and how.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class CalcFieldArgInfo {

        private String calcType;
        private String calcVariableName;
        private String relationshipId;
        private String testValue;
        private Map<String, String> calcAttributes;

        /**
         * Needed by JAXB to create the variable before filling its fields.
         */
        CalcFieldArgInfo() {
        }

        public CalcFieldArgInfo(String calcType, String calcVariableName, String relationshipId, String testValue,
                Map<String, String> calcAttributes) {
            this.calcType = calcType;
            this.calcVariableName = calcVariableName;
            this.relationshipId = relationshipId;
            this.testValue = testValue;
            this.calcAttributes = calcAttributes;
        }

        public String getCalcType() {
            return calcType;
        }

        public String getCalcVariableName() {
            return calcVariableName;
        }

        public String getRelationshipId() {
            return relationshipId;
        }

        public String getTestValue() {
            return testValue;
        }

        public Map<String, String> getCalcAttributes() {
            return calcAttributes;
        }
    }

    /**
     * The template of a calculated field (script and variables) or of a dynamic URL field (format
     * pattern); the field ids are index-aligned with the variables.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static final class CalculatedTemplateInfo {

        /**
         * The factory methods set exactly one of script and formatPattern; the other stays null.
         */
        private Script script;
        private String formatPattern;
        @XmlElementWrapper(name = "fields")
        @XmlElement(name = "field")
        private List<String> fields;
        /**
         * Index-aligned with fields: the variable at position i goes with the field id at position
         * i.
         */
        @XmlElementWrapper(name = "args")
        @XmlElement(name = "arg")
        private List<CalcFieldArgInfo> calcFieldArgInfos;

        CalculatedTemplateInfo() {
        }

        /**
         * Private, so templates are made only by the two factory methods below or by JAXB.
         */
        private CalculatedTemplateInfo(Script script, String formatPattern, List<String> fields,
                List<CalcFieldArgInfo> calcFieldArgInfos) {
            this.script = script;
            this.formatPattern = formatPattern;
            this.fields = fields;
            this.calcFieldArgInfos = calcFieldArgInfos;
        }

        public static CalculatedTemplateInfo createCalcTemplateInfo(Script script, List<String> fields,
                List<CalcFieldArgInfo> calcFieldArgInfos) {
            // A calculated template: the format pattern is null.
            return new CalculatedTemplateInfo(script, null, fields, calcFieldArgInfos);
        }

        public static CalculatedTemplateInfo createUrlTemplateInfo(String formatPattern, List<String> fields) {
            // A URL template: no script and no variables, so getCalcFieldArgInfos returns null for
            // it.
            return new CalculatedTemplateInfo(null, formatPattern, fields, null);
        }

        public Script getScript() {
            return script;
        }

        public String getFormatPattern() {
            return formatPattern;
        }

        public List<String> getFields() {
            return fields;
        }

        public List<CalcFieldArgInfo> getCalcFieldArgInfos() {
            return calcFieldArgInfos;
        }
    }
}

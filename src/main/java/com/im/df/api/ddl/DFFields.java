package com.im.df.api.ddl;

import com.google.common.base.Predicate;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.capabilities.DFFieldChemicalTermsCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldExtensionCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.util.DIFUtilities;

/**
 * Helpers on fields.
 */
public final class DFFields {

    private DFFields() {
    }

    /**
     * @return true if the field holds dates with the time of day
     */
    public static boolean isDateTime(DFField field) {
        // Fields without the date capability are treated as plain dates, not date-times.
        DFFieldDateCapability date = DIFUtilities.findCapability(field, DFFieldDateCapability.class);
        // A missing capability gives false, not an exception.
        return date != null && date.isDateTime();
    }

    /**
     * @return true if the values of the field are computed from other fields by a script
     */
    public static boolean isCalculated(DFField field) {
        return DIFUtilities.findCapability(field, DFFieldCalculatedCapability.class) != null;
    }

    /**
     * @return true if the values of the field come from an extension (not from the database)
     */
    public static boolean isExtension(DFField field) {
        return DIFUtilities.findCapability(field, DFFieldExtensionCapability.class) != null;
    }

    /**
     * @return true if the field holds chemical structures
     */
    public static boolean isStructure(DFField field) {
        return DIFUtilities.findCapability(field, DFFieldStructureCapability.class) != null;
    }

    /**
     * @return true if the field is the id field of its entity
     */
    public static boolean isID(DFField field) {
        // True only for the very field the entity reports as its id field; the field must have an
        // entity, or this throws NullPointerException.
        return field.equals(field.getEntity().getIdField());
    }

    /**
     * @return true if the values are kept in database columns that users may change: not for
     * computed fields (calculated, extension, chemical terms)
     */
    public static boolean hasEditableValues(DFField field) {
        // All four checks must hold: the field needs the database capability and none of chemical
        // terms, calculated or extension. Any one of the last three makes the values read-only
        // even when the field has the database capability.
        return DIFUtilities.findCapability(field, DBFieldCapability.class) != null
                && DIFUtilities.findCapability(field, DFFieldChemicalTermsCapability.class) == null
                && !isCalculated(field) && !isExtension(field);
    }

    /**
     * Predicates on fields.
     */
    public static final class Predicates {

        private Predicates() {
        }

        /**
         * @return a predicate true for the fields of the entity
         */
        public static Predicate<DFField> belongTo(DFEntity entity) {
            // A null field gives false rather than an exception. The entity must not be null, or
            // the predicate throws on the first non-null field.
            return field -> field != null && entity.equals(field.getEntity());
        }
    }
}

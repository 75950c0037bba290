/*
 * A mime-type capability that keeps its value in the owning field's extended attributes under the
 * internal MIME_TYPE key, falling back to the IMAGE key when none is stored. The canBeNull flag is
 * only reported, not applied to reads or writes.
 */
package com.im.df.impl.db.field;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldMimeTypeCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.WellKnownMimeTypeXAttributes;
import com.im.df.impl.db.WellKnownXAttributesInternal;

final class DFFieldMimeTypeCapabilityImpl implements DFFieldMimeTypeCapability {
    
    private static String DEFAULT_MIME_TYPE = WellKnownMimeTypeXAttributes.IMAGE.getKey();
    private DFField field;
    /**
     * Static, so all instances share it; every constructor assigns the same key.
     */
    private static String attrKey = null;
    private boolean canBeNull;
    
    DFFieldMimeTypeCapabilityImpl(DFField field, boolean canBeNull) {
        this.field = field;
        this.canBeNull = canBeNull;
        this.attrKey = WellKnownXAttributesInternal.MIME_TYPE.getKey();
    }
    
    public void setMimeType(String mimeType, DFEnvironmentRW env){
        // The write goes through the field's putXAttribute with the given environment.
        field.putXAttribute(attrKey, mimeType, env);
    }
    
    public String getMimeType(){
        String value = (String) field.getXAttributes().get(attrKey);
        // An unset attribute returns the IMAGE default, so this getter returns a non-null value
        // even when canBeNull is true.
        return (value == null) ? DEFAULT_MIME_TYPE : value;
    }

    public boolean mimeTypeCanBeNull() {
        return canBeNull;
    }
}

/*
 * Base options for fields that carry a mime type. The type is stored here, reported as an extra
 * attribute, and a change triggers an event and revalidation.
 */
package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.field.newtype.DBNewFieldNTO;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.impl.db.WellKnownXAttributesInternal;

import java.util.Collections;
import java.util.Map;

public abstract class DBNewFieldMimeTypeNTO extends DBNewFieldNTO implements DFNewTypeWellKnownOptions.NewMimeTypeField {

    private String mimeType;

    protected DBNewFieldMimeTypeNTO(DBFieldsContainer fieldsContainer, String defaultName, String ntType) {
        super(fieldsContainer, defaultName, ntType);
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        // A null or unchanged value is ignored, so no event fires. The event fires before
        // updateStatus.
        if (mimeType == null) {
            return;
        }
        if (mimeType.equals(this.mimeType)) {
            return;
        }
        String oldMimeType = this.mimeType;
        this.mimeType = mimeType;
        firePropertyChange("mimeType", oldMimeType, mimeType);
        updateStatus();
    }

    @Override
    public Map<String, String> getXAttributes() {
        // The attribute map always holds exactly one entry. Until setMimeType succeeds its value
        // is null, which Collections.singletonMap accepts.
        return Collections.singletonMap(WellKnownXAttributesInternal.MIME_TYPE.getKey(), getMimeType());
    }
}

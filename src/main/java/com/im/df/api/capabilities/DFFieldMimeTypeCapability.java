package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;

/**
 * A binary field that knows the mime type of its values.
 */
public interface DFFieldMimeTypeCapability extends DFCapability {

    String getMimeType();

    void setMimeType(String mimeType, DFEnvironmentRW env);

    /**
     * True if the field may have no mime type, so getMimeType may then return null.
     */
    boolean mimeTypeCanBeNull();
}

package com.im.df.api.util;

/**
 * Resolves a reference (a file name, a URL...) to the content it refers to.
 */
public interface ReferencedContentProvider {

    /**
     * The class of the returned object is up to each implementation.
     */
    Object getReferencedContent(String reference);
}

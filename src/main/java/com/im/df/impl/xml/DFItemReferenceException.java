package com.im.df.impl.xml;

import java.io.IOException;

/**
 * This exception is thrown if a DF Item cannot be resolved from the Lookup or workspace.
 * Handling code can then decide how to support proper completion.
 */
public class DFItemReferenceException extends IOException {
	private		String		itemId;
	private		Class		itemClass;

	public DFItemReferenceException(String itemId, Class itemClass, String s) {
		super(s);
		this.itemClass = itemClass;
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}

	public Class getItemClass() {
		return itemClass;
	}
}

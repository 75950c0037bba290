/*
 * Stores a Color as a hex string in either an attribute or element text, decoding it with
 * Color.decode and wrapping decode failures as IOExceptions.
 */
package com.im.df.impl.xml;

import com.im.df.api.util.xml.BasicPersister;

import java.awt.Color;
import java.io.IOException;

public class ColorPersister extends BasicPersister<Color> {
	
	@Override
	public boolean isPrimitive(Class clazz) {
		return true;
	}

	@Override
    protected Object readAttribute(Object prototype) throws IOException {
		try {
			return (Object) Color.decode(getAttribute().getValue());
		} catch (RuntimeException ex) {
			throwWrappedIOException(ex);
			return null;
		}
	}

	@Override
    protected Object readElement(Object prototype) throws IOException{
		try {
			return (Object) Color.decode(getStorage().getTextContent());
		} catch (RuntimeException ex) {
			throwWrappedIOException(ex);
			return null;
		}
	}

	private String getValue() {
		// Alpha is dropped and digits are not padded: blue gives "#ff", which Color.decode still
		// reads as 255, i.e. blue.
		return "#" + Integer.toHexString(((Color)getBean()).getRGB() & 0xffffff);
	}

	@Override
	protected void writeAttribute() throws IOException {
		getAttribute().setValue(getValue());
	}

	@Override
	protected void writeElement() throws IOException{
		getStorage().setTextContent(getValue());
	}

}

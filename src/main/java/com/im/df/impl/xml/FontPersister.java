package com.im.df.impl.xml;

import com.im.df.api.util.xml.BasicPersister;

import java.awt.Font;
import java.io.IOException;

import org.w3c.dom.Attr;

/**
 * Writes and instantiates Font in a human-readable format. Sets only
 * name, style and size properties.
 *
 * @see java.awt.Font
 */
public class FontPersister extends BasicPersister<Font> {
    //~ Methods --------------------------------------------------------------------------------------------------------

    public boolean isPrimitive(Class clazz) {
        // A font is always stored as one text value, either an attribute or element text, never as
        // a node with properties.
        return true;
    }

    private String getStringValue () {
        return convertToString (getBean ());
    }

    @Override
    public void writeElement() throws IOException {
        getStorage().setTextContent(getStringValue());
    }

    public Object readAttribute (Object prototype) throws IOException {
        // The value is in the form written by convertToString. Font.decode returns a default font
        // for null instead of failing.
        return Font.decode (getAttribute().getValue());
    }

    @Override
    protected Object readElement(Object prototype) throws IOException {
        return Font.decode (getStorage().getTextContent ());
    }

    protected void writeAttribute() throws IOException {
        Attr attr = getAttribute();
        attr.setValue(getStringValue());
    }

    /**
     * Converts into the string value.
     * @param font the font to convert
     * @return the string value describing the font
     */
    private String convertToString(Font font) {
        // Produces "name style size", e.g. "Dialog bolditalic 12", which Font.decode parses back.
        // Every other font attribute is dropped.
        String style;

        if (font.isBold()) {
            style = font.isItalic() ? "bolditalic" : "bold";
        } else {
            style = font.isItalic() ? "italic" : "plain";
        }

        return font.getName() + " " + style + " " + font.getSize();
    }
}

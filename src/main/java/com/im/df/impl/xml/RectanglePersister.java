/*
 * Writes a Rectangle's x, y, width and height as integer attributes and reads them back, using 0
 * for any that is missing.
 */
package com.im.df.impl.xml;

import com.im.df.api.util.xml.BasicPersister;

import java.awt.Rectangle;
import java.io.IOException;

public class RectanglePersister extends BasicPersister<Rectangle> {
    @Override
    protected void writeElement () throws IOException {
        writeAttr ("x", getBean ().x);
        writeAttr ("y", getBean ().y);
        writeAttr ("width", getBean().width);
        writeAttr ("height", getBean().height);
    }

    @Override
    protected Object readElement(final Object prototype) throws IOException {
        final int x = readAttr ("x", 0);
        final int y = readAttr ("y", 0);
        final int w = readAttr ("width", 0);
        final int h = readAttr ("height", 0);
        final Rectangle r;
        // A supplied prototype is reused and its four fields overwritten; anything other than a
        // Rectangle is rejected with IllegalArgumentException.
        if (prototype != null) {
            if (!(prototype instanceof Rectangle)) {
                throw new IllegalArgumentException ();
            }
            r = (Rectangle) prototype;
        } else {
            r = new Rectangle();
        }
        r.x = x;
        r.y = y;
        r.width = w;
        r.height = h;
        return r;
    }
}

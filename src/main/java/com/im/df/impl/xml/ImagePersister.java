/*
 * Stores an image as PNG bytes written into the element text as two hex digits per byte, and
 * decodes that text back with ImageIO. An image that is not already a RenderedImage is first drawn
 * onto an ARGB BufferedImage.
 */
package com.im.df.impl.xml;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.io.CountingOutputStream;
import com.im.df.api.util.xml.BasicPersister;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImagePersister extends BasicPersister<Image> {
    private static final String IMAGE_TYPE = "png";

    @Override
    protected boolean canInstantiate (Class valueClazz) {
        // Returning false fits readElement, which creates the image from the stored bytes rather
        // than filling a prototype.
        return false;
    }
  
    @Override
    protected Object readElement(Object prototype)
                              throws IOException {
        try {
            String textData = getStorage ().getTextContent();
            // Each pair of characters is one byte; example "0a80" gives 10 and -128, since "0x80"
            // decodes to 128 and byteValue wraps it to -128.
            byte[] bytes = new byte[textData.length()/2];
            for (int i = 0; i < textData.length(); i+=2) {
                bytes[i/2] = Integer.decode("0x"+textData.charAt(i)+textData.charAt(i+1)).byteValue();
            }
            // ImageIO.read returns null when no registered reader recognises the bytes.
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
            return img;
        } catch (RuntimeException ex) {
            throwWrappedIOException (ex);
        }
        return null;
    }

  

    private static RenderedImage toRenderedImage(Image img) {
        if (img instanceof RenderedImage) {
            return (RenderedImage) img;
        }

        BufferedImage bImg = new BufferedImage(
        		        img.getWidth(null),
        		        img.getHeight(null),
        		        BufferedImage.TYPE_INT_ARGB);
        bImg.getGraphics().drawImage(img, 0, 0, null);

        return bImg;
    }

    @Override
    protected void writeElement() throws IOException {
        // The first write goes to a counting null stream only to measure the PNG size, so the
        // buffer below can be allocated at exactly that size.
        CountingOutputStream out = new CountingOutputStream(ByteStreams.nullOutputStream());
        ImageIO.write(toRenderedImage(getBean ()), IMAGE_TYPE, out);
        out.flush();
        ByteArrayOutputStream baos = new ByteArrayOutputStream((int) out.getCount());
        ImageIO.write(toRenderedImage(getBean()), IMAGE_TYPE, baos);
        baos.flush();
        StringBuilder sb = new StringBuilder();
        for (byte b : baos.toByteArray()) {
            // toHexString sign-extends a negative byte, so -128 gives "ffffff80" and only the last
            // two characters "80" are kept; a small value such as 10 gives "a" and is padded to
            // "0a".
            String strVal = Integer.toHexString(b);
            if (strVal.length() > 2) {
                strVal = strVal.substring(strVal.length()-2);
            }
            sb.append(Strings.padStart(strVal, 2, '0'));
        }
        getStorage ().setTextContent(sb.toString());
    }
}

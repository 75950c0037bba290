/*
 * Converts enum constants to and from their names, either as a bare attribute value or as a
 * "value" element whose text is the name. The element form also records the concrete enum class in
 * a "typename" attribute when it differs from the declared bean class, so a value declared only as
 * java.lang.Enum can still be resolved when read back.
 */
package com.im.df.impl.xml;

import com.im.df.api.util.xml.BasicPersister;

import java.io.IOException;

/**
 * Reads and writes Enums.
 *
 * @see java.lang.Enum
 */
public class EnumPersister extends BasicPersister {

    private static final String VALUE = "value";
    private static final String TYPENAME = "typename";

    /**
     * A missing attribute value fails with IOException; a name that matches no constant makes
     * Enum.valueOf throw IllegalArgumentException.
     */
    protected Object readAttribute(Object prototype) throws IOException {
        String val = getAttribute().getValue();
        if (val == null) {
            throw new IOException("Missing value");
        }

        return Enum.valueOf(getBeanClass(), val);
    }

    @Override
    protected Object readElement(Object prototype) throws IOException {
        enterElement(VALUE, null);

        try {
            String tn = readAttr(TYPENAME, null);
            // The declared bean class is used unless a typename attribute names the concrete enum
            // class.
            Class clazz = getBeanClass();

            if (tn != null) {
                clazz = getClass(tn);
            }

            return Enum.valueOf(clazz, getStorage().getTextContent());
        } finally {
            // Runs even when the lookup fails, so every enterElement above is matched by a
            // leaveElement.
            leaveElement();
        }
    }

    /**
     * Only a bean declared as Enum itself is stored as an element, because only the element form
     * can carry the typename.
     */
    public boolean isPrimitive(Class clazz) {
        // If referenced as java.lang.Enum, store this as a non-primitive (in a node).
        // This is because we will store the enum class when persisting data.
        if (getBeanClass() == Enum.class) {
            return false;
        } else {
            return true;
        }
    }

    protected void writeAttribute() throws IOException {
        getAttribute().setValue(getBean().toString());
    }

    @Override
    protected void writeElement() throws IOException {
        pushElement(VALUE);

        // Example: for a bean declared as Enum that holds a constant of enum E, the runtime class
        // E differs from Enum, so typename is written and readElement loads E from it.
        if (getBeanClass() != getBean().getClass()) {
            writeAttr(TYPENAME, getBean().getClass().getName());
        }

        getStorage().setTextContent(getBean().toString());
    }
}

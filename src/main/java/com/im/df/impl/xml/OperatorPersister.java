/*
 * Maps operators to and from their lowercase persist names, stored either as an attribute value or
 * as an "opcode" attribute on an element. Reading looks the name up in a static map filled from
 * Operators.getAll() on first use, so the match ignores case.
 */
package com.im.df.impl.xml;

import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.xml.BasicPersister;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Persists operators using the operator's persist name.
 *
 * @see com.im.df.api.dml.DFOperator
 */
public class OperatorPersister extends BasicPersister<DFOperator> {
    //~ Static fields/initializers -------------------------------------------------------------------------------------

    private static final String OPCODE = "opcode";
    /** Cache with available operations. */
    private static final Map<String, DFOperator> OPERATION_MAP = new HashMap<String, DFOperator>();

    //~ Methods --------------------------------------------------------------------------------------------------------

    private void initialize() {
        // The map is filled only while it is empty, keyed by lowercased persist name; if two
        // operators share a name apart from case, the later one from getAll wins.
        if (OPERATION_MAP.isEmpty()) {
            for (DFOperator oper : Operators.getAll()) {
                OPERATION_MAP.put(oper.getPersistName().toLowerCase(), oper);
            }
        }
    }

    @Override
    protected boolean canInstantiate(Class valueClazz) {
        // Returning false fits this class, which hands back existing operators from the shared map
        // rather than creating new ones.
        return false;
    }

    public boolean isPrimitive(Class clazz) {
        // Every class is reported as primitive, which allows the attribute form.
        return true;
    }


    protected Object readAttribute(Object prototype)
                            throws IOException
    {
        initialize();

        // The stored text is lowercased before lookup, so a value differing only in case still
        // matches the name written by writeAttribute.
        DFOperator oper = OPERATION_MAP.get(getAttribute().getValue().toLowerCase());

        if (oper == null) {
            throw new IOException("Unknown operator: " + getAttribute().getValue());
        }

        return oper;
    }

    protected void writeAttribute()        throws IOException
    {
        getAttribute().setValue(getBean ().getPersistName ().toLowerCase());
    }

    @Override
    protected Object readElement(Object prototype) throws IOException {
        initialize();

        // An unknown name fails with IOException quoting the stored value.
        DFOperator oper = OPERATION_MAP.get(readAttr(OPCODE, "").toLowerCase());

        if (oper == null) {
            throw new IOException("Unknown operator: " + readAttr(OPCODE, null));
        }

        return oper;
    }

    @Override
    protected void writeElement() throws IOException {
        writeAttr(OPCODE, getBean ().getPersistName().toLowerCase());
    }
}

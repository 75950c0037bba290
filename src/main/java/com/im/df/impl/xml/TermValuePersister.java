/*
 * Stores an expression term's value by passing the holder's wrapped value through the base class's
 * polymorphic read and write helpers.
 */
package com.im.df.impl.xml;

import com.im.df.api.util.xml.BasicPersister;

import java.io.IOException;

public class TermValuePersister extends BasicPersister<ExpressionPersister.ValueHolder> {

    @Override
    protected Object readElement( Object prototype ) throws IOException {
        // Returns whatever the polymorphic reader produces, not a ValueHolder.
        return readObjectPolymorphic(null, null);
    }

    @Override
    protected void writeElement() throws IOException {
        writeObjectPolymorphic(null, ((ExpressionPersister.ValueHolder)getBean()).getValue());
    }
}

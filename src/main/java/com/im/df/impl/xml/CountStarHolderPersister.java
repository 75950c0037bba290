/*
 * Writes a count-star holder as its path from the root, stored polymorphically; reading returns
 * the polymorphically read object as is, without building a holder.
 */
package com.im.df.impl.xml;

import com.im.df.api.util.xml.BasicPersister;

import java.io.IOException;

/**
 * Persists a count-star holder as its path from the root.
 */
public class CountStarHolderPersister extends BasicPersister<ExpressionPersister.CountStarHolder> {
	@Override
	protected Object readElement(Object prototype) throws IOException{
		return readObjectPolymorphic(null, null);
	}

	@Override
	protected void writeElement() throws IOException{
		writeObjectPolymorphic(null, ((ExpressionPersister.CountStarHolder)getBean()).getPathFromRoot());
	}
}

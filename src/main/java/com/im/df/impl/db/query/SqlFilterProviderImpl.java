/*
 * Supplies the SQL filter for an item by delegating to SQLFilterProperty.getFilterForItem.
 */
package com.im.df.impl.db.query;

import com.chemaxon.dif.db.support.SQLFilterProperty;
import com.chemaxon.dif.query.hack.spi.SqlFilterProvider;
import com.im.df.api.ddl.DFItem;

public final class SqlFilterProviderImpl implements SqlFilterProvider {

	@Override
	public String getSqlFilter(DFItem item) {
		return SQLFilterProperty.getFilterForItem(item);
	}
}

package com.im.df.api.friend.data.filter;

import com.im.df.api.dml.DFResultSet;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps a {@link ResultsFilter} for every registered result set while the result set is in use.
 */
public final class ResultsFilterRegistry {

    private static final ResultsFilterRegistry INSTANCE = new ResultsFilterRegistry();

    /**
     * Weak keys let a result set be collected, and its filter with it, once nothing else refers to
     * it. WeakHashMap is not thread-safe, so every method here is synchronized.
     */
    private final Map<DFResultSet, ResultsFilter> filters = new WeakHashMap<DFResultSet, ResultsFilter>();

    private ResultsFilterRegistry() {
    }

    public static ResultsFilterRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Gives the result set an empty filter unless it has one.
     */
    public synchronized void registerResultSet(DFResultSet resultSet) {
        // An existing filter is kept, so registering twice does not clear it.
        if (!filters.containsKey(resultSet)) {
            filters.put(resultSet, new ResultsFilter());
        }
    }

    /**
     * @return the filter of the result set, null when it is not registered
     */
    public synchronized ResultsFilter getFilter(DFResultSet resultSet) {
        return filters.get(resultSet);
    }
}

/*
 * Runs a query on an extension field with a custom matcher by evaluating the field's value row by
 * row instead of in SQL. Provider accepts only contexts whose definition is an
 * ExtensionFieldQueryDefinition and creates a new executor for each one. run takes candidate ids
 * from a resolved filter query, or otherwise from all entity rows, and splits them into batches.
 * For each batch it fetches the field's computed values through the entity data provider and
 * passes each id with its value to the matcher. Matches are collected in order and forwarded to an
 * early-results consumer. Each instance may run only once.
 */
package com.im.df.impl.db.field.extension;

import com.chemaxon.dif.query.spi.ExtensionFieldMatcher;
import com.chemaxon.dif.query.spi.executor.ExecutorContext;
import com.chemaxon.dif.query.spi.executor.FilterQueryResolvers;
import com.chemaxon.dif.query.spi.executor.QueryExecutor;
import com.chemaxon.dif.query.spi.executor.QueryExecutorProvider;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.EarlyResultsConsumer;
import com.im.df.api.support.SortDirective;

import java.util.List;
import java.util.Map;

public class ExtensionFieldQueryExecutor implements QueryExecutor<Comparable<?>> {

    /**
     * Upper bound on ids fetched and matched per data request; for example, 45,000 ids become
     * batches of 20,000, 20,000 and 5,000.
     */
    private static final int MAX_BATCH_SIZE = 20000;

    private ExecutorContext context;
    private volatile boolean executed = false;

    @Override
    public void initContext(ExecutorContext context) {
        this.context = context;
    }

    @Override
    public ExecutorContext getContext() {
        return context;
    }

    @Override
    public List<? extends Comparable<?>> run() {
        // A second call to run throws IllegalStateException.
        Preconditions.checkState(!executed, "The executor is intended to be used only once");
        executed = true;

        ExtensionFieldQueryDefinition def = (ExtensionFieldQueryDefinition) (Object) context.getQueryDefinition();
        DFFeedback feedback = context.getFeedback();
        ExtensionField field = def.getField();

        DFEntityDataProvider edp = DFEntityDataProviders.find(field.getEntity());
        
        // Filter query IDs: Database, virtual or extension?
        Optional<ImmutableList<Comparable<?>>> filterQueryIDs = FilterQueryResolvers.resolveFilterQuery(context);
        
        final List<? extends Comparable<?>> queryIds;
        // With no filter query the candidate set is every row of the entity, in the data
        // provider's unsorted order.
        if (filterQueryIDs.isPresent()) { 
            queryIds = filterQueryIDs.get();
        } else {
            // Search across all
            queryIds = edp.queryForIds(DFTermExpression.ALL_DATA, SortDirective.EMPTY,
                    new BasicDFEnvironmentRO(feedback));
        }
        ImmutableList.Builder<Comparable<?>> builder = ImmutableList.builder();
        Optional<EarlyResultsConsumer> consumer = Optional.fromNullable(context.getEarlyResultsConsumer());
        // A missing consumer is replaced by a no-op, so processBatch can call addNewResult
        // unconditionally.
        EarlyResultsConsumer earlyConsumer = consumer.or(NullERC.INSTANCE);
        // The cast lets the wildcard-typed list be partitioned; the batches are consecutive
        // sublist views of queryIds.
        List<List<Comparable<?>>> batches = Lists.partition((List<Comparable<?>>) queryIds, MAX_BATCH_SIZE);

        ExtensionFieldMatcher matcher = def.getMatcher();
        // start is called before the first batch, and end after the loop, including when the loop
        // stops on cancellation.
        matcher.start();
        for (List<Comparable<?>> ids : batches) {
            // Cancellation is checked once per batch, so ids matched in earlier batches remain and
            // the run returns a partial list.
            if (feedback.isCancelled()) {
                break;
            }

            Map<Comparable<?>, Object> values = getValues(edp, field, ids, feedback);

            processBatch(matcher, ids, values, builder, earlyConsumer);
        }
        matcher.end();

        return builder.build();
    }

    private static Map<Comparable<?>, Object> getValues(DFEntityDataProvider edp, ExtensionField field, List<? extends Comparable<?>> ids, DFFeedback feedback) {
        // Requests only this field's data. transformValues gives a view that extracts the field's
        // value from each row map on every lookup.
        Map<Comparable<?>, Map<String, Object>> data = edp.getData(ids, ImmutableSet.of(field), new BasicDFEnvironmentRO(feedback));
        return Maps.transformValues(data, new ExtractCalculatedFieldValue(field.getId()));
    }

    private static void processBatch(ExtensionFieldMatcher matcher,
                                     List<Comparable<?>> ids,
                                     Map<Comparable<?>, Object> values,
                                     ImmutableList.Builder<Comparable<?>> builder,
                                     EarlyResultsConsumer earlyConsumer) {
        for (Comparable<?> id : ids) {
            // An id missing from the fetched map reaches the matcher with a null value. Each match
            // goes to both the final list and the early consumer.
            if (matcher.match(id, values.get(id))) {
                builder.add(id);
                earlyConsumer.addNewResult(id);
            }
        }
    }

    /**
     * Selects the extension field's value from a row map by the field's id.
     */
    private static class ExtractCalculatedFieldValue implements Function<Map<String, Object>, Object> {
        private final String fieldId;

        ExtractCalculatedFieldValue(String fieldId) {
            this.fieldId = fieldId;
        }

        @Override
        public Object apply(Map<String, Object> input) {
            return input.get(fieldId);
        }
    }

    /**
     * Minimal read-only environment that carries only the query's feedback into the data provider
     * calls.
     */
    private static class BasicDFEnvironmentRO implements DFEnvironmentRO {
        private final DFFeedback feedback;

        BasicDFEnvironmentRO(DFFeedback feedback) {
            this.feedback = feedback;
        }

        @Override
        public DFFeedback getFeedback() {
            return feedback;
        }
    }

    /**
     * No-op consumer used when the context supplies none.
     */
    private static final class NullERC implements EarlyResultsConsumer {
        static final NullERC INSTANCE = new NullERC();
        
        @Override
        public void addNewResult(Comparable<?> id) { }
    }

    public static final class Provider implements QueryExecutorProvider {

        @Override
        public QueryExecutor getExecutor(ExecutorContext context) {
            // Returning null declines this context, leaving other definition types to other
            // executor providers.
            if (!((Object) context.getQueryDefinition() instanceof ExtensionFieldQueryDefinition)) {
                return null;
            }
            ExtensionFieldQueryExecutor executor = new ExtensionFieldQueryExecutor();
            executor.initContext(context);
            return executor;
        }
    }
}

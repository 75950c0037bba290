/*
 * Runs a query on a calculated field outside SQL by loading the field's values for candidate ids
 * and testing each value with a matcher. findIds fetches every id of the entity and hands them to
 * filterIds. filterIds splits them into batches, loads each batch's values through the entity data
 * provider, and keeps the ids whose value the matcher accepts. Matches go into the returned list
 * and, as they are found, to an early-results consumer when one is given.
 */
package com.im.df.impl.db.query.calculated;

import com.chemaxon.dif.query.api.CalculatedFieldQueryDefinition;
import com.chemaxon.dif.query.spi.LocalFieldMatcher;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.EarlyResultsConsumer;
import com.im.df.api.support.SortDirective;

import java.util.List;
import java.util.Map;

public final class CalculatedFieldQueryDefinitionImpl extends CalculatedFieldQueryDefinition {

	/**
	 * Upper bound on ids per data request; for example 45,000 ids are loaded as batches of 20,000,
	 * 20,000 and 5,000.
	 */
	private final static int MAX_BATCH_SIZE = 20_000;

	private final DFEntityDataProvider edp;
	private final DFField calculatedField;
	private final LocalFieldMatcher matcher;

	public CalculatedFieldQueryDefinitionImpl(DFField calculatedField, LocalFieldMatcher matcher) {
		this.edp = DFEntityDataProviders.find(calculatedField.getEntity());
		this.calculatedField = calculatedField;
		this.matcher = matcher;
	}

	private Map<Comparable<?>, Object> getValues(List<? extends Comparable<?>> ids, DFFeedback feedback) {
		Map<Comparable<?>, Map<String, Object>> data = edp.getData(
				ids, ImmutableSet.of(calculatedField), new BasicDFEnvironmentRO(feedback)
		);
		// Maps each id to just the calculated field's value, looked up by the field id in that
		// id's row; Guava returns a view, so the lookup runs on each get.
		return Maps.transformValues(data, new ExtractCalculatedFieldValue());
	}

	private class ExtractCalculatedFieldValue implements Function<Map<String, Object>, Object> {

		@Override
		public Object apply(Map<String, Object> input) {
			return input.get(calculatedField.getId());
		}
	}

	private List<? extends Comparable<?>> getAllIds(DFFeedback feedback) {
		return edp.queryForIds(DFTermExpression.ALL_DATA, SortDirective.EMPTY, new BasicDFEnvironmentRO(feedback));
	}

	@Override
	public List<? extends Comparable<?>> filterIds(List<? extends Comparable<?>> preFilteredIds, DFFeedback feedback, Optional<EarlyResultsConsumer> erc) {
		// The cast lets Lists.partition split the list into consecutive batches, which are views
		// of it rather than copies.
		List<Comparable<?>> preFilteredComparables = (List<Comparable<?>>) preFilteredIds;
		List<List<Comparable<?>>> batches = Lists.partition(preFilteredComparables, MAX_BATCH_SIZE);
		ImmutableList.Builder<Comparable<?>> builder = ImmutableList.builder();
		EarlyResultsConsumer earliesConsumer = erc.or(NullERC.INSTANCE);
		for (List<Comparable<?>> batch : batches) {
			// Cancellation is checked only between batches, so on cancel the ids matched in
			// earlier batches are still returned.
			if (feedback.isCancelled()) {
				break;
			}
			processBatch(batch, getValues(batch, feedback), builder, earliesConsumer);
		}
		return builder.build();
	}

	private void processBatch(
			List<Comparable<?>> batch, Map<Comparable<?>, Object> values,
			ImmutableList.Builder<Comparable<?>> builder,
			EarlyResultsConsumer erc) {
		for (Comparable<?> comparable : batch) {
			// An id that is missing from the loaded data gives the matcher null.
			if (matcher.match(values.get(comparable))) {
				builder.add(comparable);
				erc.addNewResult(comparable);
			}
		}
	}

	@Override
	public List<? extends Comparable<?>> findIds(DFFeedback feedback, Optional<EarlyResultsConsumer> erc) {
		return filterIds(getAllIds(feedback), feedback, erc);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(
				"CalculatedFieldQuery[%s.%s %s, filterQuery=%s]",
				calculatedField.getEntity().getName(), calculatedField.getName(),
				matcher.toString(),
				getFilterQuery()
		));
		sb.append("\n");
		sb.append(super.toString());
		return sb.toString();
	}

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
	 * Used when no consumer is given, so processBatch can always call addNewResult.
	 */
	private static final class NullERC implements EarlyResultsConsumer {

		static final NullERC INSTANCE = new NullERC();

		private NullERC() {
			// singleton
		}

		@Override
		public void addNewResult(Comparable<?> id) {
			// noop
		}
	}
}

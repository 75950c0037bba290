/*
 * Exercises queries and result sets over the compounds of a DataSchema through its data provider.
 * Before each test fill inserts four compounds and four samples, each batch under a lock that is
 * released right away; after the test close closes the schema. Conditions are built with the
 * helpers expr, and and countOfSamples and run through find, which returns compound ids sorted
 * ascending by id, so every expected list there is in id order. The tests cover sorting, selection
 * and list application on the default result set, operators turned into SQL, and calculated fields
 * evaluated in memory, expression simplification and distinct values.
 */
package com.im.df.impl.db;

import static org.junit.jupiter.api.Assertions.*;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.dml.calculated.CalculatedValueProcessor;
import com.im.df.api.dml.calculated.CalculatedValueProcessors;
import com.im.df.api.dml.calculated.DFWrappedValue;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.impl.db.query.SimplifyExpressionTransformer;
import com.im.df.impl.db.resultset.ResultSetRegistry;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.Lookup;

/**
 * Queries and result sets over compounds (1 aspirin 180.2, 2 caffeine 194.2, 3 ibuprofen 206.3,
 * 4 no name, no weight) with samples 1-3 of compound 1 and 4 of compound 2.
 */
class QueryAndResultSetTest {

    @TempDir
    Path dir;

    private DataSchema s;
    private DFField name;
    private DFField weight;

    @BeforeEach
    void fill() {
        // A new schema in the temporary directory per test.
        s = DataSchema.open(dir, null);
        name = s.field(s.compounds, "F-NAME");
        weight = s.field(s.compounds, "F-WEIGHT");
        DBEntityDataProviderImpl compounds = (DBEntityDataProviderImpl) s.data.getEntityDataProvider(s.compounds);
        // Held only for the insert and released right after, so the tests can obtain their own
        // locks.
        DFEnvironmentRW env = DataSchema.locked(compounds.getLockable());
        // The empty map gives compound 4 no name and no weight; ids follow insertion order, 1 to
        // 4.
        compounds.insert(List.of(Map.of("F-NAME", "aspirin", "F-WEIGHT", 180.2), Map.of("F-NAME", "caffeine", "F-WEIGHT", 194.2),
                Map.of("F-NAME", "ibuprofen", "F-WEIGHT", 206.3), Map.of()), null, env);
        env.getLock().release();
        DBEntityDataProviderImpl samples = (DBEntityDataProviderImpl) s.data.getEntityDataProvider(s.samples);
        env = DataSchema.locked(samples.getLockable());
        // Samples 1 to 3 belong to compound 1 and sample 4 to compound 2, so compounds 3 and 4
        // have no samples.
        samples.insert(List.of(Map.of("F-COMPOUND_ID", 1), Map.of("F-COMPOUND_ID", 1), Map.of("F-COMPOUND_ID", 1),
                Map.of("F-COMPOUND_ID", 2)), null, env);
        env.getLock().release();
    }

    @AfterEach
    void close() {
        s.close();
    }

    private DFTermExpression expr(DFOperator op, DFField field, Object... values) {
        return DFTermsFactory.createFieldOperatorValueExpr(op, field, null, values);
    }

    private DFTermExpression and(DFOperator op, DFTermExpression... operands) {
        return DFTermsFactory.createExprAndOr(op, List.of(operands), null);
    }

    private DFTermExpression countOfSamples(DFOperator op, int value) {
        // Follows the reverse of sampleOf, from a compound to its samples, and compares the number
        // of those samples with value.
        return DFTermsFactory.createCountStarExpr(new DFRelationship.Direction[]{s.sampleOf.getReverse()}, op, null, value);
    }

    private List<?> find(DFTermExpression expr) {
        // Sorted ascending by the id field, so expected ids are listed in id order.
        return s.data.queryForIds(s.tree, expr, SortDirective.create(s.compounds.getIdField(), true), null,
                DFEnvironmentRO.DEV_NULL);
    }

    @Test
    void resultSetSortsSelectsAndAppliesAList() {
        DFResultSet rs = ResultSetRegistry.getInstance().getActiveResultSet(s.tree, DFEnvironmentRO.DEV_NULL);
        // The active result set of the tree is the same object as its default one.
        assertSame(rs, s.data.getDefaultResultSet(s.tree, true, DFEnvironmentRO.DEV_NULL));
        DFResultSet.VertexState root = rs.getRootVertexState();
        assertEquals(List.of(1, 2, 3, 4), root.getIds());

        DFEnvironmentRW env = DataSchema.locked(rs.getLockable());
        root.setSort(SortDirective.create(weight, false), env);
        // Sorting by weight descending puts compound 4 first because Derby sorts its null weight
        // above every value.
        assertEquals(List.of(4, 3, 2, 1), root.getIds(), "no weight is the largest on Derby");
        DFResultSet.VertexState samples = rs.getVertexState(s.tree.getRootVertex().getEdges().get(0).getDestination());
        // Makes the samples vertex load ids for the selected parent.
        rs.setLoadIds(samples);
        // Index 3 of the sorted ids [4, 3, 2, 1] is compound 1, so the samples shown are 1, 2 and
        // 3.
        root.setSelection(SelectionDescription.create(3), env);
        assertEquals(List.of(1, 2, 3), samples.getIds());
        assertEquals(List.of(4), samples.getIdsForParentId(2, env));
        // Removing compound 4 leaves [3, 2, 1], so the selection of compound 1 moves to index 2.
        root.removeIds(List.of(4), env);
        assertEquals(SelectionDescription.create(2), root.getSelection(), "compound 1 stays selected");

        // The applied list keeps the descending weight sort: 4, with the null weight, before 2.
        rs.applyList(List.of(4, 2), env);
        assertEquals(List.of(4, 2), root.getIds(), "sorted by weight, descending");
        env.getLock().release();
    }

    @Test
    void queriesBecomeSqlWithParameters() {
        assertEquals(List.of(2), find(expr(Operators.EQUALS, name, "caffeine")));
        assertEquals(List.of(1, 2), find(expr(Operators.LESS_THAN, weight, 200)));
        // The string "200" is compared as a weight, so only ibuprofen at 206.3 matches.
        assertEquals(List.of(3), find(expr(Operators.GREATER_THAN, weight, "200")));
        assertEquals(List.of(1, 2), find(expr(Operators.CONTAINS, name, "in")));
        // A percent sign matches no name, so it is not taken as a wildcard.
        assertEquals(List.of(), find(expr(Operators.CONTAINS, name, "%")));
        // Unknown id 9 is ignored and the result comes back in id order.
        assertEquals(List.of(1, 4), find(expr(Operators.IN_LIST, s.compounds.getIdField(), 4, 1, 9)));
        assertEquals(List.of(4), find(expr(Operators.IS_NULL, name)));
        // Aspirin is 1; the AND branch gives ibuprofen, 3, the only named compound heavier than
        // 200.
        assertEquals(List.of(1, 3), find(and(Operators.OR, expr(Operators.EQUALS, name, "aspirin"),
                and(Operators.AND, expr(Operators.NOT_NULL, name), expr(Operators.GREATER_THAN, weight, 200)))));
        assertEquals(List.of(2, 3), find(DFTermsFactory.createExprNot(
                and(Operators.OR, expr(Operators.EQUALS, name, "aspirin"), expr(Operators.IS_NULL, name)), null)));
        // Only compound 1 has more than one sample; compounds 3 and 4 have none.
        assertEquals(List.of(1), find(countOfSamples(Operators.GREATER_THAN, 1)));
        assertEquals(List.of(3, 4), find(countOfSamples(Operators.EQUALS, 0)));

        DBEntityDataProviderImpl projects = (DBEntityDataProviderImpl) s.data.getEntityDataProvider(s.projects);
        DFEnvironmentRW env = DataSchema.locked(projects.getLockable());
        projects.insert(List.of(Map.of("F-TITLE", "hidden"), Map.of("F-TITLE", "shown")), null, env);
        env.getLock().release();
        // Both projects were inserted but only id 2 comes back, as the message says, because of
        // the entity's SQL filter.
        assertEquals(List.of(2), projects.queryForIds(DFTermExpression.ALL_DATA, null, DFEnvironmentRO.DEV_NULL),
                "the entity's SQL filter");
    }

    @Test
    void calculatedFieldsFilterInMemoryAndUnwrapInTheBackgroundRedundantExpressionsAreSimplified() {
        DFField doubled = s.field(s.compounds, "F-DOUBLE");
        Object[] unwrapped = new Object[1];
        // The processor gets compound 1's wrapped F-DOUBLE value, and waitFinished blocks until
        // the background work has called setValue or setException, so unwrapped[0] is filled
        // before the assertion; 360.4 is twice 180.2.
        Lookup.getDefault().lookup(CalculatedValueProcessors.class).putValue(new CalculatedValueProcessor() {
            @Override
            public boolean isNeeded() {
                return true;
            }

            @Override
            public void setValue(Object value) {
                unwrapped[0] = value;
            }

            @Override
            public void setException(Exception ex) {
                unwrapped[0] = ex;
            }
        }, (DFWrappedValue) s.data.getEntityDataProvider(s.compounds).getWrappedData(List.of(1), DFEnvironmentRO.DEV_NULL)
                .get(1).get("F-DOUBLE")).waitFinished();
        assertEquals(360.4, unwrapped[0]);
        // the in-memory condition is taken out of the one-operand OR by the simplification
        assertEquals(List.of(2, 3), find(and(Operators.OR, and(Operators.AND, expr(Operators.NOT_NULL, name),
                expr(Operators.GREATER_THAN, doubled, 380)))));

        // The IN_LIST condition on name already implies that the name is not null, so the
        // simplifier drops the NOT_NULL term.
        DFTermExpression redundant = and(Operators.AND, expr(Operators.IN_LIST, name, "aspirin", "caffeine"),
                expr(Operators.NOT_NULL, name), countOfSamples(Operators.GREATER_THAN, 1));
        DFTermExpression simple = new SimplifyExpressionTransformer().transform(redundant);
        assertEquals(and(Operators.AND, expr(Operators.IN_LIST, name, "aspirin", "caffeine"),
                countOfSamples(Operators.GREATER_THAN, 1)), simple);
        // The unsimplified expression gives the same answer: aspirin is the only listed compound
        // with more than one sample.
        assertEquals(List.of(1), find(redundant));

        assertEquals(Arrays.asList(360.4, 388.4, 412.6, null), ((DBEntityDataProviderImpl) s.data.getEntityDataProvider(
                s.compounds)).retrieveDistinctValuesForField(doubled, DFEnvironmentRO.DEV_NULL), "compound 4 has none");
        // Compound 4's null name is not among the distinct values returned here.
        assertEquals(List.of("aspirin", "caffeine", "ibuprofen"),
                s.data.queryForAllDistinctValues(name, SortDirective.create(name, true), DFEnvironmentRO.DEV_NULL));
    }
}

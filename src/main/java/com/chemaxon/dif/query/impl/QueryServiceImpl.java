package com.chemaxon.dif.query.impl;

import com.chemaxon.dif.query.api.CalculatedFieldQueryDefinition;
import com.chemaxon.dif.query.api.NonSqlQueryDefinition;
import com.chemaxon.dif.query.api.QueryDefinition;
import com.chemaxon.dif.query.api.QueryService;
import com.chemaxon.dif.query.api.SQLParamQueryDefinition;
import com.chemaxon.dif.query.hack.spi.SqlFilterProvider;
import com.chemaxon.dif.query.spi.ExpressionTransformer;
import com.chemaxon.dif.query.spi.SQLTranslator;
import com.chemaxon.dif.query.spi.executor.ExecutorContext;
import com.chemaxon.dif.query.spi.executor.QueryExecutor;
import com.chemaxon.dif.query.spi.executor.QueryExecutorProvider;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.SQLElementFactory;
import com.im.commons.db.dml.SQLJoin;
import com.im.commons.db.dml.SQLSelectStatement;
import com.im.commons.db.dml.SQLWhereClauseCompositeElement;
import com.im.commons.db.dml.SQLWhereClauseElement;
import com.im.commons.db.dml.SQLWhereClauseTermElement;
import com.im.commons.db.dml.SortColumn;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermCount;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.EarlyResultsConsumer;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.SortDirective;
import com.im.df.impl.db.dao.DifDaoUtils;
import com.im.ijcs.api.ddl.JChemCols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.sql.DataSource;
import org.openide.util.Lookup;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Finds the values of the result field (the ids of an entity) in the table of that field. The
 * expression, rewritten first by the {@link ExpressionTransformer}s of the default Lookup, becomes
 * the WHERE clause (ALL_DATA, EQUALS, LESS_THAN, GREATER_THAN, CONTAINS, IN_LIST, NOT_NULL,
 * IS_NULL, AND, OR, NOT on fields of the same table, and the count of the rows related through one
 * relationship that is not many-to-many; the values are parameters; a structure search operator
 * becomes the ids the toolkit's search finds; a condition on a field of the cartridge's index table
 * becomes the keys it finds there), ANDed with the filters of the {@link SqlFilterProvider}s for the
 * entity; the sort becomes the ORDER BY, joined to the index table for its fields (calculated and
 * extension fields left out: the caller sorts by them); null values are left out. A condition that an
 * {@link SQLTranslator} of the default Lookup accepts as NON_SQL is evaluated afterwards in memory
 * over the ids the SQL found, so it may only be a conjunct of the top-level AND.
 */
public class QueryServiceImpl implements QueryService {

    private final DataSource dataSource;

    public QueryServiceImpl(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public List<?> find(QueryDefinition definition, int fetchSize, int timeoutSec,
            EarlyResultsConsumer consumer, DFFeedback feedback) {
        // Only definitions built by QueryDefinitionBuilderImpl are accepted; any other type throws
        // ClassCastException.
        QueryDefinitionImpl def = (QueryDefinitionImpl) definition;
        DFField resultField = def.getResultField();
        SQLElementFactory factory = new SQLElementFactory(def.getDbInfo());
        TableDefinition table = new TableDefinition(DifDaoUtils.tableForField(resultField));

        SQLSelectStatement select = factory.createSelectStatement();
        // The result field must be exactly one column of its own table, or column() throws.
        TableColumn resultColumn = column(factory, table, resultField);
        select.addSelectElement(factory.createSelectColumn(table, resultColumn.getColumn(),
                resultColumn.getJdbcType(), SQLJoin.NO_JOIN));
        // Kept in step: types.get(i) is the JDBC type of params.get(i). Their order is the order
        // of the '?' in the SQL, subqueries included, because where() adds values in the order it
        // writes the text.
        List<Object> params = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        List<NonSqlQueryDefinition> nonSql = new ArrayList<>();
        DFTermExpression expression = def.getExpression();
        // Applied in Lookup order, each transformer receiving the previous one's output.
        for (ExpressionTransformer transformer : Lookup.getDefault().lookupAll(ExpressionTransformer.class)) {
            expression = transformer.transform(expression);
        }
        select.addWhereClauseElement(where(factory, table, def.getDataTree(), resultField.getEntity(), expression, true,
                params, types, nonSql),
                SQLWhereClauseCompositeElement.Type.AND);
        // These filters add no parameters, so the binding order set up by where() is unchanged.
        for (SqlFilterProvider provider : Lookup.getDefault().lookupAll(SqlFilterProvider.class)) {
            String filter = provider.getSqlFilter(resultField.getEntity());
            if (filter != null) {
                select.addWhereClauseElement(factory.createWhereClauseFreeformElement(table, filter),
                        SQLWhereClauseCompositeElement.Type.AND);
            }
        }
        // The index table is joined once, however many sort fields it holds.
        TableDefinition index = null;
        for (SortDirective.Item item : def.getSort().getSorts()) {
            if (DFFields.isCalculated(item.getField()) || DFFields.isExtension(item.getField())) {
                // no column: the caller sorts by these in memory
                continue;
            }
            TableDefinition sortTable = table;
            if (!inTable(item.getField(), table)) {
                if (index == null) {
                    // the cartridge's index table, joined by the key of each row
                    index = new TableDefinition(DifDaoUtils.tableForField(item.getField()));
                    // The join is a WHERE condition: entity id = index key.
                    select.addWhereClauseElement(SQLElementFactory.createAndClause(new SQLJoin(new SQLJoin.Path(
                            List.of(column(factory, table, resultField.getEntity().getIdField())),
                            List.of(indexKey(factory, index))))), SQLWhereClauseCompositeElement.Type.AND);
                }
                sortTable = index;
            }
            select.getOrderByClause().addColumns(new SortColumn(column(factory, sortTable, item.getField()),
                    item.isAscending()));
        }
        // Generated only after every condition and sort, so params is complete before binding.
        String sql = select.generateSql();

        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        jdbc.setFetchSize(fetchSize);
        jdbc.setQueryTimeout(timeoutSec);
        List<Object> found = new ArrayList<>();
        // While in-memory conditions remain, SQL rows are not final results, so the consumer is
        // held back for the last filter.
        EarlyResultsConsumer sqlConsumer = nonSql.isEmpty() ? consumer : null;
        jdbc.query(sql, ps -> {
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i) == null) {
                    // A null is bound with setNull and the column's type.
                    ps.setNull(i + 1, types.get(i));
                } else {
                    ps.setObject(i + 1, params.get(i), types.get(i));
                }
            }
        }, rs -> {
            // Column 1 is the only selected column, the result column.
            Object value = rs.getObject(1);
            if (value == null) {
                // a field's rows without a value have no value to give
                return;
            }
            found.add(value);
            if (sqlConsumer != null) {
                // Every value must be Comparable, or the cast throws.
                sqlConsumer.addNewResult((Comparable<?>) value);
            }
        });
        if (nonSql.isEmpty()) {
            return found;
        }

        SQLParamQueryDefinition sqlPart = new SQLParamQueryDefinition(sql, params);
        @SuppressWarnings("unchecked")
        List<? extends Comparable<?>> ids = (List) found;
        // Filters are chained, each receiving the previous output. Only the last gets the
        // consumer: with 3 conditions, i = 2.
        for (int i = 0; i < nonSql.size(); i++) {
            EarlyResultsConsumer erc = i == nonSql.size() - 1 ? consumer : null;
            ids = filter(nonSql.get(i), sqlPart, ids, erc, feedback);
        }
        return ids;
    }

    private static List<? extends Comparable<?>> filter(NonSqlQueryDefinition query, SQLParamQueryDefinition sqlPart,
            List<? extends Comparable<?>> ids, EarlyResultsConsumer consumer, DFFeedback feedback) {
        if (query instanceof CalculatedFieldQueryDefinition) {
            CalculatedFieldQueryDefinition calculated = (CalculatedFieldQueryDefinition) query;
            // The calculated query gets the SQL part so it can restrict its own search.
            calculated.setFilterQuery(sqlPart);
            return calculated.filterIds(ids, feedback, Optional.fromNullable(consumer));
        }
        // Nulls were skipped at row reading, so ImmutableList.copyOf sees no null element.
        ExecutorContext context = new Context(query, ImmutableList.copyOf(ids), feedback, consumer);
        // The first provider, in Lookup order, that returns an executor runs the query.
        for (QueryExecutorProvider provider : Lookup.getDefault().lookupAll(QueryExecutorProvider.class)) {
            @SuppressWarnings("unchecked")
            QueryExecutor<Comparable<?>> executor = provider.getExecutor(context);
            if (executor != null) {
                return executor.run();
            }
        }
        throw new UnsupportedOperationException("No executor for " + query);
    }

    /**
     * @param conjunct whether the expression is the whole query or a conjunct of its top-level AND
     */
    private SQLWhereClauseElement where(SQLElementFactory factory, TableDefinition table, DFDataTree tree,
            DFEntity entity, DFTermExpression expr, boolean conjunct, List<Object> params, List<Integer> types,
            List<NonSqlQueryDefinition> nonSql) {
        // Matches every row.
        if (Operators.ALL_DATA.equals(expr.getOperator())) {
            return factory.createWhereClauseFreeformElement(table, "1=1");
        }
        if (DFTermExpressions.isLogical(expr)) {
            // Any logical operator other than AND becomes OR. conjunct stays true only along a
            // chain of ANDs.
            boolean and = Operators.AND.equals(expr.getOperator());
            SQLWhereClauseCompositeElement composite = new SQLWhereClauseCompositeElement();
            for (DFTerm operand : expr.getOperands()) {
                composite.add(where(factory, table, tree, entity, (DFTermExpression) operand, conjunct && and, params, types,
                        nonSql),
                        and ? SQLWhereClauseCompositeElement.Type.AND : SQLWhereClauseCompositeElement.Type.OR);
            }
            return composite;
        }
        if (Operators.NOT.equals(expr.getOperator())) {
            // An in-memory condition under NOT cannot be applied by filtering ids, so conjunct is
            // false below.
            SQLWhereClauseCompositeElement not = new SQLWhereClauseCompositeElement().negate();
            not.add(where(factory, table, tree, entity, (DFTermExpression) expr.getOperands().get(0), false, params,
                    types, nonSql),
                    SQLWhereClauseCompositeElement.Type.AND);
            return not;
        }
        if (expr.getOperands().get(0) instanceof DFTermCount) {
            return count(factory, table, expr, params, types);
        }
        DFField field = DFTermExpressions.getField(expr);
        // Checked before the in-memory translators. A NON_SQL condition on a related entity
        // therefore reaches where() with conjunct false and throws.
        if (tree != null && field != null && !field.getEntity().equals(entity)) {
            return related(factory, table, tree, entity, field.getEntity(), expr, params, types, nonSql);
        }
        for (SQLTranslator translator : Lookup.getDefault().lookupAll(SQLTranslator.class)) {
            if (translator.accept(expr) == SQLTranslator.ExpressionType.NON_SQL) {
                if (!conjunct) {
                    throw new UnsupportedOperationException("In-memory condition inside OR: " + expr);
                }
                // The returned element is empty, adds no text and no parameter, and keeps the '?'
                // order intact.
                nonSql.add(translator.createQuery(expr));
                // an empty element: left out of the SQL
                return new SQLWhereClauseCompositeElement();
            }
        }
        if (Operators.getAllStructural(field).contains(expr.getOperator())) {
            TableColumn id = column(factory, table, field.getEntity().getIdField());
            // The structure search runs now, before the main query, and its ids become IN
            // parameters.
            return in(factory, table, id, StructureSearch.find(dataSource, expr, field), params, types);
        }
        // For a field in the index table: the entity's id IN the index keys of the rows the
        // condition finds.
        if (!inTable(field, table)) {
            return keyIn(factory, table, column(factory, table, field.getEntity().getIdField()),
                    indexKey(factory, new TableDefinition(DifDaoUtils.tableForField(field))), tree, field.getEntity(), expr,
                    params, types, nonSql);
        }
        TableColumn column = column(factory, table, field);
        List<Object> values = DFTermExpressions.getValues(expr, field.getConvertor());
        SQLWhereClauseTermElement.SQL_OPERATORS compare = comparison(expr);
        if (compare != null) {
            // Only the first value counts.
            params.add(values.get(0));
            types.add(column.getJdbcType());
            return factory.createWhereClauseTermElement(column, compare);
        } else if (Operators.CONTAINS.equals(expr.getOperator())) {
            // Backslash is escaped first, so the escapes added for % and _ are not doubled. For
            // example, "50%_a" becomes "%50\%\_a%".
            params.add("%" + values.get(0).toString().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
            types.add(column.getJdbcType());
            // The ESCAPE character matches the backslash used above.
            return factory.createWhereClauseFreeformElement(table, "T0." + column.getColumn() + " LIKE ? ESCAPE '\\'");
        } else if (Operators.IN_LIST.equals(expr.getOperator())) {
            return in(factory, table, column, values, params, types);
        } else if (Operators.NOT_NULL.equals(expr.getOperator())) {
            return factory.createWhereClauseFreeformElement(table, "T0." + column.getColumn() + " IS NOT NULL");
        } else if (Operators.IS_NULL.equals(expr.getOperator())) {
            return factory.createWhereClauseFreeformElement(table, "T0." + column.getColumn() + " IS NULL");
        }
        throw new UnsupportedOperationException("Operator not supported: " + expr.getOperator());
    }

    /**
     * @return the SQL comparison of the operator of the expression (EQUALS, LESS_THAN,
     * GREATER_THAN), null for another operator
     */
    private static SQLWhereClauseTermElement.SQL_OPERATORS comparison(DFTermExpression expr) {
        return Operators.EQUALS.equals(expr.getOperator()) ? SQLWhereClauseTermElement.SQL_OPERATORS.EQUALS
                : Operators.LESS_THAN.equals(expr.getOperator()) ? SQLWhereClauseTermElement.SQL_OPERATORS.LESS_THAN
                : Operators.GREATER_THAN.equals(expr.getOperator()) ? SQLWhereClauseTermElement.SQL_OPERATORS.GREATER_THAN
                : null;
    }

    /**
     * @return the condition that the column is IN the values, given as parameters; never true for no values
     */
    private static SQLWhereClauseElement in(SQLElementFactory factory, TableDefinition table, TableColumn column,
            List<?> values, List<Object> params, List<Integer> types) {
        // For an empty list, "1=0" matches no row and adds no parameter.
        if (values.isEmpty()) {
            return factory.createWhereClauseFreeformElement(table, "1=0");
        }
        params.addAll(values);
        types.addAll(Collections.nCopies(values.size(), column.getJdbcType()));
        return factory.createWhereClauseFreeformElement(table,
                "T0." + column.getColumn() + " IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")");
    }

    /**
     * @return the condition on a field of another entity of the data tree: the key of the first
     * relationship on the way to that entity is IN the keys that the rest of the way finds
     */
    private SQLWhereClauseElement related(SQLElementFactory factory, TableDefinition table, DFDataTree tree,
            DFEntity entity, DFEntity target, DFTermExpression expr, List<Object> params, List<Integer> types,
            List<NonSqlQueryDefinition> nonSql) {
        DFDataTree.Vertex from = tree.getRootVertex().findVertex(entity.getId());
        DFDataTree.Vertex to = tree.getRootVertex().findVertex(target.getId());
        if (from == null || to == null) {
            // Both entities must be vertices of the tree.
            throw new UnsupportedOperationException("Field is not in data tree " + tree.getName() + ": " + expr);
        }
        DFRelationship.Direction step = null;
        // Walks up from the target. If from is an ancestor, step is the first edge leaving from
        // towards the target; keyIn handles the rest of the way one relationship at a time.
        for (DFDataTree.Vertex v = to; v.getIncomingEdge() != null && step == null; v = v.getIncomingEdge().getOrigin()) {
            if (v.getIncomingEdge().getOrigin() == from) {
                step = v.getIncomingEdge().getRelationshipDir();
            }
        }
        // The target is not below from, so go one step up. from cannot be the root here, since
        // every vertex lies below the root.
        if (step == null) {
            // up towards the root
            DFRelationship.Direction down = from.getIncomingEdge().getRelationshipDir();
            // The direction opposite to the one leading down into from.
            step = down == down.getOwner().getForward() ? down.getOwner().getReverse() : down.getOwner().getForward();
        }
        if (step.getType() == DFRelationship.Type.MANY_TO_MANY) {
            throw new UnsupportedOperationException("Condition across a many-to-many relationship: " + expr);
        }
        TableColumn key = column(factory, table, step.getSrcField());
        TableDefinition next = new TableDefinition(DifDaoUtils.tableForField(step.getDestField()));
        return keyIn(factory, table, key, column(factory, next, step.getDestField()), tree, step.getDestField().getEntity(),
                expr, params, types, nonSql);
    }

    /**
     * @return the condition that the key is IN the values of the other key in the rows of its table
     * that the expression finds
     */
    private SQLWhereClauseElement keyIn(SQLElementFactory factory, TableDefinition table, TableColumn key,
            TableColumn nextKey, DFDataTree tree, DFEntity entity, DFTermExpression expr, List<Object> params,
            List<Integer> types, List<NonSqlQueryDefinition> nonSql) {
        TableDefinition next = nextKey.getTable();
        SQLSelectStatement select = factory.createSelectStatement();
        select.addSelectElement(factory.createSelectColumn(next, nextKey.getColumn(), nextKey.getJdbcType(), SQLJoin.NO_JOIN));
        // conjunct is false inside the subquery, so an in-memory condition there throws. The
        // subquery's parameters are added where its text is inlined.
        select.addWhereClauseElement(where(factory, next, tree, entity, expr, false, params, types, nonSql),
                SQLWhereClauseCompositeElement.Type.AND);
        return factory.createWhereClauseFreeformElement(table, "T0." + key.getColumn() + " IN (" + select.generateSql() + ")");
    }

    /**
     * @return the key of the cartridge's index table, the other table of a cartridge standard
     * entity: it keeps the computed columns of each row of the entity's table under the row's key
     */
    private static TableColumn indexKey(SQLElementFactory factory, TableDefinition index) {
        // The key column named by JChemCols.CD_ID, bound as INTEGER.
        return factory.createTableColumn(index, JChemCols.CD_ID.lowerCase(), java.sql.Types.INTEGER);
    }

    /**
     * @return whether the field has no columns or has them in the table
     */
    private static boolean inTable(DFField field, TableDefinition table) {
        DBTableInfo fieldTable = DifDaoUtils.tableForField(field);
        // A field with no table counts as in the table; column() rejects it separately.
        return fieldTable == null || new TableDefinition(fieldTable).getName().equals(table.getName());
    }

    /**
     * @return the comparison of the number of rows related through the one direction of the count
     * with the value, as a subquery on the related table
     */
    private static SQLWhereClauseElement count(SQLElementFactory factory, TableDefinition table, DFTermExpression expr,
            List<Object> params, List<Integer> types) {
        DFRelationship.Direction[] path = ((DFTermCount) expr.getOperands().get(0)).getPathFromRoot();
        // Only one relationship direction counts, and not a many-to-many one.
        if (path.length != 1 || path[0].getType() == DFRelationship.Type.MANY_TO_MANY) {
            throw new UnsupportedOperationException("Count over more than one relationship or many-to-many: " + expr);
        }
        SQLWhereClauseTermElement.SQL_OPERATORS operator = comparison(expr);
        if (operator == null) {
            throw new UnsupportedOperationException("Operator not supported: " + expr.getOperator());
        }
        TableColumn src = column(factory, table, path[0].getSrcField());
        DFField destField = path[0].getDestField();
        String[] dest = DifDaoUtils.columnNamesForField(destField);
        // The value is truncated to int; 2.7 gives 2.
        params.add(((Number) DFTermExpressions.getValues(expr).get(0)).intValue());
        types.add(java.sql.Types.INTEGER);
        // Counts the rows of the related table whose first key column equals this row's source
        // column.
        return factory.createWhereClauseFreeformElement(table, "(SELECT COUNT(*) FROM "
                + new TableDefinition(DifDaoUtils.tableForField(destField)).getName() + " D WHERE D." + dest[0]
                + " = T0." + src.getColumn() + ") " + operator.getSql() + " ?");
    }

    /**
     * @return the column of a one-column field kept in the table
     */
    private static TableColumn column(SQLElementFactory factory, TableDefinition table, DFField field) {
        String[] names = DifDaoUtils.columnNamesForField(field);
        // The field must be exactly one column, stored in this table.
        if (names.length != 1 || DifDaoUtils.tableForField(field) == null || !inTable(field, table)) {
            throw new UnsupportedOperationException("Field is not one column of " + table + ": " + field);
        }
        return factory.createTableColumn(table, names[0], DifDaoUtils.jdbcTypesForField(field)[0]);
    }

    private static final class Context implements ExecutorContext {

        private final QueryDefinition query;
        private final ImmutableList<Comparable<?>> ids;
        private final DFFeedback feedback;
        private final EarlyResultsConsumer consumer;

        Context(QueryDefinition query, ImmutableList<Comparable<?>> ids, DFFeedback feedback,
                EarlyResultsConsumer consumer) {
            this.query = query;
            this.ids = ids;
            this.feedback = feedback;
            this.consumer = consumer;
        }

        @Override
        public QueryDefinition getQueryDefinition() {
            return query;
        }

        @Override
        public Optional<ImmutableList<Comparable<?>>> getPreFilteredIds() {
            // Always present: the ids the SQL part and any earlier filters left.
            return Optional.of(ids);
        }

        @Override
        public DFFeedback getFeedback() {
            return feedback;
        }

        @Override
        public EarlyResultsConsumer getEarlyResultsConsumer() {
            return consumer;
        }
    }
}

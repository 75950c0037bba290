/*
 * A saved query of a data tree that keeps its term expression and turns it into a QueryInfo whose
 * payload is the expression written as XML, together with its extended attributes. Changes are
 * stored through QUpdater, which merges changed extended attributes into the info and makes an
 * update-query operation for the schema and data tree. Name checks run against the tree's queries
 * when the tree is a DataTreeImpl.
 */
package com.chemaxon.dif.db.api.query;

import com.chemaxon.dif.db.api.datatree.DataTreeImpl;
import com.chemaxon.dif.db.api.item.DBDataTreeItemAbstractImpl;
import com.chemaxon.dif.db.api.item.DBSharedItemAbstractImpl;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.dml.DFTermExpression;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.QueryInfo;

/**
 * A saved query of a data tree: a term expression, stored as XML written by its persister.
 */
public class QueryImpl extends DBDataTreeItemAbstractImpl<QueryInfo> implements DFQuery {

    /**
     * Set as the implementation type on each QueryInfo that getXmlBean builds.
     */
    static final String IMPL_TYPE = "IJC_Default_Implementation_v1_Query";

    private final DFTermExpression expression;

    protected QueryImpl(DFDataTree dataTree, String id, String name, String description, DFTermExpression expression,
            int sharing, String owner, boolean iAmOwner) {
        super(sharing, owner, iAmOwner, id, name, description, dataTree);
        this.expression = expression;
    }

    public static QueryImpl create(DFDataTree dataTree, String id, String name, String description,
            DFTermExpression expression, int sharing, String owner, boolean iAmOwner) {
        return new QueryImpl(dataTree, id, name, description, expression, sharing, owner, iAmOwner);
    }

    public DFTermExpression getExpression() {
        return expression;
    }

    @Override
    public DBNameUtils.Validator getNameValidator() {
        // Only a DataTreeImpl exposes its queries container, so the validator gets that container
        // and the current name; any other tree gets a validator with no container.
        if (getDataTree() instanceof DataTreeImpl) {
            return new DBNameUtils.DefaultValidator(DBNameUtils.VType.QUERY, ((DataTreeImpl) getDataTree()).getQueries(), getName());
        }
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.QUERY);
    }

    /**
     * @throws IllegalStateException when the expression cannot be written to XML
     */
    @Override
    public QueryInfo getXmlBean() {
        // Written before the builder is filled, so a failure to write the XML throws before any
        // info is built.
        String xml = contentXml(expression, "query");
        QueryInfo.Builder b = QueryInfo.builder();
        fillBuilder(b);
        return b.setImplType(IMPL_TYPE)
                .setPayload(xml)
                .setXAttributes(InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()))
                .build();
    }

    @Override
    protected QUpdater createUpdater() {
        return new QUpdater();
    }

    final class QUpdater extends DBSharedItemAbstractImpl<QueryInfo>.CustomItemUpdater {

        QUpdater() {
            super(QueryImpl.this);
        }

        @Override
        protected QueryInfo updateInfo(QueryInfo dto) {
            // The extended attributes are rebuilt only when they are among the updated properties;
            // otherwise the info passes through unchanged.
            if (updatedProps.contains(PROP_XATTRIBUTES)) {
                return dto.updateBuilder().setXAttributes(updatedXAttributes(dto.getXAttributes())).build();
            }
            return dto;
        }

        @Override
        protected OperationDefinition getOperation(QueryInfo oldInfo, QueryInfo newInfo) {
            // The operation carries both the old and the new info, keyed by the schema id and the
            // data tree id.
            return OperationDefinitionFactory.updateQuery(getSchema().getId(), getDataTree().getId(), oldInfo, newInfo);
        }
    }
}

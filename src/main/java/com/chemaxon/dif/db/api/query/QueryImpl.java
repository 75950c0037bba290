package com.chemaxon.dif.db.api.query;

import com.chemaxon.dif.db.api.datatree.DataTreeImpl;
import com.chemaxon.dif.db.api.item.DBSharedItemAbstractImpl;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.util.xml.XMLUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.QueryInfo;

import java.io.IOException;

import org.openide.util.lookup.Lookups;

/**
 * A saved query of a data tree: a term expression, stored as XML written by its persister.
 */
public class QueryImpl extends DBSharedItemAbstractImpl<QueryInfo> implements DFQuery {

    static final String IMPL_TYPE = "IJC_Default_Implementation_v1_Query";

    private final DFDataTree dataTree;
    private final DFTermExpression expression;

    protected QueryImpl(DFDataTree dataTree, String id, String name, String description, DFTermExpression expression,
            int sharing, String owner, boolean iAmOwner) {
        super(sharing, owner, iAmOwner, id, name, description);
        this.dataTree = dataTree;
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
    public DFDataTree getDataTree() {
        return dataTree;
    }

    @Override
    protected DFSchema getSchema() {
        return dataTree.getSchema();
    }

    @Override
    protected DFItem getParentItem() {
        return dataTree;
    }

    @Override
    public DBNameUtils.Validator getNameValidator() {
        if (dataTree instanceof DataTreeImpl) {
            return new DBNameUtils.DefaultValidator(DBNameUtils.VType.QUERY, ((DataTreeImpl) dataTree).getQueries(), getName());
        }
        return new DBNameUtils.DefaultValidator(DBNameUtils.VType.QUERY);
    }

    /**
     * @throws IllegalStateException when the expression cannot be written to XML
     */
    @Override
    public QueryInfo getXmlBean() {
        String xml;
        try {
            xml = XMLUtils.saveBean(expression, Lookups.fixed(getSchema()));
        } catch (IOException ex) {
            throw new IllegalStateException("Conversion of query " + getId() + " to xml failed.", ex);
        }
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
            if (updatedProps.contains(PROP_XATTRIBUTES)) {
                return dto.updateBuilder().setXAttributes(updatedXAttributes(dto.getXAttributes())).build();
            }
            return dto;
        }

        @Override
        protected OperationDefinition getOperation(QueryInfo oldInfo, QueryInfo newInfo) {
            return OperationDefinitionFactory.updateQuery(getSchema().getId(), dataTree.getId(), oldInfo, newInfo);
        }
    }
}

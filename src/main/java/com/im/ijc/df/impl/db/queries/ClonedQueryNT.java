/*
 * Creates a saved query in a data tree by copying the stored configuration of an existing query
 * picked through ClonedQueryNTO options, and rebuilds the in-memory query when the resulting
 * change is applied. create first calls creationParamsTest, then builds a single add-query
 * operation keyed by a fresh GUID, runs it through the schema and returns the item stored under
 * that GUID. applyChangeToModel deserializes the DTO config into a term expression, compares the
 * DTO owner with the current login to set the ownership flag, and registers the new QueryImpl in
 * the parent container. The owner comes from an optional login capability, so it may be null.
 */
package com.im.ijc.df.impl.db.queries;

import com.chemaxon.dif.db.api.DFNewTypeChangeProcessor;
import com.chemaxon.dif.db.api.query.QueriesContainer;
import com.chemaxon.dif.db.api.query.QueryImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.google.common.base.Objects;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DtoToSchema;
import com.im.ijc.df.impl.db.ClonedItemNT;
import com.im.ijc.df.impl.db.ClonedItemNTO;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.QueryInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * This class represents a cloned saved query.
 *
 */
public class ClonedQueryNT extends ClonedItemNT<DFQuery, QueriesContainer> implements DFNewTypeChangeProcessor<DFQuery, QueryInfo> {

    public ClonedQueryNT(QueriesContainer parentContainer) {
        super(parentContainer.getDataTreeImpl().getSchema(), parentContainer, NbBundle.getMessage(ClonedQueryNT.class, "NAME_cloneQuery"));
    }

    /**
     * Returns ClonedQueryNTO because createOperations casts getOptions() to that type; returning
     * another options class would break that cast.
     */
    protected ClonedItemNTO<?, ?> createOptions(QueriesContainer parentContainer) {
        return new ClonedQueryNTO(parentContainer, parentContainer.getDataTreeImpl());
    }

    private DBSchemaImpl getSchemaImpl() {
        DFSchema schema = getParentContainer().getDataTreeImpl().getSchema();
        // The assert only runs with assertions enabled; otherwise a schema of another type fails
        // at the cast with ClassCastException.
        assert schema instanceof DBSchemaImpl;
        return (DBSchemaImpl) schema;
    }

    @Override
    public Collection<DFQuery> create(DFEnvironmentRW env) {
        creationParamsTest(env);
        List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
        // createOperations fills ops and returns the new query's GUID, which is the key used below
        // to pick the created query out of the map that applyOperations returns.
        String id = createOperations(ops);

        Map<String, DFItem> instances = getSchemaImpl().applyOperations(ops, env);
        // If the map has no entry for the id, the returned list holds a single null.
        DFQuery query = (DFQuery)instances.get(id);
        return Collections.singletonList(query);
    }


    private String getUser(DFSchema schema) {
        IJCUserLoginService ls = DIFUtilities.findCapability(schema, IJCUserLoginService.class);
        // Null when the schema offers no IJCUserLoginService; that null is then passed on as the
        // owner.
        return (ls == null ? null : ls.whoAmI());
    }

    private String createOperations(List<OperationDefinition> ops) {
        ClonedQueryNTO opts = (ClonedQueryNTO)getOptions();
        ClonedQueryNTO.QueryDescriptionImpl selectedItemDescription = opts.getItemDescription();

        // Each call makes a new GUID, so cloning the same query twice gives two distinct ids.
        String queryID = Utils.createGuid();
        String description = opts.getDescription();
        String owner = getUser(getParentContainer().getDataTreeImpl().getSchema());
        // The selected query's config string is passed unchanged, so the copy keeps the same query
        // content but takes the new name, the new description and the current user as owner.
        OperationDefinition createQueryOpDef = OperationDefinitionFactory.addQuery(getSchemaImpl().getId(), getParentContainer().getDataTreeImpl().getId(),
                                                        queryID, opts.getNewDFItemName(), getType(), description, selectedItemDescription.getConfig(), owner);

        ops.add(createQueryOpDef);
        return queryID;
    }

    @Override
    public DFQuery applyChangeToModel(QueryInfo dto, DFEnvironmentRW env) {
        final DFSchema schema = getSchemaImpl();
        // The data tree is looked up by the DTO's parent id rather than taken from the parent
        // container.
        final DFDataTree dataTree = (DFDataTree)schema.getDataTrees().findItemById(dto.getParentItemId());
        assert schema instanceof DBSchemaImpl;
        DFTermExpression te;
        try {
            te = DtoToSchema.deserializeQueryContents(schema, dto.getConfig());
        } catch (IOException ex) {
            // A config that cannot be read is reported as INFO feedback and null is returned, so
            // nothing is registered for this DTO.
            env.getFeedback().addMessage(DFFeedback.Type.INFO, NbBundle.getMessage(ClonedQueryNT.class, "ERR_FailedToReadQuery", dto.getName()), ex);
            return null;
        }
        assert te != null;
        String owner = dto.getOwner();
        // Objects.equal treats two nulls as equal, so with no login service and no stored owner
        // amIOwner is true.
        boolean amIOwner = Objects.equal(getUser(schema), owner);
        QueryImpl query = QueryImpl.create(dataTree, dto.getId(), dto.getName(), dto.getDescription(), te, dto.getSharing(), owner, amIOwner);
        getParentContainer().registerItem(query, /* newItem: */ true, env);
        return query;
    }
}

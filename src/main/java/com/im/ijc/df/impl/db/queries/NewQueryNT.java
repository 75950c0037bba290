/*
 * Creates a new query from the term expression held in NewQueryNTO, and rebuilds the model query
 * from the DTO once the change is applied. The options object is made lazily on the first
 * getOptions call and reused after that. create checks that the options are valid and that the
 * user lock allows adding, serializes the expression to XML, and builds one add-query operation
 * under a fresh GUID. It then applies that operation through the schema and returns the item
 * registered under the GUID. applyChangeToModel reads the DTO payload and throws
 * IllegalArgumentException if it cannot be deserialized, then registers the query through the data
 * tree's query access.
 */
package com.im.ijc.df.impl.db.queries;

import com.chemaxon.dif.db.api.DFNewTypeChangeProcessor;
import com.chemaxon.dif.db.api.datatree.DataTreeImpl;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.query.QueriesContainer;
import com.chemaxon.dif.db.api.query.QueryImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.google.common.base.Objects;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.df.api.util.xml.XMLUtils;
import com.im.df.impl.db.DtoToSchema;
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
import org.openide.util.lookup.Lookups;

/**
 * A new query type for creating a new query
 *
 */
public class NewQueryNT implements DFNewType<DFQuery>, DFNewTypeChangeProcessor<DFQuery, QueryInfo> {

    private final QueriesContainer queriesContainer;
    private String ntName;
    private String defQueryName;
    private NewQueryNTO options;

    public NewQueryNT(QueriesContainer queriesContainer, String ntName, String defQueryName) {
        this.queriesContainer = queriesContainer;
        this.ntName = ntName;
        this.defQueryName = defQueryName;
    }

    public String getName() {
        return ntName;
    }

    public List<Class> getCapabilityTypes() {
        // A new empty list on each call: this type declares no capabilities.
        return new ArrayList<Class>();
    }

    public String getType() {
        // Constant type identifier passed to addQuery as the new query's type.
        return "IJC_Default_Implementation_v1_Query";
    }

    public boolean isForAddingExistingItem() {
        return false;
    }


    @Override
    public synchronized DFNewTypeWellKnownOptions.NewQuery getOptions() {
        if (options == null) {
            options = new NewQueryNTO(queriesContainer, defQueryName);
        }
        return options;
    }

    /**
     * Throws IllegalStateException with the options' error message when they are invalid, and only
     * then checks the user lock; it runs before any operation is built.
     */
    private void creationParamsTest(DFEnvironmentRW env) {
        if (!getOptions().isValid())
            throw new IllegalStateException(getOptions().getErrorMessage());

        DBLockingUtilities.testUserLockForAddingNew(queriesContainer.getDataTreeImpl(), env);
    }

    private DBSchemaImpl getSchemaImpl() {
        DFSchema schema = queriesContainer.getDataTreeImpl().getSchema();
        assert schema instanceof DBSchemaImpl;
        return (DBSchemaImpl) schema;
    }

    @Override
    public Collection<DFQuery> create(DFEnvironmentRW npw) {
        creationParamsTest(npw);
        List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
        String id = createOperations(ops);
        Map<String, DFItem> instances = getSchemaImpl().applyOperations(ops, npw);
        DFQuery q = (DFQuery)instances.get(id);
        return Collections.singletonList(q);
    }

    private String createOperations(List<OperationDefinition> ops) {
        NewQueryNTO opts = (NewQueryNTO) getOptions();
        String queryID = Utils.createGuid();
        String description = opts.getDescription();
        String xml = null;
        String owner = getUser(queriesContainer.getDataTreeImpl().getSchema());
        try {
            // The schema is supplied in the lookup as context for serializing the expression. If
            // saveBean throws IOException, the catch is empty, so xml stays null and is passed to
            // addQuery as it is.
            xml = XMLUtils.saveBean(opts.getExpression(), Lookups.fixed(new Object[]{getSchemaImpl()}));
        } catch (IOException e) {
        }
        OperationDefinition createQueryOpDef = OperationDefinitionFactory.addQuery(getSchemaImpl().getId(), queriesContainer.getDataTreeImpl().getId(),
                                                        queryID, opts.getNewDFItemName(), getType(), description, xml, owner);

        ops.add(createQueryOpDef);
        return queryID;
    }

    public boolean isForCreatingSingleItem() {
        // Matches create, which always returns a singleton list.
        return true;
    }

    @Override
    public String toString() {
        return "NewQueryNT[datatree: " + queriesContainer.getDataTreeImpl() + ", schema: " + queriesContainer.getDataTreeImpl().getSchema() + "]";
    }

    private String getUser(DFSchema schema) {
        IJCUserLoginService ls = DIFUtilities.findCapability(schema, IJCUserLoginService.class);
        return (ls == null ? null : ls.whoAmI());
    }

    @Override
    public DFQuery applyChangeToModel(QueryInfo dto, DFEnvironmentRW env) {
        DBSchemaImpl schema = getSchemaImpl();
        // The data tree is found by the DTO's parent id, then cast to DataTreeImpl for
        // getQueryAccess below.
        DataTreeImpl dataTree = (DataTreeImpl)schema.getDataTrees().findItemById(dto.getParentItemId());
        DFTermExpression te = null;
        try {
            // Reads getPayload, whereas ClonedQueryNT reads getConfig from the same DTO type.
            te = DtoToSchema.deserializeQueryContents(schema, dto.getPayload());
        } catch (IOException ex) {
            // Unlike ClonedQueryNT, which reports the failure and returns null, an unreadable
            // payload here aborts the change with an exception.
            throw new IllegalArgumentException(NbBundle.getMessage(NewQueryNT.class, "ERR_FailedToDeserializeQuery"), ex);
        }
        assert te != null;
        String owner = dto.getOwner();
        // Objects.equal treats two nulls as equal, so amIOwner is true when both the login and the
        // stored owner are null.
        boolean amIOwner = Objects.equal(getUser(schema), owner);
        QueryImpl query = QueryImpl.create(dataTree, dto.getId(), dto.getName(), dto.getDescription(), te, dto.getSharing(), owner, amIOwner);
        // Registers through the looked-up data tree's query access, not through the
        // queriesContainer field.
        dataTree.getQueryAccess().registerItem(query, /* newItem: */ true, env);
        return query;
    }


}

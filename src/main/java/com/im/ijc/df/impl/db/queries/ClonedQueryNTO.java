/*
 * Options for cloning a query: lists the queries a user may copy under a parent item, keeping only
 * those whose stored config deserializes against the current schema. Each kept QueryInfo is
 * wrapped in a QueryDescriptionImpl, which lets ClonedQueryNT read its config when it builds the
 * add-query operation.
 */
package com.im.ijc.df.impl.db.queries;

import com.chemaxon.dif.db.api.query.QueriesContainer;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.google.common.collect.Lists;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.SharingPrivilege;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.impl.db.DtoToSchema;
import com.im.df.impl.db.UserItemDescriptionImpl;
import com.im.ijc.df.impl.db.ClonedItemNTO;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.util.DFUser;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class ClonedQueryNTO extends ClonedItemNTO<ClonedQueryNTO.QueryDescriptionImpl, DFQuery> implements DFNewTypeWellKnownOptions.ClonedQuery {

    private final static Logger LOG = Logger.getLogger(ClonedQueryNTO.class.getName());

    public ClonedQueryNTO(QueriesContainer container, DFDataTree parentDataTree) {
        super((DFContainer) container, parentDataTree, DBNameUtils.VType.QUERY, NbBundle.getMessage(ClonedQueryNTO.class, "NAME_cloneQueryName"));
        // Runs after the super constructor has set the default name, so the status reflects that
        // name from the start.
        updateStatus();
    }


    @Override
    protected List<QueryDescriptionImpl> createUserItemsFor(DFUser user, DFItem parentItem, DFEnvironmentRO env) {
        DDLService ddl = ((QueriesContainer)getParentContainer()).getDataTreeImpl().getSchemaImpl().getDDLService();
        // Only queries that the user holds the COPY sharing privilege for are fetched.
        List<QueryInfo> origItems = ddl.getQueriesForUser(parentItem.getId(), user, SharingPrivilege.COPY);
        List<QueryDescriptionImpl> convertedItems = Lists.newArrayList();
        // test the queries so they could be deserialized properly
        DFSchema schema = ((QueriesContainer)getParentContainer()).getDataTreeImpl().getSchema();
        for (QueryInfo origItem : origItems) {
            try {
                // The deserialized result is thrown away; the call only proves the config is
                // readable.
                DtoToSchema.deserializeQueryContents(schema, origItem.getConfig());
                convertedItems.add(new QueryDescriptionImpl(origItem));
            } catch (IOException ex) {
                // An unreadable query is logged at INFO and skipped, so the returned list can be
                // shorter than origItems, or empty.
                LOG.log(Level.INFO, NbBundle.getMessage(ClonedQueryNTO.class, "ERR_CloneQueryNTOCannotReadQuery", origItem.getId()), ex);
            }
        }
        return convertedItems;
    }

    @Override
    protected String getErrorNoItemSelected() {
        return NbBundle.getMessage(ClonedQueryNTO.class, "ERR_NoQuerySelected");
    }

    /**
     * Exposes the raw config string that ClonedQueryNT.createOperations sends in the add-query
     * operation.
     */
    static class QueryDescriptionImpl extends UserItemDescriptionImpl<QueryInfo> {
        QueryDescriptionImpl(QueryInfo delegate) {
            super(delegate);
        }

        public String getConfig() {
            return getDelegate().getConfig();
        }
    }
}

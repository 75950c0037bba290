/*
 * Creates data trees, views, queries, lists and scripts through the providers' new types, either
 * new or cloned from another user's items, and checks them after reloading. setUp adds two
 * Compounds fields, a data tree, and a view, list and script owned by that other user. It opens
 * the schema, then adds a query on the NAME field, with each of these items shared for copying to
 * the user role. The last test opens its own schema session as a third user, who only holds the
 * user role, and checks its items after closing and reopening.
 */
package com.im.ijc.df.impl.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.chemaxon.dif.db.api.datatree.DataTreeImpl;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.item.DBSharedItemAbstractImpl;
import com.chemaxon.dif.db.api.list.ListImpl;
import com.chemaxon.dif.db.api.query.QueryImpl;
import com.chemaxon.dif.db.api.script.ScriptImpl;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.commons.sharing.Roles;
import com.im.commons.sharing.SharingPrivilege;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.df.api.util.xml.XMLUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.impl.db.DataSchema;
import com.im.df.impl.db.NewTypesHost;
import com.im.df.util.DFViewsUtils;
import com.im.ijc.df.impl.db.entity.DBNewEntityStandardNT;
import com.im.ijc.df.impl.db.datatrees.NewDataTreeNT;
import com.im.ijc.df.impl.db.datatrees.NewDataTreeNTO;
import com.im.ijc.df.impl.db.lists.ClonedListNT;
import com.im.ijc.df.impl.db.lists.NewListNT;
import com.im.ijc.df.impl.db.queries.ClonedQueryNT;
import com.im.ijc.df.impl.db.queries.NewQueryNT;
import com.im.ijc.df.impl.db.queries.NewQueryNTO;
import com.im.ijc.df.impl.db.scripts.ClonedScriptNT;
import com.im.ijc.df.impl.db.scripts.NewScriptNT;
import com.im.ijc.df.impl.db.views.ClonedViewNT;
import com.im.ijc.df.impl.db.views.NewViewNT;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ScriptXml;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openide.util.lookup.Lookups;

/**
 * Data trees, views, queries, lists and scripts created through the providers' new types, new and
 * cloned from bob's items shared for copying, as stored and read again by alice.
 */
class UserItemNewTypesTest extends NewTypesHost {

    /**
     * Prefix of the implementation type names used in every operation and in the view type
     * assertions.
     */
    private static final String IMPL = "IJC_Default_Implementation_v1_";

    private DataTreeImpl tree;
    private DBEntityAbstractImpl compounds;
    private DFField name;

    @BeforeEach
    void setUp() throws Exception {
        // These operations go to open together. The other user's view, list and script are shared
        // for copying in the same batch.
        List<OperationDefinition> ops = new ArrayList<>(List.of(field("F-E1", "ID", "DBIntegerImpl"),
                field("F-NAME", "NAME", "DBTextImpl"),
                OperationDefinitionFactory.addDataTree("S1", "E1", "DT", "Compounds", IMPL + "DataTree", null, null),
                OperationDefinitionFactory.addView("S1", "DT", "V-B", "Grid", IMPL + "GridView", null, "<grid/>", "bob"),
                OperationDefinitionFactory.addList("S1", "F-E1", "L-B", "Hits", IMPL + "List", null, List.of(7), "bob"),
                OperationDefinitionFactory.addScript("S1", "DT", "S-B", "Hello", IMPL + "Script", null,
                        InfoUtils.marshall(new ScriptXml("println 1")), "bob")));
        for (String id : new String[]{"V-B", "L-B", "S-B"}) {
            ops.add(shareForCopy(id));
        }
        open(ops);
        tree = (DataTreeImpl) schema.getDataTrees().findItemById("DT");
        compounds = (DBEntityAbstractImpl) schema.getEntities().findItemById("E1");
        name = compounds.getFields().findItemById("F-NAME");
        // The query is added only after open, because its expression is saved against the loaded
        // schema and refers to its NAME field.
        ddl.performOperations(List.of(OperationDefinitionFactory.addQuery("S1", "DT", "Q-B", "Aspirin", IMPL + "Query", null,
                XMLUtils.saveBean(DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, name, null, "aspirin"),
                        Lookups.fixed(schema)), "bob"), shareForCopy("Q-B")), null);
    }

    /**
     * Builds the field type string from the prefix, the standard field type and the given
     * implementation, for example the prefix plus "DBStandardField#" plus the prefix plus
     * "DBTextImpl".
     */
    private static OperationDefinition field(String id, String column, String type) {
        return OperationDefinitionFactory.promoteField("S1", "E1", id, List.of(column), null, null, null, null, column,
                IMPL + "DBStandardField#" + IMPL + type, 0, AbstractFieldInfo.Required.FALSE, null, null);
    }

    /**
     * Grants the COPY privilege to the user role on the item with the given id. This is what makes
     * the item show up for cloning.
     */
    private static OperationDefinition shareForCopy(String id) {
        return OperationDefinitionFactory.setSharing("S1", id,
                new DFSharing(Set.of(new GrantedSharingPrivilege(Roles.USER, SharingPrivilege.COPY))));
    }

    @Test
    void newDataTreeStartsAtItsRootEntity() throws Exception {
        NewDataTreeNT nt = newType(schema.getDataTrees(), NewDataTreeNT.class, null);
        ((NewDataTreeNTO) nt.getOptions()).setRootEntity(compounds);
        DFDataTree dt = reloaded(create(nt).getId(), DFDataTree.class);
        // With no name set in the options, a new data tree is named "New data tree".
        assertEquals("New data tree", dt.getName());
        assertEquals("E1", dt.getRootVertex().getEntity().getId());
    }

    @Test
    void formGridAndSelectionGridViewsAreStored() throws Exception {
        List<String> types = new ArrayList<>();
        for (DFNewType<DFView> nt : tree.getViews().getNewTypes()) {
            if (nt instanceof NewViewNT) {
                ((DFNewTypeWellKnownOptions.NewView) nt.getOptions()).setNewDFItemNameSafe(nt.getName());
                create(nt);
                types.add(nt.getType());
            }
        }
        // The offered view types come in this order, which is also alphabetical. That lets the
        // sorted stored list be compared with it directly.
        assertEquals(List.of(IMPL + "FormView", IMPL + "GridView", IMPL + "GridViewFromSelection"), types);
        List<String> stored = new ArrayList<>();
        for (DFView v : reloaded("DT", DFDataTree.class).getViews().getItems()) {
            stored.add(v.getType());
        }
        // Stored views may come back in any order, so they are sorted by type before the
        // comparison.
        stored.sort(null);
        assertEquals(types, stored);
    }

    @Test
    void newQueryListAndScriptAreStoredForTheirUser() throws Exception {
        NewQueryNT query = newType(tree.getQueries(), NewQueryNT.class, null);
        ((NewQueryNTO) query.getOptions()).setExpression(
                DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, name, null, "caffeine"));
        NewListNT list = newType(compounds.getLists(), NewListNT.class, null);
        list.getOptions().setValues(List.of(1, 2));
        // Query, list and script are created in turn. Only their ids are kept, and their state is
        // checked on reloaded copies.
        String q = create(query).getId();
        String l = create(list).getId();
        String s = create(newType(tree.getScripts(), NewScriptNT.class, null)).getId();

        QueryImpl storedQuery = reloaded(q, QueryImpl.class);
        // The new query is owned by the user who created it, not by the other user who owns the
        // shared items.
        assertEquals("alice", storedQuery.getOwner());
        assertEquals("F-NAME", DIFUtilities.findAllFieldsInExpression(storedQuery.getExpression()).iterator().next().getId());
        // The list values 1 and 2 come back as the strings "1" and "2".
        assertEquals(List.of("1", "2"), reloaded(l, ListImpl.class).getXmlBean().getValues());
        // A new script created with default options is stored with empty code.
        assertEquals("", reloaded(s, ScriptImpl.class).getScriptXml().getCode());
    }

    @Test
    void bobsViewQueryListAndScriptAreClonedForAlice() throws Exception {
        List<String> ids = new ArrayList<>();
        ids.add(cloneBobs(tree.getViews(), ClonedViewNT.class));
        ids.add(cloneBobs(tree.getQueries(), ClonedQueryNT.class));
        ids.add(cloneBobs(compounds.getLists(), ClonedListNT.class));
        ids.add(cloneBobs(tree.getScripts(), ClonedScriptNT.class));

        // Expected names for the clones, in the same order as the ids above.
        String[] names = {"Copied view", "Copied query", "Copied list", "Copied script"};
        for (int i = 0; i < ids.size(); i++) {
            DFItem item = reloaded(ids.get(i), DFUserItem.class);
            assertEquals(names[i], item.getName());
            // Ownership is checked only for items that are DBSharedItemAbstractImpl instances.
            if (item instanceof DBSharedItemAbstractImpl) {
                assertEquals("alice", ((DBSharedItemAbstractImpl<?>) item).getOwner());
            }
        }
        // The cloned list carries over the source list's single value 7, read back as a string.
        assertEquals(List.of("7"), reloaded(ids.get(2), ListImpl.class).getXmlBean().getValues());
    }

    @Test
    void aUserWithOnlyTheUserRoleAddsAListAQueryAndAViewFromTheStart() {
        DataSchema s = DataSchema.open(dir, "carol");
        DataTreeImpl tree = (DataTreeImpl) s.tree;
        // One locked environment, taken on the third user's tree, is used for the list, the query
        // and the refused entity.
        DFEnvironmentRW userEnv = DataSchema.locked(DIFUtilities.getLockable(s.tree, true));
        NewListNT list = newType(((DBEntityAbstractImpl) s.compounds).getLists(), NewListNT.class, null);
        list.getOptions().setValues(List.of(1, 2));
        String l = list.create(userEnv).iterator().next().getId();
        NewQueryNT query = newType(tree.getQueries(), NewQueryNT.class, null);
        ((NewQueryNTO) query.getOptions()).setExpression(DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS,
                s.compounds.getFields().findItemById("F-NAME"), null, "aspirin"));
        String q = query.create(userEnv).iterator().next().getId();
        DBNewEntityStandardNT entity = newType(s.schema.getEntities(), DBNewEntityStandardNT.class, null);
        // Creating an entity is refused for this user with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> entity.create(userEnv));
        // The lock is released before the view is created with the same environment.
        userEnv.getLock().release();
        String v = DFViewsUtils.createViewForDataTree(tree, "Mine", userEnv).getId();
        // Closing and reopening the schema as the same user shows that the list, query and view
        // were stored, not just held in memory.
        s.close();

        DataSchema again = DataSchema.open(dir, "carol");
        assertEquals(List.of("1", "2"), ((ListImpl) ((DBEntityAbstractImpl) again.compounds).getLists().findItemById(l))
                .getXmlBean().getValues());
        assertNotNull(((DataTreeImpl) again.tree).getQueries().findItemById(q));
        assertEquals("Mine", again.tree.getViews().findItemById(v).getName());
        again.close();
    }

    /**
     * Checks that the other user is the only one offering items to clone. It picks that user's
     * first item description, creates the clone and returns its id.
     */
    private <T extends DFUserItem> String cloneBobs(DFContainer<T> container, Class<? extends DFNewType<T>> cls) {
        DFNewType<T> nt = newType(container, cls, null);
        DFNewTypeWellKnownOptions.ClonedUserItem opts = (DFNewTypeWellKnownOptions.ClonedUserItem) nt.getOptions();
        assertEquals(List.of("bob"), opts.getAllUsers());
        opts.setItemDescription(opts.getItemDescriptionsFor("bob").get(0));
        // The clone is created with the options set above, and its id lets the caller reload it.
        return create(nt).getId();
    }
}

/*
 * Tests ViewImpl's content editing against a DDL service built as a dynamic proxy. Reads of the
 * configuration go to getFullView, which answers "<form/>", and writes arrive as operation lists
 * that are collected in performed. The constructor wires the schema, a fake root entity, the data
 * tree and the view, in that order. Each test then checks what was sent and what both the content
 * and the view's XML bean show afterwards.
 */
package com.im.df.impl.db.view;

import com.chemaxon.dif.db.api.datatree.DataTreeImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.api.view.ViewsContainer;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.Fakes;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFViewContent;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import com.im.ijcs.api.ddl.dto.ViewInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ViewImplTest {

    /**
     * Filled only by the proxy's performOperations branch. JUnit 5 builds a new instance for each
     * test method, so every test starts with an empty list and a fresh view.
     */
    private final List<OperationDefinition> performed = new ArrayList<>();
    private final ViewImpl view;

    /**
     * The unchecked cast is the one in the performOperations branch. The handler cannot know the
     * generic element type of args[0].
     */
    @SuppressWarnings("unchecked")
    ViewImplTest() {
        // the DDL service hands out the stored configuration and records the operations sent
        DDLService ddl = (DDLService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DDLService.class}, (p, m, args) -> {
                    // The handler dispatches on the method name alone. Any DDLService call the
                    // view makes besides these two fails at once with
                    // UnsupportedOperationException naming the method.
                    switch (m.getName()) {
                        case "getFullView":
                            // The stored configuration is rebuilt from the ViewInfo the caller
                            // passes in, with "<form/>" set. This is why both tests first see
                            // "<form/>".
                            return ViewConfigInfo.fromViewInfo((ViewInfo) args[0])
                                    .setConfig("<form/>").build();
                        case "performOperations":
                            performed.addAll((List<OperationDefinition>) args[0]);
                            // Each batch of operations is accepted and answered with an
                            // InvocationDescription built from the same owner string the view is
                            // created with.
                            return new InvocationDescription("joe");
                        default:
                            throw new UnsupportedOperationException(m.getName());
                    }
                });
        // The empty braces make an anonymous subclass, so the constructor can be called with only
        // the DDL service, id and name filled in and the other arguments null.
        DBSchemaImpl schema = new DBSchemaImpl(null, null, null, ddl, "s1", "Schema", null) { };
        // The fake entity answers only getId and getSchema. getSchema ties the tree, and through
        // it the view, to the schema that holds the proxy service.
        DFEntity root = Fakes.fake(DFEntity.class, "e1", Map.of("getId", "e1", "getSchema", schema));
        DataTreeImpl tree = DataTreeImpl.create("t1", "Compounds", null, root, null);
        view = ViewImpl.create("IJC_Default_Implementation_v1_FormView", tree, "v1", "Form", null, 0, "joe", true);
        ((ViewsContainer) tree.getViews()).registerItem(view, false, null);
    }

    @Test
    void newConfigurationIsStoredAndShown() {
        DFViewContent content = view.getItemContent();
        assertEquals("<form/>", content.getConfiguration());

        // The environment carries an "edit" lock taken on the view's own lockable. The rejection
        // in the other test shows that setConfiguration refuses to run without one.
        content.setConfiguration("<grid/>", lockedEnv());

        assertEquals(1, performed.size());
        assertEquals("updateView", performed.get(0).getName());
        assertEquals("<grid/>", content.getConfiguration());
        // The new value must show both through the content object and in the view's XML bean, so
        // the two stay in step after a write.
        assertEquals("<grid/>", view.getXmlBean().getConfig());
    }

    @Test
    void changesNeedTheViewLockAndExtraAttributesAreRefused() {
        DFViewContent content = view.getItemContent();
        // A null environment, and so no lock, is refused with IllegalStateException before
        // anything reaches the DDL service.
        assertThrows(IllegalStateException.class, () -> content.setConfiguration("<grid/>", null));
        assertThrows(UnsupportedOperationException.class, () -> view.updateXAttribute("a", "b", lockedEnv()));
        // Neither refused call may send an operation or change the configuration that is read
        // back.
        assertTrue(performed.isEmpty());
        assertEquals("<form/>", content.getConfiguration());
    }

    /**
     * Wraps the no-op read-only environment DEV_NULL into a read-write one holding a newly
     * obtained "edit" lock. Each call takes a new lock.
     */
    private DFEnvironmentRW lockedEnv() {
        return EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, view.getLockable().obtainLock("edit"));
    }
}

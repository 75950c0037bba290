/*
 * Builds a fake schema from dynamic proxies. It has a master entity E1 with field F1, a detail
 * entity E2 with field F2, and a relationship R1 whose related-id lookup maps master id 1 to
 * detail ids 10 and 11. A data tree links master to detail over R1. The tree is converted, a
 * request for both fields over rows 2 and 1 is prepared and processed against the fakes, and the
 * partial responses are merged into one table that the test checks. The proxies find each other
 * through the shared items map when they are called, so an entry only has to be present by the
 * time a fake first asks for it.
 */
package com.im.df.api.friend.data.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.chemaxon.ijc.commons.datarequest.api.DataTree;
import com.chemaxon.ijc.commons.datarequest.api.MultiEntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.chemaxon.ijc.commons.datarequest.api.Vertex;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.friend.data.DFViewDataRequests;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

/**
 * A relational data request over a data tree master → detail (1:N) gives, per master id, the master's
 * value and the list of the values of the related detail rows.
 */
class RelationalDataRequestsTest {

    /**
     * Keys are entity ids, field ids, "R1", "rdp" and "edp-" plus an entity id. All of them share
     * one key space, because every container lookup reads this one map.
     */
    private final Map<String, Object> items = new HashMap<>();

    @Test
    void readsMasterAndRelatedDetailValuesByMasterId() {
        // Both schema containers answer from the shared map whatever kind of item is asked for.
        // The data provider finds an entity's data provider under "edp-" plus the entity id, for
        // example "edp-E1".
        DFSchema schema = fake(DFSchema.class, Map.of(
                "getEntities", a -> container(),
                "getRelationships", a -> container(),
                "getDataProvider", a -> fake(DFSchemaDataProvider.class, Map.of(
                        "getEntityDataProvider", b -> items.get("edp-" + ((DFEntity) b[0]).getId()),
                        "getRelationshipDataProvider", b -> items.get("rdp")))));
        DFEntity master = entity(schema, "E1", "F1", Map.of(1, "one", 2, "two"));
        DFEntity detail = entity(schema, "E2", "F2", Map.of(10, "x", 11, "y"));
        // getOwner reads R1 from the map only when it is called, so R1 can still be stored on the
        // next line after this direction exists.
        DFRelationship.Direction forward = fake(DFRelationship.Direction.class, Map.of(
                "getOwner", a -> items.get("R1"), "isForward", a -> true));
        items.put("R1", fake(DFRelationship.class, Map.of("getId", a -> "R1", "getForward", a -> forward)));
        // Only master id 1 has related rows (10 and 11); every other id gets an empty list, so
        // master 2 has no details.
        items.put("rdp", fake(DFRelationDataProvider.class, Map.of(
                "getRelatedIds", a -> a[0].equals(1) ? List.of(10, 11) : List.of())));
        DFDataTree.Vertex detailV = fake(DFDataTree.Vertex.class, Map.of(
                "getEntity", a -> detail, "getEdges", a -> List.of()));
        DFDataTree.Edge edge = fake(DFDataTree.Edge.class, Map.of(
                "getDestination", a -> detailV, "getRelationshipDir", a -> forward));
        DFDataTree.Vertex masterV = fake(DFDataTree.Vertex.class, Map.of(
                "getEntity", a -> master, "getEdges", a -> List.of(edge)));
        DFDataTree dataTree = fake(DFDataTree.class, Map.of("getRootVertex", a -> masterV));

        DataTree tree = DFItemToItem.createDataTree(dataTree);
        RelationalDataRequest request = new RelationalDataRequest(tree);
        DFField f1 = master.getFields().findItemById("F1");
        DFField f2 = detail.getFields().findItemById("F2");
        // Rows are asked for in the order 2, 1, and the merged data keeps that order, as the first
        // assertion checks.
        DFViewDataRequests.prepareRequest(request, masterV, List.of(f1, f2), List.of(2, 1));
        MultiEntityDataResponse merged = new MultiEntityDataResponse(tree,
                Set.of(tree.getRootVertex(), tree.getRootVertex().findVertex("E2")));
        // Each partial response from the processing is added to the merged response, which covers
        // the root vertex and E2.
        RelationalDataRequests.process(schema, request, null).getResponses().forEachRemaining(merged::add);
        RelationalData data = merged.merge();

        assertEquals(List.of(2, 1), data.rowIds());
        assertEquals(List.of("F1", "F2"), data.fieldIds());
        assertEquals("one", data.value(1, "F1"));
        assertEquals(List.of("x", "y"), data.value(1, "F2"));
        // Master 2 has no related detail rows, so its F2 value comes back null rather than an
        // empty list.
        assertNull(data.value(2, "F2"));

        Vertex detailOnly = tree.getRootVertex().findVertex("E2");
        RelationalDataRequest fromDetail = new RelationalDataRequest(tree);
        // With the detail vertex as master on row 10, the root vertex is no longer below the
        // master, and adding its field throws IllegalArgumentException.
        fromDetail.setMaster(detailOnly, List.of(10));
        assertThrows(IllegalArgumentException.class, () -> fromDetail.addField(tree.getRootVertex(), "F1"));
    }

    /**
     * Registers the entity, its one field and its data provider in the shared map. getData returns
     * rows in the order the ids are requested, each mapping fieldId to the value for that id. An
     * id missing from values would make Map.of throw NullPointerException, because its value would
     * be null.
     */
    private DFEntity entity(DFSchema schema, String id, String fieldId, Map<Integer, String> values) {
        DFEntity entity = fake(DFEntity.class, Map.of("getId", a -> id, "getSchema", a -> schema,
                "getFields", a -> container()));
        items.put(fieldId, fake(DFField.class, Map.of("getId", a -> fieldId, "getEntity", a -> entity)));
        items.put(id, entity);
        items.put("edp-" + id, fake(DFEntityDataProvider.class, Map.of("getData", a -> {
            Map<Comparable<?>, Map<String, Object>> rows = new LinkedHashMap<>();
            for (Object rowId : (List<?>) a[0]) {
                rows.put((Comparable<?>) rowId, Map.of(fieldId, values.get(rowId)));
            }
            return rows;
        })));
        return entity;
    }

    /**
     * A container of the items of this test, found by id.
     */
    @SuppressWarnings("unchecked")
    private <T extends DFItem> DFContainer<T> container() {
        // The lookup ignores which entity or schema owns the container and goes straight to the
        // shared map.
        return fake(DFContainer.class, Map.of("findItemById", a -> items.get((String) a[0])));
    }

    /**
     * Object methods use identity: equals is reference equality, hashCode is the identity hash,
     * and toString is the simple type name. Every other method is answered by name alone, so
     * overloads share one answer, and an unanswered name throws UnsupportedOperationException
     * naming type and method. For methods with no parameters the proxy passes null as args, so
     * those answers must not read it.
     */
    private static <T> T fake(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            switch (m.getName()) {
                case "equals":
                    return p == args[0];
                case "hashCode":
                    return System.identityHashCode(p);
                case "toString":
                    return type.getSimpleName();
                default:
                    Function<Object[], Object> answer = answers.get(m.getName());
                    if (answer == null) {
                        throw new UnsupportedOperationException(type.getSimpleName() + "." + m.getName());
                    }
                    return answer.apply(args);
            }
        }));
    }
}

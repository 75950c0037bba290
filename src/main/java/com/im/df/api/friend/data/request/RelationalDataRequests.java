/*
 * Answers a relational data request by walking the request's vertex tree depth first, starting at
 * the master vertex. Each step carries a map from every master id to the ids of the current
 * entity's rows that are reachable from that master. Each vertex with requested fields has its
 * values loaded through its entity's data provider. Its response is appended to one shared list,
 * in visit order.
 */
package com.im.df.api.friend.data.request;

import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.Vertex;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.support.SortDirective;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers relational data requests through the data providers of a schema.
 */
public final class RelationalDataRequests {

    private RelationalDataRequests() {
    }

    /**
     * Walks from the master vertex down to the vertices with fields asked for; the rows of a child
     * are the rows related to its parent's rows through the relationship of the edge.
     *
     * @param env the environment of the reads, null for none
     */
    public static RelationalDataResponse process(DFSchema schema, RelationalDataRequest request,
            DFEnvironmentRO env) {
        // At the master vertex each master row stands for itself, e.g. master 7 maps to [7]; the
        // LinkedHashMap keeps the request's order of master ids.
        Map<Comparable<?>, List<Comparable<?>>> masterIds = new LinkedHashMap<>();
        for (Comparable<?> id : request.getMasterIds()) {
            masterIds.put(id, List.<Comparable<?>>of(id));
        }
        List<EntityDataResponse> responses = new ArrayList<>();
        // A null env becomes DEV_NULL here, and visit only passes it on, so the providers below
        // never receive null.
        visit(schema, request, request.getMasterVertex(), masterIds,
                env == null ? DFEnvironmentRO.DEV_NULL : env, responses);
        return new RelationalDataResponse(responses);
    }

    private static void visit(DFSchema schema, RelationalDataRequest request, Vertex vertex,
            Map<Comparable<?>, List<Comparable<?>>> idsByMasterId, DFEnvironmentRO env,
            List<EntityDataResponse> responses) {
        DFEntity entity = schema.getEntities().findItemById(vertex.getEntityId());
        Set<String> fieldIds = request.getFields(vertex);
        // A vertex without requested fields adds no response, but its children are still walked,
        // so it can lead to deeper vertices that do have fields.
        if (!fieldIds.isEmpty()) {
            Set<DFField> fields = new LinkedHashSet<>();
            for (String fieldId : fieldIds) {
                fields.add(entity.getFields().findItemById(fieldId));
            }
            // Values are read once for the union of the ids of all masters; the response keeps the
            // per-master lists so each master can find its rows.
            Map<Comparable<?>, Map<String, Object>> values = DFEntityDataProviders.find(entity)
                    .getData(distinct(idsByMasterId), fields, env);
            responses.add(new EntityDataResponse(vertex, fieldIds, idsByMasterId, values));
        }
        for (Vertex child : vertex.getChildren()) {
            // A child whose subtree holds no requested vertex is skipped, which saves the
            // relationship lookups below it.
            if (!hasFields(request, child)) {
                continue;
            }
            DFRelationship rel = schema.getRelationships().findItemById(child.getRelationshipId());
            DFRelationDataProvider rdp = schema.getDataProvider().getRelationshipDataProvider(
                    child.isForward() ? rel.getForward() : rel.getReverse());
            Map<Comparable<?>, List<Comparable<?>>> related = new LinkedHashMap<>();
            // Caches the related ids of each parent row for this edge, so a row shared by several
            // masters is looked up only once.
            Map<Comparable<?>, List<? extends Comparable<?>>> byRow = new LinkedHashMap<>();
            for (Map.Entry<Comparable<?>, List<Comparable<?>>> e : idsByMasterId.entrySet()) {
                // Drops duplicates within one master and keeps first-seen order, e.g. master 1
                // with rows [a,b], where a gives [x,y] and b gives [y], maps to [x,y].
                Set<Comparable<?>> ids = new LinkedHashSet<>();
                for (Comparable<?> id : e.getValue()) {
                    ids.addAll(byRow.computeIfAbsent(id, k -> rdp.getRelatedIds(k, null, SortDirective.EMPTY)));
                }
                related.put(e.getKey(), new ArrayList<>(ids));
            }
            visit(schema, request, child, related, env, responses);
        }
    }

    /**
     * True when Vertex.contains reports that this vertex holds any vertex of the request.
     */
    private static boolean hasFields(RelationalDataRequest request, Vertex vertex) {
        for (Vertex v : request.getVertices()) {
            if (vertex.contains(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Union of the ids of all masters in first-seen order, e.g. {1:[a,b], 2:[b,c]} gives [a,b,c].
     */
    private static List<Comparable<?>> distinct(Map<Comparable<?>, List<Comparable<?>>> idsByMasterId) {
        Set<Comparable<?>> ids = new LinkedHashSet<>();
        for (List<Comparable<?>> l : idsByMasterId.values()) {
            ids.addAll(l);
        }
        return new ArrayList<>(ids);
    }
}

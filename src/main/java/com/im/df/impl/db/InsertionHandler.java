/*
 * Inserts a whole graph of related new rows, given as a root insert description and its insertion
 * set, inside one Spring transaction, and afterwards lets the caller fire data and relation events
 * for those rows. Callers set the message, schema data provider, insert description and base
 * environment before the transaction calls doInTransaction. That method sorts the per-entity
 * inserts so referenced entities are written first, locks every target and connected entity,
 * inserts rows in that order and then releases the locks it obtained. As each row is inserted, its
 * new key is pushed into foreign-key values of later rows, into existing connected rows and into
 * M:N join rows. The helper methods share this work through the current insert and current row
 * fields.
 */
package com.im.df.impl.db;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.Pair;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFInsertDescription;
import com.im.df.api.dml.DFInsertDescription.InsertRow;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.util.DIFUtilities;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.TopologicalSortException;
import org.openide.util.Utilities;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;

/**
 * Helper to insert an entire hierarchy into the database.
 */
class InsertionHandler implements TransactionCallback<Object> {

    private static final Logger LOG = Logger.getLogger(InsertionHandler.class.getName());
    private String message;
    private DFSchema schema;
    private DBSchemaDataProviderImpl schemaDataProvider;
    private DFInsertDescription insertDescription;
    private DFEnvironmentRO baseEnv;
    /**
     * Write environment per entity, built from the base environment and that entity's lock;
     * lockParticipatingEntities fills it, and every insert, update and join reads it.
     */
    private final Map<DFEntity, DFEnvironmentRW> lockedEtys = new HashMap<>();
    /**
     * Holds only locks obtained here; a lock supplied by an insert description is used but never
     * released by this class.
     */
    private final Set<DFLock> locksToRelease = new HashSet<>();
    /**
     * Per-entity inserts in dependency order, set by computeOperationOrder; locking and inserting
     * both iterate it, so ordering must run first.
     */
    private List<DFInsertDescription> sortedInserts;
    /**
     * Inserts whose rows have all been written; fixupDependentKeys reads it to decide which side
     * of an M:N relation creates the join rows.
     */
    private final Set<DFInsertDescription> processed = new HashSet<>();
    /**
     * Insert being worked on; together with currentRow it is read by the per-row helpers instead
     * of being passed as a parameter.
     */
    private DFInsertDescription currentInsert;
    private InsertRow currentRow;

    public InsertionHandler() {
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setSchemaDataProvider(DBSchemaDataProviderImpl sdp) {
        this.schemaDataProvider = sdp;
    }

    /**
     * The schema comes from the first description's target entity and is not replaced when a later
     * description is set.
     */
    public void setInsertDescription(DFInsertDescription id) {
        this.insertDescription = id;
        if (schema == null) {
            schema = id.getTargetEntity().getSchema();
        }
    }

    public DFEnvironmentRO getBaseEnv() {
        return baseEnv;
    }

    public void setBaseEnv(DFEnvironmentRO baseEnv) {
        this.baseEnv = baseEnv;
    }

    /**
     * Locks are taken in sortedInserts order, so computeOperationOrder has to run before this.
     */
    private void lockParticipatingEntities() {
        LOG.entering(getClass().getName(), "lockParticipatingEntities");

        DFSchema entitySchema = insertDescription.getTargetEntity().getSchema();
        // first, obtain a RW lock on each table

        for (DFInsertDescription insPart : sortedInserts) {
            // A lock supplied with the description is reused and not added to locksToRelease, so
            // unlockAll leaves it to its owner.
            DFLock l = insPart.getLock();
            if (l == null) {
                DFEntityDataProvider eprov;

                eprov = entitySchema.getDataProvider().getEntityDataProvider(insPart.getTargetEntity());
                DFLockable lockable = DIFUtilities.getLockable(eprov);
                l = lockable.obtainLock(message);
                locksToRelease.add(l);
                LOG.finest("Acquired lock for " + insPart.getTargetEntity().getId());
            } else {
                LOG.finest("Supplied lock for " + insPart.getTargetEntity().getId());
            }
            // The environment is created for supplied locks too, so every inserted entity has an
            // entry in lockedEtys.
            DFEnvironmentRW rw = EnvUtils.createRWFromRO(getBaseEnv(), l);
            lockedEtys.put(insPart.getTargetEntity(), rw);

            // also lock the entities of all connected rows, as they may be updated or joined
            for (InsertRow row : insPart.getInsertedRows()) {
                // Connected rows are existing rows addressed by key; fixupDependentKeys may update
                // them or add join rows, so their entities need an environment here.
                for (Map.Entry<DFRelationship.Direction, Comparable<?>> items : row.getConnectedRows().entrySet()) {
                    DFRelationship.Direction dir = items.getKey();
                    DFEntity targetEntity = dir.getDestField().getEntity();
                    // An entity that already has an environment is not locked again for a
                    // connected row.
                    if (lockedEtys.containsKey(targetEntity)) {
                        continue;
                    }
                    DFEntityDataProvider edp = entitySchema.getDataProvider().getEntityDataProvider(targetEntity);
                    DFLockable lockable = DIFUtilities.getLockable(edp);
                    DFLock lock = lockable.obtainLock(message);
                    locksToRelease.add(lock);
                    rw = EnvUtils.createRWFromRO(getBaseEnv(), lock);
                    lockedEtys.put(targetEntity, rw);
                }
            }
        }
        LOG.exiting(getClass().getName(), "lockParticipatingEntities");
    }

    /**
     * Runs from the finally block in doInTransaction, so locks obtained before a failure are still
     * released.
     */
    private void unlockAll() {
        for (DFLock lock : locksToRelease) {
            lock.release();
        }
    }

    /**
     * Records that targetInsert must be inserted before from: the edges map lists, for each
     * description, the descriptions that must follow it, as the topological sort expects. A null
     * target means the referenced entity has no insert in this set, so no ordering is needed.
     */
    private void addEdge(DFInsertDescription from, DFInsertDescription targetInsert, DFRelationship rel, Map<DFInsertDescription, Set<DFInsertDescription>> edges) {
        if (targetInsert == null) {
            return;
        }

        Set<DFInsertDescription> successors = edges.get(targetInsert);
        if (successors == null) {
            edges.put(targetInsert, successors = new HashSet<>());
        }

        // The direction is only used for the log message below.
        DFRelationship.Direction dir = DIFUtilities.findDirectionFromOrigin(rel, from.getTargetEntity());
        LOG.finest("Constraint: must insert to " + dir.getDestField().getEntity().getName() + " before " + from.getTargetEntity().getName());

        successors.add(from);
    }

    /**
     * Builds a dependency graph over the insertion set and sorts it. For example, if an order
     * description requires a relation to customer and customer is also being inserted, edges gets
     * customer -> {order}, so customer is inserted first and its new key can be injected into the
     * order rows.
     */
    private void computeOperationOrder() {
        LOG.entering(getClass().getName(), "computeOperationOrder");

        Map<DFInsertDescription, Set<DFInsertDescription>> edges = new HashMap<>();
        Map<String, DFInsertDescription> insertionSet = insertDescription.getInsertionSet();
        Collection<DFInsertDescription> toProcess = insertionSet.values();

        LOG.finest("doInsertData for root: " + insertDescription);

        for (DFInsertDescription id : toProcess) {
            Set<DFRelationship.Direction> relations = id.getRequiredRelations();
            LOG.finest("Processing required relations for: " + id);
            for (DFRelationship.Direction dir : relations) {
                String entityID = dir.getDestField().getEntity().getId();
                LOG.finest("Constraint by relation: " + dir.getOwner().getName());

                // find the table insert
                DFInsertDescription targetInsert = insertionSet.get(entityID);
                addEdge(id, targetInsert, dir.getOwner(), edges);
            }
            // find and process m:n
            for (String relId : id.getRelatedData().keySet()) {
                // Related data is keyed by relationship ID; only M:N relationships add ordering
                // here, and only from the forward side, so each M:N pair adds one edge rather than
                // a cycle.
                DFRelationship rel = (DFRelationship) schema.getRelationships().findItemById(relId);
                if (rel.getRelationshipType() == DFRelationship.Type.MANY_TO_MANY) {
                    LOG.finest("Constraint by M:N relation: " + rel.getName());
                    // interested only in the forward direction
                    DFRelationship.Direction dir = DIFUtilities.findDirectionFromOrigin(rel, id.getTargetEntity());
                    if (!dir.isForward()) {
                        continue;
                    }
                    // find the table insert
                    DFInsertDescription targetInsert = insertionSet.get(dir.getDestField().getEntity().getId());
                    addEdge(id, targetInsert, rel, edges);
                }

            }
        }

        // Descriptions with no successors still need a key so the edge map covers every vertex of
        // the sort.
        for (DFInsertDescription id : toProcess) {
            if (!edges.containsKey(id)) {
                edges.put(id, Collections.<DFInsertDescription>emptySet());
            }
        }

        // The map must hold exactly one key per description in the set; a mismatch stops before
        // any lock is taken or row written.
        if (edges.size() != toProcess.size()) {
            throw new IllegalStateException("Internal error: Sorted size != Total size!");
        }

        try {
            sortedInserts = Utilities.topologicalSort(toProcess, edges);
        } catch (TopologicalSortException ex) {
            // A cycle among the required relations makes ordering impossible and is reported as an
            // argument error.
            throw new IllegalArgumentException("Internal error: Unable to compute insertion order", ex);
        }
        if (sortedInserts.size() != toProcess.size()) {
            throw new IllegalStateException("Internal error: Sorted size != Total size!");
        }
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest("Will insert in order:");
            for (DFInsertDescription id : sortedInserts) {
                LOG.finest("- " + id.getTargetEntity().getName());
            }
        }
        LOG.exiting(getClass().getName(), "computeOperationOrder");
    }

    @Override
    public Object doInTransaction(TransactionStatus status) {
        // Ordering runs outside the try, so a sort failure throws before any lock is taken and
        // nothing needs releasing.
        computeOperationOrder();
        try {
            // obtain locks
            lockParticipatingEntities();
            return doInsertData();
        } finally {
            unlockAll();
        }
    }

    /**
     * Returns the key of the root description's row when the root inserts exactly one row, and
     * null otherwise. For example, one root row stored with ID 42 returns 42, while a second root
     * row sets single to false and the result becomes null.
     */
    private Object doInsertData() {
        Object result = null;
        boolean single = true;
        for (DFInsertDescription insPart : sortedInserts) {
            currentInsert = insPart;
            LOG.finest("Inserting into Entity: " + currentInsert.getTargetEntity().getName());

            DBEntityDataProviderImpl edp = (DBEntityDataProviderImpl) currentInsert.getTargetEntity().getSchema().getDataProvider().getEntityDataProvider(currentInsert.getTargetEntity());
            // Without a lookup field the lookup ID is null and is passed to insertOrFindRow as is.
            String lookupID = currentInsert.getLookupField() == null ? null : insPart.getLookupField().getId();
            DFEnvironmentRW rw = lockedEtys.get(currentInsert.getTargetEntity());

            int counter = 0;
            for (InsertRow row : insPart.getInsertedRows()) {
                counter++;

                LOG.finest("Inserting row #" + counter);
                currentRow = row;
                // transfer any value/ID feedbacks from inserted foreign objects into the foreign key values
                // so the joins are properly set
                injectConnectedKeys();

                DFUpdateInfo uinfo = edp.insertOrFindRow(currentRow.getValues(),
                        currentInsert.getInsertOptions(), lookupID, rw);
                
                Throwable ex = uinfo.getException();
                
                // An exception reported by the provider is rethrown unchecked, ending the whole
                // pass; remaining rows and inserts are not written.
                if (ex != null) {
                    throw new RuntimeException(ex);
                }
                Comparable<?> pk = uinfo.getId();

                currentRow.setUpdateInfo(uinfo);
                // The new key is also stored under the ID field so fixupDependentKeys and
                // insertMNFromSlave can read it by field ID.
                currentRow.getValues().put(currentInsert.getTargetEntity().getIdField().getId(), pk);
                currentRow.setRowID(pk);
                LOG.finest("Inserted row #" + counter + ", ID=" + pk);
                // Identity comparison: only rows of the root description count toward the returned
                // key.
                if (insPart == insertDescription) {
                    if (result != null) {
                        single = false;
                    } else {
                        result = pk;
                    }
                }

                // next, propagate this row's keys to related and connected rows
                fixupDependentKeys();

                // and finally, in case this is the M:N slave, generate the joins
                insertMNFromSlave();
            }
            // Marked only after all of this entity's rows, so while its own rows are inserted
            // fixupDependentKeys still treats it as pending.
            processed.add(currentInsert);
        }
        return single ? result : null;
    }

    /**
     * For many-to-one and forward one-to-one the current row holds the foreign key, so the
     * connected row's ID is copied into the relation's source field; other types are handled after
     * the insert by fixupDependentKeys.
     */
    private void injectConnectedKeys() {
        for (Map.Entry<DFRelationship.Direction, Comparable<?>> e : currentRow.getConnectedRows().entrySet()) {
            DFRelationship.Direction rd = e.getKey();
            if (rd.getType() == DFRelationship.Type.MANY_TO_ONE ||
                    (rd.getType() == DFRelationship.Type.ONE_TO_ONE && rd.isForward())) {
                LOG.finest("Patching key for rel: " + e.getKey().getOwner().getName() + "with " + e.getValue());
                currentRow.getValues().put(
                        rd.getSrcField().getId(), e.getValue());
            }
        }
    }

    /**
     * Returns an empty map when no earlier row registered keys for the current row.
     */
    private Map<DFRelationship, Set<Object>> getRegisteredKeys() {
        Map<DFRelationship, Set<Object>> connections = registeredKeys.get(currentRow);
        return connections == null ? Collections.<DFRelationship, Set<Object>>emptyMap() : connections;
    }

    /**
     * Keyed by the InsertRow object, so lookup depends on InsertRow equality. Each relationship maps
     * to the set of all keys registered for it and the target row.
     */
    private Map<InsertRow, Map<DFRelationship, Set<Object>>> registeredKeys = new HashMap<>();

    /**
     * Called from the side of an M:N relation that is inserted first; keys collect per
     * relationship, so one target row can gather keys from several earlier rows, and duplicate
     * keys collapse in the set.
     */
    private void registerKey(DFRelationship.Direction dir, InsertRow targetRow, Object foreignRowKey) {
        Map<DFRelationship, Set<Object>> connections = registeredKeys.get(targetRow);
        if (connections == null) {
            connections = new HashMap<>();
            registeredKeys.put(targetRow, connections);
        }
        Set<Object> keys = connections.get(dir.getOwner());
        if (keys == null) {
            keys = new HashSet<>();
            connections.put(dir.getOwner(), keys);
        }
        keys.add(foreignRowKey);
    }

    /**
     * The side of an M:N pair inserted second creates the join rows: for each key registered for
     * the current row, one join row links this row's source-field value with that key.
     */
    private void insertMNFromSlave() {
        Map<DFRelationship, Set<Object>> relatedData = getRegisteredKeys();
        for (Map.Entry<DFRelationship, Set<Object>> pair : relatedData.entrySet()) {
            DFRelationship.Direction dir = DIFUtilities.findDirectionFromOrigin(pair.getKey(), currentInsert.getTargetEntity());
            Object myID = currentRow.getValues().get(dir.getSrcField().getId());
            for (Object otherID : pair.getValue()) {
                LOG.finest("Adding join row for : " + pair.getKey().getName() +
                        "between " + currentInsert.getTargetEntity().getName() + "(" + myID + ")" +
                        dir.getDestField().getEntity().getName() + "(" + otherID + ")");

                // The join is written under the current entity's environment.
                schemaDataProvider.insertJoin(dir, myID, otherID, lockedEtys.get(currentInsert.getTargetEntity()));
            }
        }
    }

    /**
     * Called after the current row's key is stored. Related rows are other new rows in this
     * insertion; connected rows are existing rows addressed by key.
     */
    private void fixupDependentKeys() {
        for (Map.Entry<DFRelationship.Direction, Set<InsertRow>> items : currentRow.getRelatedRows().entrySet()) {
            DFRelationship.Direction dir = items.getKey();
            Object myKey = currentRow.getValues().get(dir.getSrcField().getId());
            // && binds tighter than ||, so this means 1:N, or 1:1 in the reverse direction; in
            // both cases the other row carries the foreign key.
            if (dir.getType() == DFRelationship.Type.ONE_TO_MANY ||
                    dir.getType() == DFRelationship.Type.ONE_TO_ONE && !dir.isForward()) {

                for (InsertRow otherRow : items.getValue()) {
                    // patch the relation's field in the other row with this row's key
                    LOG.finest("Patching " + dir.getDestField().getName() + "@" +
                            dir.getDestField().getEntity().getName() + " with " +
                            dir.getSrcField().getName() + "@" + dir.getSrcField().getEntity().getName() +
                            ", value = " + currentRow.getValues().get(dir.getSrcField().getId()));

                    // The patched value only reaches the database if that row is inserted after
                    // this one.
                    otherRow.getValues().put(dir.getDestField().getId(), myKey);
                }
            } else if (dir.getType() == DFRelationship.Type.MANY_TO_MANY) {
                // skip rows of an already processed entity; otherwise register the key, the joins are
                // added once the other row is inserted.
                if (processed.contains(currentInsert.getInsertionSet().get(dir.getDestField().getEntity().getId()))) {
                    continue;
                }

                for (InsertRow otherRow : items.getValue()) {
                    LOG.finest("Registering for " + dir.getOwner().getName() + ": " + dir.getSrcField().getName() + "@" +
                            dir.getSrcField().getEntity().getName() + ", value = " + currentRow.getValues().get(dir.getSrcField().getId()));

                    registerKey(dir, otherRow, myKey);
                }
            }
        }

        DBEntityAbstractImpl myEntity = (DBEntityAbstractImpl) currentInsert.getTargetEntity();
        // patch keys in case there are connected rows in other entities.
        for (Map.Entry<DFRelationship.Direction, Comparable<?>> items : currentRow.getConnectedRows().entrySet()) {
            DFRelationship.Direction dir = items.getKey();
            Comparable<?> rowKey = items.getValue();
            DFEntity targetEntity = dir.getDestField().getEntity();
            DFEntityDataProvider edp = schemaDataProvider.getEntityDataProvider(targetEntity);

            // 1:n and reverse 1:1 need the foreign key updated in the connected row, M:N needs a join row
            if (dir.getType() == DFRelationship.Type.ONE_TO_MANY || dir.getType() == DFRelationship.Type.ONE_TO_ONE && !dir.isForward()) {
                Map<String, Object> m = new HashMap<>();
                Object fkVal = currentRow.getValues().get(dir.getSrcField().getId());
                m.put(dir.getDestField().getId(), fkVal);

                DFUpdateDescription ud = DFUpdateDescription.create(targetEntity, rowKey, m);
                DFEnvironmentRW envTargetEntity = lockedEtys.get(targetEntity);
                DBEntityDataProviderImpl edpImpl = (DBEntityDataProviderImpl) edp;
                DFUpdateResult res = edpImpl.updateImpl(Collections.singletonList(ud), null, null, false, true, envTargetEntity).get(ud);
                if (!res.isSuccessful()) {
                    throw new RuntimeException(res.getException());
                }
            } else if (dir.getType() == DFRelationship.Type.MANY_TO_MANY) {
                Object fkVal = currentRow.getValues().get(dir.getSrcField().getId());
                // The join links this row's source-field value with the existing row's key,
                // written under the current entity's environment.
                schemaDataProvider.insertJoin(dir, fkVal, rowKey, lockedEtys.get(myEntity));
            }
        }
    }

    /**
     * Fires one ADD event per description in the insertion set, listing the row IDs set during
     * doInsertData, so it only makes sense after the insert pass.
     */
    public void fireDataEvents() {
        for (DFInsertDescription desc : insertDescription.getInsertionSet().values()) {
            DFEntity ety = desc.getTargetEntity();

            List<Comparable<?>> ids = Lists.newArrayListWithCapacity(desc.getInsertedRows().size());
            for (InsertRow r : desc.getInsertedRows()) {
                ids.add(r.getRowID());
                LOG.log(Level.FINE, "EventType.ADD: {0}", r.getRowID());
            }
            DBEntityDataProviderImpl provider = (DBEntityDataProviderImpl) schema.getDataProvider().getEntityDataProvider(ety);
            provider.fireEvent(DBEntityDataProviderImpl.EventType.ADD, ids);
        }
    }

    /**
     * Casts the schema's relationship data provider for the direction to the database
     * implementation, which offers fireConnected.
     */
    private DBRelationDataProviderImpl getRDP(DFRelationship.Direction dir) {
        return (DBRelationDataProviderImpl) schema.getDataProvider().getRelationshipDataProvider(dir);
    }

    /**
     * For each inserted row, fires connected events for its existing connected rows and its
     * related new rows, then one UPDATE event per entity whose existing rows were connected,
     * listing their keys.
     */
    public void fireRelationEvents() {
        Map<DFEntity, Pair<String, Set<Comparable<?>>>> ent2ids = Maps.newHashMap();

        for (DFInsertDescription desc : insertDescription.getInsertionSet().values()) {
            for (DFInsertDescription.InsertRow r : desc.getInsertedRows()) {
                Map<DFRelationship.Direction, Comparable<?>> connected = r.getConnectedRows();
                for (DFRelationship.Direction dir : connected.keySet()) {
                    LOG.log(Level.FINE, "src ent: {0}", dir.getSrcField().getEntity().getName());
                    LOG.log(Level.FINE, "dest ent: {0}", dir.getDestField().getEntity().getName());

                    Comparable<?> otherID = connected.get(dir);
                    putDestEntKey(ent2ids, dir, otherID);
                    getRDP(dir).fireConnected(r.getRowID(), otherID);
                    LOG.log(Level.FINE, "Fire connected: {0} , {1}", new Object[]{r.getRowID(), otherID});

                }
                Map<DFRelationship.Direction, Set<InsertRow>> relRows = r.getRelatedRows();
                for (DFRelationship.Direction dir : relRows.keySet()) {
                    Set<InsertRow> otherRows = relRows.get(dir);
                    Set<Comparable<?>> keys = Sets.newHashSetWithExpectedSize(otherRows.size());
                    for (InsertRow rr : otherRows) {
                        keys.add(rr.getRowID());
                        LOG.log(Level.FINE, "Fire connected2: {0} , {1}", new Object[]{r.getRowID(), rr.getRowID()});
                    }
                    // One call per relation direction, with this row as the single source and the
                    // IDs of all its related rows as targets.
                    getRDP(dir).fireConnected(Collections.singleton(r.getRowID()), keys, false);
                }

            }
        }
        // The field ID sent with each UPDATE comes from the first direction that reached that
        // entity.
        for (Map.Entry<DFEntity, Pair<String, Set<Comparable<?>>>> entry : ent2ids.entrySet()) {
            DBEntityDataProviderImpl provider = (DBEntityDataProviderImpl) schema.getDataProvider().getEntityDataProvider(entry.getKey());
            provider.fireEvent(DBEntityDataProviderImpl.EventType.UPDATE, Lists.newArrayList(entry.getValue().second), entry.getValue().first, null);
        }
    }

    /**
     * Groups connected row keys by destination entity; the field ID is set only when the entity is
     * first seen, and later calls just add keys.
     */
    private void putDestEntKey(Map<DFEntity, Pair<String, Set<Comparable<?>>>> ent2ids, DFRelationship.Direction dir, Comparable<?> otherID) {
        DFEntity ent = dir.getDestField().getEntity();
        Pair<String, Set<Comparable<?>>> pair = ent2ids.get(ent);
        if (pair == null) {
            Set<Comparable<?>> set = Sets.newHashSet();
            pair = Pair.of(dir.getDestField().getId(), set);
            ent2ids.put(ent, pair);
        }
        pair.second.add(otherID);
    }
}

/*
 * Writes and reads the links between records for one direction of a database-backed relationship,
 * and tells listeners on both directions when links change. addRelation and removeRelation check
 * the number of ids, then choose by relationship type. Many-to-one and one-to-many write a key
 * field through the entity data provider's updateImpl. One-to-one writes the forward direction's
 * source field, and many-to-many inserts or deletes join-table rows. After a write succeeds,
 * cached result sets for the direction are cleared, and then an event fires on this provider and a
 * mirrored event fires on the opposite direction's provider. getRelatedIds reads linked ids with a
 * master-detail select, and the listener list is the one piece of mutable state, guarded by
 * locking on the list itself.
 */
package com.im.df.impl.db;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFField.Required;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFRelationship.Direction;
import com.im.df.api.ddl.DFRelationship.Type;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFRelationDataException;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.DFRelationDataEvent;
import com.im.df.api.support.DFRelationDataListener;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.DataModificationException;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.query.relational.MasterDetailSelectIdStatement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.dao.DataAccessException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Implementation of {@link com.im.df.api.dml.DFRelationDataProvider} for databases.
 */
public class DBRelationDataProviderImpl extends AbstractRelationDataProvider
{
	private static final Logger LOG = Logger.getLogger(DBRelationDataProviderImpl.class.getName());
	/**
	 * Every read or write of this list holds its lock. The fire methods copy it to an array first,
	 * so a listener that adds or removes listeners during a callback does not change the array
	 * being walked.
	 */
	private final Collection<DFRelationDataListener> listeners = new ArrayList<>();
	
	public DBRelationDataProviderImpl(Direction relationshipDir, DBSchemaDataProviderImpl sdProvider, boolean dmlEditorRole)
	{
		super(relationshipDir, sdProvider, dmlEditorRole);
	}
	
	private PlatformTransactionManager getTransactionManager()
	{
		// Only deleteJoin uses this; the cast throws ClassCastException if the schema provider is
		// of another type.
		return ((DBSchemaDataProviderImpl)sdProvider).getTransactionManager();
	}
	
	@Override
	public void addDFRelationDataListener(DFRelationDataListener listener)
	{
		synchronized (listeners){ listeners.add(listener); }
	}


	@Override
	public void removeDFRelationDataListener(DFRelationDataListener listener)
	{
		synchronized (listeners){ listeners.remove(listener); }
	}


	@Override
	public void addRelation(Comparable<?> idMaster, Set<? extends Comparable<?>> idDetail, DFEnvironmentRW env)
			throws DFRelationDataException
	{
		LOG.log(Level.FINEST, "{0}: Attach to master: {1}, items = {2}", new Object[]{getRelationshipDir(), idMaster, idDetail});
		// A source row holds one key in MANY_TO_ONE and ONE_TO_ONE, so exactly one destination id
		// is needed: {7} passes, while {7, 8} or an empty set throws before anything is written.
		// ONE_TO_MANY and MANY_TO_MANY accept any count.
		if ((relationshipDir.getType() == Type.MANY_TO_ONE || relationshipDir.getType()==Type.ONE_TO_ONE) && idDetail.size()!=1)
			throw new IllegalArgumentException("Exactly one opposite ID is required for relation '"+relationshipDir.getOwner().getId()+", "+relationshipDir.getType());

		// Each type maps to one writer called with add = true; a type value outside these four
		// falls through and nothing happens.
		if (relationshipDir.getType() == Type.MANY_TO_ONE)
		{
			doUpdateManyToOne(idMaster, idDetail, true, env);
		}
		else if (relationshipDir.getType() == Type.ONE_TO_MANY)
		{
			doUpdateOneToMany(idMaster, idDetail, true, env);
		}
		else if (relationshipDir.getType() == Type.MANY_TO_MANY)
		{
			doUpdateManyToMany(idMaster, idDetail, true, env);
		}
		else if (relationshipDir.getType() == Type.ONE_TO_ONE)
		{
			doUpdateOneToOne(idMaster, idDetail, true, env);
		}
	}


	@Override
	public List<? extends Comparable<?>> getRelatedIds(Comparable<?> srcId, DFTermExpression filter, SortDirective sort)
	{
		// A null sort skips the check. Otherwise every sort field must belong to the destination
		// entity, or Preconditions throws IllegalArgumentException before any query is built.
		if (sort != null)
		{
			for (DFField sortField : sort.getFields())
			{
				Preconditions.checkArgument(sortField.getEntity().equals(relationshipDir.getDestField().getEntity()), "Without DataTree, we can't sort by fields from other entities.");
			}	
		}
		
		if (LOG.isLoggable(Level.FINEST))
			LOG.log(Level.FINEST, "{0}: get related IDs for src {1}, filter  {2}, sort = {3}", 
					new Object[]{getRelationshipDir(), srcId, filter, sort});
		// The select is built for the source entity and this direction, bound to the schema's data
		// source, and returns the ids linked to srcId in the order sort gives.
		final MasterDetailSelectIdStatement stmt
			= MasterDetailSelectIdStatement.create(relationshipDir.getSrcField().getEntity(), relationshipDir);
		MasterDetailSelectIdStatement.ListRetriever retriever
			= stmt.createListRetriever(((DBSchemaDataProviderImpl)sdProvider).getSchemaImpl().getDBSchemaManager().getDataSource());
		return retriever.execute(srcId, sort);
	}
	
	
	/**
	 * Check if deleting this relationship would lead to data integrity problems
	 * (because a required field would become empty).
	 */
	private void checkDeleteRequiredFields()
	{
		// The check looks at whichever field stores the key: the source field for MANY_TO_ONE, the
		// destination field for ONE_TO_MANY, and both for ONE_TO_ONE. MANY_TO_MANY has no
		// required-field check here. A Required value of AUTO or TRUE blocks the removal.
		if (relationshipDir.getType()==Type.MANY_TO_ONE)
		{
			Required req = relationshipDir.getSrcField().getRequired();
			if (req==Required.AUTO || req==Required.TRUE)
				throw new DFRelationDataException("Cannot delete required field",  relationshipDir.getDestField());
		}
		else if (relationshipDir.getType()==Type.ONE_TO_MANY)
		{
			Required req = relationshipDir.getDestField().getRequired();
			if (req==Required.AUTO || req==Required.TRUE)
				throw new DFRelationDataException("Cannot delete required field",  relationshipDir.getSrcField());
		}	
		else if (relationshipDir.getType()==Type.ONE_TO_ONE)
		{
			Required req = relationshipDir.getDestField().getRequired();
			if (req==Required.AUTO || req==Required.TRUE)
				throw new DFRelationDataException("Cannot delete required field",  relationshipDir.getDestField());
			
			req = relationshipDir.getSrcField().getRequired();
			if (req==Required.AUTO || req==Required.TRUE)
				throw new DFRelationDataException("Cannot delete required field",  relationshipDir.getSrcField());	
		}	
	}

	@Override
	public void removeRelation(Comparable<?> idMaster, Set<? extends Comparable<?>> removeIDs, 
			DFEnvironmentRW env)
	{
		LOG.log(Level.FINEST, "{0}: Detach from master: {1}, items = {2}", new Object[]{getRelationshipDir(), idMaster, removeIDs});
		// Only ONE_TO_ONE enforces the size here. A MANY_TO_ONE removal clears the key of the
		// source row whatever destination ids are given.
		if (relationshipDir.getType() == Type.ONE_TO_ONE && removeIDs.size()!=1)
			throw new IllegalArgumentException("Exactly one opposite ID is required for relation '"+relationshipDir.getOwner().getId()+", "+relationshipDir.getType());

		// Runs before doClearRelation so that a removal that would null a required key throws
		// before any row is touched.
		checkDeleteRequiredFields();
		doClearRelation(idMaster, removeIDs, env);
	}

	
	@VisibleForTesting
	DBEntityDataProviderImpl getEDPImpl(DFField fld)
	{
		// The entity provider is found through the field's own entity and schema, not through
		// sdProvider, and is cast to the database implementation.
		DFEntity en = fld.getEntity();
		DFSchema schema = en.getSchema();
		DFEntityDataProvider eProv = schema.getDataProvider().getEntityDataProvider(en);
		return (DBEntityDataProviderImpl)eProv;
	}

	private DBSchemaDataProviderImpl getSDPImpl()
	{
		return (DBSchemaDataProviderImpl)getSchemaDataProvider();
	}

	private void doUpdateManyToOne(
			Comparable<?> idMaster, 
			Set<? extends Comparable<?>> detailIDs, boolean add,
			DFEnvironmentRW env)
	{
		Map<String, Object> updateValues = new HashMap<>();
		LOG.log(Level.FINEST, "doClearRelation: clearing {0} at row {1}", 
				new Object[]{relationshipDir.getSrcField(), idMaster});
		// In MANY_TO_ONE the key lives on the source row idMaster. Adding writes the one destination
		// id into that field; removing writes null, which checkDeleteRequiredFields must have allowed first.
		updateValues.put(relationshipDir.getSrcField().getId(), add? detailIDs.iterator().next() : null);
		DFUpdateDescription dud = DFUpdateDescription.create(relationshipDir.getSrcField().getEntity(), 
				idMaster, updateValues);

		// One update description for one row. ONE_TO_ONE passes false in the fifth flag and calls
		// fireUpdateEvents itself, while this path and ONE_TO_MANY pass true.
		Map<DFUpdateDescription, DFUpdateResult> res = getEDPImpl(relationshipDir.getSrcField())
				.updateImpl(
						Collections.singletonList(dud),
						null, null, false, true, env);
		// A DataAccessException in the results is thrown here, before caches are cleared or
		// relation events fire, so listeners hear nothing about a failed write.
		rethrowDataException(res);
		
		getSDPImpl().clearCachesInResultSets(relationshipDir, env);
		
		DBRelationDataProviderImpl oppositeImpl = getOppositeProvider();
		
		// The forward event names the source field because the changed row is on the source side.
		// The reverse event swaps the two id sets and names no field. A null idMaster becomes a
		// null collection rather than a singleton holding null.
		DFRelationDataEvent evt = new DFRelationDataEvent((DFRelationDataProvider)this, 
				idMaster!=null ? (Collection<?>)Collections.singleton(idMaster) : (Collection<?>)null,
				(Collection<?>)detailIDs,
				(DFField)getRelationshipDir().getSrcField());
		DFRelationDataEvent evtReverse = new DFRelationDataEvent((DFRelationDataProvider)oppositeImpl, 
				(Collection<?>)detailIDs,
				idMaster!=null ? (Collection<?>)Collections.singleton(idMaster) : (Collection<?>)null,
				(DFField)null);
		
		// Both providers get the same kind of notice, this one first, then the opposite one.
		if (add)
		{
			fireAdded(evt);
			oppositeImpl.fireAdded(evtReverse);
		}
		else
		{
			fireRemoved(evt);
			oppositeImpl.fireRemoved(evtReverse);
		}
	}
	

	private void doUpdateOneToMany(Comparable<?> idMaster, Set<? extends Comparable<?>> updateIDs, boolean add, 
			DFEnvironmentRW env)
	{
		Map<String, Object> updateValues = new HashMap<>();
		// In ONE_TO_MANY the key lives on each detail row, so every row gets the same value. For
		// example, master 5 with details {10, 11} sets the destination field of rows 10 and 11 to
		// 5, or to null on removal, in one description.
		updateValues.put(relationshipDir.getDestField().getId(), add? idMaster : null);
		LOG.log(Level.FINEST, "doClearRelation: clearing {0} going from  {1}", 	new Object[]{relationshipDir.getDestField(), idMaster});
		DFUpdateDescription dud = DFUpdateDescription.create(relationshipDir.getDestField().getEntity(), Lists.newArrayList(updateIDs), updateValues);
		Map<DFUpdateDescription, DFUpdateResult> res	= getEDPImpl(relationshipDir.getDestField())
			.updateImpl(Collections.singletonList(dud), null, null, false, true, env);
		rethrowDataException(res);
		
		getSDPImpl().clearCachesInResultSets(relationshipDir, env);
		
		DBRelationDataProviderImpl oppositeImpl = getOppositeProvider();
		// This mirrors the many-to-one events: the forward event names no field and the reverse
		// event names the destination field, since the changed rows are on the destination side.
		DFRelationDataEvent evt = new DFRelationDataEvent((DFRelationDataProvider)this, 
				idMaster!=null ? (Collection<?>)Collections.singleton(idMaster) : (Collection<?>)null,
				(Collection<?>)updateIDs, (DFField)null);
		DFRelationDataEvent evtReverse = new DFRelationDataEvent((DFRelationDataProvider)oppositeImpl, 
				(Collection<?>)updateIDs,
				idMaster!=null ? (Collection<?>)Collections.singleton(idMaster) : (Collection<?>)null,
				(DFField)getRelationshipDir().getDestField());
		
		if (add)
		{
			fireAdded(evt);
			oppositeImpl.fireAdded(evtReverse);
		}
		else
		{
			fireRemoved(evt);
			oppositeImpl.fireRemoved(evtReverse);
		}
	}
	
	private void doUpdateOneToOne(Comparable<?> idMaster, Set<? extends Comparable<?>> detailIDs, boolean add, 
			DFEnvironmentRW env)
	{
		// addRelation and removeRelation have already checked that the set holds one id; a direct
		// call with an empty set would throw NoSuchElementException here.
		Comparable<?> otherID = detailIDs.iterator().next();
		// Keeps the caller's master id for the events, because idMaster may be swapped below.
		Comparable<?> eventMasterID = idMaster;
		
		DFRelationship.Direction forwardDir = relationshipDir.getOwner().getForward();
		// The key is stored only on the forward direction's source field. Called from the reverse
		// direction with master 3 and detail {9}, the swap makes row 9 of the forward source
		// entity take the value 3.
		if (forwardDir != relationshipDir)
		{
			// swap
			Comparable<?> tmp = otherID;
			otherID = idMaster;
			idMaster = tmp;
		}
		
		Map<String, Object> updateValues1 = new HashMap<String, Object>();
		updateValues1.put(forwardDir.getSrcField().getId(), add? otherID : null);
		DFUpdateDescription dud1 = DFUpdateDescription.create(forwardDir.getSrcField().getEntity(), // entity with the record to be updated 
				idMaster,  // the ID of the record to be updated
				updateValues1);  // the update values
		LOG.log(Level.FINEST, "doClearRelation: clearing {0} at row {1}", 
				new Object[]{relationshipDir.getSrcField(), idMaster});
		// The fifth flag is false here, so entity update events are fired explicitly below, only
		// after rethrowDataException has passed.
		Map<DFUpdateDescription, DFUpdateResult> res1	= getEDPImpl(forwardDir.getSrcField())
			.updateImpl(Collections.singletonList(dud1), null, null, false, false, env);
		rethrowDataException(res1);
		
		getEDPImpl(forwardDir.getSrcField()).fireUpdateEvents(Collections.singletonList(dud1), res1);
		
		// Both caches are cleared because relationshipDir and forwardDir are different objects
		// when this runs on the reverse side.
		getSDPImpl().clearCachesInResultSets(relationshipDir, env);
		getSDPImpl().clearCachesInResultSets(forwardDir, env);
		
		DBRelationDataProviderImpl oppositeImpl = getOppositeProvider();
		
		// The events use the unswapped ids and this direction's fields; both events name a field,
		// since a one-to-one key sits on a row of one side or the other.
		DFRelationDataEvent evt = new DFRelationDataEvent((DFRelationDataProvider)this, 
				eventMasterID!=null ? (Collection<?>)Collections.singleton(eventMasterID) : (Collection<?>)null,
				(Collection<?>)detailIDs, (DFField)getRelationshipDir().getSrcField());
		DFRelationDataEvent evtReverse = new DFRelationDataEvent((DFRelationDataProvider)oppositeImpl, 
				
				(Collection<?>)detailIDs,
				eventMasterID!=null ? (Collection<?>)Collections.singleton(eventMasterID) : (Collection<?>)null,
				(DFField)getRelationshipDir().getDestField());
		
		if (add)
		{
			fireAdded(evt);
			oppositeImpl.fireAdded(evtReverse);
		}
		else
		{
			fireRemoved(evt);
			oppositeImpl.fireRemoved(evtReverse);
		}
	}

	private void doUpdateManyToMany(Comparable<?> idMaster, Set<? extends Comparable<?>> detailIDs, boolean add, 
			DFEnvironmentRW env)
	{
		LOG.finest("doClearRelation: deleting join table");
		// Adding goes through the schema provider's insertJoins; removing goes through deleteJoin,
		// which the set is copied to a list for.
		if (add)
		{
			((DBSchemaDataProviderImpl)sdProvider).insertJoins(relationshipDir, idMaster, detailIDs, env);
		}
		else
		{
			deleteJoin(idMaster, new ArrayList<>(detailIDs), env);
		}
		getSDPImpl().clearCachesInResultSets(relationshipDir, env);
		
		DBRelationDataProviderImpl oppositeImpl = getOppositeProvider();
		DFRelationDataEvent evt = new DFRelationDataEvent((DFRelationDataProvider)this,
				idMaster!=null ? (Collection<?>)Collections.singleton(idMaster) : (Collection<?>)null,
				(Collection<?>)detailIDs, (DFField)null);
		DFRelationDataEvent evtReverse = new DFRelationDataEvent((DFRelationDataProvider)oppositeImpl, 
				(Collection<?>)detailIDs,
				idMaster!=null ? (Collection<?>)Collections.singleton(idMaster) : (Collection<?>)null,
				(DFField)null);
		
		if (add)
		{
			fireAdded(evt);
			oppositeImpl.fireAdded(evtReverse);
		}
		else
		{
			fireRemoved(evt);
			oppositeImpl.fireRemoved(evtReverse);
		}
	}

	private void deleteJoin(
			final Object myValue, 
			final List<Object> relatedValues, DFEnvironmentRW env)
	{
		// With a null master, each related value must be non-null, since a join row cannot be
		// matched with no id at all. For example, myValue null with related [4, null] throws
		// before any row is deleted.
		if (myValue==null)
		{
			for (Object relatedValue : relatedValues)
				if (relatedValue==null)
					throw new IllegalArgumentException("Can't delete join row if neither ID is specified");
		}
		// All deletes share one TransactionTemplate transaction, so a runtime exception from any
		// DELETE rolls back the ones already run.
		TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
		tt.execute(new TransactionCallbackWithoutResult()
		{
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus transactionStatus)
			{
				for (Object relatedValue : relatedValues)
				{
					Join join = Join.build(relationshipDir, myValue, relatedValue);
					deleteJoinRow(join);
				}
			}
		});
	}

	/**
	 * Builds one parameterized DELETE on the join table. Each of the two sides adds either direct
	 * column filters or a row-value subquery, with sqlParameters and sqlParameterTypes filled in
	 * matching pairs.
	 */
	private void deleteJoinRow(Join join)
	{
		StringBuilder buf = new StringBuilder();
		buf.append("DELETE FROM ").append(join.getJoinTable()).append(" WHERE ");
		int count = 0;
		List<Object> sqlParameters = new ArrayList<Object>();
		List<Integer> sqlParameterTypes = new ArrayList<Integer>();
		// Constant filter: join-table columns are compared with the values directly, and null
		// values are skipped. Columns [A, B] with values [5, null] give "A = ? " with one
		// parameter, 5. The count field puts AND only between conditions.
		if (join.getPkCols1() == null) // constant filter
		{
			assert join.getJoinTableCols1().length == join.getValues1().length;
			assert join.getValues1().length == join.getPkJdbcTypes1().length;
			for (int i = 0; i < join.getJoinTableCols1().length; i ++)
			{
				if (join.getValues1()[i] != null)
				{
					if (count>0) buf.append(" AND ");
					buf.append(join.getJoinTableCols1()[i]).append(" = ? ");
					sqlParameters.add(join.getValues1()[i]);
					sqlParameterTypes.add(join.getPkJdbcTypes1()[i]);
					count ++;
				}
			}
		}
		else
		{
			assert join.getJoinTableCols1().length == join.getFkCols1().length;
			assert join.getPkCols1().length == join.getValues1().length;
			assert join.getValues1().length == join.getPkJdbcTypes1().length; 
			// Subquery form: "(J1, J2) = (SELECT F1, F2 FROM schema.table WHERE P1 = ? AND P2 =
			// ?)", with the parameters added in primary-key order, so the join row is matched
			// through the key values of the referenced row.
			buf.append(
				"("); 
				for (int i = 0; i < join.getJoinTableCols1().length; i++)
				{
					buf.append(join.getJoinTableCols1()[i]);
					if (i + 1 < join.getJoinTableCols1().length)
						buf.append(", ");
				};
			buf. 
				append(") = (SELECT ");
				for (int i = 0; i < join.getFkCols1().length; i++)
				{
					buf.append(join.getFkCols1()[i]);
					if (i + 1 < join.getFkCols1().length)
						buf.append(", ");
				}
				buf.append(" FROM ").append(join.getTable1().schemaPlusTable()).append(" WHERE ");
				for (int i = 0; i < join.getPkCols1().length; i ++)
				{
					buf.append(join.getPkCols1()[i]).append(" = ?");
					sqlParameters.add(join.getValues1()[i]);
					sqlParameterTypes.add(join.getPkJdbcTypes1()[i]);
					if (i + 1 < join.getPkCols1().length)
						buf.append(" AND ");
				};
				buf.append(")");
				// Marks that side 1 added a condition, so side 2 prefixes AND.
				count ++;
		}
		if (join.getPkCols2() == null) // constant filter
		{
			assert join.getJoinTableCols2().length == join.getValues2().length;
			assert join.getValues2().length == join.getPkJdbcTypes2().length;
			for (int i = 0; i < join.getJoinTableCols2().length; i ++)
			{
				if (join.getValues2()[i] != null)
				{
					if (count>0) buf.append(" AND ");
					buf.append(join.getJoinTableCols2()[i]).append(" = ? ");
					sqlParameters.add(join.getValues2()[i]);
					sqlParameterTypes.add(join.getPkJdbcTypes2()[i]);
					count ++;
				}
			}
		}
		else
		{
			assert join.getJoinTableCols2().length == join.getFkCols2().length;
			assert join.getPkCols2().length == join.getValues2().length;
			assert join.getValues2().length == join.getPkJdbcTypes2().length; 
			// AND only if side 1 wrote at least one condition; a constant side 1 whose values are
			// all null writes none.
			if (count>0) buf.append(" AND ");
			buf.append(
				"("); 
				for (int i = 0; i < join.getJoinTableCols2().length; i++)
				{
					buf.append(join.getJoinTableCols2()[i]);
					if (i + 1 < join.getJoinTableCols2().length)
						buf.append(", ");
				};
			buf. 
				append(") = (SELECT ");
				for (int i = 0; i < join.getFkCols2().length; i++)
				{
					buf.append(join.getFkCols2()[i]);
					if (i + 1 < join.getFkCols2().length)
						buf.append(", ");
				}
				buf.append(" FROM ").append(join.getTable2().schemaPlusTable()).append(" WHERE ");
				for (int i = 0; i < join.getPkCols2().length; i ++)
				{
					buf.append(join.getPkCols2()[i]).append(" = ?");
					sqlParameters.add(join.getValues2()[i]);
					sqlParameterTypes.add(join.getPkJdbcTypes2()[i]);
					if (i + 1 < join.getPkCols2().length)
						buf.append(" AND ");
				};
				buf.append(")");
			count ++;
		}
		String sql = buf.toString();
		for (int i = 0; i < sqlParameters.size(); i ++)
			LOG.log(Level.FINE, "  param {0} of type {1}: {2}", 
					new Object[]{i, sqlParameterTypes.get(i), sqlParameters.get(i)});
		// Unboxes the types to an int[] for JdbcTemplate.update(sql, args, argTypes), whose arrays
		// must line up index by index with the placeholders.
		int[] types = new int[sqlParameterTypes.size()];
		for (int i = 0; i < types.length; i ++)
			types[i] = sqlParameterTypes.get(i);
		getSDPImpl().getSchemaImpl().getDatabasePlatform().getJdbcTemplate().update(sql, sqlParameters.toArray(), types);
	}

	private DBRelationDataProviderImpl getOppositeProvider()
	{
		// Finds the opposite direction of the same relationship and casts its provider to this
		// class, which the event code relies on.
		return (DBRelationDataProviderImpl)getSchemaDataProvider().getRelationshipDataProvider(
				DIFUtilities.findOppositeDirection(relationshipDir));
	}

	private void doClearRelation(
			Comparable<?> idMaster, 
			Set<? extends Comparable<?>> removeIDs, 
			DFEnvironmentRW env)
	{
		
		// Same dispatch as addRelation but with add = false; the checks for id count and required
		// fields are done in removeRelation before this.
		if (relationshipDir.getType() == Type.MANY_TO_ONE)
		{
			doUpdateManyToOne(idMaster, removeIDs, false, env);
		}
		else if (relationshipDir.getType() == Type.ONE_TO_MANY)
		{
			doUpdateOneToMany(idMaster, removeIDs, false, env);
		}
		else if (relationshipDir.getType() == Type.MANY_TO_MANY)
		{
			doUpdateManyToMany(idMaster, removeIDs, false, env);
		}
		else if (relationshipDir.getType() == Type.ONE_TO_ONE)
		{
			doUpdateOneToOne(idMaster, removeIDs, false, env);
		}
	}
	
	private boolean isMyFieldChanged()
	{
		// True where this direction's source field holds the key, so connect events name that
		// field.
		return relationshipDir.getType() == Type.MANY_TO_ONE || relationshipDir.getType() == Type.ONE_TO_ONE;
	}

	private boolean isOtherFieldChanged()
	{
		// True where the destination field holds the key; MANY_TO_MANY makes both predicates
		// false, so its events name no field.
		return relationshipDir.getType() == Type.ONE_TO_MANY || relationshipDir.getType() == Type.ONE_TO_ONE;
	}

	void fireConnected(Comparable<?> myID, Comparable<?> otherID)
	{
		// The single-id form always notifies the opposite provider as well.
		fireConnected(Collections.singleton(myID), Collections.singleton(otherID), true);
	}
	
	void fireConnected(Collection<? extends Comparable<?>> myID, Collection<? extends Comparable<?>> otherID,
			boolean fireOpposite)
	{
		// Both events use this provider as their source. otherEvt swaps the id roles and reaches
		// listeners only when fireOpposite is true.
		DFRelationDataEvent myEvt = new DFRelationDataEvent((DFRelationDataProvider)this, 
				myID,
				otherID, 
				isMyFieldChanged() ? relationshipDir.getSrcField() : null);
		DFRelationDataEvent otherEvt = new DFRelationDataEvent((DFRelationDataProvider)this, 
				otherID, myID, 
				isOtherFieldChanged() ? relationshipDir.getDestField() : null);
		fireAdded(myEvt);
		if (fireOpposite)
		{
			DBRelationDataProviderImpl oppositeImpl = getOppositeProvider();
			oppositeImpl.fireAdded(otherEvt);
		}
	}

	private void fireAdded(DFRelationDataEvent evt)
	{
		DFRelationDataListener[] ll;
		synchronized (listeners)
		{
			// The copy is taken under the lock and listeners run outside it. A listener that
			// throws stops the rest and passes the exception to the caller.
			ll = listeners.toArray(new DFRelationDataListener[listeners.size()]);
		}
		if (ll.length==0) return;
		for (DFRelationDataListener l : ll)
			l.relationAdded(evt);
	}

	private void fireRemoved(DFRelationDataEvent evt)
	{
		DFRelationDataListener[] ll;
		synchronized (listeners)
		{
			ll = listeners.toArray(new DFRelationDataListener[listeners.size()]);
		}
		if (ll.length==0) return;
		for (DFRelationDataListener l : ll)
			l.relationRemoved(evt);
	}

	void fireAdded(DFEntity entity, Set<? extends Comparable<?>> updatedIds)
	{
		fireAddRemove(true, entity, updatedIds);
	}

	void fireRemoved(DFEntity entity, Set<? extends Comparable<?>> updatedIds)
	{
		fireAddRemove(false, entity, updatedIds);
	}

	/**
	 * Turns an entity-level update into a relation event for this provider only; the opposite
	 * provider is not notified.
	 */
	private void fireAddRemove(boolean add, DFEntity entity, Set<? extends Comparable<?>> updatedIds)
	{
		Collection<? extends Comparable<?>> myIds = null;
		Collection<? extends Comparable<?>> otherIds = null;
		DFField changedField = null;
		
		// Entities are compared by identity. On the source side the ids go in myIds, and otherwise
		// in otherIds, with the other slot left null. For example, MANY_TO_ONE with the source
		// entity and ids {1, 2} gives my = {1, 2}, other = null, and the source field as the
		// changed field.
		if (relationshipDir.getSrcField().getEntity() == entity)
		{
			if (relationshipDir.getType() == Type.MANY_TO_ONE || relationshipDir.getType() == Type.ONE_TO_ONE)
				changedField = relationshipDir.getSrcField();
			
			myIds = updatedIds;
		}
		else
		{
			if (relationshipDir.getType() == Type.ONE_TO_MANY || relationshipDir.getType() == Type.ONE_TO_ONE)
				changedField = relationshipDir.getDestField();
			
			otherIds = updatedIds;
		}

		DFRelationDataEvent evt = new DFRelationDataEvent((DFRelationDataProvider)this, myIds, otherIds, changedField);

		if (add)
			fireAdded(evt);
		else
			fireRemoved(evt);
	}


	/**
	 * Unwraps one level of DataModificationException and throws the first DataAccessException
	 * found in the map's iteration order; results holding other exception types do not throw here.
	 */
	private void rethrowDataException(Map<DFUpdateDescription, DFUpdateResult> res)
	{
		for (DFUpdateResult r : res.values())
		{
			Throwable e = r.getException();
			if (e == null) 
				continue;
			
			if (e instanceof DataModificationException)
				e = ((DataModificationException)e).getCause();
			
			if (e instanceof DataAccessException)
				throw (DataAccessException)e;
		}
	}
	
}

/*
 * Gives a relationship direction's data provider the lock that guards its edits, chosen once in
 * the constructor. With the DML editor role, the lock comes from createLockable. A many-to-many
 * relationship gets a lock of its own. Other types reuse the lock of an entity's data provider,
 * looked up through the schema data provider: the "many" side, or a chosen side for one-to-one.
 * Without the role, the lock always reports itself locked.
 */
package com.im.df.impl.db;

import com.chemaxon.dif.db.api.locking.AlwaysLockedLockable;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFSchemaDataProvider;

import org.openide.util.NbBundle;

public abstract class AbstractRelationDataProvider implements DFRelationDataProvider {
	protected final DFRelationship.Direction relationshipDir;
	protected final DBSchemaDataProviderImpl sdProvider;
	protected final DBLockingUtilities.LockableEx lockable;


	public AbstractRelationDataProvider(DFRelationship.Direction relationshipDir, DBSchemaDataProviderImpl sdProvider, boolean dmlEditorRole) {
		this.relationshipDir = relationshipDir;
		this.sdProvider = sdProvider;
		// The cast to LockableEx requires that the lockable returned by an entity data provider is
		// also a LockableEx.
		this.lockable = dmlEditorRole ? (DBLockingUtilities.LockableEx) createLockable() : (DBLockingUtilities.LockableEx) new AlwaysLockedLockable("Relationships read-only", NbBundle.getMessage(DBRelationDataProviderImpl.class, "MSG_ForeverLockedRDP"));
	}
	
	private DFLockable createLockable(){
		DFRelationship.Type type = relationshipDir.getType();
		if (type == DFRelationship.Type.MANY_TO_MANY) {
			return DBLockingUtilities.createLockableSupport("Relational data provider"); 
		} else {
			DFEntity srcEntity = relationshipDir.getSrcField().getEntity();
			DFEntity destEntity = relationshipDir.getDestField().getEntity();
			if (type == DFRelationship.Type.MANY_TO_ONE) {
				DFLockable dod = sdProvider.getEntityDataProvider(srcEntity).getLockable();
				return dod; // grant ownership, depending on Src (N).
			} else if (type == DFRelationship.Type.ONE_TO_MANY) {
				return sdProvider.getEntityDataProvider(destEntity).getLockable(); // grant ownership, depending on Dest (N).
				
			} else if (type == DFRelationship.Type.ONE_TO_ONE) {
				// For 1:1 relationships the "dependent"/"owned" side is arbitrarily selected:
				DFEntity entity = (relationshipDir.getOwner().getForward() == relationshipDir) ? srcEntity : destEntity;
				// Example: a forward direction from A to B shares A's lock. Any direction that is
				// not its owner's forward one shares the lock of its destination entity.
				return sdProvider.getEntityDataProvider(entity).getLockable(); // grant ownership, depending on entity.
				
			} else {throw new UnsupportedOperationException("Unknown relationship type");}			
		}
	}

	public DFLockable getLockable() {
		return lockable;
	}

	public DFSchemaDataProvider getSchemaDataProvider() {
		return sdProvider;
	}

	public DFRelationship.Direction getRelationshipDir() {
		return relationshipDir;
	}
}

/*
 * Reads related ids across a relationship where one end is a virtual entity. The virtual entity
 * translates an id match on the other end into a query over itself, and that query runs through
 * the virtual entity's data provider. The relation is read-only here: adding, removing and
 * listener calls throw UnsupportedOperationException.
 */
package com.im.df.impl.db;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.VirtualEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFRelationDataException;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFRelationDataListener;
import com.im.df.api.support.SortDirective;

import java.util.List;
import java.util.Set;

public class VirtualRelationDataProvider extends AbstractRelationDataProvider {

    public VirtualRelationDataProvider(DFRelationship.Direction relationshipDir, 
            DBSchemaDataProviderImpl sdProvider, boolean dmlEditorRole) {
        super(relationshipDir, sdProvider, dmlEditorRole);
    }

    @Override
    public List<? extends Comparable<?>> getRelatedIds(Comparable<?> masterId, DFTermExpression filter, SortDirective sort) {
        // The source entity is checked first, so if both ends are virtual the source is taken as
        // the virtual side; if neither is, IllegalStateException is thrown.
        DFEntity srcEntity = relationshipDir.getSrcField().getEntity();
        DFEntity destEntity = relationshipDir.getDestField().getEntity();
        final VirtualEntityCapability virtualCap;
        final DFEntity virtual;
        final DFEntity target;
        if (srcEntity instanceof VirtualEntityCapability) {
            virtualCap = (VirtualEntityCapability) srcEntity;
            virtual = srcEntity;
            target = destEntity;
        } else {
            if (destEntity instanceof VirtualEntityCapability) {
                virtualCap = (VirtualEntityCapability) destEntity;
                virtual = destEntity;
                target = srcEntity;
            } else {
                throw new IllegalStateException("Source or destination entity must be virtual");
            }
        }
        DFField idField = target.getIdField();
        // masterId is taken as an id of the non-virtual end and matched by EQUALS on its id field.
        DFTermExpression targetQuery = 
                DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, idField, null, new Object[]{masterId});
        // resolveIncomingRelationship rewrites that condition into one over the virtual entity;
        // both calls here pass DFEnvironmentRO.DEV_NULL rather than a caller environment.
        DFTermExpression virtualQuery = virtualCap.resolveIncomingRelationship(targetQuery, target, DFEnvironmentRO.DEV_NULL);
        DFEntityDataProvider virtualEdp = sdProvider.getEntityDataProvider(virtual);
        // The returned ids are rows of the virtual entity, ordered by sort.
        return virtualEdp.queryForIds(virtualQuery, sort, DFEnvironmentRO.DEV_NULL);
    }
    
    @Override
    public void addRelation(Comparable<?> idMaster, Set<? extends Comparable<?>> idDetail, DFEnvironmentRW env)
                throws DFRelationDataException {
        throw new UnsupportedOperationException("Not supported.");
    }


    @Override
    public void removeRelation(Comparable<?> idMaster, Set<? extends Comparable<?>> removeIDs, DFEnvironmentRW env)
            throws DFRelationDataException {
        throw new UnsupportedOperationException("Not supported.");
    }



    @Override
    public void addDFRelationDataListener(DFRelationDataListener listener) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void removeDFRelationDataListener(DFRelationDataListener listener) {
        throw new UnsupportedOperationException("Not supported.");
    }
}

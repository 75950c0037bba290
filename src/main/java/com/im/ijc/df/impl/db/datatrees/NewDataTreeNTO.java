/*
 * Holds and validates the options for a new data tree: its name, via the superclass, and a root
 * entity. The options stay invalid until a root entity from the container's own schema is chosen.
 */
package com.im.ijc.df.impl.db.datatrees;

import com.chemaxon.dif.db.api.datatree.DataTreesContainer;
import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewTypeWellKnownOptions;

import java.util.List;

import org.openide.util.NbBundle;

public class NewDataTreeNTO extends SingleDFItemNTO implements DFNewTypeWellKnownOptions.NewDataTree {

    private DFEntity rootEntity = null;

    public NewDataTreeNTO(DataTreesContainer dataTreesContainer, String defaultDataTreeName) {
        super((DFContainer) dataTreesContainer, DBNameUtils.VType.DATATREE, defaultDataTreeName);
        // The initial name is pushed through the rename hook so the superclass treats the default
        // name like a user-entered one.
        notifyNewDFItemNameChanged(null, getNewDFItemName());
        updateStatus();
    }

    @Override
    protected void updateStatus() {
        super.updateStatus();
        // Root-entity checks run only when the superclass found the name valid, so its message
        // takes precedence.
        if (isValid()) {
            if (rootEntity == null) {
                setValid(false);
                setErrorMessage(NbBundle.getMessage(NewDataTreeNTO.class, "MSG_NoRootEntity"));
                return;
            }
            // A root entity from another schema is rejected, even though one is set.
            if (!rootEntity.getSchema().equals(getDTContainer().getSchemaImpl())) {
                setValid(false);
                setErrorMessage(NbBundle.getMessage(NewDataTreeNTO.class, "MSG_WrongRootEntity"));
                return;
            }
        }
    }

    private DataTreesContainer getDTContainer() {
        return (DataTreesContainer) getParentContainer();
    }

    public DFEntity getRootEntity() {
        return rootEntity;
    }

    public void setRootEntity(DFEntity rootEntity) {
        // Entities are compared by identity. Setting the same instance fires no event and triggers
        // no revalidation.
        if (rootEntity != this.rootEntity) {
            DFEntity oldEntity = this.rootEntity;
            this.rootEntity = rootEntity;
            firePropertyChange("rootEntity", oldEntity, rootEntity);
            updateStatus();
        }
    }

    public List<DFEntity> getAllEntities() {
        return getDTContainer().getSchemaImpl().getEntities().getItems();
    }
}

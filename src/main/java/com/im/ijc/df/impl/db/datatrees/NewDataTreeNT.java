/*
 * Creates standard data trees in two phases. create validates the options, checks the DDL lock and
 * builds an add-data-tree operation keyed by a new GUID. The schema then applies the operation,
 * and the GUID picks the resulting tree out of the returned map. applyChangeToModel takes the
 * reverse path: it rebuilds a tree from a DTO and adds its child vertices before registering it.
 */
package com.im.ijc.df.impl.db.datatrees;

import com.chemaxon.dif.db.api.DFNewTypeChangeProcessor;
import com.chemaxon.dif.db.api.datatree.DataTreeImpl;
import com.chemaxon.dif.db.api.datatree.DataTreesContainer;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.impl.db.DBSchemaUtilities;
import com.im.df.impl.db.DtoToSchema;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo.ChildVertexDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * New type creating standard data trees.
 */
public class NewDataTreeNT implements DFNewType<DFDataTree>, DFNewTypeChangeProcessor<DFDataTree, DataTreeInfo> {

    private final DataTreesContainer dataTreesContainer;
    /**
     * Created lazily by getOptions and then reused, so every call to create reads the same user
     * choices.
     */
    private NewDataTreeNTO options;

    public NewDataTreeNT(DataTreesContainer dataTreesContainer) {
        this.dataTreesContainer = dataTreesContainer;
    }

    protected DataTreesContainer getContainer() {
        return dataTreesContainer;
    }

    protected DBSchemaImpl getSchemaImpl() {
        return getContainer().getSchemaImpl();
    }

    public String getName() {
        return NbBundle.getMessage(NewDataTreeNT.class, "NAME_stdDataTree");
    }

    public List<Class> getCapabilityTypes() {
        return new ArrayList<Class>();
    }

    public String getType() {
        // This type string is written into the add-data-tree operation.
        return "IJC_Default_Implementation_v1_DataTree";
    }

    public boolean isForAddingExistingItem() {
        return false;
    }

    @Override
    public synchronized DFNewTypeWellKnownOptions.NewDataTree getOptions() {
        if (options == null) {
            options = new NewDataTreeNTO(dataTreesContainer, NbBundle.getMessage(NewDataTreeNT.class, "NAME_defaultDataTree"));
        }
        return options;
    }

    private void creationParamsTest(DFEnvironmentRW env) {
        // Invalid options abort creation with the options' own error message. This happens before
        // the DDL lock is tested.
        if (!getOptions().isValid()) {
            throw new IllegalStateException(getOptions().getErrorMessage());
        }
        DBLockingUtilities.testDDLLock(dataTreesContainer.getSchemaImpl(), env);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<DFDataTree> create(DFEnvironmentRW env) {
        creationParamsTest(env);
        final List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
        String id = createOperations(ops);
        // The returned map is keyed by the ids chosen when the operations were built.
        Map<String, DFItem> instances = getSchemaImpl().applyOperations(ops, env);
        // The GUID returned by createOperations selects the new tree; an unknown id would yield a
        // list holding null.
        final DFDataTree dt = (DFDataTree) instances.get(id);
        return Collections.singletonList(dt);
    }

    protected String createOperations(List<OperationDefinition> ops) {
        NewDataTreeNTO opts = (NewDataTreeNTO) getOptions();
        // A new GUID per call lets callers find the created tree in the results of
        // applyOperations.
        final String dataTreeID = Utils.createGuid();
        OperationDefinition createDataTreeOpDef =
                OperationDefinitionFactory.addDataTree(getSchemaImpl().getId(),
                opts.getRootEntity().getId(),
                dataTreeID,
                opts.getNewDFItemName(),
                getType(),
                opts.getDescription(),
                null);
        ops.add(createDataTreeOpDef);
        return dataTreeID;
    }

    public boolean isForCreatingSingleItem() {
        return true;
    }

    @Override
    public DFDataTree applyChangeToModel(DataTreeInfo dto, DFEnvironmentRW env) {
        // The root entity is resolved by the DTO's entity id in the schema's entity container.
        DFEntity rootEntity = (DFEntity) getSchemaImpl().getEntities().findItemById(dto.getEntityId());
        DataTreeImpl dataTree = DBSchemaUtilities.
                initDataTree(getSchemaImpl(), dto.getId(), dto.getName(), dto.getDescription(), rootEntity, null);
        // Child vertices are attached before registration, so the registered tree is complete.
        populateData(dataTree, dto, env);
        getSchemaImpl().getDataTreeAccess().registerItem(dataTree, true, env);
        return dataTree;
    }

    private void populateData(DataTreeImpl dataTree, DataTreeInfo dto, DFEnvironmentRW env) {
        final DFDataTree.Vertex vertex = dataTree.getRootVertex();
        List<ChildVertexDTO> childVertexDTOs = dto.getChildVertices();
        // A DTO without child vertices leaves only the root vertex.
        if (childVertexDTOs != null) {
            for (ChildVertexDTO childVertexDTO : childVertexDTOs) {
                DtoToSchema.addChildVertex(getSchemaImpl(), vertex, childVertexDTO, env);
            }
        }
    }
}

/*
 * An optional state, needing confirmation, that rewrites every entity and field of a schema with
 * its own current definition. Its options object carries the confirmation flag. proceedToNextState
 * first checks the edit-schema license, then, if the flag is set, builds "no change" update
 * operations and applies them under a schema lock. It returns null as the next state on every
 * path.
 */
package com.im.df.impl.db.sprovider;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.FieldAbstract;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.Roles;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

final class IjcMetadataRefresh extends AbstractState {
    private static final Logger LOG = Logger.getLogger(IjcMetadataRefresh.class.getName());

    private final DFSchema schema;
    private final IjcMetadataRefreshOpts options;

    public IjcMetadataRefresh(DBImplSchemaProvider.PropsProvider propsProvider, DFSchema schema, Stack<StateCleaner> cleaners) {
        super(propsProvider, NbBundle.getMessage(IjcMetadataRefresh.class, "MSG_IjcMetadataRefreshTitle"), NbBundle.getMessage(IjcMetadataRefresh.class, "MSG_DoIjcMetadataRefresh"), NbBundle.getMessage(IjcMetadataRefresh.class, "MSG_RefreshingIjcMetadata"), cleaners);

        this.schema = schema;
        options = new IjcMetadataRefreshOpts(NbBundle.getMessage(IjcMetadataRefresh.class, "MSG_RefreshIjcMetadata"));
    }


    @Override
    public boolean isMandatory() {
        return false;
    }

    @Override
    public boolean requiresConfirmation() {
        return true;
    }


    @Override
    public SchemaProviderImpl.StateEx proceedToNextState(DFEnvironmentRO env) {

        // Without the license nothing is changed; the refusal is logged as a warning and recorded
        // as the last step.
        if (!SproviderUtils.isRoleLicensed(Roles.EDIT_SCHEMA)) {
            String msg = NbBundle.getMessage(IjcMetadataRefresh.class, "MSG_IjcMetadataCantRefreshNoLicense");
            LOG.warning(msg);
            setLastStepInfo(new StepInfoImpl(msg, true));
            return null;
        }


        // The success message is recorded before any work runs, and it stays recorded even when
        // the upgrade is not confirmed and nothing is applied.
        setLastStepInfo(new StepInfoImpl(NbBundle.getMessage(IjcMetadataRefresh.class, "MSG_IjcMetadataRefreshed"), true));

        if (options.isUpgradeConfirmed()) {

            // create "no change" upgrade operations for entity and fields
            List<OperationDefinition> ops = new ArrayList<OperationDefinition>();
            for (DFEntity entity : schema.getEntities().getItems()) {
                // The casts require the database-backed entity and field implementations. The same
                // bean is passed as both old and new value, so each operation leaves its
                // definition unchanged. For example, 2 entities with 3 fields each give 2 + 6 = 8
                // operations.
                AbstractEntityInfo aei = ((DBEntityAbstractImpl)entity).getXmlBean();
                ops.add(OperationDefinitionFactory.updateEntity(schema.getId(), aei, aei));
                for (DFField field : entity.getFields().getItems()){
                    AbstractFieldInfo afi = ((FieldAbstract)field).getXmlBean();
                    ops.add(OperationDefinitionFactory.updateField(schema.getId(), entity.getId(), afi, afi));
                }
            }

            // A schema with no entities produces no operations, so no lock is taken.
            if (!ops.isEmpty()) {

                // The read-write environment is built from the caller's read-only one using this
                // lock, and the lock is released in finally even if applying the operations fails.
                DFLock lock = schema.getLockable().obtainLock(getNextPhaseCommand());

                try {
                    DFEnvironmentRW envRW = EnvUtils.createRWFromRO(env, lock);

                    env.getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE, getNextPhaseProgressName(), null);
                    ((DBSchemaImpl)schema).applyOperations(ops, envRW);

                } finally {
                    if (lock != null) {
                        lock.release();
                    }
                }
            }

        }

        return null;
    }

    @Override
    public Object getOptions() {
        return options;
    }

}

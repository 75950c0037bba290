/*
 * Terminal state once the schema is active: the constructor records the activated message as the
 * step info, getSchema returns the schema it was given, and proceedToNextState returns null, so no
 * state follows. Both next-phase texts are the not-available message, since there is no further
 * phase to run.
 */
package com.im.df.impl.db.sprovider;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFSchema;
import com.im.df.impl.db.api.DBImplSchemaProvider;

import java.util.Stack;

import org.openide.util.NbBundle;

final class SchemaActiveState extends AbstractState {
    private final DFSchema schema;

    public SchemaActiveState(DBImplSchemaProvider.PropsProvider propsProvider, DFSchema schema, Stack<StateCleaner> cleaners) {
        super(propsProvider,
              NbBundle.getMessage(SchemaActiveState.class, "LBL_SchemaActiveStateName"),
              NbBundle.getMessage(SchemaActiveState.class, "MSG_notAvailable"),
              NbBundle.getMessage(SchemaActiveState.class, "MSG_notAvailable"),
              cleaners);

        this.schema = schema;
        String msg = NbBundle.getMessage(SchemaActiveState.class, "MSG_schemaActivated");
        setLastStepInfo(new StepInfoImpl(msg, true));
    }

    public SchemaProviderImpl.StateEx proceedToNextState(DFEnvironmentRO env) {
        return null;
    }

    @Override
    public DFSchema getSchema() {
        return schema;
    }
}

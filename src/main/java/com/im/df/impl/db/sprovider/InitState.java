/*
 * Starting state of the schema provider: it begins with an empty cleaner stack and, when asked to
 * proceed, reads the connection properties and moves to PropsReadState for a database connection,
 * or stays put reporting the read error.
 */
package com.im.df.impl.db.sprovider;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.SchemaType;
import com.im.df.impl.db.api.DBImplSchemaProvider;

import java.io.IOException;
import java.util.Properties;
import java.util.Stack;

import org.openide.util.NbBundle;

final class InitState extends AbstractState {

    /**
     * The initial step info reports a closed schema as a successful step.
     */
    public InitState(DBImplSchemaProvider.PropsProvider propsProvider) {
        super(propsProvider, NbBundle.getMessage(InitState.class, "MSG_uninitSchema"),
                NbBundle.getMessage(InitState.class, "MSG_init"),
                NbBundle.getMessage(InitState.class, "MSG_readingConnInfo"),
                new Stack<>());
        setLastStepInfo(new StepInfoImpl(NbBundle.getMessage(InitState.class, "MSG_schemaClosed"), true));
    }

    @Override
    public SchemaProviderImpl.StateEx proceedToNextState(DFEnvironmentRO env) {
        // On IOException the same instance is returned, so proceeding again retries the read.
        try {
            Properties props = getPropsProvider().readProperties();
            setLastStepInfo(new StepInfoImpl(NbBundle.getMessage(InitState.class, "MSG_connInfoFileSuccRead"), true));
            return new PropsReadState(getPropsProvider(), props, ConnectType.DATABASE, getCleaners());
        } catch (IOException exc) {
            setLastStepInfo(new StepInfoImpl(NbBundle.getMessage(InitState.class, "MSG_connInfoFileError", new Object[]{exc.getMessage()}), exc));
            return this;
        }
    }

    /**
     * Reads the properties afresh on each call; a true database.local gives LOCAL, anything else
     * REMOTE, and an unreadable file falls back to LOCAL.
     */
    SchemaType computeSchemaType() {
        try {
            Properties props = getPropsProvider().readProperties();
            return SproviderUtils.isTrue(props, "database.local") ? SchemaType.LOCAL : SchemaType.REMOTE;
        } catch (IOException exc) {
            return SchemaType.LOCAL;
        }
    }

    @Override
    public boolean isInitial() {
        return true;
    }

}

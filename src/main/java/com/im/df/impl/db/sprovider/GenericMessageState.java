/*
 * A schema-provider state that logs a message at INFO and, on proceeding, records it as the last
 * step and moves to the state given at construction.
 */
package com.im.df.impl.db.sprovider;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.impl.db.api.DBImplSchemaProvider;

import java.util.Properties;
import java.util.Stack;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Generic state to show somewhat informative text then go to the next phase.
 */
final class GenericMessageState extends AbstractState {
    private static final String SHOW_OPTIONS_SILENT = "showoptions.silent";

    private final SchemaProviderImpl.StateEx continueTo;
    private final Object options;


    public GenericMessageState(String title, String msg, DBImplSchemaProvider.PropsProvider propsProvider, Properties props, SchemaProviderImpl.StateEx continueTo, Stack<StateCleaner> cleaners) {
        super(propsProvider, title, NbBundle.getMessage(GenericMessageState.class, "NAME_continueInit"), NbBundle.getMessage(GenericMessageState.class, "MSG_continueInit"), cleaners);

        this.continueTo = continueTo;
        // Boolean.valueOf yields false when the property is absent. When "showoptions.silent" is
        // true the message is stored as a plain string, so getOptions returns null and no options
        // object is exposed.
        boolean silent = Boolean.valueOf(props.getProperty(SHOW_OPTIONS_SILENT, null));

        this.options = silent ? msg : new GenericMessageStateOpts(msg);
        Logger.getLogger(GenericMessageState.class.getName()).info(msg);
    }


    @Override
    public SchemaProviderImpl.StateEx proceedToNextState(DFEnvironmentRO env) {
        // The message is read from whichever form the constructor gave options.
        setLastStepInfo(new StepInfoImpl(options instanceof String ? (String) options : ((GenericMessageStateOpts)options).getMessage(), true));
        return continueTo;
    }

    @Override
    public Object getOptions() {
        return options instanceof GenericMessageStateOpts ? options : null;
    }

}

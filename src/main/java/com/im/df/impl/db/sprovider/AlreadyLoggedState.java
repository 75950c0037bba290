/*
 * Schema-provider state for a user who already has a session open. It waits until logout is
 * confirmed through its options object, then ends the earlier session. After that it returns to
 * the connected-to-database state so login can be tried again.
 */
package com.im.df.impl.db.sprovider;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.df.impl.db.persist.IJCUserLoginServiceEx;

import java.util.Properties;
import java.util.Stack;

import org.openide.util.NbBundle;

class AlreadyLoggedState extends AbstractState {

    private IJCUserLoginServiceEx loginServiceImpl;
    private ConnectedToDBState wayBack;
    private AlreadyLoggedStateOpts options;
    
    /**
     * The state name shows the schema.name property, or ? when that property is absent.
     */
    AlreadyLoggedState(DBImplSchemaProvider.PropsProvider propsProvider, Properties props, ConnectedToDBState wayBack, IJCUserLoginServiceEx loginServiceImpl, Stack<StateCleaner> cleaners) {
        super(propsProvider, 
              createName(props), 
              NbBundle.getMessage(AlreadyLoggedState.class, "NAME_closePrevSession"), 
              NbBundle.getMessage(AlreadyLoggedState.class, "NAME_closingPrevSession"),
              cleaners);
        this.wayBack = wayBack;
        this.loginServiceImpl = loginServiceImpl;
        this.options = new AlreadyLoggedStateOpts();
    }

    private static String createName(Properties p) {
        return NbBundle.getMessage(AlreadyLoggedState.class, "LBL_AlreadyLoggedStateName", p.getProperty("schema.name", "?"));                
    }
    
    /**
     * Without confirmation the state returns itself with a failed step, so the caller stays here.
     * With confirmation, logoutMe runs first and the step is marked successful before moving back.
     */
    @Override
    public SchemaProviderImpl.StateEx proceedToNextState(DFEnvironmentRO env) {
        //session #1 users is logged out via the service
        if (options.isLogoutConfirmed()) {
            loginServiceImpl.logoutMe();
            // session #2 - log in
            setLastStepInfo(new StepInfoImpl(
                    NbBundle.getMessage(AlreadyLoggedState.class, "MSG_prevSessSuccClosed"),
                    true));
            return wayBack;
        } else {
            setLastStepInfo(new StepInfoImpl(
                    NbBundle.getMessage(AlreadyLoggedState.class, "MSG_youMustConfCloseYourPrevSess"),
                    false));
            return this;
        }
    }

    @Override
    public Object getOptions() {
        return options;
    }

    /**
     * Always true, since leaving this state needs the user to confirm closing the earlier session.
     */
    @Override
    public boolean requiresConfirmation() {
        return true;
    }

}

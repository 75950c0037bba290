/*
 * Validates a Chemical Terms expression in the background after a 250 ms delay and reports the
 * outcome through the abstract setResult. restartWithNewPrarams records the latest formula and
 * expected type, shows a waiting message and restarts the runner only when they differ from what
 * was last validated; phase1InRequestProcessor then validates them and clears the dirty flag. The
 * ChemicalTermsExpressionUtils instance doubles as the lock for the formula, type and dirty flag,
 * while a separate lock guards the last message; every instance shares one lazily created
 * single-thread executor.
 */
package com.im.df.util;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.im.commons.progress.BackgroundRunner;
import com.im.df.api.capabilities.StructureEntityCapability;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.openide.util.NbBundle;

public abstract class CTValidatorRunner extends BackgroundRunner {

    private static final int DELAY = 250;

    private static final Object ES_LOCK = new Object();
    private static ScheduledExecutorService es = null;
    
    private ChemicalTermsExpressionUtils ctUtils;
    private String formulaToValidate;
    private Class<?> expectedFormulaType;
    private boolean dirty;
    private String lastErrorMsg;
    private final Object lastErrorMsgLock = new Object();
    private final int jchemTableType;
    private final StructureEntityCapability entity;

    public CTValidatorRunner(int jchemTableType, StructureEntityCapability entity) {
        super(DELAY);
        this.entity = entity;
        formulaToValidate = "";
        start();
        this.jchemTableType = jchemTableType;
    }

    @Override
    public void phase1InRequestProcessor() {
        synchronized(lastErrorMsgLock) {
            lastErrorMsg = getCtUtils().validateExpression(formulaToValidate,
                    expectedFormulaType, false, entity);
            setResult(lastErrorMsg);
        }
        synchronized(getCtUtils()) {
            dirty = false;
        }
    }

    public ChemicalTermsExpressionUtils getCtUtils() {
        if(ctUtils == null) {
            ctUtils = new ChemicalTermsExpressionUtils(jchemTableType);
        }

        return ctUtils;
    }

    public void restartWithNewPrarams(String formulaToValidate, Class<?> expectedFormulaType) {
        boolean localDirty;
        
        synchronized(getCtUtils()) {
            // Once dirty, the flag stays set, so a newer formula simply replaces the one still
            // awaiting validation.
            if(!dirty)
                dirty = !formulaToValidate.equals(this.formulaToValidate)
                    || !expectedFormulaType.equals(this.expectedFormulaType);
            if(dirty) {
                this.formulaToValidate = formulaToValidate;
                this.expectedFormulaType = expectedFormulaType;
            }
            localDirty = dirty;
        }
        
        // Unchanged inputs reuse the cached message instead of validating again; both arguments
        // must be non-null because equals is called on them.
        if(!localDirty) {
            synchronized(lastErrorMsgLock) {
                setResult(lastErrorMsg);
            }
        } else {
            setResult(NbBundle.getMessage(CTValidatorRunner.class, "MSG_vlaExprWait"));
            restart();
        }
    }
    
    @Override
    protected ScheduledExecutorService getExecutorService() {
        // The single thread makes validations from all runners run one at a time.
        synchronized(ES_LOCK) {
            if(es == null) {
                es = Executors.newSingleThreadScheduledExecutor(
                        new ThreadFactoryBuilder().setNameFormat("CTValidator-Runner").build());
            }
            return es;
        }
    }

    protected abstract void setResult(String s);

}

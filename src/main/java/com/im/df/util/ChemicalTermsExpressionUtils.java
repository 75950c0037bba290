package com.im.df.util;

import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.jchem.db.TableType;
import chemaxon.jep.ChemContext;
import chemaxon.jep.ChemJEP;
import chemaxon.jep.Evaluator;
import chemaxon.jep.context.MolContext;
import chemaxon.jep.context.ReactionContext;
import chemaxon.license.LicenseException;
import chemaxon.nfunk.jep.ParseException;
import chemaxon.nfunk.jep.TokenMgrError;
import chemaxon.struc.RxnMolecule;

import com.im.commons.util.CaseInsensitiveMap;
import com.im.df.api.capabilities.JChemCartridgeStandardCapability;
import com.im.df.api.capabilities.StructureEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Utility class for chemical terms expressions.
 */
public class ChemicalTermsExpressionUtils {

    private static final Logger LOG = Logger.getLogger(ChemicalTermsExpressionUtils.class.getName());

    private static final String ERROR_MISSING = NbBundle.getMessage(ChemicalTermsExpressionUtils.class, "ERR_missingExpression");
    private static final String ERROR_UNLICENSED = NbBundle.getMessage(ChemicalTermsExpressionUtils.class, "ERR_unlicensedForPlugins");
    private static final String ERROR_INVALID_EXPR = NbBundle.getMessage(ChemicalTermsExpressionUtils.class, "ERR_expressionInvalid");
    private static final String ERROR_EMPTY_STRUC = NbBundle.getMessage(ChemicalTermsExpressionUtils.class, "ERR_emptyStructures");
    private static final String ERROR_HERG = NbBundle.getMessage(ChemicalTermsExpressionUtils.class, "ERR_hergNotSupported");

    /**
     * Getting marked with this keyword means an expression contains logS, which is
     * rejected for entities with allowed empty structures.
     */
    private static final String LOG_S = "logs";

    /**
     * Beta hERG ChemTerms functions, which are not supported.
     */
    private static final String HERG_BETA = "hergbeta";
    private static final String HERG_BETA_ACTIVITY = "hergactivitybeta";
    private static final String HERG_BETA_CLASS = "hergclassbeta";

    private Evaluator eval;
    private final chemaxon.jep.ChemContext ctx;
    private ChemJEP cjep;

    public ChemicalTermsExpressionUtils(int jchemTableType) {
        this.ctx = getChemContext(jchemTableType);
    }

    /**
     * Is given expression checking logS values?
     *
     * @param formula expression
     * @return true/false
     */
    public static boolean isLogSExpression(String formula) {
        if(formula == null) return false;
        return formula.toLowerCase().contains(LOG_S);
    }

    /**
     * Is given expression checking herg beta stats?
     *
     * @param formula expression
     * @return true/false
     */
    private static boolean isHergBetaExpression(String formula) {
        if (formula == null) return false;
        String formulaLc = formula.toLowerCase();
        // The two longer names contain neither "hergbeta" nor each other; each check is separate.
        return formulaLc.contains(HERG_BETA)
            || formulaLc.contains(HERG_BETA_ACTIVITY)
            || formulaLc.contains(HERG_BETA_CLASS);
    }

    /**
     * Validates input expression.
     * 
     * @param expr expression to evaluate
     * @param returnType expected value type for evaluated field
     * @param allowEmpty true if empty text should be allowed, caller should
     * validate attributes of field's name
     * @param entity structure entity for checking that composition expressions
     * are allowed
     * @return String describing the problem or null if expression is valid
     */
    public String validateExpression(String expr, Class<?> returnType, boolean allowEmpty,
            StructureEntityCapability entity)
    {
        // expr must not be null here, since trim() would throw.
        if(!allowEmpty && expr.trim().length() == 0) return ERROR_MISSING;
        if(isHergBetaExpression(expr)) return ERROR_HERG;
        try {
            Evaluator e = getEvaluator();
            // When the evaluator could not be created, the expression is treated as valid.
            if(e == null) return null;
            
            // The expression is evaluated against a fixed sample molecule or reaction only to
            // learn its result type; the value itself is discarded.
            cjep = e.compile(expr, ctx.getClass());
            cjep.compile(expr);
            cjep.evaluate(ctx);
            Object value = cjep.evaluate(ctx);
            if(value != null && returnType != null) {
                if(!validateDataType(value, returnType)) {
                    return NbBundle.getMessage(ChemicalTermsExpressionUtils.class,
                        "ERROR_invalidReturnValueType", value.getClass().getSimpleName(),
                        returnType.getSimpleName());
                }
            }

            // logS is rejected only for JChem cartridge entities that allow empty structures.
            if(entity instanceof JChemCartridgeStandardCapability && entity.isEmptyStructuresAllowed()) {
                if(isLogSExpression(expr))
                    return ERROR_EMPTY_STRUC;
            }

            return null;
        } catch(LicenseException le) {
            LOG.log(Level.FINE, null, le);
            String product = le.getProduct();
            return ERROR_UNLICENSED + " " + product;
        } catch(ParseException pe) {
            LOG.log(Level.FINE, null, pe);
            Throwable t = pe;
            // Walks to the deepest cause so the message shown names the underlying parse problem.
            // The check against t stops a self-referencing cause.
            while(true) {
                Throwable newT = t.getCause();
                if(newT == t || newT == null) break;
                t = newT;
            }
            String msg = t.getMessage();
            if(msg != null)
                return NbBundle.getMessage(ChemicalTermsExpressionUtils.class, "ERR_expressionInvalidReason", msg);
            else
                return ERROR_INVALID_EXPR;
        } catch(TokenMgrError tme) {
            LOG.log(Level.FINE, null, tme);
            return ERROR_INVALID_EXPR;
        }
    }

    private Evaluator getEvaluator() {
        if(eval == null) {
            try {
                eval = new Evaluator();
                // A failed creation is only logged, so the next call tries again.
                eval.setLicenseEnvironment("InstantJChemLicenseEnvironment");
            } catch(ParseException pe) {
                LOG.log(Level.INFO, "Failed to create evaluator", pe);
            }
        }

        return eval;
    }

    /**
     * Checks validity of value instance compared with user-defined formula type.
     * The types have to be aligned manually, since here we get java values by
     * chemical terms whose types are defined in the Chemical terms implementation.
     * 
     * @param obj validated object
     * @param requiredType expected class
     * @return true/false
     */
    private static boolean validateDataType(Object obj, Class<?> requiredType) {
        Class<?> cls = obj.getClass();
        if(requiredType == String.class)
            return true; // everything can be written to text column
        if(requiredType == Double.class || requiredType == Float.class) {
            if(cls == Double.class)
                return true;
        } else if(requiredType == Integer.class) {
            // Integer fields accept Double results of any value, not only whole numbers.
            if(cls == Double.class) // integral values may come back as Double
                return true;
            if(cls == Integer.class)
                return true;
        } else if(requiredType == Boolean.class) {
            // same situation as for integers with truth: 1 == true, 0== false
            if(cls == Double.class) {
                double d = (Double) obj;
                // Boolean fields accept Double results only when exactly 0 or 1; e.g. 0.5 fails.
                if(d == 0 || d == 1)
                    return true;
            } else if(cls == Boolean.class)
                return true;
        }

        LOG.log(Level.INFO, "Invalid chemical terms value type {0} for field type {1}",
                new Object[] { cls.getName(), requiredType.getName() });

        return false;
    }

    /**
     * Checks whether given expression is a value in the given map.
     * Uses case-insensitive check on values only.
     *
     * @param expr expression to look for
     * @param map map whose values are checked
     * @return true if contained
     */
    public static boolean containsExpressionValue(String expr, Map<String, String> map) {
        // A null map gives false. Only values are compared, ignoring case.
        return map != null && new CaseInsensitiveMap(map).containsValue(expr);
    }

    private static ChemContext getChemContext(int jchemTableType) {
        try {
            MolContext context;
            // Reaction tables need a ReactionContext built from a reaction SMILES; every other
            // table type uses a small molecule context.
            switch (TableType.fromLegacyCode(jchemTableType)){
                case REACTIONS:
                    return new ReactionContext((RxnMolecule) MolImporter
                            .importMol("CC(=O)O.OCC.H.H.H.H.H.H.H>[H+].[Cl-].OCC>CC(=O)OCC", "smiles"));
                default:
                    context = new MolContext(MolImporter.importMol("CN"));
                    break;
            }
            return context;
        } catch(MolFormatException ex) {
            // should never happen
            throw new IllegalStateException(ex);
        }
    }

    public static int getJchemTableTypeForCT(DFField field) {
        DFEntity entity = field.getEntity();
        return getJchemTableTypeForCT(entity);
    }
    
    public static int getJchemTableTypeForCT(DFEntity entity) {
        StructureEntityCapability structCap = (StructureEntityCapability) DIFUtilities.findCapability(entity, StructureEntityCapability.class);
        if(structCap != null) {
            return structCap.getJchemTableType();
        } else {
            LOG.warning("Chemical Terms fields require a structure entity but it was missing. The expression may not evaluate correctly.");
            // Falls back to the default table type so evaluation can go on without a structure
            // entity.
            return TableType.DEFAULT.getLegacyCode();
        }
    }

}

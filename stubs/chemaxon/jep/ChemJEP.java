/*
 * Stand-in for the outside chemistry toolkit: a compiled chemical terms expression,
 * evaluated on the molecule of a context. Functions that are licensed calculator
 * plugins in the real toolkit make evaluate throw LicenseException, since the
 * licence stand-in refuses them all.
 */
package chemaxon.jep;

import chemaxon.license.LicenseException;
import chemaxon.license.LicenseManager;
import chemaxon.nfunk.jep.ParseException;
import chemaxon.struc.Molecule;

public class ChemJEP {

    private final Class<? extends ChemContext> contextClass;
    private ExpressionParser expression;

    ChemJEP(Class<? extends ChemContext> contextClass) {
        this.contextClass = contextClass;
    }

    /** Parses the expression text, replacing the one compiled before. */
    public void compile(String text) throws ParseException {
        expression = new ExpressionParser(text);
    }

    /**
     * @return Integer for counts, Double for other numbers, String or Boolean;
     * null for an empty expression
     * @throws LicenseException when the expression uses a licensed plugin function
     * @throws ParseException when the expression cannot be evaluated on the context
     */
    public Object evaluate(ChemContext context) throws ParseException {
        if (expression == null) {
            throw new ParseException("No expression compiled");
        }
        for (String product : expression.getProducts()) {
            if (!LicenseManager.isLicensed(product)) {
                throw new LicenseException(product);
            }
        }
        if (contextClass != null && !contextClass.isInstance(context)) {
            throw new ParseException("Expression was compiled for a " + contextClass.getSimpleName());
        }
        Molecule mol = context == null ? null : context.getMolecule();
        if (mol == null) {
            throw new ParseException("No molecule to evaluate on");
        }
        return expression.evaluate(new MolFunctions.Data(mol.getAtomContainer()));
    }

}

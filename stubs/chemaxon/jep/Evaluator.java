/*
 * Stand-in for the outside chemistry toolkit: compiles chemical terms expressions.
 * The language is small: numbers, 'strings', true/false, calls of the functions
 * listed in MolFunctions (no arguments or numeric ones), + - * /, comparisons
 * < <= > >= == !=, and boolean ! && || (also 'and', 'or'), with parentheses.
 * An empty expression has no value.
 */
package chemaxon.jep;

import chemaxon.nfunk.jep.ParseException;

public class Evaluator {

    public Evaluator() throws ParseException {
    }

    /**
     * Accepted for compatibility; the licence stand-in refuses every product
     * whatever the environment, so the name has no effect.
     */
    public void setLicenseEnvironment(String environment) {
    }

    public ChemJEP compile(String expression, Class<? extends ChemContext> contextClass) throws ParseException {
        ChemJEP jep = new ChemJEP(contextClass);
        jep.compile(expression);
        return jep;
    }

}

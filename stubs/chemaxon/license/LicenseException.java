/*
 * Stand-in for the outside chemistry toolkit: thrown when a licensed part (such as
 * a calculator plugin of the chemical terms evaluator) is used without a licence.
 * It is a kind of ParseException, the evaluator's checked error, so callers that
 * catch ParseException around an evaluation also catch it.
 */
package chemaxon.license;

import chemaxon.nfunk.jep.ParseException;

public class LicenseException extends ParseException {

    private final String product;

    public LicenseException(String product) {
        super("No licence for " + product);
        this.product = product;
    }

    /** Name of the product whose licence is missing. */
    public String getProduct() {
        return product;
    }

}

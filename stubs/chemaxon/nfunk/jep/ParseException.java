/*
 * Stand-in for the outside chemistry toolkit: a chemical terms expression could
 * not be parsed, or could not be evaluated.
 */
package chemaxon.nfunk.jep;

public class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }

}

/*
 * Stand-in for the outside chemistry toolkit: a chemical terms expression holds a
 * character that no token of the expression language starts with (a lexical error).
 */
package chemaxon.nfunk.jep;

public class TokenMgrError extends Error {

    public TokenMgrError(String message) {
        super(message);
    }

}

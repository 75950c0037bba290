/*
 * Stand-in for the outside chemistry toolkit: the licensed calculator plugin of
 * hERG activity. The stand-in calculates nothing and has no result type, so
 * callers that look one up find none.
 */
package chemaxon.marvin.calculations;

public final class HergPlugin {

    private HergPlugin() {
    }

}

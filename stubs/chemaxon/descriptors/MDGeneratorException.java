/*
 * Stand-in for the outside chemistry toolkit: thrown when a molecular descriptor
 * cannot be generated for a molecule.
 */
package chemaxon.descriptors;

public class MDGeneratorException extends Exception {

    public MDGeneratorException(String message) {
        super(message);
    }

}

/*
 * Stand-in for the outside chemistry toolkit: thrown when text cannot be read
 * as a molecule, or a format name is unknown.
 */
package chemaxon.formats;

import java.io.IOException;

public class MolFormatException extends IOException {

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }

}

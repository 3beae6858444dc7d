/*
 * Checked exception carrying an optional message and cause; all four constructors pass their
 * arguments unchanged to Exception, so callers must catch or declare it.
 */
package lanrilin.exceptions;

public class InvalidGdtFileException extends Exception {

    public InvalidGdtFileException() {
        super();
    }

    public InvalidGdtFileException(String message) {
        super(message);
    }
    
    public InvalidGdtFileException(Throwable cause) {
        super(cause);
    }
    
    public InvalidGdtFileException(String message, Throwable cause) {
        super(message, cause);
    }
}

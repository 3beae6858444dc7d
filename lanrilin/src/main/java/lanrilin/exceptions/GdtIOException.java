/*
 * Checked exception with optional message and cause, built by passing the arguments straight to
 * Exception; callers must catch or declare it.
 */
package lanrilin.exceptions;

public class GdtIOException extends Exception {

    public GdtIOException() {
        super();
    }

    public GdtIOException(String message) {
        super(message);
    }
    
    public GdtIOException(Throwable cause) {
        super(cause);
    }
    
    public GdtIOException(String message, Throwable cause) {
        super(message, cause);
    }
}

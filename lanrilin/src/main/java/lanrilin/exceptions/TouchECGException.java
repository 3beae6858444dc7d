/*
 * Checked exception with optional message and cause; all constructors forward to Exception
 * unchanged, so callers must catch or declare it.
 */
package lanrilin.exceptions;

public class TouchECGException extends Exception {

    public TouchECGException() {
        super();
    }

    public TouchECGException(String message) {
        super(message);
    }
    
    public TouchECGException(Throwable cause) {
        super(cause);
    }
    
    public TouchECGException(String message, Throwable cause) {
        super(message, cause);
    }
}

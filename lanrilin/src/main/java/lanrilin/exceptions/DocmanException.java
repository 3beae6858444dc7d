/*
 * Checked exception with optional message and cause; each constructor forwards its arguments to
 * Exception, so throwers must declare it.
 */
package lanrilin.exceptions;

public class DocmanException extends Exception {

    public DocmanException() {
        super();
    }

    public DocmanException(String message) {
        super(message);
    }
    
    public DocmanException(Throwable cause) {
        super(cause);
    }
    
    public DocmanException(String message, Throwable cause) {
        super(message, cause);
    }
}

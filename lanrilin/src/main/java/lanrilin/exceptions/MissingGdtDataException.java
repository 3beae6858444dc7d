/*
 * Checked exception carrying an optional message and cause; the four constructors hand their
 * arguments straight to Exception, so throwers must declare it.
 */
package lanrilin.exceptions;

public class MissingGdtDataException extends Exception {

    public MissingGdtDataException() {
        super();
    }

    public MissingGdtDataException(String message) {
        super(message);
    }
    
    public MissingGdtDataException(Throwable cause) {
        super(cause);
    }
    
    public MissingGdtDataException(String message, Throwable cause) {
        super(message, cause);
    }
}

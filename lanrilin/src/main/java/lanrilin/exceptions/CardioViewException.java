/*
 * Checked exception with optional message and cause; every constructor hands its arguments
 * unchanged to Exception, so callers must catch or declare it.
 */
package lanrilin.exceptions;

public class CardioViewException extends Exception {

    public CardioViewException() {
        super();
    }

    public CardioViewException(String message) {
        super(message);
    }
    
    public CardioViewException(Throwable cause) {
        super(cause);
    }
    
    public CardioViewException(String message, Throwable cause) {
        super(message, cause);
    }
}

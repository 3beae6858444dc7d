/*
 * Checked exception holding an optional message and cause; every constructor passes its arguments
 * unchanged to Exception, so it must be declared.
 */
package lanrilin.exceptions;

public class SystmOneApiException extends Exception {

    public SystmOneApiException() {
        super();
    }

    public SystmOneApiException(String message) {
        super(message);
    }
    
    public SystmOneApiException(Throwable cause) {
        super(cause);
    }
    
    public SystmOneApiException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Checked exception carrying a message, thrown when the ECG service refuses a login.
 */
package lanrilin.ecgondemand;

public class InvalidUsernamePasswordException extends Exception {

    public InvalidUsernamePasswordException(String message) {
        super(message);
    }
}

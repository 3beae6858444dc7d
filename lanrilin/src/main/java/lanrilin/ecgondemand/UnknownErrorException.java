/*
 * Checked exception carrying a message for any other unusable ECG service answer.
 */
package lanrilin.ecgondemand;

public class UnknownErrorException extends Exception {

    public UnknownErrorException(String message) {
        super(message);
    }
}

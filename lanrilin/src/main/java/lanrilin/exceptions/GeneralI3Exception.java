/*
 * Checked exception taking an optional message and cause; every constructor forwards unchanged to
 * Exception, so it must be caught or declared.
 */
package lanrilin.exceptions;

public class GeneralI3Exception extends Exception {

    public GeneralI3Exception() {
        super();
    }

    public GeneralI3Exception(String message) {
        super(message);
    }

    public GeneralI3Exception(Throwable cause) {
        super(cause);
    }

    public GeneralI3Exception(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Checked exception with optional message and cause; each constructor forwards its arguments to
 * Exception, so callers must catch or declare it.
 */
package lanrilin.exceptions;

public class PdfToTiffException extends Exception {

    public PdfToTiffException() {
        super();
    }

    public PdfToTiffException(String message) {
        super(message);
    }
    
    public PdfToTiffException(Throwable cause) {
        super(cause);
    }
    
    public PdfToTiffException(String message, Throwable cause) {
        super(message, cause);
    }
}

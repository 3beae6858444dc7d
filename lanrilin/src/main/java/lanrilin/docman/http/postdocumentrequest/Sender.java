/*
 * Plain public string holder for a request's sender, known only by its ODS code.
 */
package lanrilin.docman.http.postdocumentrequest;

public class Sender {
	public String OdsCode;
}

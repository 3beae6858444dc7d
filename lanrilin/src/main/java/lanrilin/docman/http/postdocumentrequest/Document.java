/*
 * Plain public string holder for a request's document, its content and file type.
 */
package lanrilin.docman.http.postdocumentrequest;

public class Document {
	public String Description;
	public String EventDate;
	public String FileContent;
	public String FileExtension;
}

package lanrilin.docman.http;

/**
 * Success is shown by Id; when it is null, error and then Message are checked for the cause.
 */
public class PostDocumentHTTPResponse {
	public String Id;
	public String Guid;
	
	//token error
	public String error;
	
	//in case docman returns error message like error description
	public String Message;
	
}

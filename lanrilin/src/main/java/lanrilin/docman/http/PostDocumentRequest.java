/*
 * Upload request body for Gson; the public field names become the JSON keys as written, and
 * CaptureSource is always sent as 100.
 */
package lanrilin.docman.http;

import lanrilin.docman.http.postdocumentrequest.ClinicalCode;
import lanrilin.docman.http.postdocumentrequest.Document;
import lanrilin.docman.http.postdocumentrequest.Patient;
import lanrilin.docman.http.postdocumentrequest.Sender;

public class PostDocumentRequest {
	public int CaptureSource = 100;
	public String RecipientOdsCode;
	public Sender Sender;
	public Patient Patient;
	public Document Document;
	public ClinicalCode[] ClinicalCodes;
}

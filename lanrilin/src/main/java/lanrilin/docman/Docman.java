/*
 * Obtains a bearer token from a document server and uploads local files with patient details and
 * clinical codes. fetchToken posts the credentials to serverUrl + "/token", keeps the result in
 * currentToken and saves it as JSON through PreferencesManager. readToken restores that saved
 * token and revokeToken clears both copies. authenticate decides whether the held token can be
 * reused or a new one must be fetched, and sets isDocmanEnabled. sendDocument builds a
 * PostDocumentRequest, serialises it with Gson and posts it with currentToken's access token, so
 * it relies on a token having been set by authenticate or fetchToken first.
 */
package lanrilin.docman;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JOptionPane;

import lanrilin.ClinicalCode;
import lanrilin.ClinicalCodesManager;
import lanrilin.HTTPClient;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.Products;
import lanrilin.Utils;
import lanrilin.docman.http.PostDocumentHTTPResponse;
import lanrilin.docman.http.PostDocumentRequest;
import lanrilin.docman.http.TokenHTTPResponse;
import lanrilin.docman.http.postdocumentrequest.Document;
import lanrilin.docman.http.postdocumentrequest.Sender;
import lanrilin.exceptions.DocmanException;
import lanrilin.xml.Patient;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Docman {

	/**
	 * Runtime flag, separate from the PreferencesManager setting: authenticate resets it to false
	 * and sets it true only once a token is reused or fetched.
	 */
	private static boolean isDocmanEnabled = false;

	private static final String DOCMAN_DEFAULT_SERVER = "https://login-api-demo.docmansandpit.com";

	/**
	 * In-memory copy of the token that is also saved in preferences; sendDocument reads its access
	 * token.
	 */
	private static DocmanToken currentToken;
	
	public static void disableDocman() {
		isDocmanEnabled = false;
	}

	public static boolean isDocmanEnabled() {
		return isDocmanEnabled;
	}

	public static String getDefaultServerUrl() {
		return DOCMAN_DEFAULT_SERVER;
	}

	/**
	 * The old token is revoked first, so a failed fetch leaves no token in memory or preferences.
	 * On success the expiry is now plus expires_in seconds; for example, 3600 gives one hour from
	 * now. enableDocman can only turn the runtime flag on, never off.
	 */
	public static void fetchToken(String username, String password, String serverUrl, boolean enableDocman) throws IOException, DocmanException {
		revokeToken();

		List<NameValuePair> stringParams = new ArrayList<NameValuePair>();
		stringParams.add(new BasicNameValuePair("grant_type", "password"));
		stringParams.add(new BasicNameValuePair("username", username));
		stringParams.add(new BasicNameValuePair("password", password));

		String responseString = HTTPClient.post(serverUrl + "/token", stringParams,null, null, HTTPClient.AUTH_NONE, true);
		Gson gson = new Gson();
		TokenHTTPResponse resp = gson.fromJson(responseString,TokenHTTPResponse.class);

		// Success is judged only by the presence of access_token in the parsed body, not by the
		// HTTP status.
		if (resp.access_token != null) {
			Calendar expiry = Calendar.getInstance();
			expiry.add(Calendar.SECOND, resp.expires_in);
			currentToken = new DocmanToken(resp.access_token,username,expiry);
			if (enableDocman) {
				isDocmanEnabled = true;
			}
			saveToken(currentToken);
		}
		else {
			if (resp.error != null) {
				// The password grant reports bad credentials as "invalid_grant", so that case gets
				// a message about the username and password.
				if (resp.error.equals("invalid_grant")) {
					if (NumedIntegrationTool.isLoggingEnabled) {
						System.out.println("Invalid username or password! Error message: "+resp.error);
					}
					throw new DocmanException("Unable to access Docman server.\nUsername/password combination may be incorrect or has been rejected");
				}
				else {
					if (NumedIntegrationTool.isLoggingEnabled) {
						System.out.println("Unexpected error code: "+resp.error);
					}
					throw new DocmanException("Unexpected error code: "+resp.error);
				}
			}
			else {
				if (NumedIntegrationTool.isLoggingEnabled) {
					System.out.println("Unexpected response received from the server: "+responseString);
				}
				throw new DocmanException("Unexpected response received from the server!");
			}
		}
	}

	public static void saveToken(DocmanToken token) {
		// Uses the same Gson configuration as readToken, so a saved token parses back the same
		// way.
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		PreferencesManager.setDocmanToken(gson.toJson(token));
	}

	public static void revokeToken() {
		currentToken = null;
		// An empty string is what readToken treats as no stored token.
		PreferencesManager.setDocmanToken("");
	}


	/**
	 * Replaces currentToken with whatever is stored, and returns null when the preference is null
	 * or empty.
	 */
	public static DocmanToken readToken() {
		currentToken = null;
		String json = PreferencesManager.getDocmanToken();
		if (json != null && !json.isEmpty()) {
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
			currentToken = gson.fromJson(json, DocmanToken.class);
		}
		return currentToken;
	}

	/**
	 * Errors are shown in dialogs rather than thrown, and the runtime flag then stays false. A
	 * stored token is loaded only when none is held in memory.
	 */
	public static void authenticate() {
		isDocmanEnabled = false;
		if (!PreferencesManager.isDocmanEnabled()) {
			return;
		}

		if (currentToken == null) {
			readToken();
		}
		
		boolean fetchToken = true;
		String apiUsername = PreferencesManager.getDocmanApiUsername();
		// A token issued for a different username than the configured one is never reused.
		if (currentToken != null && currentToken.getUsername().equals(apiUsername)) {
			// The token is reused only if it expires after 23:59:59 today. For example, a token
			// expiring at 10:00 tomorrow is kept, but one expiring at 18:00 today is replaced,
			// even when the call is made in the morning.
			Calendar expireAfter = Calendar.getInstance();
			expireAfter.set(Calendar.HOUR_OF_DAY, 23);
			expireAfter.set(Calendar.MINUTE, 59);
			expireAfter.set(Calendar.SECOND, 59);
			if (currentToken.getExpiry().after(expireAfter)) {
				fetchToken = false;
			}
		}
		
		if (fetchToken) {
			try {
				fetchToken(apiUsername, PreferencesManager.getDocmanApiPassword(), PreferencesManager.getDocmanServerUrl(), true);
			} catch (IOException e) {
				System.out.println(e.getMessage());
				if (NumedIntegrationTool.isLoggingEnabled) {
					System.out.println("Connection to Docman server failed! Exception message: "+e.getMessage());
				}
				JOptionPane.showMessageDialog(null, "Connection to Docman server failed! Please check server settings.", "Docman Server Connection", JOptionPane.ERROR_MESSAGE);
			} catch (DocmanException e) {
				JOptionPane.showMessageDialog(null, e.getMessage(), "Docman Server Connection", JOptionPane.ERROR_MESSAGE);
			}
		} else {
			isDocmanEnabled = true;
		}
	}
	
	/**
	 * Checks the path, then that the file exists, then its extension, before reading the whole
	 * file into memory as Base64. It throws DocmanException on those checks and on any failed
	 * server reply.
	 */
	public static void sendDocument(String filePath, String fileDescription, String documentDate, Patient patient, ArrayList<ClinicalCode> codesToFile) throws DocmanException, IOException {
		if (filePath.isEmpty()) {
			throw new DocmanException("File path not specified");
		}
		
		File documentFile = new File(filePath);
		if (!documentFile.exists()) {
			throw new DocmanException("File doesn't exist");
		}
		
		String fileExtension = Utils.getFileExtension(filePath);
		if (fileExtension.isEmpty()) {
			throw new DocmanException("Cannot determine file extension");
		}
		
		String fileContent = Base64.encodeBase64String( Utils.fileToByteArray(filePath) );
		
		PostDocumentRequest request = new PostDocumentRequest();
		
		request.RecipientOdsCode = PreferencesManager.getDocmanOdsCode();
		request.Sender = new Sender();
		// Sender and recipient both use the single ODS code from preferences.
		request.Sender.OdsCode = request.RecipientOdsCode;

		request.Patient = new lanrilin.docman.http.postdocumentrequest.Patient();
		request.Patient.Identifier = patient.getPatientIdentifier();
		request.Patient.FamilyName = patient.getSurname();
		request.Patient.GivenNames = patient.getFirstName();
		
		String dob = "";
		// When activeClinicalSystem is above Products.CS_EMIS_LV and is not Products.CS_VISION,
		// the date of birth is passed through unchanged. Otherwise it is taken as day/month/year
		// and reordered; for example, "05/03/1970" becomes "1970-03-05".
		if (NumedIntegrationTool.activeClinicalSystem>Products.CS_EMIS_LV && NumedIntegrationTool.activeClinicalSystem!=Products.CS_VISION) {
			dob = patient.getDOB();			
		}
		else {
			String[] dob_array = patient.getDOB().split("/");
			dob = dob_array[2]+"-"+dob_array[1]+"-"+dob_array[0];			
		}
		request.Patient.BirthDate = dob;
		
		request.Document = new Document();
		request.Document.Description = fileDescription;
		request.Document.EventDate = documentDate;
		request.Document.FileExtension = fileExtension.toUpperCase();
		request.Document.FileContent = fileContent;
		
		//clinical codes
		if (PreferencesManager.isDocmanPostClinicalCodesEnabled() && codesToFile!=null && codesToFile.size()>0) {
			ArrayList<lanrilin.docman.http.postdocumentrequest.ClinicalCode> tempClinicalCodes = new ArrayList<lanrilin.docman.http.postdocumentrequest.ClinicalCode>();
			
			for (ClinicalCode code : codesToFile) {
				String clinicalCodeTerm = code.term;
				String clinicalCodeValue = code.read2Code;
				// Read 2 is the default scheme, sent as "0".
				String clinicalCodeScheme = "0"; //read 2
				
				// snomed check
				if (NumedIntegrationTool.activeClinicalSystem == Products.CS_EMIS_WEB && PreferencesManager.getSelectedClinicalCodesType() == ClinicalCodesManager.CLINICAL_CODES_SNOMED) { // 1: snomed, 0 - read2 codes
					// Only for CS_EMIS_WEB with SNOMED codes selected are the value, term and
					// scheme replaced with the SNOMED description id and text.
					clinicalCodeValue = code.snomedDescriptionID;
					clinicalCodeTerm = code.snomedDescriptionText;
					clinicalCodeScheme = "snomed";
				}
				
				//fix for 'FEV1 no post reading'
				if (clinicalCodeTerm.equals("FEV1 no post reading")) {
					clinicalCodeTerm = "FEV1";
				}
				
				//only add clinical codes with codes
				if (clinicalCodeValue != null && clinicalCodeValue.isEmpty() == false)
				{
					// Reached only for codes with a non-empty value. The same value is sent as
					// both Code and DescriptionId.
					lanrilin.docman.http.postdocumentrequest.ClinicalCode tmpClinicalCode = new lanrilin.docman.http.postdocumentrequest.ClinicalCode();
					tmpClinicalCode.Scheme = clinicalCodeScheme;
					tmpClinicalCode.Code = clinicalCodeValue;
					tmpClinicalCode.DescriptionId = clinicalCodeValue;
					tmpClinicalCode.Description = clinicalCodeTerm;
					// A reading of "true" marks a code that carries no measurement, so no Value or
					// ValueUnit is sent for it.
					if (code.reading != null && !code.reading.equals("true")) {
						tmpClinicalCode.Value = code.reading;
						tmpClinicalCode.ValueUnit = code.unit;
					}
					// Weight or height readings equal to the exact string "0.0" drop the whole
					// code; a reading of "0" would still be sent.
					if (code.unit != null && (code.unit.equals("kg") || code.unit.equals("cm")) && code.reading != null && code.reading.equals("0.0")) {
						continue;
					}
					
					tempClinicalCodes.add(tmpClinicalCode);
				}
				else
				{
					continue;
				}
			}
			
			if (tempClinicalCodes.size() > 0) {
				request.ClinicalCodes = tempClinicalCodes.toArray(new lanrilin.docman.http.postdocumentrequest.ClinicalCode[0]);
			}
			else {
				// ClinicalCodes is set to an empty array rather than left null, because Gson
				// leaves out null fields and the key would then be missing from the JSON.
				request.ClinicalCodes = new lanrilin.docman.http.postdocumentrequest.ClinicalCode[0]; 
			}
		}
		else {
			request.ClinicalCodes = new lanrilin.docman.http.postdocumentrequest.ClinicalCode[0]; 
		}
		
		Gson gson = new Gson();
		String jsonRequest = gson.toJson(request);
		
		if (NumedIntegrationTool.isLoggingEnabled) {
			// The logged JSON holds the whole Base64 file and the patient details.
			System.out.println(jsonRequest);			
		}
		
		// Posts to serverUrl/api/Tenants/{ODS code}/Documents with the token as bearer
		// authorisation.
		String responseString = HTTPClient.postJson(PreferencesManager.getDocmanServerUrl()+"/api/Tenants/"+request.RecipientOdsCode+"/Documents", jsonRequest, currentToken.getAccessToken(), HTTPClient.AUTH_BEARER, true);
		// Gson returns null here when the response body is empty, which leads into the status-code
		// checks below.
		PostDocumentHTTPResponse resp = gson.fromJson(responseString,PostDocumentHTTPResponse.class);
		
		// A null body with a 2xx status returns without any exception.
		if (resp == null) {
			if (HTTPClient.lastResponseCode == 401) {
				throw new DocmanException("Server returned Unauthorised response code");				
			}
			else if (HTTPClient.lastResponseCode == 500) {
				throw new DocmanException("Server returned Internal Server Error response code");								
			}
			else if (HTTPClient.lastResponseCode < 200 || HTTPClient.lastResponseCode >= 300) {
				throw new DocmanException("Server returned response code "+HTTPClient.lastResponseCode);
			}
		}
		else {
			// Upload success is judged by the presence of Id in the reply.
			if (resp.Id != null) {
				if (NumedIntegrationTool.isLoggingEnabled) {
					System.out.println("Uploading document to docman succeeded. ID: "+resp.Id+"; Guid: "+resp.Guid);
				}
			}
			else {
				// The literal string "null" in error is treated as if there were no error.
				if (resp.error != null && !resp.error.equals("null")) {
					if (NumedIntegrationTool.isLoggingEnabled) {
						System.out.println("Unexpected error code: "+resp.error);
					}
					throw new DocmanException("Unexpected error code: "+resp.error);
				}
				else if (resp.Message != null) {
					if (NumedIntegrationTool.isLoggingEnabled) {
						System.out.println("Uploading document failed! Error: "+resp.Message);
					}
					// Messages that contain a full stop are shown as the server wrote them;
					// shorter ones are wrapped with a prefix.
					if (resp.Message.contains(".")) {
						throw new DocmanException(resp.Message);
					}
					else {
						throw new DocmanException("Uploading document failed! Error message: "+resp.Message);
					}
					
				}
				else {
					if (NumedIntegrationTool.isLoggingEnabled) {
						System.out.println("Unexpected response received from the server: "+responseString);
					}
					throw new DocmanException("Unexpected response received from the server!");
				}
			}
		}
	}

}

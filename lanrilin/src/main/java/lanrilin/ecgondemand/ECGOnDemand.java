package lanrilin.ecgondemand;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lanrilin.HTTPClient;
import lanrilin.NumedIntegrationTool;
import lanrilin.PreferencesManager;
import lanrilin.Products;

import numed.licensing.Licensing;

import org.apache.http.NameValuePair;

/**
 * Client of the ECG On-Demand reporting service (product 7). The service is reached over the
 * internet or through the N3 network; both base URLs are settings. Every request is a POST with
 * the site's username and password (HTTP basic) and answers with JSON: "site" gives
 * {"siteId": ...}, "symptoms" gives {"symptoms": [...]}, a refused login {"error": ...}.
 */
public class ECGOnDemand {

	private static final String DEFAULT_SERVER_URL = "https://www.ecg-vendor.example/ecgondemand/api/";
	private static final String DEFAULT_N3_SERVER_URL = "https://n3.ecg-vendor.example/ecgondemand/api/";

	public static boolean failedToContactServer = false;

	private static boolean useN3Connection = false;
	/**
	 * Set only by a successful retrieveSiteID; a failed fetch keeps the previous value.
	 */
	private static String siteID;
	/**
	 * Starts empty and is replaced only by a successful retrieveSymptoms.
	 */
	private static List<String> symptoms = new ArrayList<String>();

	private static class Response {
		String siteId;
		String error;
		List<String> symptoms;
	}

	/**
	 * ECG On-Demand needs its own licence (product 7); without it nothing is sent to the service.
	 */
	public static boolean checkIfLicenceValid(boolean forceCheck, boolean quiet) {
		return Licensing.validLicensePresent(Products.PR_ECG_ON_DEMAND, true);
	}

	/**
	 * Products whose examinations can be sent for reporting: the ECG devices, not the MAC PDF filer.
	 */
	public static boolean doesProductUseEOD(int productId) {
		return Products.isEcgProduct(productId) && productId != Products.PR_MAC_PDF;
	}

	public static void setUseN3Connection(boolean useN3) {
		useN3Connection = useN3;
	}

	private static String getServerUrl() {
		// A missing or empty setting falls back to the default. The slash is added so paths
		// append, e.g. ".../api" plus "site" gives ".../api/site".
		String url = PreferencesManager.getPreference(useN3Connection ? "eodN3ServerUrl" : "eodServerUrl");
		if (url == null || url.isEmpty())
			url = useN3Connection ? DEFAULT_N3_SERVER_URL : DEFAULT_SERVER_URL;
		return url.endsWith("/") ? url : url + "/";
	}

	private static Response request(String path, String username, String password) throws InvalidUsernamePasswordException, UnknownErrorException, IOException {
		// The body has no parameters; username and password travel only in the basic auth header.
		String body = HTTPClient.post(getServerUrl() + path, new ArrayList<NameValuePair>(), username, password, HTTPClient.AUTH_BASIC, true);
		Response response;
		try {
			// A malformed body counts as no response, so it ends as an error below rather than
			// escaping as JsonSyntaxException.
			response = new Gson().fromJson(body, Response.class);
		} catch (JsonSyntaxException e) {
			response = null;
		}
		// Checked before the generic case so a refused login gets its own exception, with the
		// server's error text when it gave one.
		if (HTTPClient.lastResponseCode == 401 || HTTPClient.lastResponseCode == 403)
			throw new InvalidUsernamePasswordException(response != null && response.error != null ? response.error : "Invalid username or password.");
		// Only 200 with a parsed body succeeds; any other code, e.g. 204, is an unknown error.
		if (HTTPClient.lastResponseCode != 200 || response == null)
			throw new UnknownErrorException("ECG On-Demand server answered " + HTTPClient.lastResponseCode + ": " + body);
		return response;
	}

	/**
	 * Logs in with the given details and returns the site ID of the account.
	 */
	public static String getMySiteID(String username, String password) throws InvalidUsernamePasswordException, UnknownErrorException, IOException {
		Response response = request("site", username, password);
		if (response.siteId == null || response.siteId.isEmpty())
			throw new UnknownErrorException("ECG On-Demand server sent no site ID.");
		return response.siteId;
	}

	/**
	 * Fetches the site ID for the stored login; false when the server cannot be used.
	 */
	public static boolean retrieveSiteID() {
		try {
			siteID = getMySiteID(PreferencesManager.getEODUsername(), PreferencesManager.getEODPassword());
			return true;
		} catch (Exception e) {
			if (NumedIntegrationTool.isLoggingEnabled)
				System.out.println("Cannot retrieve ECG On-Demand site ID: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Fetches the symptoms the service lets the user choose for a report; false when the server
	 * cannot be used.
	 */
	public static boolean retrieveSymptoms() {
		try {
			Response response = request("symptoms", PreferencesManager.getEODUsername(), PreferencesManager.getEODPassword());
			// A reply without a symptoms list counts as failure and leaves the old list.
			if (response.symptoms == null)
				return false;
			symptoms = response.symptoms;
			return true;
		} catch (Exception e) {
			if (NumedIntegrationTool.isLoggingEnabled)
				System.out.println("Cannot retrieve ECG On-Demand symptoms: " + e.getMessage());
			return false;
		}
	}
}

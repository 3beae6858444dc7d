package lanrilin;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import org.apache.commons.codec.binary.Base64;

/**
 * Posts to HTTP servers (Docman). The response body is returned for error statuses too, and the
 * status of the last request is kept in lastResponseCode.
 */
public class HTTPClient {

	public static final int AUTH_NONE = 0;
	public static final int AUTH_BASIC = 1;
	public static final int AUTH_BEARER = 2;

	/**
	 * Every request from any caller overwrites this, so it only describes the most recent one.
	 */
	public static int lastResponseCode;

	/**
	 * Posts the parameters form encoded. authType AUTH_BASIC sends username and password.
	 */
	public static String post(String url, List<NameValuePair> params, String username, String password, int authType, boolean returnErrorBody) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		// Any other authType, AUTH_BEARER included, sends no Authorization header.
		if (authType == AUTH_BASIC)
			post.setHeader("Authorization", "Basic " + Base64.encodeBase64String((username + ":" + password).getBytes("UTF-8")));
		return execute(post, returnErrorBody);
	}

	/**
	 * Posts a JSON body. authType AUTH_BEARER sends the token.
	 */
	public static String postJson(String url, String json, String token, int authType, boolean returnErrorBody) throws IOException {
		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		// The token is sent as given, and any other authType sends no Authorization header.
		if (authType == AUTH_BEARER)
			post.setHeader("Authorization", "Bearer " + token);
		return execute(post, returnErrorBody);
	}

	private static String execute(HttpPost post, boolean returnErrorBody) throws IOException {
		// A new client is created and closed for each request. The response is closed before the
		// client.
		try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(post)) {
			lastResponseCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// The body is read before the status check. With returnErrorBody false, a null result
			// means either an error status or no body, and lastResponseCode tells them apart.
			String body = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
			if (lastResponseCode >= 400 && !returnErrorBody)
				return null;
			return body;
		}
	}
}

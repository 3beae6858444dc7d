/*
 * Holds an access token, the username it was issued for and its expiry; Gson converts it to and
 * from JSON for storage in preferences.
 */
package lanrilin.docman;

import java.util.Calendar;

public class DocmanToken {
	private String access_token;
	private String username;
	private Calendar expiry;

	public DocmanToken(String token, String user, Calendar expiry_date) {
		access_token = token;
		username = user;
		expiry = expiry_date;
	}
	
	public String getAccessToken() {
		return access_token;
	}
	
	public String getUsername() {
		return username;
	}
	
	public Calendar getExpiry() {
		return expiry;
	}
}

package lanrilin.docman.http;

/**
 * Only access_token or error is expected to be set; expires_in stays 0 when missing.
 */
public class TokenHTTPResponse {
		public String token_type;
		public String access_token;
		public int expires_in; //time left for the token, measured in seconds
		
		//token error
		public String error;
	}

package numed.licensing;

import java.util.ArrayList;

/**
 * Makes the start-up warning of a licence record from Licensing.getAllExpiringLicenses().
 */
public class LicenceMessageFactory {

	/**
	 * The record is kept by reference, and the message rereads its dates on every call.
	 */
	public static LicenceMessage createLicenceMessage(int productId, ArrayList<Object> licence) {
		return new LicenceMessage(productId, licence);
	}
}

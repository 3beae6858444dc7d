package numed.licensing;

import java.util.Calendar;

import lanrilin.PreferencesManager;

/**
 * A time-limited demo licence that enables every product. Only the licence server can accept a
 * demo key; getResult() tells whether it did.
 */
public class DemoLicense {

	private final String licenseKey;
	private final Calendar expiryDate;
	private boolean expired;
	/**
	 * Nothing in this class assigns result, so getResult() returns false unless it is set
	 * elsewhere in the package.
	 */
	private boolean result;

	public DemoLicense(String licenseKey, Calendar expiryDate, boolean expired) {
		this.licenseKey = licenseKey;
		this.expiryDate = expiryDate;
		this.expired = expired;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public Calendar getExpiryDate() {
		return expiryDate;
	}

	public boolean isExpired() {
		return expired;
	}

	/**
	 * Marks the demo expired, and saves it when persist is set.
	 */
	public void setExpired(boolean expired, boolean persist) {
		// The in-memory flag always changes; it is saved through PreferencesManager only when
		// persist is set.
		this.expired = expired;
		if (persist)
			PreferencesManager.saveDemoLicense(this);
	}

	public boolean getResult() {
		return result;
	}
}

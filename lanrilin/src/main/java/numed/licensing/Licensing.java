package numed.licensing;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import lanrilin.PreferencesManager;
import lanrilin.Products;

/**
 * The licences of I3. The stored licences (key, expiry date, grace days) come from
 * PreferencesManager and their dates are checked here. Everything about a key itself (which
 * products it covers, whether it is genuine, a demo key, activation, the telephone response code,
 * the daily refresh) is answered by the licence server only. No licence server is reachable from
 * this build, so each such question is refused with the reason in activationError, and no
 * licence is ever valid.
 */
public class Licensing {

	// A warning is shown from this many days before the expiry date.
	public static final int WARNING_DAYS = 30;
	// Grace days of a stored licence that has none.
	public static final int DEFAULT_GRACE_DAYS = 21;

	/**
	 * Each refused question overwrites this, so it only ever holds the last reason.
	 */
	public static String activationError = "";
	public static String customLicensingServer;

	// Products of the key for the following telephone activation.
	static int[] validProducts = new int[0];

	/**
	 * Would put the question to the licence server. There is none, so it is refused.
	 */
	static boolean askLicenceServer(String question) {
		activationError = "I3 could not " + question + ": the licence server"
				+ (customLicensingServer == null ? "" : " " + customLicensingServer) + " is not available.";
		System.out.println(activationError);
		return false;
	}

	public static boolean activateProductByKey(int productId, String key, Object parent) {
		return askLicenceServer("activate the " + Products.getProductName(productId));
	}

	/**
	 * The products a key covers; {0} when not known.
	 */
	public static int[] getProductIdFromProductKey(String key) {
		askLicenceServer("check the licence key");
		// Returns {0} rather than an empty array, so callers always get at least one element.
		return new int[] { 0 };
	}

	public static DemoLicense isDemoLicense(String key) {
		askLicenceServer("check the demo key");
		return null;
	}

	public static void refreshLicenses() {
		askLicenceServer("refresh the licences");
	}

	public static void setValidProducts(int[] ids) {
		validProducts = ids;
	}

	/**
	 * A product has a valid licence only when a stored licence still covers today (with its grace
	 * days when asked) and the licence server confirms the key.
	 */
	public static boolean validLicensePresent(int productId, boolean withGracePeriod) {
		ArrayList<Object> licence = getLatestLicence(productId);
		// Dates are checked first, so an out-of-date licence is refused without asking the server
		// and without changing activationError.
		if (licence == null || today().after(getLastDay(licence, withGracePeriod)))
			return false;
		return askLicenceServer("confirm the licence of the " + Products.getProductName(productId));
	}

	public static boolean isAnyLicenseValid() {
		for (int id = 1; id <= Products.MAX_PRODUCT_ID; id++)
			if (validLicensePresent(id, true))
				return true;
		DemoLicense demo = PreferencesManager.getDemoLicense();
		// The demo is considered only when no product licence is valid, and both its expired flag
		// and its date must allow it.
		if (demo != null && !demo.isExpired() && isDemoStillValid(demo.getExpiryDate()))
			return askLicenceServer("confirm the demo licence");
		return false;
	}

	public static boolean isDemoStillValid(Calendar expiryDate) {
		// Both sides are whole days, so the demo stays valid through the whole of its expiry day.
		return !today().after(dayOf(expiryDate));
	}

	/**
	 * The first active product other than Seca, which has no clinical system supplier id of its
	 * own; 0 when there is none.
	 */
	public static int getFirstActiveProductId() {
		for (int id : PreferencesManager.getActiveProducts())
			if (id != Products.PR_SECA)
				return id;
		return 0;
	}

	/**
	 * The licences that expire within WARNING_DAYS or are in their grace days, one per module
	 * (under its lowest product id, as the licence table shows them). Each record is {key, expiry
	 * date, grace days}.
	 */
	public static HashMap<Integer, ArrayList<Object>> getAllExpiringLicenses() {
		HashMap<Integer, ArrayList<Object>> expiring = new HashMap<Integer, ArrayList<Object>>();
		ArrayList<String> modules = new ArrayList<String>();
		for (int id = 1; id <= Products.MAX_PRODUCT_ID; id++) {
			ArrayList<Object> licence = getLatestLicence(id);
			// The first product id with a stored licence claims its module even when it is not
			// expiring. Later ids of the same module are skipped.
			if (licence == null || modules.contains(Products.getModuleShorthand(id)))
				continue;
			modules.add(Products.getModuleShorthand(id));
			if (isExpiringSoon(licence))
				expiring.put(id, licence);
		}
		return expiring;
	}

	static boolean isExpiringSoon(ArrayList<Object> licence) {
		// Calendar.add changes the object, so without the clone the stored expiry would move back
		// 30 days.
		Calendar warnFrom = (Calendar) ((Calendar) licence.get(1)).clone();
		warnFrom.add(Calendar.DATE, -WARNING_DAYS);
		// With expiry day D and 21 grace days, warnings run from D-30 through D+21, both
		// inclusive.
		return !today().before(warnFrom) && !today().after(getLastDay(licence, true));
	}

	static Calendar getLastDay(ArrayList<Object> licence, boolean withGracePeriod) {
		Calendar lastDay = (Calendar) ((Calendar) licence.get(1)).clone();
		if (withGracePeriod)
			lastDay.add(Calendar.DATE, (Integer) licence.get(2));
		return lastDay;
	}

	/**
	 * The stored licence of the product that lasts longest, as {key, expiry date, grace days};
	 * null when none is stored.
	 */
	static ArrayList<Object> getLatestLicence(int productId) {
		ArrayList<Object> latest = null;
		for (String[] stored : PreferencesManager.getFullSavedLicenseAsStrings(productId)) {
			// Records with a missing or unparseable expiry date are skipped.
			Calendar expiry = parseDate(stored.length > 1 ? stored[1] : null);
			if (expiry == null)
				continue;
			int graceDays = DEFAULT_GRACE_DAYS;
			try {
				// A missing, out-of-range or non-numeric grace-days field falls back to
				// DEFAULT_GRACE_DAYS.
				graceDays = Integer.parseInt(stored[2].trim());
			} catch (Exception e) {
			}
			ArrayList<Object> licence = new ArrayList<Object>();
			licence.add(stored[0]);
			licence.add(expiry);
			licence.add(graceDays);
			// Licences are compared by last day including grace, so an earlier expiry with more
			// grace days can win. On a tie the first stored licence stays.
			if (latest == null || getLastDay(licence, true).after(getLastDay(latest, true)))
				latest = licence;
		}
		return latest;
	}

	/**
	 * Keeps the latest date I3 has run on, so that turning the clock back does not extend a
	 * licence.
	 */
	public static void saveLastRecordedDate() {
		PreferencesManager.setPreference("lastRecordedDate", format(today()));
	}

	/**
	 * Today, or the last recorded date when the clock shows an earlier day.
	 */
	static Calendar today() {
		Calendar today = dayOf(Calendar.getInstance());
		Calendar lastRecorded = parseDate(PreferencesManager.getPreference("lastRecordedDate"));
		// When the clock has been set back, the last recorded date is used, so today never moves
		// earlier than what was saved.
		return lastRecorded != null && lastRecorded.after(today) ? lastRecorded : today;
	}

	static Calendar dayOf(Calendar date) {
		// Formatting and reparsing drops the time of day, so before and after compare whole days.
		return parseDate(format(date));
	}

	static String format(Calendar date) {
		return new SimpleDateFormat("yyyy/MM/dd").format(date.getTime());
	}

	static Calendar parseDate(String date) {
		if (date == null)
			return null;
		try {
			Calendar day = Calendar.getInstance();
			// SimpleDateFormat is lenient by default, so an out-of-range field such as month 13
			// rolls over instead of failing.
			day.setTime(new SimpleDateFormat("yyyy/MM/dd").parse(date.trim()));
			return day;
		} catch (ParseException e) {
			return null;
		}
	}

	static int daysBetween(Calendar from, Calendar to) {
		// Rounding absorbs the 23- or 25-hour days at daylight-saving changes; 86400000 is the
		// number of milliseconds in a day.
		return (int) Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / 86400000.0);
	}
}

/*
 * Loads the whole file for each read and rewrites the whole file for each write; the typed getters
 * are thin wrappers over string keys. A read failure sets a flag that stops the next store, so a
 * partly loaded file is not written back. Absent keys give "" for most strings, false for booleans
 * and a per-key default for numbers, with a few getters returning null instead.
 */
package lanrilin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Properties;

import lanrilin.docman.Docman;

import numed.licensing.DemoLicense;

/**
 * The persistent settings of I3. Everything is kept in one properties file in the application data
 * directory, one file per configuration identifier (the -N start argument), so several
 * configurations can live on one machine. The file is read on every get and written on every set.
 * Directory values end with a separator.
 */
public class PreferencesManager {

	/**
	 * 1024 * 1024 = 1,048,576 bytes.
	 */
	private static final long LARGE_SETTINGS_FILE = 1024 * 1024;

	/**
	 * Set by each load and checked by store, so it always describes the latest load before a
	 * write.
	 */
	private static boolean settingsUnreadable;

	public static File getSettingsFile() {
		return new File(Utils.getAppDataDirectory() + File.separator + "settings_" + NumedIntegrationTool.configFilePathsIdentifier + ".properties");
	}

	private static synchronized Properties load() {
		Properties properties = new Properties();
		File file = getSettingsFile();
		// Reset on every load, so one failed read does not block all later writes.
		settingsUnreadable = false;
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				System.out.println("Could not read settings: " + e.getMessage());
				settingsUnreadable = true;
			}
		}
		return properties;
	}

	private static synchronized void store(Properties properties) {
		// Writing here would replace the unreadable file with only the keys just set.
		if (settingsUnreadable) {
			System.out.println("Settings not saved, the settings file could not be read");
			return;
		}
		File file = getSettingsFile();
		// Creates the application data directory on the first save.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			System.out.println("Could not save settings: " + e.getMessage());
		}
	}

	/**
	 * Returns the stored value, or null when the key is absent.
	 */
	public static String getPreference(String key) {
		// Rereads the file on every call; a missing file reads as empty, so every key is null.
		return load().getProperty(key);
	}

	/**
	 * Stores the value; null removes the key.
	 */
	public static synchronized void setPreference(String key, String value) {
		Properties properties = load();
		// Removing a key stores its absence; this is how toggleMode switches a mode off.
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);
		store(properties);
	}

	/**
	 * The default is used only for an absent key; a key stored as "" is returned as "".
	 */
	private static String get(String key, String defaultValue) {
		String value = getPreference(key);
		return value == null ? defaultValue : value;
	}

	private static String get(String key) {
		return get(key, "");
	}

	private static boolean getBoolean(String key) {
		// parseBoolean(null) is false, so an unset flag reads as false; only "true" in any case
		// reads as true.
		return Boolean.parseBoolean(getPreference(key));
	}

	private static void setBoolean(String key, boolean value) {
		setPreference(key, String.valueOf(value));
	}

	private static int getInt(String key, int defaultValue) {
		try {
			// An absent key gives "" and parseInt("") throws, so missing and non-numeric values
			// (e.g. "abc") both give the default.
			return Integer.parseInt(get(key));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Same yyyy-MM-dd format as the updater's dailyUpdateDate, so the dates compare as plain
	 * strings.
	 */
	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
	}

	/**
	 * Rewrites the settings file in the current format, creating it when it is missing.
	 */
	public static void convertSettingsFile() {
		// Loading and storing again rewrites the file as Properties.store writes it; a missing
		// file becomes an empty one.
		store(load());
	}

	/**
	 * A settings file over 1 MB is rewritten without empty entries, after a copy of it has been
	 * kept next to it.
	 */
	public static void fixLargeSettingsFile() {
		File file = getSettingsFile();
		// length() is 0 for a missing file, so nothing happens then.
		if (file.length() > LARGE_SETTINGS_FILE) {
			Properties properties = load();
			// The file is moved to <name>.bak before the slimmer copy is stored under the old
			// name.
			file.renameTo(new File(file.getPath() + ".bak"));
			// Removes entries through the values view, e.g. "a=" goes and "b=1" stays.
			properties.values().removeIf(value -> value.toString().isEmpty());
			store(properties);
		}
	}

	/**
	 * A fresh installation is one where no clinical system has been chosen yet.
	 */
	public static boolean isThisFreshInstallation() {
		// Checks that the key exists at all, so a stored 0 still counts as chosen.
		return getPreference("activeClinicalSystem") == null;
	}

	public static int getActiveClinicalSystem() {
		return getInt("activeClinicalSystem", 0);
	}

	public static void setActiveClinicalSystem(int id) {
		setPreference("activeClinicalSystem", String.valueOf(id));
		// Also updates the running tool's field, so code reading it sees the choice without
		// reloading.
		NumedIntegrationTool.activeClinicalSystem = id;
	}

	/**
	 * Active product ids, stored comma separated; an empty array when none is active.
	 */
	public static int[] getActiveProducts() {
		String stored = get("activeProducts");
		if (stored.isEmpty())
			return new int[0];
		// Example: "3, 5" splits into "3" and " 5", which trim and parse to [3, 5]; a non-numeric
		// part throws NumberFormatException to the caller.
		String[] parts = stored.split(",");
		int[] ids = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			ids[i] = Integer.parseInt(parts[i].trim());
		return ids;
	}

	public static void setActiveProducts(int[] ids) {
		StringBuilder stored = new StringBuilder();
		for (int id : ids)
			stored.append(stored.length() == 0 ? "" : ",").append(id);
		setPreference("activeProducts", stored.toString());
	}

	/**
	 * Keeps the stored order and appends new ids; duplicates are found by string equality, so "5"
	 * is added only when "5" is not yet active.
	 */
	public static void addProductToActive(ArrayList<String> productIds) {
		ArrayList<String> active = new ArrayList<String>();
		for (int id : getActiveProducts())
			active.add(String.valueOf(id));
		for (String id : productIds)
			if (!active.contains(id))
				active.add(id);
		setPreference("activeProducts", String.join(",", active));
	}

	/**
	 * The saved licences of a product, one String[] {key, expiry "yyyy/MM/dd", grace days} each.
	 * They are stored as "key,expiry,grace" entries separated by ";".
	 */
	public static ArrayList<String[]> getFullSavedLicenseAsStrings(int productId) {
		ArrayList<String[]> licences = new ArrayList<String[]>();
		// Example: "A,e1,7;B,e2,0" gives {A,e1,7} and {B,e2,0}; an absent key splits into one
		// empty entry, which is skipped, so the list is empty.
		for (String entry : get("licence_" + productId).split(";"))
			if (!entry.isEmpty())
				licences.add(entry.split(","));
		return licences;
	}

	public static DemoLicense getDemoLicense() {
		String stored = getPreference("demoLicense");
		if (stored == null)
			return null;
		// Fewer than three parts or an unparsable date end in the catch, so any malformed value
		// reads as no demo licence.
		String[] parts = stored.split(",");
		try {
			Calendar expiry = Calendar.getInstance();
			expiry.setTime(new SimpleDateFormat("yyyy/MM/dd").parse(parts[1]));
			return new DemoLicense(parts[0], expiry, Boolean.parseBoolean(parts[2]));
		} catch (Exception e) {
			return null;
		}
	}

	public static void saveDemoLicense(DemoLicense license) {
		// Writes key, expiry and expired flag in the order getDemoLicense reads them back.
		setPreference("demoLicense", license.getLicenseKey() + "," + new SimpleDateFormat("yyyy/MM/dd").format(license.getExpiryDate().getTime()) + "," + license.isExpired());
	}

	public static void setSuppressLicenseWarnings(String module, boolean suppress) {
		setBoolean("suppressLicenseWarnings_" + module, suppress);
	}

	public static boolean areLicenseWarningsSuppressed(String module) {
		return getBoolean("suppressLicenseWarnings_" + module);
	}

	// The mode flags hold the special key that switched them on.
	private static int toggleMode(String key, String modeKey) {
		// Example: stored value absent, so on is true, the key is set to modeKey and 1 is
		// returned; the next call finds modeKey, removes the key and returns 0.
		boolean on = !modeKey.equals(getPreference(key));
		setPreference(key, on ? modeKey : null);
		return on ? 1 : 0;
	}

	public static boolean devModeActive() {
		// equals(null) is false, so the mode is off when the key is absent or holds a different
		// key.
		return NumedIntegrationTool.devModeKey.equals(getPreference("devMode"));
	}

	public static int toggleDevMode() {
		return toggleMode("devMode", NumedIntegrationTool.devModeKey);
	}

	public static boolean loggingModeActive() {
		return NumedIntegrationTool.loggingModeKey.equals(getPreference("loggingMode"));
	}

	public static int toggleLoggingMode() {
		return toggleMode("loggingMode", NumedIntegrationTool.loggingModeKey);
	}

	public static boolean pilotServerModeActive() {
		return NumedIntegrationTool.pilotServerModeKey.equals(getPreference("pilotServerMode"));
	}

	public static int togglePilotServerMode() {
		return toggleMode("pilotServerMode", NumedIntegrationTool.pilotServerModeKey);
	}

	public static boolean wasDailyLicenseRefreshPerformed() {
		// Absent or any earlier date gives false, so the refresh runs once per calendar day.
		return today().equals(getPreference("dailyLicenseRefreshDate"));
	}

	public static void setDailyLicenseRefreshPerformed() {
		setPreference("dailyLicenseRefreshDate", today());
	}

	public static boolean wasOfficeMedicDbUpdateExecutedToday() {
		return today().equals(getPreference("officeMedicDbUpdateDate"));
	}

	public static void setOfficeMedicDbUpdateExecutedToday() {
		setPreference("officeMedicDbUpdateDate", today());
	}

	// Clinical systems

	/**
	 * A connection value of one clinical system ("web", "pcs", "lv"), e.g. ("web", "IP"); "" when
	 * unset.
	 */
	public static String getClinicalSystemValue(String system, String key) {
		// The key is system + "." + key, e.g. ("web", "IP") reads "web.IP".
		return get(system + "." + key);
	}

	public static void setClinicalSystemValue(String system, String key, String value) {
		setPreference(system + "." + key, value);
	}

	public static String getClinicalSystemLogin(String system) {
		return get(system + ".login");
	}

	public static void setClinicalSystemLogin(String system, String login) {
		setPreference(system + ".login", login);
	}

	public static String getClinicalSystemPassword(String system) {
		return get(system + ".password");
	}

	public static void setClinicalSystemPassword(String system, String password) {
		setPreference(system + ".password", password);
	}

	public static boolean getUseCHINumber() {
		return getBoolean("useCHINumber");
	}

	public static void setUseCHINumber(boolean use) {
		setBoolean("useCHINumber", use);
	}

	/**
	 * 1 = Vision LAN API, 2 = Vision Enterprise through NELi.
	 */
	public static int getVisionVersion() {
		// Unset reads as 1.
		return getInt("visionVersion", 1);
	}

	public static void setVisionVersion(int version) {
		setPreference("visionVersion", String.valueOf(version));
	}

	public static String getSystmOneDeviceId() {
		return get("systmOneDeviceId");
	}

	public static void setSystmOneDeviceId(String id) {
		setPreference("systmOneDeviceId", id);
	}

	public static String getExternalSystemGdtId() {
		return get("externalSystemGdtId");
	}

	public static void setExternalSystemGdtId(String id) {
		setPreference("externalSystemGdtId", id);
	}

	// General settings

	/**
	 * 0 never, 1 always, 2 only when changed.
	 */
	public static int getFilePatientDetails() {
		// Unset or non-numeric reads as 0.
		return getInt("filePatientDetails", 0);
	}

	public static void setFilePatientDetails(int value) {
		setPreference("filePatientDetails", String.valueOf(value));
	}

	public static boolean isCommentBoxVisible() {
		return getBoolean("commentBoxVisible");
	}

	public static void toogleCommentBox() {
		// Reads the current value and then writes its inverse, so the file is read twice and
		// written once.
		setBoolean("commentBoxVisible", !isCommentBoxVisible());
	}

	public static boolean isSecaEnabled() {
		return getBoolean("secaEnabled");
	}

	/**
	 * Sets the given value rather than inverting the stored one.
	 */
	public static void toggleEnableSeca(boolean enabled) {
		setBoolean("secaEnabled", enabled);
	}

	public static boolean isGEServiceEnabled() {
		return getBoolean("geServiceEnabled");
	}

	public static boolean isClinicalCodesTypeSelected() {
		// True once the key exists, even when its value is not a number.
		return getPreference("clinicalCodesType") != null;
	}

	/**
	 * 1 = SNOMED CT, 0 = Read v2.
	 */
	public static int getSelectedClinicalCodesType() {
		// An unset or non-numeric value gives the Read codes constant.
		return getInt("clinicalCodesType", ClinicalCodesManager.CLINICAL_CODES_READ_CODES);
	}

	public static void setSelectedClinicalCodesType(int type) {
		setPreference("clinicalCodesType", String.valueOf(type));
	}

	// Device software

	public static String getCardioSoftDirectory() {
		return get("cardioSoftDirectory");
	}

	public static void setCardioSoftDirectory(String directory) {
		setPreference("cardioSoftDirectory", directory);
	}

	public static boolean getChooseSWOPT() {
		return getBoolean("chooseSWOPT");
	}

	public static void setChooseSWOPT(boolean choose) {
		setBoolean("chooseSWOPT", choose);
	}

	public static void setLastSelectedSWOPT(String device) {
		setPreference("lastSelectedSWOPT", device);
	}

	/**
	 * null until a directory was saved or detected.
	 */
	public static String getCardioViewDirectory() {
		// Uses getPreference directly, so an absent key gives null and not "" as the other
		// directory getters do.
		return getPreference("cardioViewDirectory");
	}

	public static void setCardioViewDirectory(String directory) {
		setPreference("cardioViewDirectory", directory);
	}

	/**
	 * 0 = CardioView, 1 = Office Medic.
	 */
	public static Integer getQRSSofwarePackage() {
		// The int result is boxed into an Integer and is never null.
		return getInt("qrsSoftwarePackage", CardioView.SOFTWARE_CARDIOVIEW);
	}

	public static void setQRSSofwarePackage(int softwarePackage) {
		setPreference("qrsSoftwarePackage", String.valueOf(softwarePackage));
	}

	public static String getMACDirectory() {
		return get("macDirectory");
	}

	public static void setMACDirectory(String directory) {
		setPreference("macDirectory", directory);
	}

	public static String getTouchECGDirectory() {
		return get("touchECGDirectory");
	}

	public static void setTouchECGDirectory(String directory) {
		setPreference("touchECGDirectory", directory);
	}

	public static boolean isTouchECGSimpleUIEnabled() {
		return getBoolean("touchECGSimpleUI");
	}

	public static void setTouchECGSimpleUIEnabled(boolean enabled) {
		setBoolean("touchECGSimpleUI", enabled);
	}

	public static String getSchillerCS104Username() {
		return get("schillerCS104Username");
	}

	public static void setSchillerCS104Username(String username) {
		setPreference("schillerCS104Username", username);
	}

	public static String getSchillerCS104Password() {
		return get("schillerCS104Password");
	}

	public static void setSchillerCS104Password(String password) {
		setPreference("schillerCS104Password", password);
	}

	public static String getSchillerCS104Directory() {
		return get("schillerCS104Directory");
	}

	public static void setSchillerCS104Directory(String directory) {
		setPreference("schillerCS104Directory", directory);
	}

	public static String getIEMOGRAPHDirectory() {
		return get("iemographDirectory");
	}

	public static void setIEMOGRAPHDirectory(String directory) {
		setPreference("iemographDirectory", directory);
	}

	public static String getSpiroConnectDirectory() {
		return get("spiroConnectDirectory");
	}

	public static void setSpiroConnectDirectory(String directory) {
		setPreference("spiroConnectDirectory", directory);
	}

	public static String getEasyOneConnectDirectory() {
		return get("easyOneConnectDirectory");
	}

	public static void setEasyOneConnectDirectory(String directory) {
		setPreference("easyOneConnectDirectory", directory);
	}

	// ECG On-Demand

	public static boolean isEODEnabled() {
		return getBoolean("eodEnabled");
	}

	public static void setEODEnabled(boolean enabled) {
		setBoolean("eodEnabled", enabled);
	}

	public static boolean isEODthroughN3() {
		return getBoolean("eodThroughN3");
	}

	public static void setEODthroughN3(boolean throughN3) {
		setBoolean("eodThroughN3", throughN3);
	}

	public static String getEODUsername() {
		return get("eodUsername");
	}

	public static void setEODUsername(String username) {
		setPreference("eodUsername", username);
	}

	public static String getEODPassword() {
		return get("eodPassword");
	}

	public static void setEODPassword(String password) {
		setPreference("eodPassword", password);
	}

	public static String getEODSiteID() {
		return get("eodSiteID");
	}

	public static void setEODSiteID(String siteID) {
		setPreference("eodSiteID", siteID);
	}

	// Docman

	public static boolean isDocmanEnabled() {
		return getBoolean("docmanEnabled");
	}

	public static void setDocmanEnabled(boolean enabled) {
		setBoolean("docmanEnabled", enabled);
	}

	public static boolean isDocmanUploadByDefaultEnabled() {
		return getBoolean("docmanUploadByDefault");
	}

	public static void setDocmanUploadByDefaultEnabled(boolean enabled) {
		setBoolean("docmanUploadByDefault", enabled);
	}

	public static boolean isDocmanPostClinicalCodesEnabled() {
		return getBoolean("docmanPostClinicalCodes");
	}

	public static void setDocmanPostClinicalCodesEnabled(boolean enabled) {
		setBoolean("docmanPostClinicalCodes", enabled);
	}

	public static String getDocmanOdsCode() {
		return get("docmanOdsCode");
	}

	public static void setDocmanOdsCode(String odsCode) {
		setPreference("docmanOdsCode", odsCode);
	}

	public static String getDocmanServerUrl() {
		// Docman's default URL is used only when the key is absent; a stored "" is returned as "".
		return get("docmanServerUrl", Docman.getDefaultServerUrl());
	}

	public static void setDocmanServerUrl(String url) {
		setPreference("docmanServerUrl", url);
	}

	public static String getDocmanApiUsername() {
		return get("docmanApiUsername");
	}

	public static void setDocmanApiUsername(String username) {
		setPreference("docmanApiUsername", username);
	}

	public static String getDocmanApiPassword() {
		return get("docmanApiPassword");
	}

	public static void setDocmanApiPassword(String password) {
		setPreference("docmanApiPassword", password);
	}

	public static String getDocmanToken() {
		return get("docmanToken");
	}

	public static void setDocmanToken(String token) {
		setPreference("docmanToken", token);
	}

	// ECG devices (SWOPT choice)

	public static String getLastSelectedSWOPT() {
		// "" when no device has been saved by setLastSelectedSWOPT yet.
		return get("lastSelectedSWOPT");
	}
}

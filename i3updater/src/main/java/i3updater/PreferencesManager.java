/*
 * Keeps the updater's settings in the same settings_<id>.properties file that I3 uses, in I3's
 * application data directory, with <id> being I3Updater.configFilePathsIdentifier. The file is
 * read again on every get and set, so a value written by I3 is seen at once. A set reads the whole
 * file, changes one key and writes it all back.
 */
package i3updater;

import i3updater.tools.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The updater's settings. They live in I3's own settings file (the same properties file as
 * lanrilin.PreferencesManager), so both programs share the installed version and the daily update date.
 */
public class PreferencesManager {

    /**
     * The file name depends on configFilePathsIdentifier, so main must set that field before the
     * first get or set, or the default "1" file is used.
     */
    private static File getSettingsFile() {
        return new File(Utils.getAppDataDirectory() + File.separator + "settings_" + I3Updater.configFilePathsIdentifier + ".properties");
    }

    private static Properties load() {
        Properties properties = new Properties();
        File file = getSettingsFile();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException ex) {
                System.out.println("Could not read settings: " + ex.getMessage());
                // Null rather than an empty Properties, so that setPreference can tell
                // "unreadable" apart from "missing file".
                return null;
            }
        }
        return properties;
    }

    public static synchronized String getPreference(String key, String defaultValue) {
        Properties properties = load();
        // An unreadable file gives the default; a missing file also gives the default, because an
        // empty Properties is returned then.
        return properties == null ? defaultValue : properties.getProperty(key, defaultValue);
    }

    public static synchronized void setPreference(String key, String value) {
        Properties properties = load();
        if (properties == null) {
            // Nothing is written when the file could not be read, since storing this single key
            // would replace every other setting of I3 in that file.
            return;
        }
        properties.setProperty(key, value);
        File file = getSettingsFile();
        // Creates the application data directory on first use, so the first set on a new machine
        // can still write the file.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException ex) {
            System.out.println("Could not save settings: " + ex.getMessage());
        }
    }

    /**
     * The installed I3 version; "0" when none was stored yet.
     */
    public static String getUpdateVersion() {
        // The "0" default parses to 0 in UpdatesManager, so any server version above 0 counts as
        // newer on a fresh install.
        return getPreference("updateVersion", "0");
    }

    public static void setUpdateVersion(String version) {
        setPreference("updateVersion", version);
    }
}

package i3updater.manager;

import i3updater.PreferencesManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Client of the update server. The server describes its latest update at {@code <server>update},
 * one entry a line:
 * <pre>
 * version 240
 * bundle &lt;bundle URL&gt; &lt;bundle size in bytes&gt;
 * file &lt;CRC32 hex&gt; &lt;path inside the bundle&gt;
 * </pre>
 * The server's base URL is the setting "updateServerUrl" (default UPDATE_SERVER_URL).
 */
public class UpdatesManager {

    public static final String UPDATE_SERVER_URL = "https://updates.vendor.example/I3/";

    private static String newUpdatesVersion = "";
    private static String bundleUrl = "";
    private static int bundleSize;
    private static ArrayList<FileUpdate> fileEntries;

    /**
     * True when the server's latest version is newer than the installed one.
     * getNewUpdatesVersion() is empty afterwards when the server could not be asked.
     */
    public static boolean isUpdateAvailable() {
        // getUpdateFiles returns true only when a version was parsed, so the left parse never sees
        // an empty string. A stored version that is not a number throws NumberFormatException.
        return getUpdateFiles() && Integer.parseInt(newUpdatesVersion) > Integer.parseInt(PreferencesManager.getUpdateVersion());
    }

    /**
     * Reads the latest update's description from the server; false when it cannot be read.
     */
    public static boolean getUpdateFiles() {
        // Every result is reset before the request. After a failure the getters return empty
        // values, never those of an earlier call.
        newUpdatesVersion = "";
        bundleUrl = "";
        bundleSize = 0;
        fileEntries = new ArrayList<>();
        String version = "";
        // "update" is appended directly, so the base URL must end with "/".
        try (InputStream in = new URL(PreferencesManager.getPreference("updateServerUrl", UPDATE_SERVER_URL) + "update").openStream()) {
            for (String line : IOUtils.readLines(in, StandardCharsets.UTF_8)) {
                // The limit of 3 keeps spaces inside a path, so "file 1a2b lib/a b.txt" gives
                // "lib/a b.txt". Unknown keywords are ignored. A line with too few fields throws
                // an index exception, which is caught below.
                String[] parts = line.split(" ", 3);
                if (parts[0].equals("version")) {
                    // Parsing rejects non-numbers and normalises the text, so "0240" is stored as
                    // "240".
                    version = String.valueOf(Integer.parseInt(parts[1]));
                } else if (parts[0].equals("bundle")) {
                    bundleUrl = parts[1];
                    bundleSize = Integer.parseInt(parts[2]);
                } else if (parts[0].equals("file")) {
                    fileEntries.add(new FileUpdate(parts[2], parts[1]));
                }
            }
        } catch (IOException | RuntimeException ex) {
            System.out.println("Cannot read the update list from the update server: " + ex);
            return false;
        }
        // The version is published only after the whole list was read.
        newUpdatesVersion = version;
        return !version.isEmpty();
    }

    public static String getNewUpdatesVersion() {
        return newUpdatesVersion;
    }

    public static String getBundleUrl() {
        return bundleUrl;
    }

    public static int getBundleSize() {
        return bundleSize;
    }

    public static ArrayList<FileUpdate> getFileEntries() {
        return fileEntries;
    }
}

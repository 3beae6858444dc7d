package i3updater.tools;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class Utils {

    /**
     * I3's application data directory: (APPDATA, else the user's home) + "I3", without a trailing separator.
     */
    public static String getAppDataDirectory() {
        String appData = System.getenv("APPDATA");
        // When APPDATA is not set, as is usual outside Windows, the home directory is used.
        return (appData != null ? appData : System.getProperty("user.home")) + File.separator + "I3";
    }

    /**
     * CRC32 of the file as lower-case hex without leading zeros; null when the file cannot be read.
     */
    public static String calculateFileCrcHash(File file) {
        try {
            // Leading zeros are dropped, so a CRC of 0x0000abcd gives "abcd". Checksums compared
            // with this value must use the same form.
            return Long.toHexString(FileUtils.checksumCRC32(file));
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Number of files in the directory and all of its subdirectories.
     */
    public static int getFilesCountInDirectory(File directory) {
        return FileUtils.listFiles(directory, null, true).size();
    }
}

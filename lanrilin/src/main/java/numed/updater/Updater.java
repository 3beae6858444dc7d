package numed.updater;

import i3updater.I3Updater;
import i3updater.PreferencesManager;
import i3updater.manager.UpdatesManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import lanrilin.NumedIntegrationTool;
import lanrilin.Utils;

/**
 * I3's side of the software update: asks the update server (through the updater's UpdatesManager) whether
 * there is a newer version and hands over to the I3 Updater program. Both programs keep the installed
 * version and the daily update date in I3's settings file.
 */
public class Updater {

    // The updater cannot overwrite its own jar while it runs, so an update delivers a new updater
    // as NEW_UPDATER_FILE and I3 puts it in place at its next start.
    private static final String UPDATER_FILE = "I3Updater.jar";
    /**
     * The new updater file sits beside UPDATER_FILE in the working directory; a move, not a copy,
     * so an updater is put in place once only.
     */
    private static final String NEW_UPDATER_FILE = "I3Updater.jar.new";

    /**
     * Read by the caller after runUpdate returns false. False when the server gave no version or
     * the updater could not be started. It is not touched when the updater starts.
     */
    public static boolean noError = true;

    /**
     * True only when the stored date equals today's local date as yyyy-MM-dd. With no date stored,
     * the compare with null gives false.
     */
    public static boolean wasDailyUpdatePerformed() {
        // Set before any preference is read so the lookup goes to the settings of this I3
        // instance.
        I3Updater.configFilePathsIdentifier = NumedIntegrationTool.configFilePathsIdentifier;
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date()).equals(PreferencesManager.getPreference("dailyUpdateDate", null));
    }

    /**
     * When the update server has a newer version than the installed one, starts the I3 Updater and ends I3.
     * Returns false when there is none; noError is false when the server could not be asked.
     */
    public static boolean runUpdate() {
        I3Updater.configFilePathsIdentifier = NumedIntegrationTool.configFilePathsIdentifier;
        // The date is marked before asking the server, so a failed or empty check still counts as
        // today's update.
        I3Updater.setDailyUpdatePerformed();
        // Only on the first run: the running build becomes the installed version the server
        // compares with. A stored version is never overwritten here.
        if (PreferencesManager.getPreference("updateVersion", null) == null)
            PreferencesManager.setUpdateVersion(String.valueOf(NumedIntegrationTool.buildVersion));

        if (!UpdatesManager.isUpdateAvailable()) {
            // isUpdateAvailable is false both when nothing is newer and when the server could not
            // be asked. Only the empty version string marks the second case.
            noError = !UpdatesManager.getNewUpdatesVersion().isEmpty();
            return false;
        }

        try {
            // Runs the updater in a new JVM of the same java and class path. It is given I3's
            // settings identifier after a dash. The process is not waited for.
            new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp", System.getProperty("java.class.path"),
                    "i3updater.I3Updater", "-" + NumedIntegrationTool.configFilePathsIdentifier).directory(new File(NumedIntegrationTool.workingDirectory)).start();
        } catch (IOException e) {
            System.out.println("Cannot start I3 Updater: " + e.getMessage());
            noError = false;
            return false;
        }
        // I3 ends while the updater runs; the return is reached only where exit is trapped, as in
        // the tests.
        Utils.exit();
        return true;
    }

    public static void replaceUpdaterIfNewVersionAvailable() {
        // workingDirectory is joined without a separator, so it must end with one.
        File newUpdater = new File(NumedIntegrationTool.workingDirectory + NEW_UPDATER_FILE);
        if (!newUpdater.exists())
            return;

        try {
            // REPLACE_EXISTING overwrites the running copy's jar. If the move fails, the .new file
            // stays and the next start tries again.
            Files.move(newUpdater.toPath(), Paths.get(NumedIntegrationTool.workingDirectory + UPDATER_FILE), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            System.out.println("Cannot replace I3 Updater with " + newUpdater.getAbsolutePath() + ": " + e.getMessage());
        }
    }
}

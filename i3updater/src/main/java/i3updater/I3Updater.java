package i3updater;

import i3updater.forms.UpdaterWindow;
import i3updater.tools.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The I3 Updater program: installs the latest I3 update into its working directory and starts I3 again.
 * Started by I3 (numed.updater.Updater) from I3's working directory, with I3's "-N" configuration identifier.
 */
public class I3Updater {

    public static String workingDirectory;
    public static String configFilePathsIdentifier = "1";

    public static void main(String args[]) {
        workingDirectory = System.getProperty("user.dir") + File.separator;
        for (String arg : args) {
            // Only the first argument made of a dash and digits is used, so "-2" selects
            // settings_2.properties. Without such an argument the identifier stays "1".
            if (arg.matches("^-\\d+$")) {
                configFilePathsIdentifier = arg.substring(1);
                break;
            }
        }

        // The update process is queued on the event thread after UpdaterWindow.main returns, so it
        // runs after any events that call queued.
        UpdaterWindow.main(args);
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                UpdaterWindow.window.startProcess();
            }
        });
    }

    /**
     * Records today as the day of the daily update check (shared with I3).
     */
    public static void setDailyUpdatePerformed() {
        PreferencesManager.setPreference("dailyUpdateDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    /**
     * Appends a line to updater_log.txt in the application data directory; level 2 = error.
     */
    public static void logErrorToFile(int level, String message) {
        System.out.println(message);
        File logFile = new File(Utils.getAppDataDirectory() + File.separator + "updater_log.txt");
        // The directory is created first so that the first log line can be written on a machine
        // where I3 has not yet made its data directory.
        logFile.getParentFile().mkdirs();
        // The file is opened in append mode, so lines from earlier runs are kept.
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + level + "] " + message);
        } catch (IOException ex) {
            System.out.println("Cannot write to " + logFile.getAbsolutePath() + ": " + ex.getMessage());
        }
    }

    /**
     * Starts I3 in a new JVM from the working directory, on this program's class path.
     */
    public static void startI3() {
        try {
            // The new JVM uses this JVM's java binary and class path and gets the same "-N"
            // identifier, so I3 reads the same settings file. The process is started but not
            // waited for.
            new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp", System.getProperty("java.class.path"),
                    "lanrilin.NumedIntegrationTool", "-" + configFilePathsIdentifier).directory(new File(workingDirectory)).start();
        } catch (IOException ex) {
            logErrorToFile(2, "Cannot start I3: " + ex.getMessage());
        }
    }
}

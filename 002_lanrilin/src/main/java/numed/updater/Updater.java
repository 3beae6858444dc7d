package numed.updater;
// Compile skeleton: not written yet. Replaced by the real class.
public class Updater {
 public static boolean noError = true;
 public static void replaceUpdaterIfNewVersionAvailable() { }
 public static boolean runUpdate() { return false; }
 public static boolean wasDailyUpdatePerformed() { return true; }
}

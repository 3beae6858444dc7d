package numed.licensing;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
// Compile skeleton: not written yet. Replaced by the real class.
public class Licensing {
 public static String activationError = "";
 public static String customLicensingServer;
 public static boolean activateProductByKey(int id, String key, Object o) { throw new UnsupportedOperationException("not written yet"); }
 public static HashMap<Integer, ArrayList<Object>> getAllExpiringLicenses() { return new HashMap<Integer, ArrayList<Object>>(); }
 public static int getFirstActiveProductId() { throw new UnsupportedOperationException("not written yet"); }
 public static int[] getProductIdFromProductKey(String key) { throw new UnsupportedOperationException("not written yet"); }
 public static boolean isAnyLicenseValid() { return false; }
 public static DemoLicense isDemoLicense(String key) { throw new UnsupportedOperationException("not written yet"); }
 public static boolean isDemoStillValid(Calendar c) { throw new UnsupportedOperationException("not written yet"); }
 public static void refreshLicenses() { }
 public static void saveLastRecordedDate() { }
 public static void setValidProducts(int[] ids) { throw new UnsupportedOperationException("not written yet"); }
 public static boolean validLicensePresent(int id, boolean g) { return false; }
}

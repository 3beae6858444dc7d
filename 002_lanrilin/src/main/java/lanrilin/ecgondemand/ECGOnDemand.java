package lanrilin.ecgondemand;
import java.io.IOException;
// Compile skeleton: not written yet. Replaced by the real class.
public class ECGOnDemand {
 public static boolean failedToContactServer;
 public static boolean checkIfLicenceValid(boolean a, boolean b) { throw new UnsupportedOperationException("not written yet"); }
 public static boolean doesProductUseEOD(int id) { throw new UnsupportedOperationException("not written yet"); }
 public static String getMySiteID(String u, String p) throws InvalidUsernamePasswordException, UnknownErrorException, IOException { throw new UnsupportedOperationException("not written yet"); }
 public static boolean retrieveSiteID() { throw new UnsupportedOperationException("not written yet"); }
 public static boolean retrieveSymptoms() { throw new UnsupportedOperationException("not written yet"); }
 public static void setUseN3Connection(boolean n) { throw new UnsupportedOperationException("not written yet"); }
}

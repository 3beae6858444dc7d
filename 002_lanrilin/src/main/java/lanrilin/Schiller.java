package lanrilin;
import java.io.File;
import lanrilin.exceptions.GeneralI3Exception;
import lanrilin.xml.Patient;
// Compile skeleton: not written yet. Replaced by the real class.
public class Schiller {
 public static boolean canProcess() throws GeneralI3Exception { throw new UnsupportedOperationException("not written yet"); }
 public static void createPatientInfoGdtFile(Patient p, int t) throws GeneralI3Exception { throw new UnsupportedOperationException("not written yet"); }
 public static boolean fetchDataFromTestGdt() { throw new UnsupportedOperationException("not written yet"); }
 public static boolean getDataFromGdtFile(Patient p, File f) { throw new UnsupportedOperationException("not written yet"); }
 public static String getExecutablePath() { throw new UnsupportedOperationException("not written yet"); }
 public static String getFormattedExamDate() { throw new UnsupportedOperationException("not written yet"); }
 public static String getOutputGdtFilename() { throw new UnsupportedOperationException("not written yet"); }
 public static String getPdfFilename() { throw new UnsupportedOperationException("not written yet"); }
}

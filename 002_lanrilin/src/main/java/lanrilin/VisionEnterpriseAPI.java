package lanrilin;
import java.util.ArrayList;
import lanrilin.xml.Patient;
// Compile skeleton: not written yet. Replaced by the real class.
class VisionEnterpriseAPI {
 static String response;
 VisionEnterpriseAPI() { }
 void closeComPort() { throw new UnsupportedOperationException("not written yet"); }
 void connect(String l, String p, boolean c) { throw new UnsupportedOperationException("not written yet"); }
 boolean fileRecord(String x, String f) { throw new UnsupportedOperationException("not written yet"); }
 Patient getCurrentPatientObject() { throw new UnsupportedOperationException("not written yet"); }
 Patient getPatientByNhsChiNo(String n) { throw new UnsupportedOperationException("not written yet"); }
 boolean isPortActive() { throw new UnsupportedOperationException("not written yet"); }
 ArrayList<Patient> searchPatientsByTerm(String t) { throw new UnsupportedOperationException("not written yet"); }
}
